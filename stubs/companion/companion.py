# Stand-in for the PC Companion, the desktop program on the same LAN that LocalTransfer pairs with
# and uploads exports to: an HTTP server that checks the Bearer token, answers POST /v1/pair and
# saves each POST /v1/uploads body into a folder. netns.sh starts it inside a network namespace.
# Usage: companion.py PORT TOKEN FOLDER
import hmac
import json
import os
import socket
import sys
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT, TOKEN, FOLDER = int(sys.argv[1]), sys.argv[2], os.path.abspath(sys.argv[3])
# The extension of each saved file comes from the upload's Content-Type.
EXTENSIONS = {"image/jpeg": ".jpg", "application/pdf": ".pdf"}


class Companion(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body).encode()
        # send_response adds the Date header.
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def copy(self, output):
        """Copies the request body into output (None drops it); returns the bytes read."""
        left = total = int(self.headers.get("Content-Length") or 0)
        while left > 0:
            chunk = self.rfile.read(min(left, 65536))
            if not chunk:
                break
            left -= len(chunk)
            if output is not None:
                output.write(chunk)
        return total - left, total

    def do_POST(self):
        if self.path not in ("/v1/pair", "/v1/uploads"):
            self.copy(None)
            return self.reply(404, {"error": "not found"})
        if not hmac.compare_digest(self.headers.get("Authorization", "").encode(), ("Bearer " + TOKEN).encode()):
            self.copy(None)
            return self.reply(401, {"error": "pairing token required"})
        if self.path == "/v1/pair":
            self.copy(None)
            return self.reply(200, {"paired": True, "name": socket.gethostname(), "folder": os.path.basename(FOLDER)})
        extension = EXTENSIONS.get(self.headers.get("Content-Type", "").split(";")[0].strip().lower())
        if extension is None:
            self.copy(None)
            return self.reply(415, {"error": "JPEG or PDF required"})
        # The body goes to a hidden part file first, renamed only once complete, so a dropped
        # upload leaves nothing behind.
        name = time.strftime("upload-%Y%m%d-%H%M%S-") + uuid.uuid4().hex[:8] + extension
        part = os.path.join(FOLDER, "." + name + ".part")
        with open(part, "xb") as output:
            read, total = self.copy(output)
        if read < total or total == 0:
            os.remove(part)
            return self.reply(400, {"error": "incomplete upload"})
        os.rename(part, os.path.join(FOLDER, name))
        self.reply(200, {"file": name, "bytes": read})


os.makedirs(FOLDER, exist_ok=True)
server = ThreadingHTTPServer(("0.0.0.0", PORT), Companion)
print("listening on port %d, saving into %s" % (PORT, FOLDER), flush=True)
server.serve_forever()
