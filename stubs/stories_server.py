#!/usr/bin/env python3
"""Stand-in for the stories server, on this machine: GET /stories?id=<parent id>&type=story&installedFrom=..
&language=..&version=.. answers stubs/stories/<id>.json (404 for an unknown id); /img/<name>.png serves
the placeholder images. Usage: python3 stubs/stories_server.py [port]   (default 8090)"""
import http.server, json, os, re, sys, urllib.parse

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "stories")


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        query = urllib.parse.parse_qs(url.query)
        if url.path == "/stories":
            parent = query.get("id", [""])[0]
            path = os.path.join(DATA, parent + ".json")
            if not re.fullmatch(r"[\w-]+", parent) or not os.path.isfile(path):
                return self.send_error(404, "no stories for id " + parent)
            base = "http://" + (self.headers.get("Host") or "localhost")
            body = open(path, encoding="utf-8").read().replace("{base}", base)
            json.loads(body)
            return self.answer(body.encode(), "application/json")
        match = re.fullmatch(r"/img/([\w-]+\.png)", url.path)
        if match and os.path.isfile(os.path.join(DATA, "img", match.group(1))):
            return self.answer(open(os.path.join(DATA, "img", match.group(1)), "rb").read(), "image/png")
        self.send_error(404)

    def answer(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
