#!/usr/bin/env python3
"""Stand-in for the SCV (self-balancing scooter) and its WiFi-to-CAN bridge.

Written from the test spec only: answers UDP discovery on 48899 and serves
CAN frames over TCP 17286; every answer is built from the in-memory state.
"""
import argparse, socket, struct, sys, threading, time

WORKS = ["idle", "drive", "shutdown", "carry", "remoteControl", "error", "chekc", "lock"]
MODES = ["general", "rookie"]
MODELS = ["R1N", "R1S", "R1CF", "R1AP", "R1EX", "R1Sample", "R1T", "R1O"]
SPEED_UNIT = 3812                 # raw units per km/h per wheel
ODO_UNIT = 57110163.79455429      # raw units per km
HEAD = struct.Struct(">HiBBB8sH")  # port, id, ch, len, type, data, exLen
DISCOVERY = b"HF-A11ASSISTHREAD"
(FAST, SLOW, REMOTE, ACTION, SYSPAR, GPS, LED, LANG, VOLUME) = range(0x101, 0x10A)
REMOTE_CMDS = {1: dict(mode="rookie", work="idle"), 2: dict(mode="general", work="idle"),
               5: dict(work="shutdown", left=0, right=0, current=0.0),
               3: dict(work="lock"), 4: dict(work="idle", only="lock"), 6: dict(mode="rookie"),
               7: dict(mode="general"), 8: dict(work="carry"), 9: dict(work="idle", only="carry")}
SYS_PARAMS = {0: "pitch_offset", 1: "speed_limit", 4: "sensitivity"}


def log(msg):
    print(msg, file=sys.stderr, flush=True)


class Scv:
    def __init__(self, a):
        self.lock = threading.Lock()
        self.model, self.mode, self.work = a.model, a.mode, a.work
        self.left = self.right = round(a.speed * SPEED_UNIT)
        self.current, self.voltage, self.odometer = a.current, a.voltage, a.odometer
        self.pitch = a.pitch
        self.pitch_offset = round(a.pitch_offset * 65536)
        self.speed_limit = round(a.speed_limit * SPEED_UNIT)
        self.sensitivity, self.light, self.sound = a.sensitivity, a.light, a.sound
        self.gps, self.language, self.volume = a.gps, a.language, a.volume
        self.stamp = time.monotonic()

    def advance(self):  # odometer += speed * elapsed time (call with lock held)
        now = time.monotonic()
        kmh = (self.left + self.right) / (2 * SPEED_UNIT)
        self.odometer += kmh * (now - self.stamp) / 3600.0
        self.stamp = now

    def fast_info(self):
        ex = bytearray(64)
        struct.pack_into("<i", ex, 0, round(self.pitch * 65536))
        struct.pack_into("<iiii", ex, 12, self.left, self.right,
                         round(self.current * 100), round(self.voltage * 100))
        struct.pack_into("<q", ex, 44, round(self.odometer * ODO_UNIT))
        struct.pack_into("<i", ex, 60, WORKS.index(self.work) | MODES.index(self.mode) << 8)
        return bytes(ex)

    def slow_info(self):
        ex = bytearray(108)
        struct.pack_into("<ii", ex, 56, self.pitch_offset, self.speed_limit)
        struct.pack_into("<i", ex, 72, self.sensitivity)
        struct.pack_into("<iii", ex, 80, self.gps, self.sound, self.light)
        ex[104] = MODELS.index(self.model)
        return bytes(ex)

    def handle(self, cid, ftype, data):
        """Apply one request; return (data, ex_data) of the answer."""
        word0, word1 = struct.unpack_from("<ii", data)
        with self.lock:
            self.advance()
            if cid == FAST:
                return data, self.fast_info()
            if cid == SLOW:
                return data, self.slow_info()
            if cid == REMOTE and data[0] == 0xB2:
                cmd = dict(REMOTE_CMDS.get(data[4], {}))  # unlock and leave carry act only there
                if cmd.pop("only", self.work) == self.work:
                    self.set(cmd, f"remote control {data[4]}")
            elif cid == ACTION and data[0] in (0, 1):
                if data[0] == 1:
                    turn, speed = struct.unpack_from("<hi", data, 2)
                    self.set(dict(work="remoteControl", left=speed + turn, right=speed - turn),
                             "action remote control")
                else:
                    self.set(dict(work="idle", left=0, right=0), "leave remote control")
            elif cid == SYSPAR and word0 in SYS_PARAMS:
                self.set({SYS_PARAMS[word0]: word1}, "set sys par")
            elif cid in (GPS, LED):
                self.set({"gps" if cid == GPS else "light": word0}, "switch")
            elif cid in (LANG, VOLUME):
                name = "language" if cid == LANG else "volume"
                if ftype == 1:
                    log(f"query {name} -> {getattr(self, name)}")
                    return struct.pack("<i4x", getattr(self, name)), b""
                self.set({name: word0}, "set")
            else:
                log(f"id 0x{cid:x}: echo")
        return data, b""

    def set(self, changes, what):
        for k, v in changes.items():
            setattr(self, k, v)
        log(f"{what}: {changes}")


def recv_exact(conn, n):
    buf = b""
    while len(buf) < n:
        chunk = conn.recv(n - len(buf))
        if not chunk:
            raise EOFError
        buf += chunk
    return buf


def serve_client(scv, conn, peer):
    log(f"client {peer} connected")
    with conn:
        try:
            while True:
                port, cid, ch, ln, ftype, data, exlen = HEAD.unpack(recv_exact(conn, HEAD.size))
                recv_exact(conn, exlen)
                rdata, ex = scv.handle(cid, ftype, data)
                conn.sendall(HEAD.pack(port, cid, ch, ln, ftype, rdata, len(ex)) + ex)
        except (EOFError, OSError):
            pass
    log(f"client {peer} gone")


def discovery(sock, devices):
    while True:
        msg, (host, _) = sock.recvfrom(2048)
        if msg == DISCOVERY:
            for dev in devices:
                sock.sendto(dev.encode("ascii"), (host, 48899))
            log(f"discovery from {host}")


def main():
    p = argparse.ArgumentParser(description=__doc__)
    p.add_argument("--ip", default="10.77.0.2")
    p.add_argument("--mac", default="ACCF23000001")
    p.add_argument("--name", default="SCV-1")
    p.add_argument("--mac2")
    p.add_argument("--name2", default="SCV-2")
    p.add_argument("--model", choices=MODELS, default="R1S")
    p.add_argument("--mode", choices=MODES, default="general")
    p.add_argument("--work", choices=WORKS, default="idle")
    for opt, dflt in [("speed", 0), ("current", 0), ("voltage", 80), ("odometer", 0),
                      ("pitch", 0), ("pitch-offset", 0), ("speed-limit", 12)]:
        p.add_argument("--" + opt, type=float, default=float(dflt))
    for opt, dflt in [("sensitivity", 100), ("light", 0), ("sound", 1), ("gps", 0),
                      ("language", 0), ("volume", 500)]:
        p.add_argument("--" + opt, type=int, default=dflt)
    a = p.parse_args()
    scv = Scv(a)
    devices = [f"{a.ip},{a.mac},{a.name}"] + ([f"{a.ip},{a.mac2},{a.name2}"] if a.mac2 else [])

    udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    udp.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    udp.setsockopt(socket.SOL_SOCKET, socket.SO_BROADCAST, 1)
    udp.bind(("0.0.0.0", 48899))
    tcp = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    tcp.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    tcp.bind(("0.0.0.0", 17286))
    tcp.listen(16)
    threading.Thread(target=discovery, args=(udp, devices), daemon=True).start()
    print("ready", flush=True)
    log(f"state: { {k: v for k, v in vars(scv).items() if k not in ('lock', 'stamp')} }")
    while True:
        conn, peer = tcp.accept()
        conn.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
        threading.Thread(target=serve_client, args=(scv, conn, peer), daemon=True).start()


if __name__ == "__main__":
    main()
