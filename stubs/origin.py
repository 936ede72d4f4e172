"""Stand-in for the app's origin server, https on 443 (the README says what it answers)."""
import datetime, http.server, json, shutil, ssl, sys, urllib.parse

events = []


class Origin(http.server.BaseHTTPRequestHandler):
    def answer(self, status, body=b""):
        self.send_response(status)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        event = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        event["createdAt"] = datetime.datetime.utcnow().isoformat(timespec="milliseconds") + "Z"
        events.append(event)
        self.answer(201, json.dumps(event).encode())

    def do_GET(self):
        path, _, query = self.path.partition("?")
        if path == "/api/notifications":
            if self.headers["Authorization"] != "Bearer " + sys.argv[1]:
                return self.answer(401)
            since = urllib.parse.parse_qs(query).get("since", [""])[0]
            self.answer(200, json.dumps({"events": [e for e in events if e["createdAt"] > since]}).encode())
        elif len(sys.argv) < 4:
            self.answer(404)
        elif path.endswith(".json"):
            self.answer(200, json.dumps({"versionCode": int(sys.argv[3])}).encode())
        else:
            self.answer(200, open(shutil.make_archive("target/live-update", "zip", sys.argv[2]), "rb").read())


server = http.server.ThreadingHTTPServer(("", 443), Origin)
tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain("target/origin.pem", "target/origin.key")
server.socket = tls.wrap_socket(server.socket, server_side=True)
print("origin up: https://fitpair.example", flush=True)
server.serve_forever()
