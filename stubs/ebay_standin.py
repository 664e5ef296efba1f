#!/usr/bin/env python3
"""Stand-in for eBay's Trading API server (sandbox and production) for runs and tests of the program; not eBay's code.

Answers SOAP 1.1 POSTs of eBay's Java SDK on any path: GeteBayOfficialTime, GetSessionID, FetchToken,
GetOrders and GetUser. Orders and users come from the --data file (eBay's own XML types, copied into
answers as they are; optional <eBayAuthToken> children of its root count as issued tokens);
session ids and tokens issued live in memory only. GetUser without UserID answers the file's first User.
Start: python3 stubs/ebay_standin.py --port 8081 --data stubs/ebay-data.xml
"""
import argparse, datetime, secrets, sys, threading, xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs
from xml.sax.saxutils import escape

NS = "urn:ebay:apis:eBLBaseComponents"
SOAP = "http://schemas.xmlsoap.org/soap/envelope/"
E = "{%s}" % NS
ORDERS, USERS = [], {}          # (OrderID, xml text) in file order; UserID -> xml text
SESSIONS, TOKENS = {}, set()     # SessionID -> RuName; tokens issued (or listed in the data file)
LOCK = threading.Lock()


class Fail(Exception):
    """An eBay error answer: Ack Failure with one Errors element."""
    def __init__(self, code, short, long=None):
        super().__init__(short)
        self.code, self.short, self.long = code, short, long or short


def xs_time(t):
    return t.strftime("%Y-%m-%dT%H:%M:%S.") + "%03dZ" % (t.microsecond // 1000)


def plus_months(t, n):
    m = t.month - 1 + n
    return t.replace(year=t.year + m // 12, month=m % 12 + 1, day=min(t.day, 28))


def text(el, path):
    found = el.find(path) if el is not None else None
    return (found.text or "").strip() if found is not None else ""


def load(path):
    ET.register_namespace("", NS)  # copies keep eBay's namespace as their default one
    root = ET.parse(path).getroot()
    for o in root.iterfind(E + "OrderArray/" + E + "Order"):
        o.tail = None
        ORDERS.append((text(o, E + "OrderID"), ET.tostring(o, "unicode")))
    for u in root.iterfind(E + "User"):
        u.tail = None
        USERS[text(u, E + "UserID")] = ET.tostring(u, "unicode")
    TOKENS.update(text(t, ".") for t in root.iterfind(E + "eBayAuthToken"))


def need_token(header):
    token = text(header, ".//" + E + "eBayAuthToken")
    if not token or token not in TOKENS:
        raise Fail("931", "Auth token is invalid.",
                   "Validation of the authentication token in API request failed.")


# Each handler gets (header, body) and returns the call-specific XML after Version/Build.
def official_time(header, body):
    need_token(header)
    return ""


def session_id(header, body):
    cred = header.find(".//" + E + "Credentials") if header is not None else None
    if not all(text(cred, E + k) for k in ("AppId", "DevId", "AuthCert")):
        raise Fail("127", "Application credentials missing or invalid.",
                   "The request needs RequesterCredentials/Credentials with AppId, DevId and AuthCert.")
    ru_name = text(body, E + "RuName")
    if not ru_name:
        raise Fail("37", "Input data is invalid.", "RuName is missing in the request.")
    sid = secrets.token_urlsafe(24)
    with LOCK:
        SESSIONS[sid] = ru_name
    return "<SessionID>%s</SessionID>" % sid


def fetch_token(header, body):
    with LOCK:
        known = SESSIONS.pop(text(body, E + "SessionID"), None)
        if known is None:
            raise Fail("21916017", "Unknown session ID.",
                       "The session ID was not issued by this server or its token was already fetched.")
        token = "v^1.1#i^1#standin#" + secrets.token_urlsafe(48)
        TOKENS.add(token)
    expires = plus_months(datetime.datetime.now(datetime.timezone.utc), 18)
    return "<eBayAuthToken>%s</eBayAuthToken><HardExpirationTime>%s</HardExpirationTime>" % (
        escape(token), xs_time(expires))


def get_orders(header, body):
    need_token(header)
    wanted = {text(i, ".") for i in body.iterfind(E + "OrderIDArray/" + E + "OrderID")}
    found = [xml for oid, xml in ORDERS if not wanted or oid in wanted]
    per = int(text(body, E + "Pagination/" + E + "EntriesPerPage") or 100)
    page = int(text(body, E + "Pagination/" + E + "PageNumber") or 1)
    if per < 1 or page < 1:
        raise Fail("37", "Input data is invalid.", "EntriesPerPage and PageNumber must be positive.")
    pages = -(-len(found) // per)
    chunk = found[(page - 1) * per:page * per]
    return ("<PaginationResult><TotalNumberOfPages>%d</TotalNumberOfPages>"
            "<TotalNumberOfEntries>%d</TotalNumberOfEntries></PaginationResult>"
            "<HasMoreOrders>%s</HasMoreOrders><OrderArray>%s</OrderArray><OrdersPerPage>%d</OrdersPerPage>"
            "<PageNumber>%d</PageNumber><ReturnedOrderCountActual>%d</ReturnedOrderCountActual>") % (
        pages, len(found), "true" if page < pages else "false",
        "".join(chunk), per, page, len(chunk))


def get_user(header, body):
    need_token(header)
    uid = text(body, E + "UserID") or next(iter(USERS), "")  # no UserID: the first user ("me")
    if uid not in USERS:
        raise Fail("21", "User not found.", "No user with UserID %s." % uid)
    return USERS[uid]


CALLS = {"GeteBayOfficialTime": official_time, "GetSessionID": session_id, "FetchToken": fetch_token,
         "GetOrders": get_orders, "GetUser": get_user}


def answer(call, inner="", fail=None):
    call, errors = call if call.isalnum() else "Error", ""
    if fail:
        errors = ("<Errors><ShortMessage>%s</ShortMessage><LongMessage>%s</LongMessage>"
                  "<ErrorCode>%s</ErrorCode><SeverityCode>Error</SeverityCode>"
                  "<ErrorClassification>RequestError</ErrorClassification></Errors>") % (
            escape(fail.short), escape(fail.long), fail.code)
    ack = "Failure" if fail else "Success"
    now = xs_time(datetime.datetime.now(datetime.timezone.utc))
    return ('<?xml version="1.0" encoding="UTF-8"?><soapenv:Envelope xmlns:soapenv="%s"><soapenv:Body>'
            '<%sResponse xmlns="%s"><Timestamp>%s</Timestamp><Ack>%s</Ack>%s<Version>981</Version>'
            '<Build>E981_STANDIN</Build>%s</%sResponse></soapenv:Body></soapenv:Envelope>') % (
        SOAP, call, NS, now, ack, errors, "" if fail else inner, call)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            raw = b""
            while size := int(self.rfile.readline().split(b";")[0], 16):
                raw += self.rfile.read(size)
                self.rfile.readline()
            self.rfile.readline()
        else:
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        call = (parse_qs(urlparse(self.path).query).get("callname") or [""])[0]
        try:
            env = ET.fromstring(raw)
            header, soap_body = env.find("{%s}Header" % SOAP), env.find("{%s}Body" % SOAP)
            body = soap_body[0] if soap_body is not None and len(soap_body) else None
            if body is None:
                raise Fail("5", "No SOAP body.", "The request carries no SOAP body element.")
            call = call or body.tag.split("}")[-1].removesuffix("Request")
            if call not in CALLS:
                raise Fail("2", "Unsupported API call.", "The API call %s is not supported here." % call)
            out = answer(call, CALLS[call](header, body))
        except ET.ParseError as e:
            out = answer(call or "Error", fail=Fail("5", "XML Parse error.", str(e)))
        except ValueError as e:  # e.g. EntriesPerPage that is no number
            out = answer(call or "Error", fail=Fail("37", "Input data is invalid.", str(e)))
        except Fail as f:
            out = answer(call or "Error", fail=f)
        data = out.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/xml; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    ap = argparse.ArgumentParser(description="Stand-in for eBay's Trading API server.")
    ap.add_argument("--port", type=int, default=8081)
    ap.add_argument("--data", required=True, help="XML file with OrderArray/Order and User elements")
    args = ap.parse_args()
    load(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("ebay stand-in listening on 127.0.0.1:%d" % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
