#!/usr/bin/env python3
"""Stand-in for the content server. It answers a POST (any path) with lists/<gameid>.json for the
posted gameid form field, and serves by GET the files that the entries link to, from a folder of
sample data (stubs/content by default).
Usage: python3 stubs/content_server.py [port (8765)] [folder]"""
import os
import sys
from functools import partial
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs


class Handler(SimpleHTTPRequestHandler):
    def do_POST(self):
        form = parse_qs(self.rfile.read(int(self.headers.get('Content-Length', 0))).decode())
        path = os.path.join(self.directory, 'lists', form.get('gameid', [''])[0] + '.json')
        if not os.path.isfile(path):
            return self.send_error(404, 'no list for this gameid')
        with open(path, 'rb') as f:
            body = f.read()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
folder = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), 'content')
ThreadingHTTPServer(('127.0.0.1', port), partial(Handler, directory=folder)).serve_forever()
