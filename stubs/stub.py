"""The stand-in for the app's outside world, on this machine only (loopback): starts each part and
prints "ready" once all of them listen. Started by stubs/start.sh.
- web.py: HTTPS 443 and HTTP 80: the diagnostic server, the sites, DoH, the filter stand-in, the
  report server and the update server;
- dns.py: the resolver on UDP 53;
- router.py: the home router, SSDP on UDP 1900 and UPnP;
- quic.py: a QUIC peer on UDP 443."""
import argparse
import os
import socket
import struct
import sys
import threading

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import dns  # noqa: E402
import quic  # noqa: E402
import router  # noqa: E402
import web  # noqa: E402

HOST = "127.0.0.1"


def udp(port, reply):
    """Answers each datagram on HOST:port with reply(datagram), when that is not None."""
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind((HOST, port))

    def loop():
        while True:
            data, peer = sock.recvfrom(4096)
            try:
                answer = reply(data)
            except (IndexError, struct.error, UnicodeDecodeError):
                answer = None  # not a message of that protocol
            if answer:
                sock.sendto(answer, peer)

    threading.Thread(target=loop, daemon=True).start()


parser = argparse.ArgumentParser()
parser.add_argument("--hosts", required=True)
parser.add_argument("--certificate", required=True)
parser.add_argument("--key", required=True)
parser.add_argument("--offer-version", type=int, required=True)
parser.add_argument("--offer-name", required=True)
parser.add_argument("--package", required=True)
args = parser.parse_args()

dns.load(args.hosts)
udp(53, dns.answer)
udp(443, quic.reply)
udp(1900, lambda datagram: router.ssdp(datagram, HOST))
router.serve(HOST)
web.serve(HOST, args.certificate, args.key,
          {"version": args.offer_version, "name": args.offer_name, "package": args.package})
print("ready", flush=True)
threading.Event().wait()
