"""Stand-in for the home router: answers SSDP M-SEARCH on UDP 1900 with the location of its device
description, which lists a WANIPConnection service, and answers that service's UPnP
GetExternalIPAddress call with the router's own address."""
import re
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1"
DEVICE = "urn:schemas-upnp-org:device:InternetGatewayDevice:1"
SEARCHED = {"ssdp:all", "upnp:rootdevice", DEVICE, SERVICE}

DESCRIPTION = f"""<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0">
  <device>
    <deviceType>{DEVICE}</deviceType>
    <friendlyName>Stub router</friendlyName>
    <serviceList>
      <service>
        <serviceType>{SERVICE}</serviceType>
        <serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId>
        <controlURL>/ctl/IPConn</controlURL>
      </service>
    </serviceList>
  </device>
</root>
"""


class Control(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_GET(self):
        if self.path != "/rootDesc.xml":
            return self.answer(404, "")
        self.answer(200, DESCRIPTION)

    def do_POST(self):
        self.rfile.read(int(self.headers.get("Content-Length", 0)))
        action = self.headers.get("SOAPAction", "")
        if self.path != "/ctl/IPConn" or "GetExternalIPAddress" not in action:
            return self.answer(500, "")
        address = self.connection.getsockname()[0]
        self.answer(200, '<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/">'
                    f'<s:Body><u:GetExternalIPAddressResponse xmlns:u="{SERVICE}">'
                    f"<NewExternalIPAddress>{address}</NewExternalIPAddress>"
                    "</u:GetExternalIPAddressResponse></s:Body></s:Envelope>")

    def answer(self, status, text):
        body = text.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", 'text/xml; charset="utf-8"')
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTP_PORT = 49152


def serve(host):
    """The control server; stub.py serves ssdp() on UDP 1900."""
    control = ThreadingHTTPServer((host, HTTP_PORT), Control)
    threading.Thread(target=control.serve_forever, daemon=True).start()


def ssdp(datagram, host):
    """The answer to an M-SEARCH for the router or its service, or None."""
    text = datagram.decode("iso-8859-1")
    target = re.search(r"(?im)^st:\s*(\S+)", text)
    if not text.startswith("M-SEARCH") or not target or target.group(1) not in SEARCHED:
        return None
    st = target.group(1)
    return (f"HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nEXT:\r\nST: {st}\r\n"
            f"USN: uuid:stub-router::{st}\r\n"
            f"LOCATION: http://{host}:{HTTP_PORT}/rootDesc.xml\r\n\r\n").encode("ascii")
