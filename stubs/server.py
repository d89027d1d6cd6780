#!/usr/bin/env python3
"""Stand-in for the app's back-end server: serves data.json's users and things on 127.0.0.1:8085 (POST of a
JSON body with the token and user name) and follows the broker's control, verify and schedule messages.
Changes live in memory."""
import json
import os
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

import mqtt

data = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8"))
lock = threading.Lock()


def find(kind, key, value):
    return next((x for x in data[kind] if x[key] == value), None)


def get_list_things(user, body):
    return json.dumps([{k: v for k, v in t.items() if k != "username"}
                       for t in data["things"] if t["username"] == user["username"]], ensure_ascii=False)


def login(user, body):
    return "OK" if user["password"] == body.get("password") else "Wrong user name or password"


def change_password(user, body):
    if user["password"] != body.get("password"):
        return "Wrong old password"
    user["password"] = body["newpassword"]
    return "OK"


def add_thing(user, body):
    mine = [t for t in data["things"] if t["username"] == user["username"]]
    home = mine[0] if mine else {"home": "1", "homename": "Home", "floor": "1", "floorname": "Floor 1"}
    thing = {k: home[k] for k in ("home", "homename", "floor", "floorname")}
    thing.update(username=user["username"], thing=str(max(int(t["thing"]) for t in data["things"]) + 1),
                 pinIdx=body["pinIdx"], status=2, verify_status=0, have_verify=0, thing_type=int(body["thing_type"]),
                 thing_name=body["thing_name"], schedule="", esp_code=body["esp_code"])
    data["things"].append(thing)
    return "OK"


SERVICES = {"getListThings": get_list_things, "login": login, "changePassword": change_password, "addThing": add_thing}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        service = SERVICES.get(self.path.strip("/"))
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            body = {}
        with lock:
            user = find("users", "username", body.get("username"))
            if service is None or body.get("token") != data["token"]:
                answer, code = "", 403
            elif user is None:
                answer, code = ("" if service is get_list_things else "Wrong user name or password"), 403
            else:
                answer, code = service(user, body), 200
        out = answer.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)


def on_message(topic, payload):
    with lock:
        if topic.startswith("iot/things/schedule/"):
            message = json.loads(payload)
            schedules = message["schedules"]
            find("things", "thing", message["id"])["schedule"] = json.dumps(schedules, ensure_ascii=False, separators=(",", ":")) if schedules else ""
        else:
            thing, pin, value = payload.split(",")
            key = "status" if topic.startswith("iot/things/control/") else "verify_status"
            find("things", "thing", thing)[key] = int(value)


if __name__ == "__main__":
    threading.Thread(target=mqtt.follow, args=(["iot/things/control/#", "iot/things/verify/#", "iot/things/schedule/#"], on_message),
                     daemon=True).start()
    ThreadingHTTPServer(("127.0.0.1", 8085), Handler).serve_forever()
