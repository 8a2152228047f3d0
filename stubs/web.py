"""Stand-in for the web the app reaches, on HTTPS 443 and HTTP 80, chosen by the Host header: the
maker's diagnostic server (catalogue, whoami, blob, blob-sink), the catalogue's sites, a resource
to download from, the captive-portal test page, DNS over HTTPS, the report server, which keeps each
report it is sent and answers with the link that fetches it back, and the update server, whose
manifest describes the package file it serves. A filter stand-in resets the
TCP connection right after a TLS ClientHello names a filtered site (SNI)."""
import base64
import json
import os
import socket
import ssl
import struct
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

import dns

DIAG = "diag.example"
FILTERED = {"youtube.example"}
SITES = [
    ("gosuslugi", "Госуслуги", "gosuslugi.example", "Государство"),
    ("sber", "Сбербанк", "sber.example", "Банки"),
    ("vk", "ВКонтакте", "vk.example", "Соцсети"),
    ("youtube", "YouTube", "youtube.example", "Видео"),
    ("winupdate", "Обновления Windows", "winupdate.example", "Система"),
    ("github", "GitHub", "github.example", "Мировые сервисы"),
    # a name that no table holds
    ("nowhere", "Пропавший сайт", "nowhere.example", "Мировые сервисы"),
]
CHUNK = os.urandom(65536)
# what one connection carries a second: the stand-in link's capacity, so that measurements are steady
RATE = 8 * 1024 * 1024


def catalogue():
    """The catalogue: every target, resolver and resource on this machine."""
    return {
        "version": 1,
        "speedBase": f"https://{DIAG}",
        "traceTargets": [
            {"id": "ru", "label": "наш сервер в России", "host": "127.0.0.1"},
            {"id": "global", "label": "зарубежный узел", "host": "127.0.0.2"},
        ],
        "dnsServers": [{"id": "stub", "label": "резолвер-заглушка", "ip": "127.0.0.1"}],
        "dohServers": [{"id": "stub", "label": "DoH-заглушка", "url": "https://doh.example/dns-query"}],
        "targets": [{"id": i, "label": label, "host": host, "group": group} for i, label, host, group in SITES],
        "throughputTargets": [
            {"id": "cdn", "label": "CDN-заглушка", "url": "https://cdn.example/__down?bytes=3000000", "bytes": 3000000},
        ],
    }


ROUTES = {}


def route(method, host, path):
    def register(handler):
        ROUTES[(method, host, path)] = handler
        return handler
    return register


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def date_time_string(self, timestamp=None):
        # RFC 850 dates, the form the app's clock check reads
        return time.strftime("%A, %d-%b-%y %H:%M:%S GMT", time.gmtime(timestamp))

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def dispatch(self, method):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        url = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query).items()}
        handler = ROUTES.get((method, host, url.path)) or ROUTES.get((method, host, "*"))
        if handler is None and method == "GET" and url.path == "/" and host in dns.TABLE:
            handler = site
        if handler is None:
            return self.send(404, b"not found", "text/plain")
        handler(self, url.path)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length", 0)))

    def send(self, status, body, kind):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def json(self, value, status=200):
        self.send(status, json.dumps(value, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")


def site(request, path):
    host = request.headers["Host"].split(":")[0]
    request.send(200, f"<html><head><title>{host}</title></head><body>{host}</body></html>".encode(), "text/html")


@route("GET", DIAG, "/api/targets")
def targets(request, path):
    request.json(catalogue())


@route("GET", DIAG, "/api/whoami")
def whoami(request, path):
    request.json({"ip": request.client_address[0]})


@route("GET", DIAG, "/api/blob")
@route("GET", "cdn.example", "/__down")
def blob(request, path):
    size = min(int(request.query.get("bytes", "0")), 64 * 1024 * 1024)
    request.send_response(200)
    request.send_header("Content-Type", "application/octet-stream")
    request.send_header("Content-Length", str(size))
    request.end_headers()
    started = time.monotonic()
    sent = 0
    while sent < size:
        piece = CHUNK[:min(size - sent, len(CHUNK))]
        request.wfile.write(piece)
        sent += len(piece)
        ahead = sent / RATE - (time.monotonic() - started)
        if ahead > 0:
            time.sleep(ahead)


@route("POST", DIAG, "/api/blob-sink")
def blob_sink(request, path):
    left = int(request.headers.get("Content-Length", 0))
    received = 0
    while left > 0:
        piece = request.rfile.read(min(left, 65536))
        if not piece:
            break
        received += len(piece)
        left -= len(piece)
    request.json({"received": received})


@route("GET", "doh.example", "/dns-query")
def doh(request, path):
    encoded = request.query.get("dns", "")
    query = base64.urlsafe_b64decode(encoded + "=" * (-len(encoded) % 4))
    request.send(200, dns.answer(query), "application/dns-message")


@route("GET", "www.msftconnecttest.com", "/connecttest.txt")
def connect_test(request, path):
    request.send(200, b"Microsoft Connect Test", "text/plain")


REPORTS = {}


@route("POST", "report-server.example", "/api/reports")
def report_in(request, path):
    try:
        report = json.loads(request.body())
    except ValueError:
        return request.send(400, b"not JSON", "text/plain")
    key = uuid.uuid4().hex[:12]
    REPORTS[key] = report
    request.json({"url": f"https://report-server.example/r/{key}"}, 201)


@route("GET", "report-server.example", "*")
def report_out(request, path):
    report = REPORTS.get(path.removeprefix("/r/"))
    if report is None:
        return request.send(404, b"no such report", "text/plain")
    request.json(report)


UPDATE = {}


@route("GET", "download.example", "/api/latest")
def latest(request, path):
    package = UPDATE["package"]
    request.json({
        "versionCode": UPDATE["version"],
        "versionName": UPDATE["name"],
        "apk": f"https://download.example/{os.path.basename(package)}",
        "size": os.path.getsize(package),
    })


@route("GET", "download.example", "*")
def package_file(request, path):
    package = UPDATE["package"]
    if path != "/" + os.path.basename(package):
        return request.send(404, b"no such file", "text/plain")
    with open(package, "rb") as f:
        request.send(200, f.read(), "application/vnd.android.package-archive")


def server_name(sock):
    """The name a TLS ClientHello asks for (SNI), read without taking it off the socket."""
    try:
        head = sock.recv(5, socket.MSG_PEEK | socket.MSG_WAITALL)
        if len(head) < 5 or head[0] != 0x16:
            return None
        data = sock.recv(5 + struct.unpack(">H", head[3:5])[0], socket.MSG_PEEK | socket.MSG_WAITALL)[5:]
        p = 4 + 2 + 32  # handshake header, version, random
        p += 1 + data[p]  # session id
        p += 2 + struct.unpack(">H", data[p:p + 2])[0]  # cipher suites
        p += 1 + data[p]  # compression methods
        end = p + 2 + struct.unpack(">H", data[p:p + 2])[0]
        p += 2
        while p + 4 <= end:
            kind, length = struct.unpack(">HH", data[p:p + 4])
            p += 4
            if kind == 0:  # server_name: list length, name type, name length, name
                return data[p + 5:p + 5 + struct.unpack(">H", data[p + 3:p + 5])[0]].decode("ascii").lower()
            p += length
    except (OSError, IndexError, struct.error, UnicodeDecodeError):
        pass
    return None


class TlsServer(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, address, context):
        super().__init__(address, Handler)
        self.context = context

    def finish_request(self, request, client_address):
        request.settimeout(30)
        if server_name(request) in FILTERED:
            # the filter: a reset as soon as the site is named
            request.setsockopt(socket.SOL_SOCKET, socket.SO_LINGER, struct.pack("ii", 1, 0))
            request.close()
            return
        try:
            tls = self.context.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError):
            return
        try:
            Handler(tls, client_address, self)
        finally:
            tls.close()


def serve(host, certificate, key, update):
    UPDATE.update(update)
    context = ssl.create_default_context(ssl.Purpose.CLIENT_AUTH)
    context.load_cert_chain(certificate, key)
    for server in (TlsServer((host, 443), context), ThreadingHTTPServer((host, 80), Handler)):
        server.daemon_threads = True
        threading.Thread(target=server.serve_forever, daemon=True).start()
