"""Stand-in for the app's server, which can't be had here: serves a JSON data file's ledger under
/cust-api. Run: python3 stubs/cust_api.py PORT DATA.json (PORT 0 picks one)"""
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = json.load(open(sys.argv[2]))
TOKENS = {}  # access token -> its customer's last10(mobile)


def last10(mobile):
    return "".join(c for c in mobile if c.isdigit())[-10:]


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body):
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.end_headers()
        self.wfile.write(json.dumps(body).encode())

    def do_POST(self):  # /auth/login
        body = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        missing = [{"loc": ["body", k], "msg": "Field required"} for k in ("mobile", "password") if k not in body]
        if missing:
            return self.reply(422, {"detail": missing})
        for c in DATA["customers"]:
            if last10(c["mobile"]) == last10(body["mobile"]) and c["password"] == body["password"]:
                token = secrets.token_hex(16)
                TOKENS[token] = last10(c["mobile"])
                return self.reply(200, {"access_token": token, "mobile": c["mobile"], "email": c["email"]})
        self.reply(401, {"detail": "Invalid mobile or password"})

    def do_GET(self):  # /customer/shops, /customer/transactions
        url = urlsplit(self.path)
        mobile = TOKENS.get(self.headers.get("Authorization", "").removeprefix("Bearer "))
        if not mobile:
            return self.reply(401, {"detail": "Not authenticated"})
        if last10(self.headers.get("X-Customer-Mobile") or parse_qs(url.query).get("mobile", [""])[0]) != mobile:
            return self.reply(403, {"detail": "Not your mobile"})
        shops, rows = {}, []
        for e in sorted((e for e in DATA["entries"] if last10(e["mobile"]) == mobile), key=lambda e: e["at"]):
            s = shops.setdefault(e["shop"], {"shop_name": e["shop"], "udhaar": 0, "jama": 0, "net": 0})
            s[e["type"]] += e["amount"]
            s["net"] = s["udhaar"] - s["jama"]
            rows.append({"shop_name": e["shop"], "type": e["type"], "amount": e["amount"],
                         "balance_after": s["net"], "note": e["note"], "created_at": e["at"]})
        self.reply(200, list(shops.values()) if url.path.endswith("shops") else {"transactions": rows})


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
print("serving on port", server.server_port, flush=True)
server.serve_forever()
