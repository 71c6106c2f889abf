# Stand-in for the fleet tracking server and for Google's reverse geocoding, for running the app here.
# Start: python3 stubs/server.py [port]   (port 8765 by default; binds 127.0.0.1 only, serves until killed)
# Every answer is computed from the request and stubs/data.json. Changes (relay bits, thresholds,
# passwords) live in memory only and are gone on restart. Log entries in data.json are placed by
# "day" (0 today, -1 yesterday, ...) and "time" (HH:MM); entries later than now count as not yet logged.
import json
import math
import os
import sys
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)

THRESHOLD_KEYS = ("mileage", "velocity", "journey_duration", "journey_length", "parking", "ap_info")
BREACH_FIELDS = ("mileage", "velocity", "journeyDuration", "journeyLength", "parking")  # same order as above
ATTR_KEYS = ("imei", "name", "msisdn", "cmd_immo_off", "cmd_immo_on", "relay",
             "no_of_digital_outputs", "digital_outputs_bit")


def km(a, b):
    """Haversine distance in km between two points with lat and lng."""
    la1, lo1, la2, lo2 = map(math.radians, (a["lat"], a["lng"], b["lat"], b["lng"]))
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 2 * 6371.0 * math.asin(math.sqrt(h))


def path_km(points):
    return sum((km(a, b) for a, b in zip(points, points[1:])), 0.0)


def positions(vehicle, now):
    """The vehicle's log, oldest first, each entry with its moment "t"; entries after now are left out."""
    midnight = datetime(now.year, now.month, now.day)
    out = []
    for p in vehicle["log"]:
        hours, minutes = (int(x) for x in p["time"].split(":"))
        t = midnight + timedelta(days=p["day"], hours=hours, minutes=minutes)
        if t <= now:
            out.append(dict(p, t=t))
    return sorted(out, key=lambda p: p["t"])


def parse_date(text):
    """'Y-M-D HH:mm:ss', parts may be unpadded; a day past the month's end (e.g. 31) is clamped."""
    parts = text.split()
    y, mo, d = (int(x) for x in parts[0].split("-"))
    hms = [int(x) for x in parts[1].split(":")] if len(parts) > 1 else []
    hms += [0] * (3 - len(hms))
    month_end = datetime(y + mo // 12, mo % 12 + 1, 1) - timedelta(days=1)
    return datetime(y, mo, min(d, month_end.day), *hms[:3])


def vehicles(login):
    return [v for g in login["groups"] for v in g["vehicles"]]


def in_range(vehicle, q, now):
    start, end = parse_date(q["start_date"]), parse_date(q["end_date"])
    return [p for p in positions(vehicle, now) if start <= p["t"] <= end]


def minutes(a, b):
    return (b - a).total_seconds() / 60


def hhmm(mins):  # "HH:mm"; hours may pass 24 in month totals
    return "%02d:%02d" % divmod(int(round(mins)), 60)


def trips_by_day(points):
    """Trips (maximal runs of consecutive positions with ignition on) grouped by the day they start.
    Each trip gets "park": the minutes standing after it until the next trip of that day starts."""
    runs, run = [], []
    for p in points + [None]:
        if p is not None and p["ign"]:
            run.append(p)
        elif run:
            runs.append(run)
            run = []
    days = {}
    for r in runs:
        days.setdefault(r[0]["t"].date(), []).append({"start": r[0]["t"], "end": r[-1]["t"], "km": path_km(r)})
    for trips in days.values():
        for a, b in zip(trips, trips[1:] + [None]):
            a["park"] = minutes(a["end"], b["start"]) if b else 0
    return days


def summary(trips):
    """One report entry covering the given trips (first start, last end, summed values)."""
    return {"start": trips[0]["start"].strftime("%H:%M"), "end": trips[-1]["end"].strftime("%H:%M"),
            "distance": "%.1f" % sum(t["km"] for t in trips),
            "drive": hhmm(sum(minutes(t["start"], t["end"]) for t in trips)),
            "park": hhmm(sum(t["park"] for t in trips))}


def report(days, partial):
    if not days:
        return "null"
    trips = [t for ts in days.values() for t in ts]
    total = summary(trips)
    return json.dumps([{"partial": partial, "total": [
        {"totDistance": total["distance"], "totTrip": total["drive"], "totPark": total["park"]}]}])


def xml_text(s):
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace('"', "&quot;")


# ---- pages: each takes (request params, login, vehicle named by imei or None, now) ----

def login_page(q, login, vehicle, now):
    return "matched" if login else "notMatched"


def last_known(q, login, vehicle, now):
    groups = []
    for g in login["groups"]:
        children = []
        for v in g["vehicles"]:
            pts = positions(v, now)
            last = pts[-1] if pts else {"lat": 0.0, "lng": 0.0, "speed": 0, "ign": 0}
            today = [p for p in pts if p["t"].date() == now.date()]
            # today's first moment with ignition on, else the last such moment before today
            first = [p["t"] for p in today if p["ign"]][:1] or [p["t"] for p in pts if p["ign"]][-1:]
            attr = {k: v[k] for k in ATTR_KEYS}
            attr.update(latitude=last["lat"], longitude=last["lng"], velocity=last["speed"],
                        digital_inputs_bit=1 if last["ign"] else 0,
                        daily_mileage=round(path_km(today), 1),
                        mileage=round(v["base_mileage"] + path_km(pts), 1),
                        first_activity_at=(first[0] if first else datetime(1970, 1, 1)).strftime("%Y-%m-%d %H:%M:%S"))
            children.append({"name": v["name"], "attr": attr})
        groups.append({"name": g["name"], "children": children})
    return json.dumps(groups)


def route(q, login, v, now):
    pts = in_range(v, q, now)
    if not pts:
        return json.dumps("null")
    points = "".join('<trkpt lat="%.6f" lon="%.6f"><time>%s</time><speed>%s</speed></trkpt>'
                     % (p["lat"], p["lng"], p["t"].astimezone().isoformat(), p["speed"]) for p in pts)
    gpx = ('<?xml version="1.0" encoding="UTF-8"?><gpx version="1.1" creator="fleet stub" '
           'xmlns="http://www.topografix.com/GPX/1/1"><trk><name>%s</name><trkseg>%s</trkseg></trk></gpx>'
           % (xml_text(q.get("device_name") or v["name"]), points))
    return json.dumps(gpx)


def relay(q, login, v, now):
    if not v["relay"]:
        return "false"
    state = q["target_relay_state"]
    if state == "1":
        v["digital_outputs_bit"] |= 1
        return "activate"
    if state == "0":
        v["digital_outputs_bit"] &= ~1
        return "deactivate"
    raise ValueError("target_relay_state " + state)


def geofence(q, login, v, now):
    return json.dumps([{"geofence": json.dumps(v["geofence"]) if v["geofence"] else "null"}])


def thresholds(q, login, v, now):
    return json.dumps([{"violation": json.dumps({k: str(v["thresholds"][k]) for k in THRESHOLD_KEYS})}])


def set_breach(q, login, v, now):
    try:
        numbers = [float(q.get(field, "")) for field in BREACH_FIELDS]
    except ValueError:
        return "false"  # an empty or non-numeric field: nothing stored
    if not all(0 <= n < 1e9 for n in numbers):
        return "false"
    text = [str(int(n)) if n.is_integer() else str(n) for n in numbers]
    text[1] = str(int(round(numbers[1])))  # the app reads velocity with Integer.parseInt
    new = dict(zip(THRESHOLD_KEYS, text + ["true" if q.get("apInfo") == "checked" else "false"]))
    for target in (vehicles(login) if q.get("apAll") == "checked" else [v]):
        target["thresholds"] = dict(new)
    return "done"


def change_password(q, login, vehicle, now):
    new = q.get("new_password", "")
    if not new or "\r" in new or "\n" in new or new in ("null", "problem", "notMatched"):
        return "null"  # the app counts this reply as a failed change
    login["password"] = new
    return new


def daily_report(q, login, v, now):
    days = trips_by_day(in_range(v, q, now))
    return report(days, [summary([t]) for ts in days.values() for t in ts])


def monthly_report(q, login, v, now):
    days = trips_by_day(in_range(v, q, now))
    return report(days, [dict(date=d.strftime("%d.%m.%Y"), **summary(ts)) for d, ts in days.items()])


PAGES = {  # path: (page, needs the imei of one of the login's vehicles)
    "/mobile_app/login.php": (login_page, False),
    "/mobile_app/last_known.php": (last_known, False),
    "/mobile_app/routeGPX.php": (route, True),
    "/final/mobile_app/relay.php": (relay, True),
    "/mobile_app/geofence.php": (geofence, True),
    "/mobile_app/speed_limit.php": (thresholds, True),
    "/mobile_app/get_breach.php": (thresholds, True),
    "/mobile_app/set_breach.php": (set_breach, True),
    "/mobile_app/change_password.php": (change_password, False),
    "/mobile_app/daily_report.php": (daily_report, True),
    "/mobile_app/monthly_report.php": (monthly_report, True),
}


def geocode(q):
    try:
        lat, lng = (float(x) for x in q.get("latlng", "").split(","))
    except ValueError:
        return {"results": [], "status": "INVALID_REQUEST"}
    place = min(DATA["places"], key=lambda p: km({"lat": lat, "lng": lng}, p))
    return {"results": [{"formatted_address": place["address"]}], "status": "OK"}


def answer(path, q):
    """The reply line for a page of the fleet server."""
    page, needs_vehicle = PAGES[path]
    login = next((l for l in DATA["logins"]
                  if l["username"] == q.get("username") and l["password"] == q.get("password")), None)
    if login is None and page is not login_page:
        return "notMatched"
    vehicle = None
    if needs_vehicle:
        imei = q.get("imei", "").strip()
        vehicle = next((v for v in vehicles(login) if str(v["imei"]) == imei), None)
        if vehicle is None:
            return "problem"
    try:
        return page(q, login, vehicle, datetime.now())
    except (KeyError, ValueError) as e:  # a missing or malformed parameter
        sys.stderr.write("bad request to %s: %r\n" % (path, e))
        return "problem"


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        url = urlsplit(self.path)
        query = url.query
        length = int(self.headers.get("Content-Length") or 0)
        if length:
            query += "&" + self.rfile.read(length).decode("utf-8", "replace")
        q = {k: v[0] for k, v in parse_qs(query, keep_blank_values=True).items()}
        if url.path == "/maps/api/geocode/json":
            self.reply(json.dumps(geocode(q)), "application/json")
        elif url.path in PAGES:
            self.reply(answer(url.path, q), "text/plain")
        else:
            self.send_error(404)

    do_GET = do_POST  # the geocoder is asked with GET, the fleet pages with POST

    def reply(self, text, content_type):
        body = (text + "\n").encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", content_type + "; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("fleet stub on http://127.0.0.1:%d" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
