#!/usr/bin/env python3
"""Stand-in for the advertisement server, written from the test spec only.

POST /api/en/getAdvertisementList  (form field data={"flag":...}) -> adverts with that flag
GET  /files/<name>                 -> a file from the files folder (image/png)
"""
import argparse, email, json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
LIST_PATH = "/api/en/getAdvertisementList"
BAD = {"code": "E00001", "message": "bad request", "data": []}


def form_fields(ctype, body, query):
    """Fields from the query string and an urlencoded or multipart body."""
    fields = {k: v[0] for k, v in parse_qs(query).items()}
    if ctype.startswith("multipart/form-data"):
        msg = email.message_from_bytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
        for part in msg.get_payload() if msg.is_multipart() else []:
            name = part.get_param("name", header="content-disposition")
            if name:
                fields[name] = part.get_payload(decode=True).decode("utf-8", "replace")
    else:
        fields.update({k: v[0] for k, v in parse_qs(body.decode("utf-8", "replace")).items()})
    return fields


class Handler(BaseHTTPRequestHandler):
    def send(self, status, ctype, body):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if url.path != LIST_PATH:
            return self.send(404, "text/plain", b"not found\n")
        try:
            fields = form_fields(self.headers.get("Content-Type", ""), body, url.query)
            flag = json.loads(fields["data"])["flag"]
            with open(self.server.data_file) as f:
                adverts = json.load(f)
            answer = {"code": "N00000", "message": "OK",
                      "data": [{k: a.get(k) for k in ("url", "fileUrl", "title")}
                               for a in adverts if a.get("flag") == flag]}
        except (KeyError, TypeError, ValueError):
            answer = BAD
        self.log_message("advert list -> %s, %d entries", answer["code"], len(answer["data"]))
        self.send(200, "application/json", json.dumps(answer).encode())

    def do_GET(self):
        path = urlsplit(self.path).path
        name = unquote(path[len("/files/"):]) if path.startswith("/files/") else ""
        full = os.path.join(self.server.files_dir, name)
        if not name or "/" in name or "\\" in name or name.startswith(".") or not os.path.isfile(full):
            return self.send(404, "text/plain", b"not found\n")
        with open(full, "rb") as f:
            self.send(200, "image/png", f.read())


def main():
    p = argparse.ArgumentParser(description=__doc__)
    p.add_argument("--port", type=int, default=81)
    p.add_argument("--data", default=os.path.join(HERE, "adverts.json"))
    p.add_argument("--files", default=os.path.join(HERE, "adverts"))
    a = p.parse_args()
    server = ThreadingHTTPServer(("0.0.0.0", a.port), Handler)
    server.daemon_threads = True
    server.data_file, server.files_dir = a.data, a.files
    print("ready", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
