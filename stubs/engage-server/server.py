#!/usr/bin/env python3
"""Stand-in for the Engage web service that the app calls at R.string.service_url.

The maker's service can't be had, so this small server does its work from the files in its data
folder: organisations, their page feeds, drawers, list feeds, forms and images. Device ids, subscriptions,
push registrations and submitted forms are kept in memory while it runs.

    python3 stubs/engage-server/server.py [port] [data folder]

Defaults: 127.0.0.1:8085 and the data/ folder beside this file; it serves under /engage.
"""
import json
import math
import os
import sys
import threading
import time
import uuid
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

# FeedItemHelper.BuildFeedItemShortName reads these numeric keys.
SHORT_KEYS = {"ID": "1", "Text": "2", "SubText": "3", "Description": "4", "ImageURL": "5",
              "Template": "6", "CID": "8", "Intent": "9", "Category": "10", "Type": "11",
              "Link": "12", "Start": "13", "End": "14", "Location": "16", "BackColor": "20",
              "TextColor": "21"}


def json_date(value):
    """An ISO date as the service's "/Date(ms)/" form; None stays None."""
    if value is None:
        return None
    if isinstance(value, (int, float)):
        return "/Date(%d)/" % value
    return "/Date(%d)/" % (datetime.fromisoformat(value.replace("Z", "+00:00")).timestamp() * 1000)


def short_item(item):
    out = {}
    for key, value in item.items():
        if key in ("Start", "End"):
            value = json_date(value)
        if key == "BackColor" or key == "TextColor":
            value = str(int(value, 16) - (1 << 32) if int(value, 16) >= 1 << 31 else int(value, 16))
        if key in SHORT_KEYS:
            out[SHORT_KEYS[key]] = value
    out.setdefault(SHORT_KEYS["Intent"], "")
    return out


def miles_between(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 3958.8 * 2 * math.asin(math.sqrt(a))


class Engage:
    def __init__(self, folder):
        self.folder = folder
        with open(os.path.join(folder, "engage.json"), encoding="utf-8") as f:
            self.data = json.load(f)
        self.forms = {}
        for name in os.listdir(os.path.join(folder, "forms")):
            with open(os.path.join(folder, "forms", name), encoding="utf-8") as f:
                self.forms[os.path.splitext(name)[0]] = json.load(f)
        self.lock = threading.Lock()
        self.devices = {}        # device id -> organisation it was issued for
        self.subscriptions = {}  # device id -> {organisation name: ms subscribed}
        self.registrations = {}  # device id -> push registration id
        self.cases = {}          # case number -> submitted form
        self.next_case = 1001

    def organisation(self, name):
        return next((o for o in self.data["organisations"] if o["Text"] == name or o["ID"] == name), None)

    def device_id(self, homepage):
        with self.lock:
            device = uuid.uuid4().hex
            self.devices[device] = homepage
            if self.organisation(homepage):
                self.subscriptions[device] = {homepage: int(time.time() * 1000)}
            return device

    def home_organisation(self, device):
        """The organisation the device was issued for; the first one for a device not known."""
        name = self.devices.get(device)
        org = self.organisation(name) if name else None
        return org or self.data["organisations"][0]

    def pages(self, device, feed):
        org = self.home_organisation(device)
        feed_id = org["HomeFeed"] if feed in ("0", "", " ") else feed
        return [short_item(p) for p in self.data["feeds"].get(feed_id, [])]

    def drawer(self, name):
        org = self.organisation(name)
        items = self.data["drawers"].get(org["ID"], []) if org else []
        return [short_item(dict(i, Template="DrawerItem")) for i in items]

    def feed_items(self, feed):
        return [short_item(i) for i in self.data["lists"].get(feed, [])]

    def form(self, ref, registration):
        if registration:
            org = self.organisation(ref)
            ref = org.get("RegistrationForm", "") if org else ref
        return self.forms.get(ref)

    def submit(self, device, form_json):
        try:
            form = json.loads(form_json)
            if not isinstance(form, dict) or not isinstance(form.get("Pages"), list) or not form.get("Text"):
                return "false"
        except ValueError:
            return "false"
        with self.lock:
            number = str(self.next_case)
            self.next_case += 1
            self.cases[number] = {"device": device, "form": form}
            # A registration form signs the device up to the organisation it names.
            org = self.organisation(form.get("Organisation") or "")
            if org and org.get("RegistrationForm"):
                self.subscriptions.setdefault(device, {})[org["Text"]] = int(time.time() * 1000)
        return number

    def search(self, device, query, location, distance):
        query = query.strip().lower()
        here = None
        if location.strip() and "," in location:
            here = [float(v) for v in location.split(",")[:2]]
        limit = None
        if distance and distance.split()[0].replace(".", "").isdigit():
            limit = float(distance.split()[0])
        subscribed = self.subscriptions.get(device, {})
        found = []
        for org in self.data["organisations"]:
            if query and query not in (org["Text"] + " " + org["Description"]).lower():
                continue
            if here and limit is not None and miles_between(here[0], here[1], org["Latitude"], org["Longitude"]) > limit:
                continue
            found.append({"ID": org["ID"], "Text": org["Text"], "Description": org["Description"],
                          "Template": "HeadlineTextToggle", "Intent": org.get("RegistrationForm", ""),
                          "Start": json_date(subscribed.get(org["Text"])), "End": None})
        return found

    def subscribe(self, device, orgs, add):
        with self.lock:
            mine = self.subscriptions.setdefault(device, {})
            for name in [o for o in orgs.split(",") if o and o != "[null]"]:
                if add:
                    mine[name] = int(time.time() * 1000)
                else:
                    mine.pop(name, None)
        return True


class Handler(BaseHTTPRequestHandler):
    engage = None

    def answer(self, code, body):
        data = b"" if body is None else json.dumps(body).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, params):
        url = urlparse(self.path)
        parts = [unquote(p) for p in url.path.split("/") if p]
        if not parts or parts[0] != "engage" or len(parts) < 2:
            return self.answer(404, {"error": "not found"})
        params.update({k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()})
        call, arg = parts[1], "/".join(parts[2:])
        device = self.headers.get("deviceid", "")
        e = self.engage
        if call == "GetDeviceId":
            return self.answer(200, {"GetDeviceIdResult": e.device_id(self.headers.get("homepage", "Engage"))})
        if call == "GetFeedsShortNameHTML":
            return self.answer(200, e.pages(device, params.get("feed", "0")))
        if call == "GetDrawerItems":
            return self.answer(200, e.drawer(arg))
        if call == "GetFeedItemsShortName":
            return self.answer(200, e.feed_items(arg))
        if call in ("GetForm", "GetRegistrationForm"):
            # An unknown form gets an empty answer, as the service gives for a null result.
            return self.answer(200, e.form(arg, call == "GetRegistrationForm"))
        if call == "SubmitWizard" and self.command == "POST":
            return self.answer(200, {"SaveWizardResult": e.submit(device, params.get("form", ""))})
        if call == "GetSubscriptions":
            return self.answer(200, e.search(device, params.get("query", " "), params.get("location", " "),
                                             params.get("range", "")))
        if call in ("AddSubscription", "RemoveSubscription"):
            return self.answer(200, {call + "Result": e.subscribe(device, params.get("orgs", ""), call == "AddSubscription")})
        if call == "images":
            path = os.path.join(e.folder, "images", os.path.basename(arg))
            if not os.path.isfile(path):
                return self.answer(404, {"error": "no image " + arg})
            with open(path, "rb") as f:
                data = f.read()
            self.send_response(200)
            self.send_header("Content-Type", "image/png")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            return self.wfile.write(data)
        if call == "RegisterAndroidDevice":
            with e.lock:
                e.registrations[device] = arg
            return self.answer(200, {"RegisterAndroidDeviceResult": True})
        return self.answer(404, {"error": "no call " + call})

    def do_GET(self):
        self.route({})

    def do_POST(self):
        length = int(self.headers.get("Content-Length", "0"))
        body = self.rfile.read(length).decode("utf-8")
        self.route({k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()})


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8085
    folder = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
    Handler.engage = Engage(folder)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("Engage service replacement on http://127.0.0.1:%d/engage, data from %s" % (port, folder), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
