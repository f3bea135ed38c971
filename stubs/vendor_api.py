#!/usr/bin/env python3
"""A stand-in for the M&M vendor's API server, which can't be had here.

It serves the endpoints that the app calls, under any path prefix (so both http://127.0.0.1:8080/
and http://127.0.0.1:8080/mnm/index.php/ work as the app's base URL), over the seed data in
data.json beside it, held in memory: changes last until it stops. Orders are due a number of days
from the day it starts, so today's orders stay today's.

    python3 stubs/vendor_api.py [port]      (default 8080, on 127.0.0.1)
"""
import datetime
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PROFILE = ('id', 'fullname', 'phone', 'address', 'email', 'role', 'gender')
ORDER_ROW = ('id', 'order_number', 'name', 'phone', 'address1', 'delivery_time', 'packs', 'emp_remark',
             'status', 'emp_status')
ORDER_DETAIL = ORDER_ROW + ('location', 'pincode', 'remark', 'price', 'lat', 'lng')


def ok(data, **extra):
    return dict(status=200, data=data, **extra)


def failure(status, message):
    return {'status': status, 'message': message}


class Store:
    def __init__(self, data, today):
        self.employees = data['employees']
        self.catalogue = data['packs']
        self.orders = data['orders']
        for order in self.orders:
            day = today + datetime.timedelta(days=order.pop('day'))
            order['delivery_time'] = '%s %s' % (day.isoformat(), order.pop('time'))
            order.setdefault('emp_remark', None)
            order['price'] = str(sum(self.pack(item)['pricing']['price'] for item in order['packs']))
        self.passbook = data['passbook']
        self.reviews = data['reviews']
        self.hubs = data['hubs']
        self.notifications = data['notifications']

    def pack(self, item):
        pack = dict(self.catalogue[item['pack']])
        price = int(pack['price'])
        pack['pricing'] = {'status': item['status'], 'price': price * item['qty'], 'qty': item['qty']}
        return pack

    def employee(self, emp_id):
        return next((e for e in self.employees if e['id'] == str(emp_id)), None)

    def order(self, **match):
        return next((o for o in self.orders if all(o[k] == str(v) for k, v in match.items())), None)

    def view(self, order, detail=False):
        out = {k: order.get(k) for k in (ORDER_DETAIL if detail else ORDER_ROW)}
        packs = [self.pack(item) for item in order['packs']]
        out['packs'] = packs if detail else [{'title': p['title']} for p in packs]
        return out

    # -- the endpoints, each taking the request's JSON body --

    def login(self, body):
        for e in self.employees:
            if e['username'] == body.get('username') and e['pwd'] == body.get('pwd'):
                return ok({k: e[k] for k in PROFILE})
        return failure(401, 'Invalid username or password')

    def getprofile(self, body):
        e = self.employee(body.get('id'))
        return ok({k: e[k] for k in PROFILE}) if e else failure(404, 'No such employee')

    def updateprofile(self, body):
        e = self.employee(body.get('user_id'))
        if not e:
            return failure(404, 'No such employee')
        e['role'] = body.get('role')
        return ok({k: e[k] for k in PROFILE})

    def getorders(self, body):
        day = body.get('type')
        return ok([self.view(o) for o in self.orders if o['emp_id'] == str(body.get('id'))
                   and (day == 'All' or o['delivery_time'].startswith(str(day) + ' '))])

    def getorder(self, body):
        o = self.order(emp_id=body.get('id'), order_number=body.get('order_no'))
        return ok([self.view(o, detail=True)]) if o else failure(404, 'No such order')

    def updatestatus(self, body):
        o = self.order(emp_id=body.get('emp_id'), id=body.get('order_id'))
        if not o or body.get('status') not in ('Start', 'Stop'):
            return failure(400, 'No such order or status')
        o['emp_status'] = body['status']
        return ok(self.view(o))

    def updateorder(self, body):
        o = self.order(emp_id=body.get('user_id'), id=body.get('order_id'))
        if not o:
            return failure(404, 'No such order')
        o['emp_remark'] = body.get('comment')
        o['status'] = 'Completed'
        if body.get('price') is not None:
            o['price'] = str(body['price'])
        return ok(self.view(o))

    def getpassbook(self, body):
        rows, wallet = [], 0
        for entry in sorted((p for p in self.passbook if p['emp_id'] == str(body.get('emp_id'))),
                            key=lambda p: p['post_time']):
            sign = -1 if entry['t_type'] == 'Deduct' else 1
            rows.append({'post_time': entry['post_time'], 't_type': entry['t_type'], 'remark': entry['remark'],
                         'amt_stamp': wallet, 'amt': entry['amt']})
            wallet += sign * entry['amt']
        return ok(rows[::-1], wallet=wallet)

    def getreviews(self, body):
        rows = []
        for r in self.reviews:
            if r['emp_id'] == str(body.get('user_id')):
                o = self.order(id=r['order_id'])
                rows.append({'order': {'order_number': o['order_number'], 'name': o['name']},
                             'review': r['review'], 'rating': r['rating']})
        return ok(rows) if rows else failure(404, 'No reviews')

    def gethub(self, body):
        return ok(self.hubs)

    def getnotifications(self, body):
        for n in self.notifications:
            if n['emp_id'] == str(body.get('emp_id')) and not n.get('delivered'):
                n['delivered'] = True
                return ok({'order_number': self.order(id=n['order_id'])['order_number'],
                           'noti_title': n['noti_title']})
        return failure(404, 'No new notifications')


ENDPOINTS = {'emp/login': 'login', 'emp/getprofile': 'getprofile', 'emp/updateprofile': 'updateprofile',
             'emp/getorders': 'getorders', 'emp/getorder': 'getorder', 'emp/updatestatus': 'updatestatus',
             'emp/updateorder': 'updateorder', 'emp/getpassbook': 'getpassbook', 'emp/getreviews': 'getreviews',
             'usr/gethub': 'gethub', 'emp/getnotifications': 'getnotifications'}


def make_handler(store):
    lock = threading.Lock()

    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            path = self.path.split('?')[0].rstrip('/')
            name = next((n for n in ENDPOINTS if path == '/' + n or path.endswith('/' + n)), None)
            length = int(self.headers.get('Content-Length') or 0)
            try:
                body = json.loads(self.rfile.read(length) or b'{}')
            except ValueError:
                body = None
            if name is None or not isinstance(body, dict):
                code, reply = (404, failure(404, 'No such endpoint')) if name is None else (400, failure(400, 'Bad JSON'))
            else:
                with lock:
                    code, reply = 200, getattr(store, ENDPOINTS[name])(body)
            data = json.dumps(reply).encode()
            self.send_response(code)
            self.send_header('Content-Type', 'application/json')
            self.send_header('Content-Length', str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    return Handler


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data.json')) as f:
        store = Store(json.load(f), datetime.date.today())
    server = ThreadingHTTPServer(('127.0.0.1', port), make_handler(store))
    print('vendor API stand-in on http://127.0.0.1:%d/mnm/index.php/' % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
