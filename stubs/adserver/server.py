#!/usr/bin/env python3
"""Stand-in for the CyreLin ad server: a small HTTP server for running the SDK and its example on
this machine, not the real service. It knows the one app id in ads.json and refuses others, serves
the ads of ads.json by placement (no_fill for an unknown one), serves their media from media/,
builds asset and click URLs on its own address, and prints each impression, completion and click.

Usage: server.py [PORT]   (default 8787; 0 picks a free port; the port is printed on start)
"""
import json
import os
import sys
import uuid
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "ads.json")) as f:
    ADS = json.load(f)
ADS_BY_ID = {}


def log(*parts):
    print(*parts, flush=True)


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def base(self):
        return "http://%s:%d" % self.server.server_address[:2]

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def answer(self, code, payload=None, data=None, mime="application/json"):
        data = json.dumps(payload).encode() if payload is not None else (data or b"")
        self.send_response(code)
        self.send_header("Content-Type", mime)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def known_app(self):
        if self.headers.get("X-App-Id") == ADS["app_id"]:
            return True
        self.answer(401, {"detail": [{"msg": "unknown app id", "type": "auth"}]})
        return False

    def do_POST(self):
        raw = self.body()
        if self.path == "/v1/sdk/initialize":
            if self.known_app():
                self.answer(200, {"property_id": ADS["property_id"], "property_status": "active",
                                  "credentials_valid": True,
                                  "initialized_at": datetime.now(timezone.utc).isoformat()})
        elif self.path == "/v1/sdk/ad-request":
            if self.known_app():
                self.answer(200, self.ad_for(json.loads(raw or b"{}")))
        elif self.path == "/v1/sdk/events/impression":
            if self.known_app():
                event = json.loads(raw or b"{}")
                log("impression", event.get("ad_id"), "request", event.get("request_id"))
                self.answer(200, {"impression_id": str(uuid.uuid4()), "request_id": event.get("request_id"),
                                  "status": "recorded"})
        elif self.path == "/v1/sdk/events/video-completion":
            if self.known_app():
                event = json.loads(raw or b"{}")
                log("completion", event.get("ad_id"), "progress", event.get("progress_ratio"),
                    "key", self.headers.get("X-Idempotency-Key"), "reward_token", event.get("reward_token"))
                self.answer(200, {"request_id": event.get("request_id"), "status": "recorded",
                                  "completed": event.get("progress_ratio", 0) >= 0.95,
                                  "reward_granted": event.get("reward_token") is not None})
        else:
            self.answer(404, {"detail": []})

    def ad_for(self, request):
        placement = request.get("ad_unit_id")
        ad = ADS["placements"].get(placement)
        if ad is None:
            log("no_fill for placement", placement)
            return {"status": "no_fill", "request_id": str(uuid.uuid4())}
        ad_id = str(uuid.uuid4())
        ADS_BY_ID[ad_id] = placement
        now = datetime.now(timezone.utc)
        response = {
            "status": "filled",
            "request_id": str(uuid.uuid4()),
            "ad_id": ad_id,
            "ad_type": ad["ad_type"],
            "asset_url": "%s/media/%s" % (self.base(), ad["media"]),
            "mime_type": ad["mime_type"],
            "click_url": "%s/click/%s" % (self.base(), ad_id),
            "tracker_click_url": "%s/landing/%s" % (self.base(), ad_id),
            "package_name": ad["package_name"],
            "stores": ad["stores"],
            "ad_ttl_seconds": ad["ad_ttl_seconds"],
            "ad_expires_at": (now + timedelta(seconds=ad["ad_ttl_seconds"])).strftime("%Y-%m-%dT%H:%M:%SZ"),
        }
        for key in ("video_duration_seconds", "skippable", "skip_offset_seconds", "reward_type", "reward_amount"):
            if key in ad:
                response[key] = ad[key]
        if "reward_type" in ad:
            response["reward_token"] = str(uuid.uuid4())
        log("ad", ad_id, "for placement", placement, "device", request.get("device_id"))
        return response

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        parts = self.path.split("?")[0].strip("/").split("/")
        if len(parts) == 2 and parts[0] == "media":
            path = os.path.join(HERE, "media", os.path.basename(parts[1]))
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    data = f.read()
                mime = "video/mp4" if path.endswith(".mp4") else "image/png"
                return self.answer(200, data=data, mime=mime)
        elif len(parts) == 2 and parts[0] in ("click", "landing") and parts[1] in ADS_BY_ID:
            log(parts[0], parts[1], "placement", ADS_BY_ID[parts[1]])
            return self.answer(200, data=b"<html><body>Ad landing page</body></html>", mime="text/html")
        self.answer(404, {"detail": []})


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    log("ad server stand-in on port", server.server_address[1])
    server.serve_forever()


if __name__ == "__main__":
    main()
