"""Stand-in for the app's origin server, https on 443 (see the README)."""
import datetime, http.server, json, shutil, ssl, sys, urllib.parse

events = []


class Origin(http.server.BaseHTTPRequestHandler):
    def answer(self, body, status=200):
        self.send_response(status)
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        event = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        event["createdAt"] = datetime.datetime.utcnow().isoformat(timespec="milliseconds") + "Z"
        events.append(event)
        self.answer(json.dumps(event).encode(), 201)

    def do_GET(self):
        if self.path.startswith("/api/notifications?since="):
            since = urllib.parse.unquote(self.path[25:])
            if self.headers["Authorization"] != "Bearer " + sys.argv[1]:
                return self.answer(b"", 401)
            self.answer(json.dumps({"events": [e for e in events if e["createdAt"] > since]}).encode())
        elif len(sys.argv) < 4:
            self.answer(b"", 404)
        elif self.path.endswith(".json"):
            self.answer(json.dumps({"versionCode": int(sys.argv[3])}).encode())
        else:
            self.answer(open(shutil.make_archive("target/live-update", "zip", sys.argv[2]), "rb").read())


server = http.server.HTTPServer(("", 443), Origin)
tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain("target/origin.pem", "target/origin.key")
server.socket = tls.wrap_socket(server.socket, server_side=True)
print("origin up", flush=True)
server.serve_forever()
