#!/usr/bin/env python3
"""Stand-in for the activities server (the real one can't be had here), on 127.0.0.1, from activities.json:
GET /geocode?q=NAME finds a commune, else 404; POST /search answers a SearchRequest by pages of 5.
Usage: python3 stubs/activities_api.py [port]"""
import json
import math
import sys
import unicodedata
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

DATA = json.loads((Path(__file__).parent / "activities.json").read_text(encoding="utf-8"))
SPEED_KMH = {"voiture": 50.0, "vélo": 15.0, "marche": 4.5, "transports en commun": 25.0}
PAGE_SIZE = 5


def normalized(text):
    return "".join(c for c in unicodedata.normalize("NFKD", text.strip().lower()) if not unicodedata.combining(c))


def distance_km(lat1, lng1, lat2, lng2):
    p1, p2, dl = math.radians(lat1), math.radians(lat2), math.radians(lng2 - lng1)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * 6371.0 * math.asin(math.sqrt(a))


def cost(activity):
    """Euros to pay: gratuit counts as 0; None when the amount is not known."""
    budget = activity.get("budget", {})
    if not budget.get("known", True):
        return None
    return 0.0 if budget.get("type", "gratuit") == "gratuit" else budget.get("amount_eur")


def search(request):
    origin = request["location"]
    modes = [m for m in request.get("allowed_modes") or [request.get("transport")] if m in SPEED_KMH] or ["voiture"]
    mode = max(modes, key=SPEED_KMH.get)
    ages = [m["age"] for m in request.get("group", []) if m.get("age") is not None]
    styles, intensity = set(request.get("styles") or []), request.get("intensity")
    max_budget = request.get("max_budget_eur")
    found = []
    for activity in DATA["activities"]:
        km = distance_km(origin["lat"], origin["lng"], activity["location"]["lat"], activity["location"]["lng"])
        minutes = math.ceil(km / SPEED_KMH[mode] * 60)
        min_age, price = activity.get("age_fit", {}).get("min_age"), cost(activity)
        if (activity["id"] in (request.get("exclude_ids") or [])
                or minutes > request.get("max_travel_minutes", 30)
                or (styles and not styles & set(activity.get("styles", [])))
                or (intensity and activity.get("intensity") not in (None, intensity))
                or (max_budget is not None and price is not None and price > float(max_budget))
                or (min_age is not None and any(age < min_age for age in ages))):
            continue
        found.append(dict(activity, travel={"mode": mode, "minutes": minutes, "distance_km": round(km, 1)}))
    if request.get("sort") == "budget":
        found.sort(key=lambda a: (cost(a) is None, cost(a) or 0.0, a["travel"]["distance_km"]))
    else:
        found.sort(key=lambda a: a["travel"]["distance_km"])
    page = max(1, int(request.get("page", 1)))
    answer = {"page": page, "has_more": len(found) > page * PAGE_SIZE,
              "results": found[(page - 1) * PAGE_SIZE:page * PAGE_SIZE]}
    if request.get("target_date") in DATA["weather_notes"]:
        answer["weather_note"] = DATA["weather_notes"][request["target_date"]]
    return answer


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        query = normalized(parse_qs(url.query).get("q", [""])[0])
        for commune in DATA["communes"] if url.path == "/geocode" else []:
            if normalized(commune["name"]) == query:
                return self.reply(200, {"lat": commune["lat"], "lng": commune["lng"], "label": commune["name"]})
        self.reply(404, {"error": "introuvable"})

    def do_POST(self):
        if urlparse(self.path).path != "/search":
            return self.reply(404, {"error": "introuvable"})
        try:
            answer = search(json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}"))
        except (ValueError, KeyError, TypeError) as e:
            return self.reply(400, {"error": f"requête invalide : {e}"})
        self.reply(200, answer)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f"Serveur d'activités sur http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
