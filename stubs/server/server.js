// Stand-in for the SmartPhobos game server, which can't be had here. It is not the real game:
// a small in-memory Socket.IO server (socket.io 4 with allowEIO3, for socket.io-client 1.x)
// that answers each event the app emits with the events and fields the app's listeners read.
// Usage: node server.js PORT   (Socket.IO and GET /api/sessions on that one port)
'use strict';
const http = require('http');
const { Server } = require('socket.io');

const ZEUS_RANGE = 20;          // metres around the attacker
const RIFLE_CONE = 5;           // degrees either side of the azimuth
const PICKUP_RADIUS = 5;        // metres, for players and drones alike
const DETONATION = { radius: 10, damage: 50 };
const RESURRECT_DISTANCE = 0;
const REPORT_MS = 200;          // the app's drone position report interval
const DRONE = { maxCount: 3, damage: 110, radius: 10, battery: 100, range: 250, health: 10,
                rechargeSec: 5, magnetRadius: PICKUP_RADIUS, maxAltitude: 25, speed: 10 };
const EFFECTS = { shield: 1, extra_health: 20, drone_range: 50, rifle_damage: 5, zeus_damage: 10 };

const players = new Map();      // userId -> player
const sessions = new Map();     // sessionId -> session
let nextId = 1000;

function distance(lat1, lon1, lat2, lon2) {
  const r = 6371000, rad = Math.PI / 180;
  const a = Math.sin((lat2 - lat1) * rad / 2) ** 2 +
    Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.sin((lon2 - lon1) * rad / 2) ** 2;
  return 2 * r * Math.asin(Math.sqrt(a));
}

function bearing(lat1, lon1, lat2, lon2) {
  const rad = Math.PI / 180, dl = (lon2 - lon1) * rad;
  const y = Math.sin(dl) * Math.cos(lat2 * rad);
  const x = Math.cos(lat1 * rad) * Math.sin(lat2 * rad) -
    Math.sin(lat1 * rad) * Math.cos(lat2 * rad) * Math.cos(dl);
  return (Math.atan2(y, x) / rad + 360) % 360;
}

// What a player starts each session with.
const freshStart = () => ({ health: 100, score: 0, kills: 0, deaths: 0, isDead: false, shield: 0, effects: [],
  stats: { maxHealth: 100, magnetRadius: PICKUP_RADIUS, drone: { ...DRONE },
           zeus: { damage: 60, cooldownMs: 1000 }, rifle: { damage: 20, maxDistance: 500 } } });

function newPlayer(userId, username) {
  return { id: 'p' + nextId++, userId, username, socket: null, sessionId: null, lat: null, lon: null,
    azimuth: 0, dronesCount: DRONE.maxCount, drone: null, rechargeAt: [], ...freshStart() };
}

const members = (session) => [...players.values()].filter((p) => p.sessionId === session.id);
// The session's living, located players other than the attacker, each with its distance from (lat, lon).
const othersAround = (session, attacker, lat, lon) => members(session)
  .filter((p) => p !== attacker && !p.isDead && p.lat !== null)
  .map((p) => ({ p, d: distance(lat, lon, p.lat, p.lon) }));
const send = (player, event, data) => { if (player.socket) player.socket.emit(event, data); };
const broadcast = (session, event, data) => members(session).forEach((p) => send(p, event, data));

function stateSync(p) {
  return { health: p.health, score: p.score, isDead: p.isDead, stats: p.stats,
    consumables: { shield: p.shield }, effects: p.effects,
    drones: Array.from({ length: p.dronesCount }, (_, i) => `${p.id}-drone${i + 1}`),
    activeDroneId: p.drone ? p.drone.id : null };
}

// Returns the damage dealt: none when a shield takes the shot, and the spent shield leaves the effects.
function hit(attacker, target, type, damage, dist) {
  if (target.shield > 0) {
    target.shield--;
    target.effects.splice(target.effects.findIndex((e) => e.type === 'shield'), 1);
    damage = 0;
  }
  target.health = Math.max(0, target.health - damage);
  const died = target.health === 0;
  send(target, 'hit', { attackerName: attacker.username, type, damage, health: target.health, died, distance: dist });
  if (died) {
    target.isDead = true;
    target.deaths++;
    attacker.score++;
    attacker.kills++;
    send(attacker, 'enemy_died', { targetName: target.username });
    send(target, 'you_died', { resurrectDistance: RESURRECT_DISTANCE });
    const session = sessions.get(attacker.sessionId);
    if (session && attacker.score >= session.scoreLimit) finish(session, 'score_limit');
  }
  return damage;
}

function finish(session, reason) {
  if (session.status === 'FINISHED') return;
  session.status = 'FINISHED';
  const scoreboard = members(session).sort((a, b) => b.score - a.score).map((p) =>
    ({ playerId: p.id, username: p.username, score: p.score, kills: p.kills, deaths: p.deaths }));
  broadcast(session, 'session_finished', { sessionId: session.id, reason, scoreboard });
  members(session).forEach((p) => { p.sessionId = null; });
  sessions.delete(session.id);
}

function placeItems(session, spawn, zone) {
  const kinds = [];
  for (let i = 0; i < ((spawn.medkit || {}).start || 0); i++) kinds.push('medkit');
  for (let i = 0; i < ((spawn.powerups || {}).start || 0); i++) kinds.push('powerup');
  const effects = Object.keys(EFFECTS), ring = Math.min((zone.radius || 60) / 2, 30);
  kinds.forEach((type, i) => {
    const angle = 2 * Math.PI * i / kinds.length, effectType = effects[i % effects.length];
    session.items.push({ id: 'i' + nextId++, type, rarity: effectType === 'shield' ? 'rare' : 'common',
      lat: zone.centerLat + ring * Math.cos(angle) / 111320,
      lon: zone.centerLon + ring * Math.sin(angle) / (111320 * Math.cos(zone.centerLat * Math.PI / 180)),
      heal: type === 'medkit' ? 25 : 0, effectType: type === 'powerup' ? effectType : undefined, carriedBy: null });
  });
}

function pickUp(p, item, session) {
  session.items.splice(session.items.indexOf(item), 1);
  if (item.type === 'medkit') {
    p.health = Math.min(p.stats.maxHealth, p.health + item.heal);
    send(p, 'item_picked', { itemId: item.id, type: item.type, effect: { heal: item.heal } });
    return;
  }
  const value = EFFECTS[item.effectType];
  if (item.effectType === 'shield') p.shield += value;
  else if (item.effectType === 'extra_health') p.health = Math.min(p.stats.maxHealth, p.health + value);
  else if (item.effectType === 'drone_range') p.stats.drone.range += value;
  else if (item.effectType === 'rifle_damage') p.stats.rifle.damage += value;
  else if (item.effectType === 'zeus_damage') p.stats.zeus.damage += value;
  p.effects.push({ type: item.effectType, value });
  send(p, 'item_picked', { itemId: item.id, type: item.type, effect: { effectType: item.effectType, value } });
}

function destroyDrone(owner, reason, destroyedBy) {
  const drone = owner.drone, session = sessions.get(owner.sessionId);
  owner.drone = null;
  clearInterval(drone.timer);
  if (session) session.items = session.items.filter((i) => i.carriedBy !== drone.id);
  owner.rechargeAt.push(Date.now() + owner.stats.drone.rechargeSec * 1000);
  setTimeout(() => {
    owner.rechargeAt.shift();
    owner.dronesCount++;
    send(owner, 'drone_recharged', { dronesCount: owner.dronesCount });
  }, owner.stats.drone.rechargeSec * 1000);
  const event = { droneId: drone.id, reason, destroyedBy, dronesLeft: owner.dronesCount, ownerName: owner.username };
  (session ? members(session) : [owner]).forEach((p) => send(p, 'drone_destroyed', { ...event, yourDrone: p === owner }));
}

function gameState(session, viewer) {
  const all = members(session);
  return {
    players: all.filter((p) => p !== viewer && p.lat !== null)
      .map((p) => ({ id: p.id, username: p.username, lat: p.lat, lon: p.lon, azimuth: p.azimuth, health: p.health })),
    drones: all.filter((p) => p.drone).map((p) => ({ id: p.drone.id, ownerName: p.username, lat: p.drone.lat,
      lon: p.drone.lon, altitude: p.drone.altitude, health: p.drone.health, maxHealth: p.stats.drone.health,
      isMine: p === viewer, carryingItemId: p.drone.carryingItemId || undefined })),
    items: session.items.filter((i) => !i.carriedBy).map(({ carriedBy, ...item }) => item),
  };
}

const httpServer = http.createServer((req, res) => {
  if (req.method === 'GET' && req.url === '/api/sessions') {
    const list = [...sessions.values()].map((s) => ({ id: s.id, name: s.name, ownerName: s.ownerName,
      playersCount: members(s).length, hasPassword: !!s.password, durationSec: s.durationSec, scoreLimit: s.scoreLimit }));
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify({ sessions: list }));
  } else if (!req.url.startsWith('/socket.io')) {
    res.writeHead(404);
    res.end();
  }
});
const io = new Server(httpServer, { allowEIO3: true });

function sessionState(s, viewer) {
  if (!s) return { active: false };
  return { active: true, sessionId: s.id, status: s.status, totalPlayers: members(s).length,
    players: members(s).map((p) => ({ username: p.username, isOnline: !!p.socket })), isOwner: s.ownerId === viewer.id };
}

io.on('connection', (socket) => {
  let me = null;
  const on = (event, handler) => socket.on(event, (data) => handler(data || {}));
  const bind = (p) => { me = p; p.socket = socket; };
  const session = () => me && sessions.get(me.sessionId);

  on('register', ({ userId, username }) => {
    if (!players.has(userId)) players.set(userId, newPlayer(userId, username));
    bind(players.get(userId));
    me.username = username;
    socket.emit('registered', { playerId: me.id, health: me.health, score: me.score, dronesCount: me.dronesCount });
    if (session()) socket.emit('session_state', sessionState(session(), me));
  });
  on('reconnect_sync', ({ playerId }) => {
    const p = [...players.values()].find((x) => x.id === playerId);
    if (p) bind(p);
  });
  on('create_session', (settings) => {
    if (!me) return;
    const zone = settings.zone || {}, id = String(nextId++);
    const s = { id, name: settings.name, ownerId: me.id, ownerName: me.username, password: settings.password,
      durationSec: settings.durationSec || 600, scoreLimit: settings.scoreLimit || 10, status: 'RUNNING',
      startedAt: Date.now(), items: [] };
    placeItems(s, settings.spawn || {}, zone);
    sessions.set(id, s);
    Object.assign(me, freshStart(), { sessionId: id });
    socket.emit('session_joined', { sessionId: id, isOwner: true });
    socket.emit('session_started', { sessionId: id });
  });
  on('join_session', ({ sessionId, password }) => {
    if (!me) return;
    const s = sessions.get(String(sessionId));
    if (!s) return socket.emit('session_error', { error: 'Сессия не найдена' });
    if (s.password && s.password !== password) return socket.emit('session_error', { error: 'Неверный пароль' });
    if (me.sessionId !== s.id) Object.assign(me, freshStart(), { sessionId: s.id });
    socket.emit('session_joined', { sessionId: s.id, isOwner: s.ownerId === me.id });
  });
  on('get_session_state', () => socket.emit('session_state', sessionState(session(), me)));
  on('leave_session', () => {
    if (me && me.drone) destroyDrone(me, 'player_left_session', 'system');
    if (me) me.sessionId = null;
  });
  on('position_update', ({ latitude, longitude }) => {
    if (!me) return;
    me.lat = latitude;
    me.lon = longitude;
    const s = session();
    if (!s || me.isDead) return;
    s.items.filter((i) => !i.carriedBy && distance(me.lat, me.lon, i.lat, i.lon) <= PICKUP_RADIUS)
      .forEach((i) => pickUp(me, i, s));
  });
  on('get_player_state', () => me && socket.emit('state_sync', stateSync(me)));
  on('get_player_stats', () => me && socket.emit('state_sync', stateSync(me)));
  on('resurrect', ({ latitude, longitude }) => {
    if (!me) return;
    if (me.isDead) {
      me.isDead = false;
      me.health = me.stats.maxHealth;
      me.lat = latitude;
      me.lon = longitude;
    }
    socket.emit('state_sync', stateSync(me));
  });
  on('attack', ({ type, latitude, longitude, azimuth, droneId }) => {
    const s = session();
    if (!s || me.isDead) return;
    if (type !== 'DRONE') Object.assign(me, { lat: latitude, lon: longitude, azimuth });
    const others = othersAround(s, me, latitude, longitude);
    let targets = [], damage = 0;
    if (type === 'RIFLE') {
      damage = me.stats.rifle.damage;
      const inLine = others.filter(({ p, d }) => d <= me.stats.rifle.maxDistance &&
        Math.abs(((bearing(latitude, longitude, p.lat, p.lon) - azimuth + 540) % 360) - 180) <= RIFLE_CONE);
      targets = inLine.sort((a, b) => a.d - b.d).slice(0, 1);
    } else if (type === 'ZEUS') {
      damage = me.stats.zeus.damage;
      targets = others.filter(({ d }) => d <= ZEUS_RANGE);
    } else if (type === 'DRONE') {
      if (!me.drone || me.drone.id !== droneId) return;
      damage = me.stats.drone.damage;
      targets = others.filter(({ d }) => d <= me.stats.drone.radius);
    }
    const sessionId = s.id, first = targets[0];
    const dealt = targets.map(({ p, d }) => hit(me, p, type, damage, d));
    if (type === 'DRONE' && me.drone) destroyDrone(me, 'attack', me.username);
    if (!sessions.has(sessionId)) return;
    socket.emit('attack_result', { hit: targets.length > 0, type, damage: first ? dealt[0] : 0,
      targetDied: targets.some(({ p }) => p.isDead), targetName: first ? first.p.username : null,
      distance: first ? first.d : 0, attackerScore: me.score });
  });
  on('get_drone_state', () => {
    if (!me) return;
    const next = me.rechargeAt.length ? Math.ceil((me.rechargeAt[0] - Date.now()) / 1000) : 0;
    socket.emit('drone_state_response', { success: true, dronesCount: me.dronesCount, maxDrones: me.stats.drone.maxCount,
      activeDroneId: me.drone ? me.drone.id : null, nextRechargeSeconds: next });
  });
  on('launch_drone', ({ latitude, longitude, altitude }) => {
    if (!session()) return;
    if (me.drone) return socket.emit('drone_launch_failed', { reason: 'already_active' });
    if (me.dronesCount <= 0) return socket.emit('drone_launch_failed', { reason: 'no_drones' });
    me.dronesCount--;
    const d = me.stats.drone, owner = me;
    const drone = me.drone = { id: 'd' + nextId++, lat: latitude, lon: longitude, altitude, battery: d.battery,
      health: d.health, carryingItemId: null, reported: false };
    // A drone that sent no position report in the last interval loses a point by time.
    drone.timer = setInterval(() => {
      if (drone.reported) drone.reported = false;
      else if (--drone.battery <= 0) destroyDrone(owner, 'battery_empty', 'system');
    }, REPORT_MS);
    socket.emit('drone_launched', { droneId: me.drone.id, battery: d.battery, health: d.health, level: 1,
      dronesLeft: me.dronesCount, maxRange: d.range, maxAltitude: d.maxAltitude, speed: d.speed });
  });
  on('drone_position', ({ droneId, latitude, longitude, altitude }) => {
    const s = session(), drone = me && me.drone;
    if (!s || !drone || drone.id !== droneId) return;
    Object.assign(drone, { lat: latitude, lon: longitude, altitude, reported: true });
    drone.battery -= 1;
    const base = me.lat === null ? drone : me;
    if (distance(base.lat, base.lon, latitude, longitude) > me.stats.drone.range) return destroyDrone(me, 'out_of_range', 'system');
    if (drone.battery <= 0) return destroyDrone(me, 'battery_empty', 'system');
    socket.emit('drone_state', { droneId, battery: drone.battery, health: drone.health });
    const item = !drone.carryingItemId &&
      s.items.find((i) => !i.carriedBy && distance(latitude, longitude, i.lat, i.lon) <= PICKUP_RADIUS);
    if (item) {
      item.carriedBy = drone.id;
      drone.carryingItemId = item.id;
      socket.emit('item_attached', { itemId: item.id, droneId, itemType: item.type, heal: item.heal, effectType: item.effectType });
    }
  });
  on('drone_drop_item', ({ droneId }) => {
    const s = session(), drone = me && me.drone;
    if (!s || !drone || drone.id !== droneId || !drone.carryingItemId) return;
    const itemId = drone.carryingItemId;
    drone.carryingItemId = null;
    s.items = s.items.filter((i) => i.id !== itemId);
    broadcast(s, 'item_detonating', { itemId, lat: drone.lat, lon: drone.lon });
    othersAround(s, me, drone.lat, drone.lon)
      .filter(({ d }) => d <= DETONATION.radius)
      .forEach(({ p, d }) => hit(me, p, 'DRONE', DETONATION.damage, d));
  });
  socket.on('disconnect', () => { if (me && me.socket === socket) me.socket = null; });
});

setInterval(() => {
  for (const s of [...sessions.values()]) {
    if (Date.now() - s.startedAt >= s.durationSec * 1000) { finish(s, 'time_limit'); continue; }
    members(s).forEach((p) => send(p, 'game_state', gameState(s, p)));
  }
}, 1000);

httpServer.listen(Number(process.argv[2]), '127.0.0.1', () => console.log('listening on ' + httpServer.address().port));
