#!/usr/bin/env python3
"""Stand-in server for the car-portal app: replaces the remote JSON API
(/iphone/interface.php and /iphone/android_interface.php, chosen by "act"), the usage-log
server (/action/<page>) and the image host (/img/<name>.png). Replies are computed from the
request and from stubs/data.json. Usage: server.py [port] (default 8765)."""
import json
import os
import sys
import zlib
import struct
import threading
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlparse, parse_qs

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data.json'), encoding='utf-8'))
LOCK = threading.Lock()
LOGS = []


def placeholder_png(name):
	"""A small solid PNG whose colour follows the name, so pictures differ."""
	h = zlib.crc32(name.encode())
	rgb = bytes([64 + h % 160, 64 + (h >> 8) % 160, 64 + (h >> 16) % 160])
	raw = b''.join(b'\x00' + rgb * 32 for _ in range(24))

	def chunk(t, d):
		return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
	return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 32, 24, 8, 2, 0, 0, 0))
			+ chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def by_id(table, i):
	for row in DATA[table]:
		if str(row['id']) == str(i):
			return row
	return None


class Api:
	"""One method per act; each gets the request's parameters and returns the reply."""

	def __init__(self, base, p):
		self.base = base
		self.p = p

	def arg(self, name, default=''):
		return self.p.get(name, default)

	def img(self, name):
		return '%s/img/%s.png' % (self.base, name)

	def act_province(self):
		return [{'id': i, 'province': n} for i, n in DATA['provinces']]

	def act_news_hangqing_column(self):
		return [{'id': i, 'columnname': n} for i, n in DATA['news_columns']]

	def act_logo(self):
		out = {}
		for b in sorted(DATA['brands'], key=lambda b: b['alfa']):
			out.setdefault(b['alfa'], []).append({'logoid': b['id'], 'logoname': b['name'],
				'imgurl': self.img('brand%d' % b['id']), 'alfa': b['alfa']})
		return out


class Handler(BaseHTTPRequestHandler):
	def reply(self, body, ctype='application/json; charset=utf-8'):
		if isinstance(body, str):
			body = body.encode('utf-8')
		self.send_response(200)
		self.send_header('Content-Type', ctype)
		self.send_header('Content-Length', str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def handle_any(self):
		url = urlparse(self.path)
		params = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
		length = int(self.headers.get('Content-Length') or 0)
		if length:
			form = self.rfile.read(length).decode('utf-8')
			params.update({k: v[0] for k, v in parse_qs(form, keep_blank_values=True).items()})
		if url.path.startswith('/img/'):
			return self.reply(placeholder_png(url.path), 'image/png')
		if url.path.startswith('/action/'):
			with LOCK:
				LOGS.append(url.path[len('/action/'):])
			return self.reply('ok', 'text/plain')
		if url.path == '/logs':
			with LOCK:
				return self.reply(json.dumps(LOGS))
		if url.path.startswith('/iphone/'):
			method = getattr(Api('http://' + self.headers.get('Host'), params), 'act_' + params.get('act', ''), None)
			if method is not None:
				out = method()
				return self.reply(out if isinstance(out, str) else json.dumps(out, ensure_ascii=False))
		self.send_error(404)

	do_GET = handle_any
	do_POST = handle_any

	def log_message(self, fmt, *args):
		pass


if __name__ == '__main__':
	port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
	ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
