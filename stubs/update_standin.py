#!/usr/bin/env python3
"""Stand-in for the vendor's update server (shop orders, update-club registration, invoice
documents) for runs and tests of the program; not the vendor's code.

Takes the posted forms of Tools.common.HttpRequest:
  shopBestellung.php     stores the posted offer order (a line of JSON in <dir>/orders.jsonl), answers OK
  registerUpdateClub.php registers the posted serial (<dir>/registered.txt): OK, or ALREADY_REGISTERED
  dlDoc.php              sends the invoice document <dir>/invoices/<serial>.pdf, or nothing
Start: python3 stubs/update_standin.py --port 8082 --dir /tmp/update-standin
"""
import argparse, json, os, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

LOCK = threading.Lock()
DIR = "."


def path(*parts):
    return os.path.join(DIR, *parts)


def order(form):
    with LOCK, open(path("orders.jsonl"), "a", encoding="utf-8") as f:
        f.write(json.dumps(form, ensure_ascii=False) + "\n")
    return b"OK"


def register(form):
    serial = form.get("serial", "").strip().upper()
    if not serial:
        return b"ERROR serial missing"
    with LOCK:
        known = open(path("registered.txt"), encoding="utf-8").read().split() if os.path.exists(path("registered.txt")) else []
        if serial in known:
            return b"ALREADY_REGISTERED"
        with open(path("registered.txt"), "a", encoding="utf-8") as f:
            f.write(serial + "\n")
    return b"OK"


def document(form):
    name = os.path.basename(form.get("serial", "")) + ".pdf"
    doc = path("invoices", name)
    return open(doc, "rb").read() if form.get("serial") and os.path.isfile(doc) else b""


PAGES = {"shopBestellung.php": order, "registerUpdateClub.php": register, "dlDoc.php": document}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        form = {k: v[0] for k, v in parse_qs(raw, keep_blank_values=True).items()}
        page = PAGES.get(os.path.basename(urlparse(self.path).path))
        data = page(form) if page else b""
        self.send_response(200 if page else 404)
        self.send_header("Content-Type", "application/pdf" if page is document else "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    global DIR
    ap = argparse.ArgumentParser(description="Stand-in for the vendor's update server.")
    ap.add_argument("--port", type=int, default=8082)
    ap.add_argument("--dir", required=True, help="folder of its orders, registrations and invoices/")
    args = ap.parse_args()
    DIR = args.dir
    os.makedirs(path("invoices"), exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("update stand-in listening on 127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
