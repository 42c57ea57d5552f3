#!/usr/bin/env python3
"""Stand-in server for the car-portal app: replaces the remote JSON API
(/iphone/interface.php and /iphone/android_interface.php, chosen by "act"), the usage-log
server (/action/<page>) and the image host (/img/<name>.png). Replies are computed from the
request and from stubs/data.json. Usage: server.py [port] (default 8765)."""
import datetime
import json
import secrets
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
# What users post: accounts (seeded from the data), their favourites, comments and fuel reports.
COMMENTS = [list(c) for c in DATA['comments']]
FUEL_REPORTS = [list(r) for r in DATA['fuel_reports']]
USERS = {u['uid']: dict(u, key='', cars=list(u['cars']), news=list(u['news'])) for u in DATA['users']}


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
		if str(row['id'] if isinstance(row, dict) else row[0]) == str(i):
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

	def series_of(self, group=None, grade=None):
		return [s for s in DATA['series'] if (group is None or s['group'] == group) and (grade is None or s['grade'] == grade)]

	def cars_of(self, sid):
		return [c for c in DATA['cars'] if c['series'] == sid]

	def brand_of(self, s):
		return by_id('brands', by_id('groups', s['group'])['brand'])

	def low_price(self, s):
		return min(c['price'] for c in self.cars_of(s['id']))

	def price_str(self, s):
		prices = [c['price'] for c in self.cars_of(s['id'])]
		return '%g-%g万' % (min(prices), max(prices)) if len(prices) > 1 else '%g万' % prices[0]

	def series_row(self, s):
		return {'catesubclassid': s['id'], 'catesubclassname': s['name'], 'imgurl': self.img('series%d' % s['id']),
			'price': self.price_str(s)}

	def by_letter(self, series):
		"""Series grouped by brand under the brand's letter: a type 0 brand row, then type 1 series rows."""
		out = {}
		for b in sorted(DATA['brands'], key=lambda b: b['alfa']):
			mine = [s for s in series if self.brand_of(s) is b]
			if mine:
				rows = out.setdefault(b['alfa'], [])
				rows.append({'type': 0, 'text': b['name'], 'logoid': b['id'], 'alpha': b['alfa']})
				rows += [{'type': 1, 'catesubclassid': s['id'], 'text': s['name'], 'imgurl': self.img('series%d' % s['id']),
					'price': self.price_str(s)} for s in mine]
		return out

	def page(self, rows):
		p = int(self.arg('page', '1') or 1)
		return rows[(p - 1) * 10:p * 10]

	def act_brand(self):
		return [{'brandid': g['id'], 'brandname': g['name'], 'logoid': g['brand'],
			'catesubclass': [self.series_row(s) for s in self.series_of(group=g['id'])]}
			for g in DATA['groups'] if str(g['brand']) == self.arg('id')]

	def act_catesubclass_byprice(self):
		bounds = [0, 5, 8, 12, 18, 25, 40, 60, 1000]
		upper = int(self.arg('id'))
		lower = bounds[bounds.index(upper) - 1] if upper in bounds[1:] else upper
		return self.by_letter([s for s in DATA['series'] if lower < self.low_price(s) <= upper])

	def act_catesubclass_bytype(self):
		return self.by_letter(self.series_of(grade=int(self.arg('id'))))

	def act_search(self):
		q = self.arg('q').lower()
		found = [s for s in DATA['series'] if q and (q in s['name'].lower() or q in self.brand_of(s)['name'].lower())]
		return [self.series_row(s) for s in self.page(found)]

	def user(self):
		return USERS.get(self.arg('uid'))

	def act_collect(self):
		u = self.user() or {'cars': [], 'news': []}
		return {'carnum': len(u['cars']), 'articlenum': len(u['news'])}

	GRADES = ['微型车', '小型车', '紧凑型车', '中型车', '中大型车', '豪华车', '跑车', 'SUV', 'MPV']

	def series(self):
		"""The series named by "id"; None answers an unknown one with an empty reply."""
		return by_id('series', self.arg('id'))

	def wan(self, price):
		return '%.2f万' % price

	def lines(self, s, row):
		"""The series' cars grouped by product line, keyed "1", "2"…, as several replies give them."""
		out = {}
		for c in self.cars_of(s['id']):
			group = next((g for g in out.values() if g['seriesname'] == c['line']), None)
			if group is None:
				group = out[str(len(out) + 1)] = {'seriesname': c['line'], 'product': []}
			group['product'].append(row(c))
		return out

	def news_of(self, sid):
		return [n for n in DATA['news'] if n[1] == sid]

	def news_url(self, n):
		return '%s/news/%d.html' % (self.base, n[0])

	def story_row(self, n):
		return {'storyid': n[0], 'title': n[5], 'shorttitle': n[5][:10], 'shortsummary': n[5], 'url': self.news_url(n),
			'titlepic': self.img('news%d' % n[0]), 'titlepic1': self.img('news%d' % n[0]), 'storydate': n[4]}

	def engine(self, c):
		return '%s %d马力' % (c['line'], round(c['ml'] * 0.075))

	def gearbox(self, c):
		return ('5挡' if c['gear'] == '手动' else '6挡') + c['gear']

	def act_catesubclass(self):
		s = self.series()
		if s is None:
			return ''
		others = [o for o in DATA['series'] if o is not s and (o['grade'] == s['grade'] or o['group'] == s['group'])]
		news = self.news_of(s['id'])
		return {'catesubclassid': s['id'], 'catesubclassname': s['name'], 'img': self.img('series%d' % s['id']),
			'grade': self.GRADES[s['grade'] - 1], 'score': str(s['score']), 'logoid': self.brand_of(s)['id'],
			'price': self.price_str(s),
			'news': {'newsid': news[0][0], 'title': news[0][5], 'url': self.news_url(news[0]), 'date': news[0][4]} if news else {},
			'product': self.lines(s, lambda c: {'prdid': c['id'], 'prdname': c['name'], 'msrp': self.wan(c['price']),
				'price': self.wan(c['dealer'])}),
			'otherseries': [{'cateid': o['id'], 'name': o['name'], 'img': self.img('series%d' % o['id']),
				'price': self.price_str(o)} for o in others[:4]]}

	def act_product(self):
		c = by_id('cars', self.arg('id'))
		if c is None:
			return ''
		s = by_id('series', c['series'])
		return {'prdid': c['id'], 'catesubclassid': s['id'], 'prdname': s['name'] + ' ' + c['name'],
			'msrp': self.wan(c['price']), 'price': self.wan(c['dealer']), 'fadongji': self.engine(c),
			'pailiang': '%dml' % c['ml'], 'chicun': s['size'], 'zhouju': '%dmm' % s['wheelbase'],
			'biansuqi': self.gearbox(c), 'paramurl': '%s/param/%d.html' % (self.base, c['id'])}

	def act_catesubclass_param(self):
		s = self.series()
		if s is None:
			return ''
		return {'catesubclassid': s['id'], 'catesubclassname': s['name'],
			'product': self.lines(s, lambda c: {'prdid': c['id'], 'prdname': c['name'], 'fadongji': self.engine(c),
				'biansuqi': self.gearbox(c), 'url': '%s/param/%d.html' % (self.base, c['id'])})}

	def act_catesubclass_news(self):
		s = self.series()
		if s is None:
			return ''
		return [self.story_row(n) for n in self.page(self.news_of(s['id']))]

	def checked_user(self):
		"""The posting user, when the user key that login gave matches; else None."""
		u = self.user()
		return u if u and u['key'] and u['key'] == self.arg('userkey') else None

	REFUSED = {'code': -2, 'message': '用户验证失败，请重新登录'}

	def toggle(self, kind, item, add):
		u = self.checked_user()
		if u is None:
			return self.REFUSED
		item = int(item or 0)
		if add == (item in u[kind]):
			return {'code': -3, 'message': '已经收藏过了' if add else '没有收藏此项'}
		if add:
			u[kind].append(item)
		else:
			u[kind].remove(item)
		return {'code': 1, 'message': '收藏成功' if add else '已取消收藏'}

	def act_car(self):
		u = self.user()
		return {'code': 1 if u and int(self.arg('id')) in u['cars'] else -1}

	def act_news(self):
		u = self.user()
		return {'code': 1 if u and int(self.arg('newsid')) in u['news'] else -1}

	def act_car_collect(self):
		return self.toggle('cars', self.arg('catesubclass'), True)

	def act_del_car(self):
		return self.toggle('cars', self.arg('catesubclass'), False)

	def act_news_collect(self):
		return self.toggle('news', self.arg('newsid'), True)

	def act_del_news(self):
		return self.toggle('news', self.arg('id'), False)

	def act_login(self):
		u = next((u for u in USERS.values() if u['username'] == self.arg('username')), None)
		if u is None or u['password'] != self.arg('password'):
			return {'code': -1, 'message': '用户名或密码错误'}
		u['key'] = secrets.token_hex(8)
		return {'code': int(u['uid']), 'message': u['key']}

	def sellers_of(self, sid, province=None):
		return [d for d in DATA['dealers'] if sid in d[4] and (province is None or str(d[1]) == province)]

	def dealer_price(self, d, c):
		return self.wan(c['dealer'] + d[0] % 5 * 0.1)

	def dealer(self, d, **extra):
		"""A dealer as the detail replies give it."""
		out = {'address': d[5], 'brandshop': d[3], 'jingdu': '%.4f' % (116.3 + d[0] * 0.01), 'weidu': '%.4f' % (39.9 + d[0] * 0.005),
			'sellername': d[2], 'sellernick': d[2][:6], 'telephone': d[6], 'url': '%s/shop/%d.html' % (self.base, d[0])}
		out.update(extra)
		return out

	def seller_rows(self, dealers, price):
		return [{'sellerid': d[0], 'address': d[5], 'isbrand': d[3], 'sellername': d[2], 'sellernick': d[2][:6],
			'telephone': d[6], 'price': price(d)} for d in self.page(dealers)]

	def act_catesubclass_price(self):
		s = self.series()
		if s is None:
			return ''
		out = {'catesubclassid': s['id'], 'catesubclassname': s['name']}
		if self.sellers_of(s['id']):
			out['product'] = self.lines(s, lambda c: {'prdid': c['id'], 'prdname': c['name'], 'msrp': self.wan(c['price']),
				'price': self.wan(c['dealer'])})
		return out

	def act_product_seller(self):
		c = by_id('cars', self.arg('id'))
		if c is None:
			return ''
		return {'productid': c['id'], 'prdname': by_id('series', c['series'])['name'] + ' ' + c['name'], 'msrp': self.wan(c['price']),
			'sellers': self.seller_rows(self.sellers_of(c['series'], self.arg('provinceid')), lambda d: self.dealer_price(d, c))}

	def act_catesubclass_sellerlist(self):
		s = self.series()
		if s is None:
			return ''
		out = {'catesubclassid': s['id'], 'catesubclassname': s['name'], 'msrp': self.price_str(s)}
		low = min(self.cars_of(s['id']), key=lambda c: c['dealer'])
		rows = self.seller_rows(self.sellers_of(s['id'], self.arg('provinceid')), lambda d: self.dealer_price(d, low) + '起')
		if rows:
			out['sellers'] = rows
		return out

	def act_product_sellerinfo(self):
		d, c = by_id('dealers', self.arg('sellerid')), by_id('cars', self.arg('id'))
		if d is None or c is None or c['series'] not in d[4]:
			return ''
		return self.dealer(d, msrp=self.wan(c['price']), pic=self.img('car%d' % c['id']), prdname=c['name'],
			price=self.dealer_price(d, c), productid=c['id'], sellerid=d[0])

	def act_seller(self):
		d = by_id('dealers', self.arg('id'))
		return '' if d is None else self.dealer(d, id=d[0])

	def pic_class(self, s, c):
		return {'id': c[0], 'name': c[1], 'count': c[2], 'pic': self.img('series%d_%d_1' % (s['id'], c[0]))}

	def act_catesubclass_picclass(self):
		s = self.series()
		if s is None:
			return ''
		return {'catesubclassid': s['id'], 'catesubclassname': s['name'], 'list': [self.pic_class(s, c) for c in DATA['pic_classes']]}

	def act_catesubclass_pic(self):
		s, c = self.series(), by_id('pic_classes', self.arg('picclassid'))
		if s is None or c is None:
			return ''
		name = 'series%d_%d_' % (s['id'], c[0])
		return {'picclassid': c[0], 'picclassname': c[1], 'piccount': c[2], 'catesubclassid': s['id'], 'catesubclassname': s['name'],
			'piclist': [{'picid': c[0] * 100 + i, 'urlthumb': self.img(name + 'thumb%d' % i), 'url': self.img(name + '%d' % i),
				'counter': i} for i in range(1, c[2] + 1)]}

	def act_autoshow(self):
		return [{'id': e[0], 'name': e[1], 'add_date': e[2], 'pic_num': sum(a[3] for a in DATA['albums'] if a[1] == e[0])}
			for e in DATA['exhibitions']]

	def act_albumlist(self):
		if by_id('exhibitions', self.arg('id')) is None:
			return ''
		return [{'id': a[0], 'name': a[2], 'pic_num': a[3]} for a in self.page([a for a in DATA['albums'] if str(a[1]) == self.arg('id')])]

	def act_photolist(self):
		a = by_id('albums', self.arg('id'))
		if a is None:
			return ''
		return [{'id': a[0] * 100 + i, 'name': '%s %d' % (a[2], i), 'serverurl': '%s/photo/%d' % (self.base, a[0]),
			'imgfile': '%d.png' % i} for i in self.page(list(range(1, a[3] + 1)))]

	def comment_row(self, c):
		return {'tid': c[0], 'username': c[2], 'score': c[3], 'messagecn': c[4]}

	def act_catesubclass_comment(self):
		good, bad = DATA['editor'].get(self.arg('id'), ['', ''])
		return {'goodcomment': good, 'badcomment': bad}

	def act_comments_list(self):
		with LOCK:
			mine = [c for c in reversed(COMMENTS) if str(c[1]) == self.arg('id')]
		return [self.comment_row(c) for c in self.page(mine)]

	def act_comment_info(self):
		with LOCK:
			c = next((c for c in COMMENTS if str(c[0]) == self.arg('id')), None)
		return '' if c is None else self.comment_row(c)

	def act_upload_comment(self):
		u = self.checked_user()
		if u is None:
			return self.REFUSED
		if not self.arg('score').isdigit() or not 1 <= int(self.arg('score')) <= 5 or not self.arg('message').strip():
			return {'code': -1, 'message': '请评分并填写点评内容'}
		with LOCK:
			COMMENTS.append([len(COMMENTS) + 1, int(self.arg('series')), u['username'], int(self.arg('score')), self.arg('message')])
		return {'code': 1, 'message': '点评发表成功'}

	def act_oilconsume(self):
		s = self.series()
		if s is None:
			return ''
		out = {}
		for ml in sorted(set(c['ml'] for c in self.cars_of(s['id']))):
			row = out[str(ml)] = {}
			for gear, key in (('手动', 'M'), ('自动', 'A')):
				cars = [c for c in self.cars_of(s['id']) if c['ml'] == ml and c['gear'] == gear]
				if cars:
					with LOCK:
						reports = [r[1] for r in FUEL_REPORTS if any(c['id'] == r[0] for c in cars)]
					row[key + 'T'] = len(reports)
					row[key + 'facoil'] = '%.1fL' % min(c['fuel'] for c in cars)
					row[key + 'Tavg'] = '%.1fL' % (sum(reports) / len(reports)) if reports else '暂无'
		return out

	def act_upload_oilconsume(self):
		u = self.checked_user()
		if u is None:
			return self.REFUSED
		if by_id('cars', self.arg('prdid')) is None:
			return {'code': -1, 'message': '请选择车型'}
		try:
			value = float(self.arg('oilconsume'))
		except ValueError:
			value = 0
		if not 2 <= value <= 30:
			return {'code': -3, 'message': '油耗数值不合理'}
		with LOCK:
			FUEL_REPORTS.append([int(self.arg('prdid')), value])
		return {'code': 1, 'message': '油耗上报成功'}

	def act_register(self):
		name, password, email = self.arg('username').strip(), self.arg('password'), self.arg('email').strip()
		if not name or not password or not email:
			return {'code': -2, 'message': '用户名、密码和邮箱都不能为空'}
		with LOCK:
			if any(u['username'] == name for u in USERS.values()):
				return {'code': -1, 'message': '用户名已被注册'}
			uid = str(max(int(u) for u in USERS) + 1)
			USERS[uid] = {'uid': uid, 'username': name, 'password': password, 'email': email, 'key': '', 'cars': [], 'news': []}
		return '1'

	def act_protocol(self):
		return {'content': DATA['eula']}

	def favourites(self, kind, row):
		"""One page of the user's favourites; past the end, a message instead of a list."""
		u = self.user()
		rows = self.page(list(reversed(u[kind]))) if u else []
		return [row(i) for i in rows] if rows else {'code': -1, 'message': '没有更多了'}

	def act_collect_car(self):
		def row(sid):
			s = by_id('series', sid)
			return {'id': sid, 'catesubclass': sid, 'cname': s['name'], 'brandname': self.brand_of(s)['name'],
				'pic': self.img('series%d' % sid)}
		return self.favourites('cars', row)

	def act_collect_news(self):
		def row(nid):
			n = by_id('news', nid)
			return {'id': nid, 'title': n[5], 'shortsummary': n[4] + ' ' + n[5], 'url': self.news_url(n)}
		return self.favourites('news', row)

	def act_weather_area(self):
		out = {}
		for a in DATA['weather_areas']:
			out.setdefault(a[1], {})[str(a[0])] = a[2]
		return out

	def act_weather(self):
		a = by_id('weather_areas', self.arg('id'))
		if a is None:
			return ''
		codes = DATA['weather_codes']
		today = datetime.date.today()
		out = {'city': a[2], 'datey': today.strftime('%Y年%m月%d日')}
		for day in range(6):
			code, text = codes[(a[0] * 2 + day) % len(codes)]
			out['week%d' % (day + 1)] = '星期' + '一二三四五六日'[(today + datetime.timedelta(days=day)).weekday()]
			out['temp%d' % (day + 1)] = '%d℃~%d℃' % (a[3] - 8 + day % 3, a[3] + day % 3)
			out['img%d' % (day + 1)] = code
			out['weather%d' % (day + 1)] = text
		rainy = any(out['img%d' % d] not in ('d00', 'd01', 'd02', 'd18') for d in (1, 2, 3))
		out['xc'] = '洗车指数：' + ('不宜洗车，未来三天有降水' if rainy else '适宜洗车，未来三天无降水')
		return out

	def act_news_hangqing(self):
		return [self.story_row(n) for n in self.page([n for n in DATA['news'] if n[2] == 0 and str(n[3]) == self.arg('id')])]

	def act_news_list(self):
		return [self.story_row(n) for n in self.page([n for n in DATA['news'] if str(n[2]) == self.arg('id')])]

	def act_logo(self):
		out = {}
		for b in sorted(DATA['brands'], key=lambda b: b['alfa']):
			out.setdefault(b['alfa'], []).append({'logoid': b['id'], 'logoname': b['name'],
				'imgurl': self.img('brand%d' % b['id']), 'alfa': b['alfa']})
		return out


class Handler(BaseHTTPRequestHandler):
	# Web pages the app shows: car parameters, news stories and dealer homepages (table, title).
	PAGES = {'param': ('cars', 'name'), 'news': ('news', 5), 'shop': ('dealers', 2)}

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
		if url.path.startswith('/img/') or url.path.startswith('/photo/'):
			return self.reply(placeholder_png(url.path), 'image/png')
		page = url.path.split('/')
		if len(page) == 3 and page[1] in self.PAGES and page[2].endswith('.html'):
			table, title = self.PAGES[page[1]]
			row = by_id(table, page[2][:-5])
			if row is None:
				return self.send_error(404)
			return self.reply('<html><body><h1>%s</h1></body></html>' % row[title], 'text/html; charset=utf-8')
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
