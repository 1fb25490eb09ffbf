#!/usr/bin/env python3
"""Stand-in for the app's backend (BuildConfig.API_BASE_URL) and for a device's own setup page
(POST /save on the device's access point), for runs on this machine. Neither the real server,
which commands the user's pumps and switches, nor a device can be had here.

State lives in memory; stubs/seed.json holds the products and the devices that can be claimed.
The devices are simulated: each takes a command at once. OTPs are printed here instead of e-mailed.
Run: python3 stubs/backend.py [port]   (default 8787)
"""
import json, re, secrets, sys, threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

SEED = json.loads((Path(__file__).parent / "seed.json").read_text())
LOCK = threading.Lock()
users, tokens, otps = {}, {}, {}          # email -> user; token -> email; email -> code
products = [dict(p) for p in SEED["products"]]
devices = []                              # one record per seeded device
addresses, orders, tickets = [], [], []
counter = {"n": 0}


def next_id():
    counter["n"] += 1
    return counter["n"]


def now(delta=0):
    t = datetime.now(timezone.utc) + timedelta(minutes=delta)
    return t.strftime("%Y-%m-%dT%H:%M:%S.") + f"{t.microsecond // 1000:03d}Z"


for i, d in enumerate(SEED["devices"], 1):
    devices.append({**d, "id": i, "owner": None, "name": d["name"], "power": False, "started": None,
                    "auto": False, "low": 20.0, "stop": 90.0, "max": 60, "timer": None,
                    "events": [], "commands": [], "schedules": [], "warranty": None})


class Fail(Exception):
    def __init__(self, code, text):
        self.code, self.text = code, text


def user_json(u):
    return {"id": u["id"], "name": u["name"], "email": u["email"], "created_at": u["created_at"]}


def device_json(d):
    last = d["events"][-1] if d["events"] else None
    return {"id": d["id"], "device_uid": d["uid"], "device_type": d["type"], "device_name": d["name"],
            "status": "online", "power": d["power"], "firmware_version": d["firmware"], "last_seen": now(),
            "power_started_at": d["started"], "water_level": d.get("water_level"),
            "tank_sensor_status": d.get("tank_sensor_status"), "source_sensor_status": d.get("source_sensor_status"),
            "auto_mode": d["auto"], "capabilities": d["capabilities"],
            "warranty_start": d["warranty"] and d["warranty"][0], "warranty_end": d["warranty"] and d["warranty"][1],
            "last_action_type": last and last["event_type"], "last_action_data": last and last["event_data"],
            "last_action_at": last and last["created_at"]}


def event(d, kind, data=None):
    d["events"].append({"id": next_id(), "device_id": d["id"], "event_type": kind, "event_data": data, "created_at": now()})


def set_power(d, on, why):
    if d["power"] != on:
        d["power"], d["started"] = on, (now() if on else None)
        event(d, "power_on" if on else "power_off", why)


def tick():
    """Ends the timers whose minutes have passed: the device turns itself off."""
    for d in devices:
        t = d["timer"]
        if t and t["expires_at"] <= now():
            d["timer"] = None
            set_power(d, False, "timer ended")


def run_command(d, user, name, minutes=None):
    """The device takes the command at once; the record says so."""
    if name == "on":
        set_power(d, True, "app")
    elif name == "off":
        set_power(d, False, "app")
        d["timer"] = None
    elif name == "timer_on":
        if not minutes or not 1 <= minutes <= 1440:
            raise Fail(400, "Timer minutes must be 1 to 1440")
        set_power(d, True, f"timer {minutes} min")
    elif name == "timer_off":
        d["timer"] = None
        set_power(d, False, "timer cancelled")
    elif name != "settings":
        raise Fail(400, f"Unknown command {name}")
    cid = next_id()
    d["commands"].append({"id": cid, "device_id": d["id"], "user_id": user["id"], "command": name, "status": "done",
                          "mqtt_topic": f"anurit/{d['uid']}/cmd", "created_at": now(), "acknowledged_at": now()})
    if name == "timer_on":
        d["timer"] = {"id": next_id(), "device_id": d["id"], "command_id": cid, "expires_at": now(minutes),
                      "active": 1, "created_at": now()}
    return cid


def settings_json(d):
    return {"device_id": d["id"], "auto_mode": int(d["auto"]), "low_start_level": d["low"],
            "target_stop_level": d["stop"], "max_run_minutes": d["max"]}


def send_otp(email):
    otps[email] = f"{secrets.randbelow(10 ** 6):06d}"
    print(f"OTP for {email}: {otps[email]}", flush=True)


def check_otp(email, code):
    if not code or otps.get(email) != code:
        raise Fail(400, "Wrong or expired OTP")
    del otps[email]


def login_reply(u):
    token = secrets.token_hex(16)
    tokens[token] = u["email"]
    return {"success": True, "token": token, "user": user_json(u), "message": "Login successful"}


def auth(path, body):
    email = str(body.get("email", "")).strip().lower()
    u = users.get(email)
    if path == "signup":
        if u and u["verified"]:
            raise Fail(409, "Email already registered")
        if len(body.get("password", "")) < 8:
            raise Fail(400, "Password must contain at least 8 characters")
        users[email] = {"id": next_id(), "name": body.get("name", ""), "email": email, "password": body["password"],
                        "verified": False, "created_at": now()}
        send_otp(email)
        return {"success": True, "needs_otp": True, "message": "OTP was sent"}
    if path == "verify-otp":
        if not u:
            raise Fail(404, "Account not found")
        check_otp(email, body.get("code"))
        u["verified"] = True
        return login_reply(u)
    if path == "resend-otp" or path == "forgot":
        if u:
            send_otp(email)
        return {"success": True, "message": "If the email exists, OTP was sent" if path == "forgot" else "OTP was sent"}
    if path == "login":
        if not u or u["password"] != body.get("password"):
            raise Fail(401, "Invalid email or password")
        if not u["verified"]:
            send_otp(email)
            raise Fail(403, "Email not verified: enter the OTP sent to your email")
        return login_reply(u)
    if path == "reset":
        if not u:
            raise Fail(404, "Account not found")
        check_otp(email, body.get("code"))
        u["password"], u["verified"] = body.get("password", ""), True
        return {"success": True, "message": "Password changed"}
    raise Fail(404, "Not found")


def mine(user, did):
    d = next((d for d in devices if d["id"] == did and d["owner"] == user["id"]), None)
    if not d:
        raise Fail(404, "Device not found")
    return d


def schedule_body(body):
    hhmm = re.compile(r"^([01]\d|2[0-3]):[0-5]\d$")
    if not hhmm.match(str(body.get("on_time"))) or not hhmm.match(str(body.get("off_time"))):
        raise Fail(400, "Times must be HH:mm")
    if not re.match(r"^[1-7](,[1-7])*$", str(body.get("days"))):
        raise Fail(400, "Days must be 1 to 7")
    return {"on_time": body["on_time"], "off_time": body["off_time"], "days": body["days"],
            "enabled": 1 if body.get("enabled", True) else 0}


def devices_api(user, method, parts, body, query):
    if parts == [] and method == "GET":
        return {"success": True, "devices": [device_json(d) for d in devices if d["owner"] == user["id"]]}
    if parts == ["claim"] and method == "POST":
        uid = str(body.get("device_uid", "")).strip().upper()
        d = next((d for d in devices if d["uid"] == uid), None)
        if not d:
            raise Fail(404, "Device not found")
        if d["secret"] != body.get("device_secret"):
            raise Fail(403, "Wrong device password")
        if d["owner"] is not None:
            raise Fail(409, "Device already claimed")
        start = datetime.now(timezone.utc)
        d.update(owner=user["id"], name=body.get("device_name") or d["name"],
                 warranty=(start.strftime("%Y-%m-%d"), (start + timedelta(days=30 * d["warranty_months"])).strftime("%Y-%m-%d")))
        event(d, "claimed", user["email"])
        return {"success": True, "message": "Device added", "device": device_json(d)}
    if parts == ["nearby"] and method == "GET":
        net = query.get("net", [None])[0]
        return {"success": True, "devices": [
            {"device_uid": d["uid"], "device_name": d["name"], "status": "online", "last_seen": now(),
             "firmware_version": d["firmware"], "claimed": False, "mine": False}
            for d in devices if d["owner"] is None and (net is None or d["net"] == net)]}
    d = mine(user, int(parts[0]))
    rest = parts[1:]
    if rest == []:
        if method == "GET":
            return {"success": True, "device": device_json(d)}
        if method == "PATCH":
            name = str(body.get("device_name", "")).strip()
            if not name:
                raise Fail(400, "Name required")
            d["name"] = name
            return {"success": True, "device": device_json(d)}
        if method == "DELETE":
            set_power(d, False, "removed")
            d.update(owner=None, name=SEED["devices"][d["id"] - 1]["name"], timer=None, auto=False, warranty=None, schedules=[])
            return {"success": True, "message": "Device removed"}
    if rest == ["command"] and method == "POST":
        cid = run_command(d, user, body.get("command"), body.get("duration_minutes"))
        return {"success": True, "command_id": cid, "queued": False, "mqtt_connected": True,
                "timer_expires_at": d["timer"] and d["timer"]["expires_at"], "message": "Command sent"}
    if rest == ["commands"]:
        return {"success": True, "commands": d["commands"][::-1]}
    if rest == ["events"]:
        return {"success": True, "events": d["events"][::-1]}
    if rest == ["timer"]:
        return {"success": True, "timer": d["timer"]}
    if rest == ["settings"] and method == "GET":
        return {"success": True, "settings": settings_json(d)}
    if rest == ["settings"] and method == "PUT":
        low, stop, mx = body.get("low_start_level"), body.get("target_stop_level"), body.get("max_run_minutes")
        if not (0 <= low < stop <= 100) or not 1 <= mx <= 1440:
            raise Fail(400, "Start level must be below stop level and max run 1 to 1440 minutes")
        d.update(low=float(low), stop=float(stop), max=mx)
        cid = run_command(d, user, "settings")
        # The device takes the auto mode with the command.
        if d["auto"] != bool(body.get("auto_mode")):
            d["auto"] = bool(body.get("auto_mode"))
            event(d, "auto_mode", "on" if d["auto"] else "off")
        return {"success": True, "settings": settings_json(d), "command_id": cid}
    if rest == ["schedules"] and method == "GET":
        return {"success": True, "schedules": d["schedules"]}
    if rest == ["schedules"] and method == "POST":
        s = {"id": next_id(), "device_id": d["id"], **schedule_body(body), "created_at": now()}
        d["schedules"].append(s)
        return {"success": True, "schedule": s}
    if len(rest) == 2 and rest[0] == "schedules":
        s = next((s for s in d["schedules"] if s["id"] == int(rest[1])), None)
        if not s:
            raise Fail(404, "Schedule not found")
        if method == "PATCH":
            s.update(schedule_body(body))
            return {"success": True, "schedule": s}
        if method == "DELETE":
            d["schedules"].remove(s)
            return {"success": True, "message": "Schedule deleted"}
    raise Fail(404, "Not found")


def store_api(user, method, parts, body):
    if parts == ["products"]:
        return {"success": True, "products": products}
    if parts == ["addresses"] and method == "GET":
        return {"success": True, "addresses": [a for a in addresses if a["user_id"] == user["id"]]}
    if parts == ["addresses"] and method == "POST":
        keys = ["label", "address_line", "city", "state", "pincode", "phone"]
        if not all(str(body.get(k, "")).strip() for k in keys):
            raise Fail(400, "Every address field is required")
        a = {"id": next_id(), "user_id": user["id"], **{k: body[k] for k in keys}}
        addresses.append(a)
        return {"success": True, "address": a}
    if parts == ["orders"] and method == "GET":
        return {"success": True, "orders": [o for o in orders if o["user_id"] == user["id"]][::-1]}
    if parts == ["orders"] and method == "POST":
        if not any(a["id"] == body.get("address_id") and a["user_id"] == user["id"] for a in addresses):
            raise Fail(400, "Address not found")
        lines = [(next((p for p in products if p["id"] == i.get("product_id")), None), i.get("qty", 0)) for i in body.get("items", [])]
        if not lines or any(p is None or not 1 <= q <= p["stock"] for p, q in lines):
            raise Fail(400, "Product not available in that quantity")
        for p, q in lines:
            p["stock"] -= q
        o = {"id": next_id(), "user_id": user["id"], "address_id": body["address_id"], "status": "placed",
             "total_paise": sum(p["price_paise"] * q for p, q in lines), "payment_status": "pending",
             "payment_provider": None, "provider_order_id": None, "created_at": now()}
        orders.append(o)
        return {"success": True, "order": o}
    if len(parts) == 2 and parts[0] == "orders":
        o = next((o for o in orders if o["id"] == int(parts[1]) and o["user_id"] == user["id"]), None)
        if not o:
            raise Fail(404, "Order not found")
        return {"success": True, "order": o}
    raise Fail(404, "Not found")


def support_api(user, method, body):
    if method == "GET":
        return {"success": True, "tickets": [t for t in tickets if t["user_id"] == user["id"]][::-1]}
    if len(str(body.get("subject", "")).strip()) < 3 or len(str(body.get("message", "")).strip()) < 5:
        raise Fail(400, "Subject and message are too short")
    t = {"id": next_id(), "user_id": user["id"], "device_id": body.get("device_id"), "subject": body["subject"],
         "message": body["message"], "status": "open", "created_at": now()}
    tickets.append(t)
    return {"success": True, "ticket": t}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, payload):
        data = json.dumps(payload).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        url = urlparse(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if url.path == "/save" and self.command == "POST":
            form = parse_qs(raw.decode())
            ok = bool(form.get("ssid", [""])[0] and form.get("pass", [""])[0])
            print(f"device page: WiFi {'saved' if ok else 'refused'}", flush=True)
            return self.answer(200 if ok else 400, {"saved": ok})
        parts = [p for p in url.path.split("/") if p]
        try:
            body = json.loads(raw or b"{}")
            with LOCK:
                tick()
                if parts[:2] == ["api", "auth"] and parts[2:] != ["me"]:
                    return self.answer(200, auth("/".join(parts[2:]), body))
                token = (self.headers.get("Authorization") or "").removeprefix("Bearer ")
                user = users.get(tokens.get(token, ""))
                if not user:
                    raise Fail(401, "Session expired, log in again")
                if parts[2:] == ["me"]:
                    return self.answer(200, {"success": True, "user": user_json(user)})
                if parts[:2] == ["api", "devices"]:
                    return self.answer(200, devices_api(user, self.command, parts[2:], body, parse_qs(url.query)))
                if parts[:2] == ["api", "store"]:
                    return self.answer(200, store_api(user, self.command, parts[2:], body))
                if parts == ["api", "support", "tickets"]:
                    return self.answer(200, support_api(user, self.command, body))
                raise Fail(404, "Not found")
        except Fail as f:
            self.answer(f.code, {"success": False, "error": f.text})
        except (ValueError, TypeError, KeyError) as e:
            self.answer(400, {"success": False, "error": f"Bad request: {e}"})

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = handle_any

    def log_message(self, fmt, *args):
        print(f"{self.command} {self.path} -> {args[1] if len(args) > 1 else ''}", flush=True)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    print(f"backend stand-in on http://127.0.0.1:{port}/", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
