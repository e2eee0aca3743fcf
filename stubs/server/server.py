# Stand-in for the operator's side: DoH lookup, log collector, SIP switch and media relays, from data.json.
import argparse, base64, hashlib, json, os, random, re, signal, socket, ssl, subprocess, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
COMPACT = {'i': 'call-id', 'v': 'via', 'f': 'from', 't': 'to', 'm': 'contact', 'l': 'content-length', 'c': 'content-type'}
NAMES = {'via': 'Via', 'from': 'From', 'to': 'To', 'call-id': 'Call-ID', 'cseq': 'CSeq'}
data = {}
calls = {}      # Call-ID -> call state
media = {}      # Call-ID -> {proto: [received, sent back]}
nonces = set()
lock = threading.Lock()


def log(text):
    with lock:
        print(time.strftime('%H:%M:%S ') + text, flush=True)


def rnd():
    return '%08x' % random.getrandbits(32)


def md5(s):
    return hashlib.md5(s.encode()).hexdigest()


# ---------- lookup (DoH JSON, also carried by SMOUT) ----------

def doh(name, fallback=False):
    op = name.lower().rstrip('.').removesuffix('.lookup.example')
    entry = data['opcodes'].get(op)
    outs = entry['outbounds'] if entry else (data['default_outbounds'] if fallback else None)
    if outs is None:
        return {'Status': 3}
    b64 = base64.b64encode(json.dumps(outs, separators=(',', ':')).encode()).decode()
    return {'Status': 0, 'Answer': [{'name': name.rstrip('.') + '.', 'type': 5, 'TTL': 60, 'data': b64}]}


def dns_query_name(b64):
    q = base64.urlsafe_b64decode(b64 + '=' * (-len(b64) % 4))
    i, labels = 12, []
    while q[i]:
        labels.append(q[i + 1:i + 1 + q[i]].decode())
        i += 1 + q[i]
    return '.'.join(labels)


class Http(BaseHTTPRequestHandler):
    def answer(self, code, obj):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        log('http %s %s -> %d %s' % (self.command, self.path, code, body.decode()))

    def do_GET(self):
        u = urlparse(self.path)
        if u.path != '/resolve':
            return self.answer(404, {'error': 'not found'})
        self.answer(200, doh(parse_qs(u.query).get('name', [''])[0]))

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if urlparse(self.path).path != '/log':
            return self.answer(404, {'error': 'not found'})
        log('log upload: ' + body.decode('utf-8', 'replace'))
        self.answer(200, {'status': 'ok'})

    def log_message(self, *args):
        pass


# ---------- SIP ----------

class Msg:
    def __init__(self, text):
        head, _, self.body = text.partition('\r\n\r\n')
        lines = head.split('\r\n')
        self.start = lines[0]
        self.hdrs = [(n.strip(), v.strip()) for n, _, v in (l.partition(':') for l in lines[1:] if ':' in l)]

    def get(self, name, default=None):
        for n, v in self.hdrs:
            if COMPACT.get(n.lower(), n.lower()) == name:
                return v
        return default


def uri_user(uri):
    m = re.match(r'<?sips?:([^@>;]*)@', uri)
    return m.group(1) if m else ''


def uri_host(uri):
    m = re.match(r'<?sips?:(?:[^@>]*@)?([^:;>]+)', uri)
    return m.group(1) if m else ''


def response(req, code, reason, src_ip, tag, extra=(), body=''):
    out, first = ['SIP/2.0 %d %s' % (code, reason)], True
    for n, v in req.hdrs:
        k = COMPACT.get(n.lower(), n.lower())
        if k == 'via' and first:
            first = False
            if 'received=' not in v:
                v += ';received=' + src_ip
        if k == 'to' and code > 100 and ';tag=' not in v:
            v += ';tag=' + tag
        if k in NAMES:
            out.append('%s: %s' % (NAMES[k], v))
    out += ['%s: %s' % h for h in extra]
    out.append('Content-Length: %d' % len(body.encode()))
    return ('\r\n'.join(out) + '\r\n\r\n' + body).encode()


def challenge(realm):
    nonce = rnd() + rnd()
    nonces.add(nonce)
    return 'Digest realm="%s", nonce="%s", algorithm=MD5' % (realm, nonce)


def check_digest(value, method):
    """None to challenge again, else (code, reason, user, account)."""
    p = dict((k.lower(), a or b) for k, a, b in re.findall(r'(\w+)\s*=\s*(?:"([^"]*)"|([^\s,]+))', value))
    if p.get('nonce') not in nonces:
        return None
    user = p.get('username', '')
    acc = data['accounts'].get(user)
    if not acc:
        return 404, 'Not Found', user, None
    ha1 = md5('%s:%s:%s' % (user, p.get('realm', ''), acc['password']))
    if p.get('response') != md5('%s:%s:%s' % (ha1, p['nonce'], md5('%s:%s' % (method, p.get('uri', ''))))):
        return 403, 'Forbidden', user, None
    return 200, 'OK', user, acc


def media_proto(sdp):
    m = re.search(r'^m=audio\s+\d+\s+(\S+)', sdp, re.M)
    proto = m.group(1).upper() if m else 'RTP/AVP'
    return 'tls' if 'TLS' in proto else 'tcp' if proto.startswith('TCP') else 'udp'


def handle_sip(text, src, send, proto, peer_send):
    m = Msg(text)
    if m.start.startswith('SIP/'):
        log('sip %s %s:%d answered us: %s (%s)' % (proto, src[0], src[1], m.start, m.get('cseq', '')))
        return
    method, uri = (m.start.split() + ['', ''])[:2]
    user, domain, cid = uri_user(uri), uri_host(uri), m.get('call-id', '')
    log('sip %s %s:%d %s %s' % (proto, src[0], src[1], method, uri))
    call = calls.get(cid) if method in ('INVITE', 'ACK', 'BYE', 'CANCEL') else None
    tag = call['tag'] if call else rnd()

    def reply(code, reason, extra=(), body='', note=''):
        out = response(m, code, reason, src[0], tag, extra, body)
        send(out)
        log('  -> %d %s %s' % (code, reason, note))
        return out

    if method == 'OPCODE':
        op = data['opcodes'].get(user)
        if not op:
            return reply(404, 'Not Found', note='opcode ' + user)
        reply(200, 'OK', [('si', op['sip']), ('hd', op['header']), ('ft', op['footer']),
                          ('ptime', json.dumps(op['oms'], separators=(',', ':'))), ('dbver', op['dbver']),
                          ('btype', json.dumps(op['btype'], separators=(',', ':')))], note='opcode ' + user)
    elif method == 'SMOUT':
        name = dns_query_name(m.get('burl', ''))
        reply(200, 'OK', [('balance', json.dumps(doh(name, True)))], note='lookup ' + name)
    elif method == 'BALANCE':
        q = parse_qs(m.get('burl', '').split('?', 1)[-1])
        u, p = q.get('u', [''])[0], q.get('p', [''])[0]
        acc = data['accounts'].get(u)
        if acc and acc['password'] == p:
            reply(200, 'OK', [('balance', acc['balance'])], note='user %s balance %s' % (u, acc['balance']))
        else:
            reply(403, 'Forbidden', note='user ' + u)
    elif method == 'REGISTER':
        contact = m.get('contact', '')
        if m.get('expires') == '0' or 'expires=0' in contact.replace(' ', ''):
            return reply(200, 'OK', [('Expires', '0')], note='unregister ' + uri_user(m.get('from', '')))
        auth = m.get('authorization')
        r = auth and check_digest(auth, 'REGISTER')
        if not r:
            return reply(401, 'Unauthorized', [('WWW-Authenticate', challenge(domain))], note='challenge')
        code, reason, u, acc = r
        extra = [('Contact', contact), ('Expires', m.get('expires', '60'))] if contact else []
        if acc and acc.get('reg_balance'):
            extra.append(('Balance', acc['balance']))
        reply(code, reason, extra if acc else (), note='user ' + u)
    elif method == 'INVITE':
        if call and call['cseq'] == m.get('cseq'):
            if call['last']:
                send(call['last'])
            return log('  -> retransmission of INVITE: last reply sent again')
        auth = m.get('proxy-authorization')
        r = auth and check_digest(auth, 'INVITE')
        if not r:
            return reply(407, 'Proxy Authentication Required', [('Proxy-Authenticate', challenge(domain))],
                         note='challenge')
        if r[0] != 200:
            return reply(r[0], r[1], note='user ' + r[2])
        call = calls[cid] = {'cseq': m.get('cseq'), 'tag': tag, 'number': user, 'up': False, 'req': m,
                             'send': peer_send, 'proto': proto, 'last': b''}
        threading.Thread(target=ring, args=(cid, call, reply, m.body), daemon=True).start()
    elif method == 'ACK':
        log('  (no reply: ACK%s)' % (' for call ' + call['number'] if call else ''))
    elif method in ('BYE', 'CANCEL'):
        reply(200, 'OK', note='call ' + cid)
        end_call(cid, 'client ' + method)
    else:
        reply(501, 'Not Implemented')


def ring(cid, call, reply, sdp):
    call['last'] = reply(100, 'Trying', note='to ' + call['number'])
    if call['number'] in data['busy_numbers']:
        calls.pop(cid, None)
        return reply(486, 'Busy Here', note=call['number'])
    call['last'] = reply(180, 'Ringing')
    time.sleep(data.get('ring_seconds', 1))
    if calls.get(cid) is not call:
        return
    kind, p = media_proto(sdp), data['ports']
    port = {'udp': p['media_udp'], 'tcp': p['media_tcp'], 'tls': p['media_tls']}[kind]
    m = re.search(r'^m=audio\s+\d+\s+(\S+)\s*(.*)$', sdp, re.M)
    fmt = m.group(2).strip() if m else '18'
    answer = ('v=0\r\no=- %d 1 IN IP4 %s\r\ns=-\r\nc=IN IP4 %s\r\nt=0 0\r\nm=audio %d %s %s\r\n'
              'a=rtpmap:18 G729/8000\r\n') % (random.randint(1, 99999), data['host'], data['host'], port,
                                               m.group(1) if m else 'RTP/AVP', fmt)
    contact = '<sip:%s@%s:%d;transport=%s>' % (call['number'], data['host'], p['sip'], call['proto'])
    call['up'], call['since'] = True, time.time()
    call['last'] = reply(200, 'OK', [('Contact', contact), ('Content-Type', 'application/sdp')], answer,
                         note='call %s up, media %s port %d' % (call['number'], kind, port))
    secs = data['hangup_numbers'].get(call['number'])
    if secs is not None:
        timer = threading.Timer(secs, server_bye, [cid, call])
        timer.daemon = True
        timer.start()


def server_bye(cid, call):
    if calls.get(cid) is not call:
        return
    inv = call['req']
    target = re.sub(r'^.*<|>.*$', '', inv.get('contact') or inv.get('from'))
    bye = ('BYE %s SIP/2.0\r\nVia: SIP/2.0/%s %s:%d;branch=z9hG4bK%s\r\nMax-Forwards: 70\r\n'
           'From: %s;tag=%s\r\nTo: %s\r\nCall-ID: %s\r\nCSeq: 1 BYE\r\nContent-Length: 0\r\n\r\n') % (
        target, call['proto'].upper(), data['host'], data['ports']['sip'], rnd(), inv.get('to'), call['tag'],
        inv.get('from'), cid)
    call['send'](bye.encode())
    log('sip %s -> BYE %s (far end hangs up after %ss)' % (call['proto'], call['number'],
                                                          data['hangup_numbers'][call['number']]))
    end_call(cid, 'server BYE')


def end_call(cid, why):
    call = calls.pop(cid, None)
    if call:
        log('call %s (%s) ended: %s' % (call['number'], cid, why))
    with lock:
        counts = media.pop(cid, {})
    for kind, (rx, tx) in counts.items():
        log('media %s %s: received %d bytes, sent back %d bytes' % (kind, cid, rx, tx))


def sip_udp(sock):
    while True:
        raw, src = sock.recvfrom(65535)
        text = raw.decode('utf-8', 'replace').lstrip('\r\n')
        if not text:
            continue
        contact = Msg(text).get('contact') or ''
        port = re.search(r'sips?:[^>;]*?:(\d+)', contact)
        dest = (src[0], int(port.group(1))) if port else src
        try:
            handle_sip(text, src, lambda b, a=src: sock.sendto(b, a), 'udp', lambda b, a=dest: sock.sendto(b, a))
        except Exception as e:
            log('sip udp error: %r' % e)


def sip_tcp_conn(conn, src):
    buf = b''
    send = conn.sendall
    try:
        while True:
            chunk = conn.recv(65535)
            if not chunk:
                break
            buf += chunk
            while True:
                buf = buf.lstrip(b'\r\n')
                end = buf.find(b'\r\n\r\n')
                if end < 0:
                    break
                n = re.search(rb'\r\n(?:content-length|l)\s*:\s*(\d+)', buf[:end], re.I)
                total = end + 4 + (int(n.group(1)) if n else 0)
                if len(buf) < total:
                    break
                text, buf = buf[:total].decode('utf-8', 'replace'), buf[total:]
                handle_sip(text, src, send, 'tcp', send)
    except Exception as e:
        log('sip tcp %s:%d error: %r' % (src[0], src[1], e))
    conn.close()


def silent_udp(sock):
    while True:
        raw, src = sock.recvfrom(65535)
        log('silent udp %s:%d %s (no reply)' % (src[0], src[1], raw.split(b'\r\n')[0].decode('utf-8', 'replace')))


def silent_tcp_conn(conn, src):
    while True:
        chunk = conn.recv(65535)
        if not chunk:
            break
        for line in re.findall(rb'^[A-Z]+ sips?:\S+ SIP/2\.0', chunk, re.M):
            log('silent tcp %s:%d %s (no reply)' % (src[0], src[1], line.decode()))
    conn.close()


# ---------- media ----------

def current_call():
    up = [(c['since'], cid) for cid, c in list(calls.items()) if c['up']]
    return max(up)[1] if up else None


def count(cid, kind, rx, tx):
    if cid is None:
        return
    with lock:
        c = media.setdefault(cid, {}).setdefault(kind, [0, 0])
        c[0] += rx
        c[1] += tx


def media_udp(sock):
    while True:
        raw, src = sock.recvfrom(65535)
        sock.sendto(raw, src)
        count(current_call(), 'udp', len(raw), len(raw))


def media_tcp_conn(conn, src):
    echo(conn, current_call(), 'tcp')


def echo(conn, cid, kind):
    try:
        while True:
            chunk = conn.recv(65535)
            if not chunk:
                break
            conn.sendall(chunk)
            count(cid, kind, len(chunk), len(chunk))
    except OSError:
        pass
    conn.close()


def media_tls_conn(conn, src, ctx):
    try:
        conn = ctx.wrap_socket(conn, server_side=True)
        block = b''
        while len(block) < 64:
            chunk = conn.recv(64 - len(block))
            if not chunk:
                raise OSError('closed before call_id block')
            block += chunk
    except (OSError, ssl.SSLError) as e:
        log('media tls %s:%d: %s' % (src[0], src[1], e))
        return conn.close()
    cid = block.split(b'\0')[0].decode('utf-8', 'replace').removeprefix('call_id:').strip()
    ok = cid in calls and calls[cid]['up']
    conn.sendall(b'success' if ok else b'callnotfound')
    log('media tls %s:%d call_id %s -> %s' % (src[0], src[1], cid, 'success' if ok else 'callnotfound'))
    echo(conn, cid if ok else None, 'tls')


def running_counts():
    seen = {}
    while True:
        time.sleep(5)
        with lock:
            now = {(cid, k): tuple(v) for cid, d in media.items() for k, v in d.items()}
        for (cid, kind), (rx, tx) in now.items():
            if seen.get((cid, kind)) != (rx, tx):
                log('media %s %s: received %d bytes, sent back %d bytes so far' % (kind, cid, rx, tx))
        seen = now


# ---------- listeners ----------

def listen(kind, port):
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM if kind == 'udp' else socket.SOCK_STREAM)
    s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    s.bind((data['host'], port))
    if kind == 'tcp':
        s.listen(16)
    return s


def accept_loop(sock, target, *args):
    while True:
        conn, src = sock.accept()
        threading.Thread(target=target, args=(conn, src) + args, daemon=True).start()


def main():
    ap = argparse.ArgumentParser(description='Stand-in operator server')
    ap.add_argument('--data', default=os.path.join(HERE, 'data.json'))
    ap.add_argument('--cert', default='target/stub-tls.pem')
    a = ap.parse_args()
    data.update(json.load(open(a.data)))
    if not os.path.exists(a.cert):
        subprocess.check_call(['sh', os.path.join(HERE, 'mkcert.sh'), os.path.dirname(a.cert) or '.'])
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(a.cert)
    p = data['ports']
    http = ThreadingHTTPServer((data['host'], p['http']), Http)
    jobs = [(http.serve_forever,), (sip_udp, listen('udp', p['sip'])),
            (accept_loop, listen('tcp', p['sip']), sip_tcp_conn),
            (silent_udp, listen('udp', p['silent'])), (accept_loop, listen('tcp', p['silent']), silent_tcp_conn),
            (media_udp, listen('udp', p['media_udp'])), (accept_loop, listen('tcp', p['media_tcp']), media_tcp_conn),
            (accept_loop, listen('tcp', p['media_tls']), media_tls_conn, ctx), (running_counts,)]
    for job in jobs:
        threading.Thread(target=job[0], args=job[1:], daemon=True).start()
    log('stand-in server on %s: http %d, sip %d udp+tcp, silent sip %d, media udp %d tcp %d tls %d' % (
        data['host'], p['http'], p['sip'], p['silent'], p['media_udp'], p['media_tcp'], p['media_tls']))
    for sig in (signal.SIGINT, signal.SIGTERM):
        signal.signal(sig, lambda *x: sys.exit(0))
    try:
        while True:
            time.sleep(3600)
    except (KeyboardInterrupt, SystemExit):
        log('stopped')


if __name__ == '__main__':
    main()
