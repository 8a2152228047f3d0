"""Stand-in for a resolver: DNS over UDP 53 (stub.py serves answer() there) that answers A records
from stubs/hosts and NXDOMAIN for a name it doesn't hold. answer() also serves DNS over HTTPS
(web.py)."""
import socket
import struct

TABLE = {}


def load(path):
    """name -> addresses, from a hosts file."""
    for line in open(path, encoding="utf-8"):
        fields = line.split("#", 1)[0].split()
        for name in fields[1:]:
            TABLE.setdefault(name.lower(), []).append(fields[0])


def answer(query):
    """The wire-format answer to a wire-format query (RFC 1035)."""
    qid, = struct.unpack(">H", query[:2])
    p = 12
    labels = []
    while query[p]:
        labels.append(query[p + 1:p + 1 + query[p]].decode("ascii").lower())
        p += 1 + query[p]
    qtype, = struct.unpack(">H", query[p + 1:p + 3])
    question = query[12:p + 5]
    addresses = TABLE.get(".".join(labels))
    rcode = 0 if addresses is not None else 3
    records = [a for a in addresses if ":" not in a] if addresses and qtype == 1 else []
    header = struct.pack(">HHHHHH", qid, 0x8180 | rcode, 1, len(records), 0, 0)
    # each answer points back at the question's name (0xC00C), type A, class IN, TTL 60
    body = b"".join(struct.pack(">HHHIH", 0xC00C, 1, 1, 60, 4) + socket.inet_aton(a) for a in records)
    return header + question + body
