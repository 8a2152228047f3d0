"""Stand-in for the QUIC peers the app probes: on UDP 443 (stub.py serves reply() there) it answers a client Initial of a version
it doesn't speak with a version negotiation packet that offers QUIC v1 (RFC 9000, 17.2.1)."""
import os


def reply(datagram):
    """The version negotiation packet for a datagram, or None when none is due."""
    if len(datagram) < 1200 or not datagram[0] & 0x80 or datagram[1:5] in (b"\0\0\0\0", b"\0\0\0\1"):
        return None
    dcid_len = datagram[5]
    dcid = datagram[6:6 + dcid_len]
    scid_len = datagram[6 + dcid_len]
    scid = datagram[7 + dcid_len:7 + dcid_len + scid_len]
    # long header, version 0, the client's connection ids swapped, then the versions offered
    return (bytes([0x80 | os.urandom(1)[0] & 0x7F]) + b"\0\0\0\0" + bytes([len(scid)]) + scid
            + bytes([len(dcid)]) + dcid + b"\0\0\0\1")
