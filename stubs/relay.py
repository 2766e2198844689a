#!/usr/bin/env python3
"""Stand-in for the Studio relay (studio-relay.example), which can't be had here.

Serves the three calls the app makes, from boards kept in a JSON file that is read on each
request, so that a sealed answer can be added between wakes:
  {"boards": {"<id>": {"token": "<bearer>", "rev": 1,
                       "answers": [{"rid": "r1", "a": "<sealed, base64>", "at": 5}],
                       "msgs": [{"at": 7, "o": false}]}}}
GET  .../b/<id>?since=N&have=R  answers with "at" above N, the last "at", rev; 404 if not held
GET  .../b/<id>/m?since=N       (bearer) messages with "at" above N and the last "at"
PUT  .../b/<id>/native          (bearer) records the body as the board's "native" registration
Usage: relay.py DATA CERT KEY (stubs/relay.sh gives the certificate).
"""
import json
import re
import ssl
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

DATA, CERT, KEY = sys.argv[1:4]
PATH = re.compile(r"/b/([0-9a-f]{20})(/m|/native)?$")


def load():
    try:
        with open(DATA) as f:
            return json.load(f)
    except FileNotFoundError:
        return {"boards": {}}


def newer(items, since):
    return [i for i in items if i["at"] > since], max([i["at"] for i in items], default=0)


class Relay(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("content-type", "application/json")
        self.send_header("content-length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def board(self):
        """The data, the board the path names (or None), the call (None, "/m" or "/native"), since."""
        url = urlsplit(self.path)
        m = PATH.search(url.path)
        data = load()
        board = data["boards"].get(m.group(1)) if m else None
        since = int(parse_qs(url.query).get("since", ["0"])[0] or 0)
        return data, board, m and m.group(2), since

    def authorized(self, board):
        return self.headers.get("authorization") == "Bearer " + board.get("token", "")

    def do_GET(self):
        _, board, call, since = self.board()
        if board is None or call == "/native":
            return self.answer(404, {"error": "no such board"})
        if call is None:
            answers, last = newer(board.get("answers", []), since)
            return self.answer(200, {"answers": [{"rid": a["rid"], "a": a["a"]} for a in answers],
                                     "last": last, "rev": board.get("rev", 0)})
        if not self.authorized(board):
            return self.answer(401, {"error": "token"})
        msgs, last = newer(board.get("msgs", []), since)
        self.answer(200, {"msgs": msgs, "last": last})

    def do_PUT(self):
        data, board, call, _ = self.board()
        if board is None or call != "/native":
            return self.answer(404, {"error": "no such board"})
        if not self.authorized(board):
            return self.answer(401, {"error": "token"})
        board["native"] = json.loads(self.rfile.read(int(self.headers.get("content-length", 0))))
        with open(DATA, "w") as f:
            json.dump(data, f, indent=1)
        self.answer(200, {})


server = HTTPServer(("127.0.0.1", 443), Relay)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(CERT, KEY)
server.socket = context.wrap_socket(server.socket, server_side=True)
print("relay stand-in on https://studio-relay.example/ (127.0.0.1:443), boards from " + DATA, flush=True)
server.serve_forever()
