#!/usr/bin/env python3
"""Stand-in for the upload server (it can't be had here).

Serves on 127.0.0.1 at --port (0: any free port) and prints "ready <port>". POST /dtuResultUp2
takes a JSON object and answers {"result": ..., "checkList": [{"name": ..., "checkResult": ...}]}
with one check per uploaded field, passing when the field is not empty; result is true when all
pass. Each record received is printed.
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/dtuResultUp2":
            self.send_error(404)
            return
        record = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        print("record", json.dumps(record, ensure_ascii=False, sort_keys=True), flush=True)
        checks = [{"name": name, "checkResult": value != ""} for name, value in record.items()]
        body = json.dumps({"result": all(c["checkResult"] for c in checks), "checkList": checks}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description="upload server stand-in")
    parser.add_argument("--port", type=int, default=0)
    server = HTTPServer(("127.0.0.1", parser.parse_args().port), Handler)
    print("ready", server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
