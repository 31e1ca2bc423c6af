#!/usr/bin/env python3
"""Writes the game's data under src/main/resources/bin/: the goods table, the icon sets
(animation data; each image a blank placeholder of one plain colour), two levels, the world
map regions and silent sound placeholders. Layouts are the ones GoodsTable, IconSet and
GameWorld read (DataInputStream, big-endian)."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "bin")


class Out:
    def __init__(self):
        self.b = bytearray()

    def byte(self, v):
        self.b += struct.pack(">b", v)

    def short(self, v):
        self.b += struct.pack(">h", v)

    def utf(self, s):
        d = s.encode("utf-8")
        self.short(len(d))
        self.b += d

    def save(self, name):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(self.b)


def png(name, colour, w=64, h=64):
    raw = b"".join(b"\0" + bytes(colour) * w for _ in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))
    with open(os.path.join(OUT, name + ".png"), "wb") as f:
        f.write(data)


def wav(name):
    samples = b"\x80" * 800
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    data = (b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVE" + b"fmt " + struct.pack("<I", 16) + fmt
            + b"data" + struct.pack("<I", len(samples)) + samples)
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def frame(w, h, ticks=3, move=0, event=0, body=None, attack=None, data=0, centred=False):
    """One frame: image part, draw offset, ticks, move, event, body box, attack box, data value."""
    ox, oy = (-w // 2, -h // 2) if centred else (-w // 2, -h)
    body = body or ([-w // 2, -h // 2, w // 2, h // 2] if centred else [-w // 2, -h, w // 2, 0])
    return [0, 0, w, h, ox, oy, ticks, move, event] + body + (attack or [0, 0, 0, 0]) + [data]


def iconset(index, colour, anims):
    frames = [f for a in anims for f in a]
    png("img%d" % index, colour, max([64] + [f[2] for f in frames]), max([64] + [f[3] for f in frames]))
    o = Out()
    o.utf("img%d" % index)
    o.short(len(anims))
    for frames in anims:
        o.short(len(frames))
        for f in frames:
            for v in f:
                o.short(v)
    o.save("icons%d" % index)


def still(w, h, n=2, ticks=4, move=0, centred=False):
    return [frame(w, h, ticks, move, centred=centred) for _ in range(n)]


def soldier(data):
    """76 animations indexed by SoldierUnit.animFrames; data is the damage of the hit frames."""
    w, h = 20, 32
    reach = [-26, -36, 26, 4]
    a = [still(w, h) for _ in range(76)]
    for i in range(5, 8):                       # walk
        a[i] = still(w, h, 2, 2, 3)
    for i in list(range(13, 18)) + list(range(35, 38)):     # attack, counter-attack
        hit = frame(w, h, 2, 0, 1, reach, data=data) if data == 10 else frame(w, h, 2, 0, 2, data=data)
        a[i] = [frame(w, h, 2), hit, frame(w, h, 3)]
    for i in range(23, 32):                     # hit
        a[i] = still(w, h, 2, 3)
    for i in range(38, 44):                     # down
        a[i] = still(w, h, 3, 4)
    for i in range(8, 13):                      # select
        a[i] = still(w, h, 2, 3)
    for i in range(53, 56):                     # climb on and off
        a[i] = [frame(w, h, 3), frame(w, h, 1, 14), frame(w, h, 3)]
    for i in range(32, 35):                     # break free
        a[i] = [frame(w, h, 2), frame(w, h, 2, 0, 1), frame(w, h, 3)]
    for i in range(56, 59):                     # dash
        a[i] = still(w, h, 4, 1, 8)
    for i in list(range(18, 22)) + [17]:        # reload (16) shares 17 with attack
        if i != 17:
            a[i] = still(w, h, 3, 3)
    for i in range(71, 76):                     # aim held (19)
        a[i] = [frame(w, h, 2), frame(w, h, 2, 0, 2, data=data), frame(w, h, 2)]
    return a


def hero():
    w, h = 22, 34
    a = [still(w, h) for _ in range(25)]
    for i in range(6, 9):                       # attack: the shot on event 2
        a[i] = [frame(w, h, 3), frame(w, h, 2, 0, 2, data=8), frame(w, h, 4)]
    for i in range(9, 18):
        a[i] = still(w, h, 2, 3)
    for i in range(18, 24):
        a[i] = still(w, h, 3, 4)
    a[24] = still(w, h, 3, 4)                   # skill
    return a


def hero2():
    w, h = 22, 34
    grab = [-22, -34, 22, 4]
    a = [still(w, h) for _ in range(45)]
    for i in list(range(3, 6)) + list(range(36, 39)):   # chase
        a[i] = still(w, h, 2, 2, 2)
    for i in range(6, 9):                       # attack
        a[i] = [frame(w, h, 3), frame(w, h, 2, 0, 1, grab, data=6), frame(w, h, 4)]
    for i in range(9, 12):                      # lunge
        a[i] = [frame(w, h, 2, 5, 0, None, grab), frame(w, h, 2, 5, 0, None, grab), frame(w, h, 3)]
    for i in range(12, 15):                     # attack while holding the soldier
        a[i] = [frame(w, h, 8), frame(w, h, 8), frame(w, h, 6, 0, 1, grab, data=3)] * 3
    for i in range(15, 18):                     # thrown back
        a[i] = still(w, h, 3, 2, 3)
    for i in range(18, 36):
        a[i] = still(w, h, 2, 3)
    for i in range(39, 42):                     # charged attack
        a[i] = [frame(w, h, 3), frame(w, h, 2, 0, 1, grab, data=12), frame(w, h, 4)]
    return a


def props(kind, ident, flags, state, height, status, iconset_, anim, x, y, facing=0, w=0, h=0, extra=None):
    p = [0] * 40
    p[0:12] = [kind, ident, flags, state, height, status, iconset_, anim, x, y, w, h]
    p[15] = facing
    for k, v in (extra or {}).items():
        p[k] = v
    return p


KINDS = [1, 2, 3, 4, 5, 92, 7, 8, 9, 10, 11, 12, 13]
K = {name: i for i, name in enumerate(["soldier", "hero", "hero2", "monster", "spike", "cannon", "block",
                                       "static", "camera", "trigger", "portal", "puzzle", "reel"])}


def soldier_props(x, y):
    return props(K["soldier"], 0, 24, 0, 10, 1, 0, 0, x, y, 3, extra={21: 100, 23: 120})


def hero_props(ident, x, y, facing, extra):
    e = {16: 4, 20: -1, 24: 60, 25: 140, 26: 60, 27: 180, 28: 120, 29: 100, 31: 20, 32: -1, 33: -1}
    e.update(extra)
    return props(K["hero"], ident, 24, 0, 10, 1, 3, 0, x, y, facing, extra=e)


def hero2_props(ident, x, y, extra):
    e = {16: 5, 20: -1, 24: 40, 25: 30, 26: 180, 27: 150, 28: 240, 29: 100, 31: 15, 32: -1, 33: -1, 35: 40}
    e.update(extra)
    p = props(K["hero2"], ident, 24, 0, 10, 1, 14, 0, x, y, 0, extra=e)
    p[0] = K["hero2"]
    return p


def level(name, size, walls, actors, dests, items):
    w, h = size
    cols, rows = w // 16, h // 16
    o = Out()
    o.short(w)
    o.short(h)
    o.short(16)
    for r in range(rows):
        for c in range(cols):
            wall = r in (0, rows - 1) or c in (0, cols - 1) or any(
                x0 <= c * 16 < x1 and y0 <= r * 16 < y1 for x0, y0, x1, y1 in walls)
            o.byte(0 if wall else 2)
    o.short(len(KINDS))
    for k in KINDS:
        o.short(k)
    o.short(len(actors))
    for p in sorted(actors, key=lambda p: p[1]):
        o.short(len(p))
        for v in p:
            o.short(v)
    o.short(len(dests))
    for d in dests:
        for v in d:
            o.short(v)
    o.short(len(items))
    for it in items:
        for v in it:
            o.short(v)
    o.save(name)


def table(o, label, info, columns, rows, cell):
    """One goods table: label, info, column count, row count, each row's item count, the total, the cells."""
    o.utf(label)
    o.utf(info)
    o.byte(columns)
    o.short(len(rows))
    for r in rows:
        o.short(len(r) // columns)
    o.short(sum(len(r) for r in rows) // columns)
    for r in rows:
        for v in r:
            cell(v)


def goods():
    names = [["空", "什么也没有"], ["手枪弹匣", "手枪的弹药"], ["步枪弹匣", "步枪的弹药"]] + \
            [["杂物%d" % i, "没有用处"] for i in range(3, 14)] + [["手枪", "解锁手枪"], ["步枪", "解锁步枪"]]
    ammo = {1: [-2, 5, 9], 2: [-1, 10, 16]}
    o = Out()
    o.utf("goods")
    o.byte(1)
    table(o, "names", "name, text", 2, names, o.utf)
    table(o, "stack limits", "limit", 1, [[1 if i >= 14 else 9] for i in range(len(names))], o.short)
    table(o, "ammo", "kind, min, max", 3, [ammo.get(i, []) for i in range(len(names))], o.short)
    table(o, "labels", "label", 1, [[n[0]] for n in names], o.utf)
    o.save("goods")


def main():
    os.makedirs(OUT, exist_ok=True)
    goods()
    for n in ["boom.wav", "hit.wav", "break.wav", "gun1.wav", "gun2.wav", "punch.wav", "reload.wav"]:
        wav(n)
    iconset(0, (40, 90, 220), soldier(10))
    iconset(1, (60, 120, 240), soldier(15))
    iconset(2, (90, 160, 250), soldier(25))
    iconset(3, (220, 40, 40), hero())
    iconset(4, (150, 60, 190), [still(18, 18, 2, 4, 1 if i >= 3 else 0) for i in range(6)])
    hud = [still(16, 16, 1, centred=True), still(16, 16, 2, centred=True), still(16, 16, 2, centred=True)]
    hud += [still(8, 4, 3, 2), still(24, 4, 3, 2), still(16, 4, 3, 2)]
    hud += [still(20, 20, 1, centred=True), still(20, 20, 1, centred=True)]
    iconset(5, (250, 220, 60), hud)
    iconset(6, (250, 150, 40), [still(8, 8, 3, 2, centred=True) for _ in range(5)])
    reel = [still(0, 0, 1, centred=True)] + [still(30, 12, 1, centred=True) for _ in range(6)]
    reel += [still(8 + 3 * k, 8 + 3 * k, 1, centred=True) for k in range(9)] + [still(200, 4, 1, centred=True)]
    iconset(7, (80, 200, 90), reel)
    pipes = [still(6 + k, 20 - k, 1, centred=True) for k in range(11)] + [still(22, 22, 1, centred=True)] * 6
    pipes += [still(0, 0, 1)] * 3 + [[frame(2 + d, 14, 1, centred=True) for d in range(10)] for _ in range(2)]
    iconset(8, (60, 200, 220), pipes)
    iconset(9, (170, 170, 170), [still(20, 12, 1, 4), still(20, 12, 3, 2), still(20, 12, 4, 3), still(20, 6, 1, 10)])
    blast = [frame(24, 28, 2), frame(36, 36, 2), frame(44, 44, 1, 0, 0, None, [-40, -50, 40, 20], 20),
             frame(36, 36, 2), frame(24, 24, 2), frame(12, 12, 2)]
    iconset(10, (140, 90, 40), [still(24, 28, 1, 4, 2), still(24, 28, 1, 4, 2), blast, still(24, 8, 1, 10)])
    tall = frame(32, 40, 10, 2, body=[-16, -24, 16, 0])
    iconset(11, (200, 170, 110), [still(32, 24, 1, 10, 2), [tall]])
    iconset(12, (40, 120, 60), [still(24, 24, 1, 10), still(40, 40, 1, 10)])
    portal = [frame(48, 48, 4, body=[0, 0, 48, 48]) for _ in range(2)]
    for f in portal:
        f[4:6] = [0, 0]
    iconset(13, (240, 240, 240), [portal])
    iconset(14, (230, 110, 30), hero2())

    level("level1", (640, 960), [(0, 320, 200, 336), (440, 320, 640, 336), (352, 560, 368, 640)], [
        soldier_props(320, 100),
        hero_props(1, 320, 500, 2, {}),
        hero_props(2, 130, 480, 1, {20: 24, 33: 10, 34: 2, 36: 1, 24: 40}),
        hero2_props(3, 500, 700, {}),
        hero2_props(4, 150, 700, {38: 1}),
        props(K["monster"], 5, 8, 1, 10, 0, 4, 3, 200, 280, 0),
        props(K["spike"], 6, 24, 0, 4, 1, 9, 0, 460, 200, 0, extra={17: 30, 18: 10}),
        props(K["cannon"], 7, 24, 0, 6, 1, 10, 0, 200, 200, 0, extra={16: 4, 19: 1}),
        props(K["block"], 8, 8, 0, 4, 0, 11, 0, 260, 150, 0),
        props(K["block"], 9, 8, 0, 20, 0, 11, 1, 400, 150, 0),
        props(K["static"], 10, 8, 0, 10, 0, 12, 0, 60, 400, 0, 120, 60),
        props(K["camera"], 11, 8, 0, 0, 0, -1, 0, 0, 560, 1, 640, 400, {16: 0, 17: 0, 18: 0, 19: 20, 20: 21}),
        props(K["trigger"], 12, 8, 0, 0, 0, -1, 0, 380, 600, 1, 240, 180,
              {16: 2, 17: -1, 18: -1, 19: 12, 20: 13, 21: 1, 22: 1, 23: 1, 24: 1}),
        props(K["portal"], 13, 8, 0, 0, 0, 13, 0, 100, 180, 0, 48, 48, {16: 1}),
        props(K["portal"], 14, 8, 0, 0, 0, 13, 0, 40, 40, 0, 48, 48, {16: 0}),
        props(K["puzzle"], 15, 0, 0, 0, 0, 8, 0, 500, 40, 0, 48, 90, {16: 60, 17: 30, 18: 1, 19: 2}),
        props(K["reel"], 16, 0, 0, 0, 0, 7, 0, 570, 40, 0, 48, 90,
              {16: 6, 17: 5, 18: 1, 19: 2, 20: 3, 21: 31, 22: 1, 23: 2}),
        props(K["static"], 17, 8, 0, 10, 0, 12, 1, 524, 130, 0),
        props(K["static"], 18, 8, 0, 10, 0, 12, 1, 594, 130, 0),
    ], [[13, 2, 240, 240]], [[1, 1, 3], [1, 2, 2], [1, 14, 1], [1, 15, 1]])

    level("level2", (480, 480), [(200, 320, 280, 336)], [
        soldier_props(240, 240),
        props(K["portal"], 1, 8, 0, 0, 0, 13, 0, 60, 60, 0, 48, 48, {16: 1}),
        props(K["monster"], 2, 8, 1, 10, 0, 4, 3, 240, 400, 1),
    ], [[1, 1, 124, 260]], [])

    o = Out()
    rows = [[0, 10, 30, 220, 260], [1, 30, 60, 80, 100], [2, 120, 170, 80, 100]]
    o.short(len(rows))
    for r in rows:
        o.short(len(r))
        for v in r:
            o.short(v)
    o.save("worldmap")


if __name__ == "__main__":
    main()
