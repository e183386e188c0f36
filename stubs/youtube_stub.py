#!/usr/bin/env python3
"""Stand-in for the YouTube Data API v3 (no network here): serves search and commentThreads
from a JSON data file, as the crawler calls them.
Usage: youtube_stub.py PORT DATAFILE [MAX_PAGE_SIZE]  (the API allows at most 50 a page)"""
import json, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

PORT, DATA = int(sys.argv[1]), json.load(open(sys.argv[2], encoding="utf-8"))
MAX_PAGE = int(sys.argv[3]) if len(sys.argv) > 3 else 50
ORDERS = {"date": (lambda v: v["publishedAt"], True), "title": (lambda v: v["title"].lower(), False),
          "viewCount": (lambda v: v["viewCount"], True)}


def page(items, args):
    start = int(args.get("pageToken", "0") or 0)
    size = min(int(args.get("maxResults", "5")), MAX_PAGE)
    body = {"items": items[start:start + size]}
    if start + size < len(items):
        body["nextPageToken"] = str(start + size)
    return body


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        args = {k: v[0] for k, v in parse_qs(url.query).items()}
        if not args.get("key"):
            return self.answer(400, error(400, "The request is missing a valid API key."))
        if url.path == "/youtube/v3/search":
            words = args.get("q", "").lower().split()
            videos = [v for v in DATA["videos"] if all(w in v["title"].lower() for w in words)]
            if args.get("order") in ORDERS:
                key, newest = ORDERS[args["order"]]
                videos.sort(key=key, reverse=newest)
            items = [{"id": {"kind": "youtube#video", "videoId": v["id"]},
                      "snippet": {"title": v["title"], "publishedAt": v["publishedAt"]}} for v in videos]
            return self.answer(200, page(items, args))
        if url.path == "/youtube/v3/commentThreads":
            video = next((v for v in DATA["videos"] if v["id"] == args.get("videoId")), None)
            if video is None:
                return self.answer(404, error(404, "The video identified by the videoId parameter could not be found."))
            comments = sorted(video["comments"], key=lambda c: c["publishedAt"], reverse=True)
            items = [{"snippet": {"topLevelComment": {"snippet": {
                "videoId": video["id"], "textDisplay": c["text"], "authorDisplayName": c["author"],
                "authorChannelId": {"value": c["channelId"]}, "authorGoogleplusProfileUrl": c["profileUrl"],
                "publishedAt": c["publishedAt"]}}}} for c in comments]
            return self.answer(200, page(items, args))
        self.answer(404, error(404, "Not Found"))

    def answer(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def error(code, message):
    return {"error": {"code": code, "message": message, "errors": [{"message": message}]}}


ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
