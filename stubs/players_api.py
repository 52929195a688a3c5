#!/usr/bin/env python3
"""Stand-in for the Notificon players API, which can't be reached here.

POST /api/v1/players takes the app's registration JSON. A missing or blank app_id or token is
answered 400 with the reason; otherwise the player is kept in memory under its external_id (a new
registration of that id replaces the old one) and answered 200 with the stored player as JSON.
Any other path is answered 404. Each registration is printed.

Run: python3 stubs/players_api.py PORT   (port 0 takes a free one; the first line names the port)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

players = {}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if self.path != "/api/v1/players":
            return self.answer(404, {"error": "not found: " + self.path})
        length = int(self.headers.get("Content-Length", 0))
        try:
            player = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.answer(400, {"error": "body is not JSON"})
        for key in ("app_id", "token"):
            if not str(player.get(key) or "").strip():
                return self.answer(400, {"error": key + " is missing or blank"})
        players[player.get("external_id", "")] = player
        print("registered", player.get("external_id", ""), "token", player["token"], flush=True)
        self.answer(200, player)

    def do_GET(self):
        self.answer(404, {"error": "not found: " + self.path})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print("players API stand-in on port", server.server_port, flush=True)
    server.serve_forever()
