#!/usr/bin/env python3
"""Stand-in for a serial camera (a device is not rebuilt here).

Makes a pseudo-terminal in raw mode, links its slave at /dev/ttyUSB0 (or --path), prints
"ready <path>" and answers the station's AA 5A frames as a KSF camera (slave address 0xEE) or a
JML camera (slave address 0x01): heartbeat, gyro angle (changes on each query, as if the camera
were turned), SN, system, SDK and app versions, heater PWM, set rate, delete, capture, picture
info and the picture stream of a real PNG that it makes. It stays silent for the first --silent
seconds after the station's first frame, so that the heartbeat sees a camera plugged in.
With --big a JML camera's picture is over 500000 bytes until the rate is set to 50.
Each frame received is printed as "<- TYPE DATA" in hex.
"""
import argparse
import binascii
import os
import pty
import signal
import struct
import sys
import time
import tty
import zlib

SYSTEM_VERSION = b"Linux-4.9.88"
SDK_VERSION = b"SDK-2.1.0"
APP_VERSION = b"APP-1.3.0"
GYRO_VERSION = b"G1.0"


def frame(address, msg_type, data):
    head = bytes([0xAA, 0x5A, address, msg_type]) + struct.pack("<I", len(data))
    body = head + data
    return body + struct.pack("<H", binascii.crc_hqx(body, 0))


def png(width, height, pixel):
    """A real RGB PNG whose pixels pixel(x, y) gives; big pictures are stored uncompressed."""
    rows = b"".join(b"\x00" + b"".join(pixel(x, y) for x in range(width)) for y in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    level = 0 if width * height > 10000 else 9
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(rows, level)) \
        + chunk(b"IEND", b"")


class Camera:
    def __init__(self, args):
        self.ksf = args.type == "ksf"
        self.address = 0xEE if self.ksf else 0x01
        self.sn = args.sn.encode()
        self.pwm = args.pwm
        self.big = args.big
        self.silent = args.silent
        self.first_frame = None
        self.angle = 10
        self.rate = 0
        self.picture = None
        self.picture_id = 0
        self.small = png(64, 48, self.pixel)
        self.large = None

    @staticmethod
    def pixel(x, y):
        return bytes([x * 4 % 256, y * 5 % 256, 128])

    def take_picture(self):
        if self.big and not self.ksf and self.rate != 50:
            if self.large is None:
                self.large = png(420, 400, self.pixel)
            self.picture = self.large
        else:
            self.picture = self.small
        self.picture_id = (self.picture_id + 1) % 256

    def info(self, prop, content):
        return frame(self.address, 0x02, bytes([prop, 0x00]) + content)

    def answer(self, msg_type, data):
        """The reply to one request, or None."""
        now = time.monotonic()
        if self.first_frame is None:
            self.first_frame = now
        if now - self.first_frame < self.silent:
            return None
        prop = data[0] if data else None
        if msg_type == 0x01:
            return frame(self.address, 0x01, b"\x00")
        if msg_type == 0x02:
            if prop == 0x03:
                return self.info(prop, self.sn + b"\x00" * 4)
            if prop == 0x02:
                return self.info(prop, SDK_VERSION)
            if prop == 0x15:
                return self.info(prop, SYSTEM_VERSION)
            if prop == 0x0F:
                return self.info(prop, bytes([self.pwm]))
            if prop == 0x16:
                self.angle = (self.angle + 30) % 360
                return self.info(prop, struct.pack("<H", self.angle))
            return None
        if msg_type == 0xC2:
            if prop == 0xA1:
                self.angle = (self.angle + 30) % 360
                content = struct.pack("<HBB", self.angle, 1, self.address) + GYRO_VERSION + b"\x00"
                return frame(self.address, 0xC2, bytes([0xA1, 0x00]) + content)
            if prop == 0xD4:
                return frame(self.address, 0xC2, bytes([0xD4, 0x00]) + APP_VERSION + b"\x00")
            return None
        if msg_type == 0x03 and prop == 0x06 and len(data) >= 2:
            self.rate = data[1]
            return frame(self.address, 0x03, bytes([prop, 0x00]))
        if msg_type in (0x08, 0x18):
            self.picture = None
            return frame(self.address, msg_type, b"\x00")
        if msg_type in (0x06, 0x16):
            self.take_picture()
            return frame(self.address, msg_type, b"\x00")
        if msg_type in (0x07, 0x17):
            size = len(self.picture) if self.picture else 0
            content = bytes([0x00, self.picture_id]) + bytes(6) + struct.pack("<I", size)
            return frame(self.address, msg_type, content)
        if msg_type in (0x09, 0x19) and self.picture:
            return frame(self.address, msg_type, b"\x00" + self.picture)
        return None


def frames(buffer):
    """Takes whole frames with a good CRC off the front of buffer: yields (address, type, data)."""
    while True:
        start = buffer.find(b"\xAA\x5A")
        if start < 0:
            del buffer[:max(len(buffer) - 1, 0)]
            return
        del buffer[:start]
        if len(buffer) < 8:
            return
        length = struct.unpack("<I", bytes(buffer[4:8]))[0]
        if len(buffer) < 10 + length:
            return
        whole = bytes(buffer[:10 + length])
        if struct.unpack("<H", whole[-2:])[0] != binascii.crc_hqx(whole[:-2], 0):
            del buffer[:2]
            continue
        del buffer[:10 + length]
        yield whole[2], whole[3], whole[8:-2]


def main():
    parser = argparse.ArgumentParser(description="serial camera stand-in")
    parser.add_argument("--type", choices=["ksf", "jml"], default="ksf")
    parser.add_argument("--path", default="/dev/ttyUSB0")
    parser.add_argument("--sn", default="SN20260001")
    parser.add_argument("--pwm", type=int, default=30)
    parser.add_argument("--big", action="store_true")
    parser.add_argument("--silent", type=float, default=2.0)
    args = parser.parse_args()
    camera = Camera(args)

    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.lexists(args.path):
        os.remove(args.path)
    os.symlink(os.ttyname(slave), args.path)

    def stop(*_):
        if os.path.islink(args.path):
            os.remove(args.path)
        sys.exit(0)

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print("ready", args.path, flush=True)
    buffer = bytearray()
    while True:
        buffer += os.read(master, 4096)
        for address, msg_type, data in frames(buffer):
            print("<- %02X %s" % (msg_type, data.hex()), flush=True)
            reply = camera.answer(msg_type, data) if address == camera.address else None
            view = memoryview(reply or b"")
            while view:
                view = view[os.write(master, view):]


if __name__ == "__main__":
    main()
