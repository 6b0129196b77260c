// Stand-in for the IPTV back end that Syvitra TV talks to (the real one can't be had here).
// It speaks the protocol of ../shared/DESIGN.md: JSON commands over HTTPS POST to
// /IPTVWebServices/WorkerWebServices.php, placeholder images under /images/, and HLS media over
// plain HTTP on the same port. Its data is stubs/data.json; sessions, tokens and recordings come
// from what the app sends. One log line a request.
// Usage: node stubs/backend.js PORT PFX_FILE PASSWORD
'use strict';
const fs = require('fs'), net = require('net'), http = require('http'), https = require('https');
const crypto = require('crypto'), zlib = require('zlib');

const [port, pfx, passphrase] = [Number(process.argv[2] || 47443), process.argv[3], process.argv[4] || 'changeit'];
const data = JSON.parse(fs.readFileSync(__dirname + '/data.json', 'utf8'));
const SIG = 'SERVER_SIGNATURE_PLACEHOLDER', SEG = 6;
const sessions = new Set(), tokens = new Set();
const now = () => Math.floor(Date.now() / 1000);
const channel = cid => data.channels.find(c => c.cid === String(cid));

// Schedules: the data file's past ones, then what SetPVR adds and DelPVR removes.
const schedules = data.recordings.map(r => {
  const start = now() - r.daysAgo * 86400 - (now() % 1800);
  return {recid: r.recid, cid: r.cid, title: r.title, start, end: start + r.duration, offset: r.offset};
});

// The guide around now: each channel's shows repeat in slots from 6 hours back to 6 hours on.
function guide(c) {
  const first = now() - (now() % data.slot) - 12 * data.slot, list = [];
  for (let i = 0; i < 24; i++) {
    const show = c.shows[i % c.shows.length], start = first + i * data.slot, end = start + data.slot;
    const entry = {name: show.name, start: String(start), end: String(end), desc: show.desc, type: show.type,
      url: `catchup/${c.cid}/${start}/index.m3u8`, avail: String(c.catchup && end <= now())};
    if (show.TMSId) Object.assign(entry, {TMSId: show.TMSId, season: show.season, number: String(i)});
    list.push(entry);
  }
  return list;
}

// A schedule's recordings: one for each occurrence that has ended by now, the newest up to its
// series limit (low byte of the offset; 0x100 daily, otherwise weekly).
function recordingsOf(s, host) {
  const step = (s.offset & 0xff00) === 0x100 ? 86400 : 7 * 86400, limit = s.offset ? s.offset & 0xff : 1;
  const list = [];
  for (let t = s.start; t + (s.end - s.start) <= now() && list.length < 1000; t += step) {
    list.push({recid: `${s.recid}.${t}`, link: `http://${host}/pvr/${s.recid}/${t}/index.m3u8`, key: channel(s.cid).key});
    if (!s.offset) break;
  }
  return list.slice(-limit);
}

function command(req, host) {
  if (req.com === 'Login') {
    if (req.user !== data.user.name || req.pass !== data.user.pass) return {sta: 'invalid'};
    const key = crypto.randomBytes(16).toString('hex');
    sessions.add(key);
    return {sta: 'success', servers: [{num: '1', url: `https://${host}`, key, account: data.user.account,
      user: data.user.name, stream: host}],
      chan: data.channels.map(c => ({cid: c.cid, name: c.name, logo: c.logo, epg: c.cid, cnum: c.cnum}))};
  }
  if (!sessions.has(req.sec) || req.user !== data.user.name) return {sta: 'denied'};
  switch (req.com) {
    case 'GetProfile': return Object.assign({sta: 'success', label: data.label}, data.profile);
    case 'GetEPG': return {sta: 'success', chan: data.channels.map(c => c.cid),
      url: data.channels.map(c => `live/${c.cid}/KEY-${c.key}/index.m3u8`), rl: data.channels.map(guide)};
    case 'GetOnDemand': return {sta: 'success', list: data.ondemand};
    case 'GetOnDemandToken': {
      const token = crypto.randomBytes(8).toString('hex');
      tokens.add(token);
      return {sta: 'success', token};
    }
    case 'GetPVR': return {sta: 'success', list: schedules.map(s => ({recid: s.recid, cid: s.cid, title: s.title,
      start: String(s.start), end: String(s.end), offset: String(s.offset), rec: recordingsOf(s, host)}))};
    case 'SetPVR': {
      if (!channel(req.cid) || !(Number(req.end) > Number(req.start))) return {sta: 'invalid'};
      const recid = String(Math.max(0, ...schedules.map(s => Number(s.recid))) + 1);
      schedules.push({recid, cid: req.cid, title: req.title, start: Number(req.start), end: Number(req.end),
        offset: Number(req.offset)});
      return {sta: 'success', recid};
    }
    case 'DelPVR': {
      const i = schedules.findIndex(s => s.recid === String(req.recid));
      if (i < 0) return {sta: 'invalid'};
      schedules.splice(i, 1);
      return {sta: 'success'};
    }
  }
  return {sta: 'unknown'};
}

function crc32(bytes) {
  let c = ~0;
  for (const b of bytes) { c ^= b; for (let k = 0; k < 8; k++) c = (c >>> 1) ^ (0xedb88320 & -(c & 1)); }
  return ~c >>> 0;
}

// A solid 32x32 PNG of the colour the data file gives the image.
function png(hex) {
  const chunk = (type, body) => {
    const out = Buffer.alloc(12 + body.length);
    out.writeUInt32BE(body.length, 0); out.write(type, 4, 'latin1'); body.copy(out, 8);
    out.writeUInt32BE(crc32(out.subarray(4, 8 + body.length)), 8 + body.length);
    return out;
  };
  const row = Buffer.concat([Buffer.from([0]), Buffer.from(hex.repeat(32), 'hex')]);
  const head = Buffer.alloc(13); head.writeUInt32BE(32, 0); head.writeUInt32BE(32, 4); head.set([8, 2, 0, 0, 0], 8);
  return Buffer.concat([Buffer.from('89504e470d0a1a0a', 'hex'), chunk('IHDR', head),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(32).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

// An HLS playlist of ADTS audio segments; a keyed one declares AES-128 with a key URI that this
// server refuses, since the app holds the key.
function playlist(base, first, count, live, keyed) {
  const lines = ['#EXTM3U', '#EXT-X-VERSION:3', `#EXT-X-TARGETDURATION:${SEG}`, `#EXT-X-MEDIA-SEQUENCE:${first}`];
  if (!live) lines.push('#EXT-X-PLAYLIST-TYPE:VOD');
  if (keyed) lines.push(`#EXT-X-KEY:METHOD=AES-128,URI="${base}/stream.key",IV=0x${'0'.repeat(32)}`);
  for (let n = first; n < first + count; n++) lines.push(`#EXTINF:${SEG}.0,`, `${base}/seg${n}.aac`);
  if (!live) lines.push('#EXT-X-ENDLIST');
  return lines.join('\n') + '\n';
}

// SEG seconds of silent AAC LC (44.1 kHz stereo) in ADTS frames, AES-128 encrypted when keyed.
function segment(key) {
  const frame = Buffer.alloc(71);
  frame.set([0xff, 0xf1, 0x50, 0x80 | (71 >> 11), (71 >> 3) & 0xff, ((71 & 7) << 5) | 0x1f, 0xfc], 0);
  const plain = Buffer.concat(Array(Math.ceil(SEG * 44100 / 1024)).fill(frame));
  if (!key) return plain;
  const cipher = crypto.createCipheriv('aes-128-cbc', Buffer.from(key, 'latin1'), Buffer.alloc(16));
  return Buffer.concat([cipher.update(plain), cipher.final()]);
}

function media(url) {
  const p = url.pathname.split('/').filter(Boolean), file = p[p.length - 1] || '';
  if (file.endsWith('.key')) return [403, 'key refused'];
  let base, keyed = null, live = false;
  const schedule = schedules.find(s => s.recid === p[1]);
  if (p[0] === 'live' && p[1] === 'OnDemand.php') {
    const show = data.ondemand.find(s => s.TMSId === url.searchParams.get('tmsid'));
    if (!tokens.has(url.searchParams.get('token')) || !show) return [403, 'bad token or show'];
    return [200, playlist(`/vod/${show.TMSId}`, 0, 5, false, null)];
  } else if (p[0] === 'live' && channel(p[1])) {
    [base, keyed, live] = [`/live/${p[1]}`, channel(p[1]).key, true];
  } else if (p[0] === 'catchup' && channel(p[1]) && channel(p[1]).catchup) {
    base = `/catchup/${p[1]}/${p[2]}`;
  } else if (p[0] === 'vod' && data.ondemand.find(s => s.TMSId === p[1])) {
    base = `/vod/${p[1]}`;
  } else if (p[0] === 'pvr' && schedule) {
    [base, keyed] = [`/pvr/${p[1]}/${p[2]}`, channel(schedule.cid).key];
  } else return [404, 'no such stream'];
  if (file === 'index.m3u8')
    return [200, live ? playlist(base, Math.floor(now() / SEG) - 3, 4, true, keyed) : playlist(base, 0, 5, false, keyed)];
  if (/^seg\d+\.aac$/.test(file)) return [200, segment(keyed)];
  return [404, 'no such file'];
}

function handle(req, res) {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    const url = new URL(req.url, 'http://' + req.headers.host), host = req.headers.host;
    let status = 200, body, note = '';
    if (req.socket.encrypted && url.pathname === '/IPTVWebServices/WorkerWebServices.php') {
      let request = {};
      try { request = JSON.parse(Buffer.concat(chunks).toString('utf8').replace(/^json=/, '')); } catch (e) { /* empty */ }
      const answer = Object.assign({sec: SIG}, command(request, host));
      note = `${request.com} -> ${answer.sta}`;
      body = JSON.stringify(answer);
    } else if (req.socket.encrypted && url.pathname.startsWith('/images/')) {
      const colour = data.images[url.pathname.slice(8)];
      [status, body] = colour ? [200, png(colour)] : [404, 'no such image'];
    } else if (!req.socket.encrypted) {
      [status, body] = media(url);
    } else [status, body] = [404, 'not here'];
    if (status !== 200 && !note) note = body;
    console.log(`${new Date().toISOString()} ${req.socket.encrypted ? 'https' : 'http'} ${req.method} ${req.url} ${status} ${note}`);
    res.writeHead(status, {'Connection': 'close'});
    res.end(body);
  });
}

// One port for both: a TLS handshake starts with byte 22, anything else is plain HTTP.
const secure = https.createServer({pfx: fs.readFileSync(pfx), passphrase}, handle), plain = http.createServer(handle);
net.createServer(socket => socket.once('data', first => {
  socket.pause();
  socket.unshift(first);
  (first[0] === 22 ? secure : plain).emit('connection', socket);
  process.nextTick(() => socket.resume());
})).listen(port, 'localhost', () => console.log(`stand-in listening on https and http://localhost:${port}`));
