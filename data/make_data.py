#!/usr/bin/env python3
"""Makes every resource the game opens, into src/main/resources (Python 3 standard library only).

    python3 data/make_data.py

Input: data/texts.txt (all texts) and the tables below (sheets, animations, stages). The byte
layouts follow the readers: GameCanvas (s.bin, a.bin header, c.bin, p<N>.bin), Animation.load
(a.bin blocks), Sprite (*.i), Event.load and MobGroup (c.bin quests); see the class comments.
Art is placeholder: every frame of a sheet is a rectangle of the sheet's one flat colour.
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")
GLYPHS = "开始游戏继续返回主菜单帮助关于退出系统设置组额定网络更新联网任务更多QQ中心神秘商店"


def u8(v): return struct.pack(">B", v & 0xFF)
def s16(v): return struct.pack(">h", v)
def u16(v): return struct.pack(">H", v)
def s32(v): return struct.pack(">i", v)
def b(v): return u8(1 if v else 0)


def utf(s):
    data = s.encode("utf-8")  # no NUL or supplementary characters here, so equal to modified UTF-8
    return u16(len(data)) + data


def write(name, data):
    path = os.path.join(OUT, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- images, sheets, music

def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes(rgb) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))


def sheet(sizes, rgb):
    """*.i: u16 count; count x {s16 x, y, w, h}; s32 length; PNG. All frames share one flat image."""
    w = max(s[0] for s in sizes)
    h = max(s[1] for s in sizes)
    image = png(w, h, rgb)
    return (u16(len(sizes)) + b"".join(s16(0) + s16(0) + s16(fw) + s16(fh) for fw, fh in sizes)
            + s32(len(image)) + image)


def midi(notes, program):
    """A format-0 standard MIDI file: tempo, instrument, a few quarter notes."""
    track = b"\0\xff\x51\x03\x07\xa1\x20" + b"\0" + bytes([0xC0, program])
    for n in notes:
        track += b"\0" + bytes([0x90, n, 0x60]) + b"\x60" + bytes([0x80, n, 0])
    track += b"\0\xff\x2f\0"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


# Animation index (GameCanvas.actors[i]) -> sheet file, colour, frame sizes.
# World actors are drawn from their feet; HUD/UI frames from their top-left.
def frames(n, w, h): return [(w, h)] * n


MENU = frames(13, 12, 12)
MENU[3] = (12, 8)
MENU[4:8] = [(20, 16)] * 4                 # soft-key hints
MENU[8:12] = [(36, 20)] * 4                # tab icons
MENU[12] = (48, 48)                        # status bar corner
NUMBER = frames(28, 8, 10)
NUMBER[10:12] = [(40, 12)] * 2             # banner frames (Effect) / digits 0-1 of the type-10 set
FONT = frames(42, 12, 12) + frames(4, 16, 16)

SHEETS = {  # index: (file, colour, frame sizes, world actor?)
    0: ("menu.i", (200, 160, 40), MENU, False),
    1: ("ui.i", (250, 250, 120), frames(3, 16, 8), False),
    2: ("font.i", (255, 255, 255), FONT, False),
    3: ("number.i", (255, 220, 0), NUMBER, False),
    4: ("stage1_environment.i", (90, 140, 60), frames(8, 20, 20), True),
    5: ("stage2_environment.i", (60, 100, 140), frames(8, 20, 20), True),
    6: ("interactive_actor.i", (170, 110, 50), frames(8, 20, 20), True),
    7: ("hours.i", (180, 180, 255), frames(4, 20, 20), True),
    8: ("enemy_rpg.i", (220, 40, 40), frames(2, 16, 24), True),
    9: ("skillitem.i", (0, 200, 200), frames(48, 16, 16), False),
    10: ("bat.i", (120, 40, 160), frames(2, 20, 16), True),
    11: ("pet_fire.i", (255, 120, 0), frames(8, 12, 12), True),
    12: ("pet_wind.i", (120, 255, 120), frames(8, 12, 12), True),
    13: ("pumpkin.i", (255, 160, 0), frames(2, 20, 20), True),
    14: ("hero_act.i", (0, 40, 200), frames(2, 24, 32), True),
    15: ("hero_rpg.i", (40, 80, 255), frames(2, 16, 24), True),
    16: ("ramirez.i", (160, 0, 80), frames(2, 24, 32), True),
    17: ("samael.i", (80, 0, 0), frames(2, 24, 32), True),
    18: ("npc_rpg.i", (230, 230, 230), frames(2, 16, 24), True),
    19: ("npc2_rpg.i", (255, 0, 255), frames(2, 16, 24), True),
    20: (None, None, frames(2, 0, 0), True),  # camera focus helper of cut-scenes: drawn by nobody
    21: ("ef02.i", (255, 255, 200), frames(4, 16, 16), True),
}
TILE_SHEETS = {"t_ground": (70, 150, 70), "t_wall": (110, 70, 40), "t_sand": (200, 180, 110)}
# Move entries (velX, velY, accX, accY in 1/256 px a tick): 0 still; 1-3 6 px a tick along x
# (mirrored when facing left), up, down; 4-6 the same at 2 px a tick.
MOVES = [(0, 0, 0, 0), (1536, 0, 0, 0), (0, -1536, 0, 0), (0, 1536, 0, 0),
         (512, 0, 0, 0), (0, -512, 0, 0), (0, 512, 0, 0)]
# kind: {sequence: move}. World hero (15): walk 3 sideways, 4 up, 5 down; world enemy (8): the
# same, slower; battle hero (14) and battle enemies (10, 13, 16, 17): walk 1 sideways.
WALKS = {15: {3: 1, 4: 2, 5: 3}, 8: {3: 4, 4: 5, 5: 6}, 14: {1: 1},
         10: {1: 4}, 13: {1: 4}, 16: {1: 4}, 17: {1: 4}}
COLLIDES = (8, 15)  # Animation.flags bit 0: stopped by collision page 2 while moving


def animation(index):
    """One a.bin block, as Animation.load reads it."""
    _, _, sizes, world = SHEETS[index]
    out = s32(index) + u8(1 if index in COLLIDES else 0) + u16(len(sizes))
    for f, (w, h) in enumerate(sizes):
        if world:
            # the pets (11, 12) have no body box: they fly beside the hero and nothing hits them
            body = (0, 0, 0, 0) if index in (11, 12) else (-w // 2, -h, w // 2, 0)
            out += b"".join(s16(v) for v in body + (-w // 2 - 2, -h, w // 2 + 2, 0))
            out += (u8(1) + u16(f) + s16(-w // 2) + s16(-h)) if w else u8(0)
        else:
            out += s16(0) * 8 + u8(1) + u16(f) + s16(0) + s16(0)
    out += u8(len(MOVES)) + b"".join(s16(v) for m in MOVES for v in m)
    # World kinds: 40 sequences (ids up to 36 are used); kind 1: 12 text markers; the rest 1.
    count = 40 if world else (12 if index == 1 else 1)
    steps = [(0, 3), (1, 3)] if len(sizes) > 1 else [(0, 3)]
    if index == 1:
        steps = [(1, 3), (2, 3)]
    out += u8(count)
    for s in range(count):
        out += u8(WALKS.get(index, {}).get(s, 0)) + u8(len(steps))
        out += b"".join(u8(f) + u8(d) for f, d in steps)
    return out


def a_bin():
    blocks = [animation(i) for i in range(len(SHEETS))]
    return (u16(len(blocks)) + (u8(0) + bytes(8)) * len(blocks)
            + b"".join(u16(len(blk)) + blk for blk in blocks))


# ---------------------------------------------------------------- texts

def read_texts():
    tables, cur = {}, None
    with open(os.path.join(HERE, "texts.txt"), encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if not line.strip() or line.startswith("#"):
                continue
            if line.startswith("["):
                cur = tables.setdefault(line.strip()[1:-1], {})
                continue
            key, _, val = line.partition("=")
            cur[int(key)] = val[1:] if val.startswith(" ") else val
    return tables


def s_bin(t):
    a = [t["A"].get(i, ("Item %d" % (i // 2)) if i < 80 and i % 2 == 0 else
                    "A placeholder item." if i < 80 else "Text %d" % i) for i in range(231)]
    for i in range(88, 97):
        assert all(c in (u"更多游戏" if i == 91 else GLYPHS) for c in a[i]), i
    c = [t["C"].get(i, "Stage %d" % i) for i in range(46)]
    body_a = b"".join(utf(s) for s in a)
    return (s16(len(a)) + s32(len(body_a)) + body_a + s16(0) + s32(0)
            + s16(len(c)) + b"".join(utf(s) for s in c))


# ---------------------------------------------------------------- stages

def sector(kind, anim, flags, x, y, points=()):
    """dataBlock record: u16 len; s8 kind; s8 anim; s32 flags; s8 depth; s8 pathBytes; u16 x, y;
    s16 l, t, r, b (activation rectangle); path points. Sector flags: 0x08 activate in view,
    0x10 always active."""
    body = (u8(kind) + u8(anim) + s32(flags) + u8(0) + u8(2 * len(points)) + u16(x) + u16(y)
            + s16(x - 12) + s16(y - 28) + s16(x + 12) + s16(y + 4) + b"".join(s16(p) for p in points))
    return u16(len(body) - 4) + body


def cut(length, sector_id, x, y):
    """Cut-scene: u16 phases; u8 actors; per actor s16 sector, u8 keys, 9-byte keys
    (s16 phase; u8 anim; u8 -; s16 x; s16 y; u8 flags). Only the focus helper (kind 20) takes part:
    the camera rests on (x, y) while it plays, and the helper is released at the end."""
    key = lambda phase: s16(phase) + u8(0) + u8(0) + s16(x) + s16(y) + u8(0)
    return s16(length) + u8(1) + s16(sector_id) + u8(2) + key(0) + key(length)


def cond(type, param1=0, param2=0, param3=0, values=(), negate=False):
    """Condition: s8 type, param1, param2, param3, -, count; count x s32; bool negate.
    0: the hero stands in the unit's area. 2 (param1 2): compare(param3, variable[param2],
    values[0]) with param3 0 >, 1 <, 2 ==. 3: the hero faces link[param1] and presses 5.
    4: quest state groupStates[values[0]][values[1]] == param1 (0 new, 1 taken, 4 met, 2 done)."""
    return (u8(type) + u8(param1) + u8(param2) + u8(param3) + u8(0) + u8(len(values))
            + b"".join(s32(v) for v in values) + b(negate))


def act(type, p1=0, p2=0, p3=0, more=()):
    """Action: s8 type, p1, p2, p3, count; count x s16 (p4, p5); bool withPrevious (always false).
    0: move actor; 1: variable[p1] op(p2; 4 = set) p4; 2/2: dialog stageTexts[p2..p3];
    2/3: caption fade stageTexts[p2], p4 1 in / 2 out, p5 ticks; 2/5: battle with link[p2];
    2/6: quest: start or hand in group p5 of stage p4 with id p2 (fails -> state 29);
    2/9: show the last quest message full screen (state 26);
    2/10: open shop list p4; 3: go to stage p1 at (p4, p5) facing bit p2."""
    return u8(type) + u8(p1) + u8(p2) + u8(p3) + u8(len(more)) + b"".join(s16(v) for v in more) + b(False)


def rule(conds, acts, repeat=False, parallel=False):
    """Rule: bool chainNext, repeat, persistent, parallel; s8 C; conditions; s8 A; actions."""
    return (b(False) + b(repeat) + b(False) + b(parallel) + u8(len(conds)) + b"".join(conds)
            + u8(len(acts)) + b"".join(acts))


def unit(area, rules, links=()):
    """Unit: s16 -, s16 -; bool alwaysActive; s16 x, y, w, h (area); s8 K; K x {3 x s16 -,
    s16 sector}; s16 R; rules."""
    x, y, w, h = area
    return (s16(0) + s16(0) + b(False) + s16(x) + s16(y) + s16(w) + s16(h) + u8(len(links))
            + b"".join(s16(0) * 3 + s16(l) for l in links) + s16(len(rules)) + b"".join(rules))


def group(name, label, mode, steps, events):
    """Mob group (quest): UTF name, description; s8 mode (1 main, 4 side); steps {s16 type, param,
    value, extra}; events {s16 item, count} (41 gold, 42 experience)."""
    return (utf(name) + utf(label) + u8(mode) + s16(len(steps))
            + b"".join(s16(t) + s16(p) + s16(v) + s16(0) for t, p, v in steps)
            + s16(len(events)) + b"".join(s16(i) + s16(n) for i, n in events))


def stage(sectors=(), cuts=(), units=(), groups=()):
    block = u16(len(sectors)) + b"".join(sectors) + u8(len(cuts)) + b"".join(cuts)
    return (u16(0) + s32(len(block)) + block + s16(VARIABLES) + s16(len(units)) + b"".join(units)
            + s16(len(groups)) + b"".join(groups))


VARIABLES = 8  # Unit.roomFlags, sized by the first stage loaded; variable 4 guards the notice board
Q = 43         # the new-game stage

# Stage 43, 24 x 24 tiles of 20 px. Pixel positions are the feet of the actors. NPCs do not block
# the hero, so each stands behind a counter (a wall tile): walking at it until the counter stops
# the hero leaves him facing the NPC within reach (TurnState.canReach), and 5 then talks.
# Sectors (index = sector id; the units' links name them):
S43 = [
    sector(15, 0, 0x10, 110, 410),          # 0 the hero's placement: the first kind-15 actor
                                            #   activated becomes the player (Actor.initKind)
    sector(18, 0, 0x08, 34, 410),           # 1 guide, behind the counter at tile (2, 20)
    sector(19, 0, 0x08, 110, 335),          # 2 shopkeeper, behind the counter at tile (5, 17)
    sector(18, 0, 0x08, 446, 410),          # 3 quest giver, behind the counter at tile (21, 20)
    sector(8, 0, 0x00, 420, 60, (0,)),      # 4 encounter enemy: activated only by the script
                                            #   (id > 0 and one path point, as startLevel needs)
    sector(20, 0, 0x00, 70, 110),           # 5 camera focus helper of the cut-scenes
]
# Wall tiles inside the border: the three counters, and one under the hero's path down the
# right side, so that holding DOWN from the encounter stops the hero level with the quest giver.
COUNTERS43 = {(2, 20), (5, 17), (21, 20), (20, 21)}
DARK43 = [(40, 20, 60, 60), (400, 200, 40, 60), (380, 20, 80, 80)]  # exit, notice board, encounter
# Seven cut-scenes: GameCanvas.reloadStageStep plays number 6 whenever stage 43 is loaded that way
# (back from stage 1, or a loaded save); the others are there for scripts (action 2/0).
C43 = [cut(10, 5, 70, 110)] * 7
U43 = [
    # Guide: from the start hold LEFT until the counter stops the hero, press 5 -> lines 0-1.
    unit((0, 380, 80, 60), [rule([cond(3, 0)], [act(2, 2, 0, 1)], repeat=True)], links=(1,)),
    # Shopkeeper: from the start hold UP until the counter stops the hero, press 5 -> line 2,
    # then the shop (state 19, list 0: the gear, ids 20-39, so that the bag has gear to equip).
    unit((80, 300, 60, 80), [rule([cond(3, 0)], [act(2, 2, 2, 2), act(2, 10, more=(0,))],
                                  repeat=True)], links=(2,)),
    # Quest giver: from the start hold RIGHT until the counter stops the hero, press 5 (from the
    # encounter: hold DOWN until the wall stops him, tap RIGHT to face the giver, press 5). One rule
    # per state of quest 0 (conditions are tested in order, so the quest state comes before the
    # talk): new -> lines 3-4, start it and show its title and text (state 26, any key leaves);
    # taken -> line 5; objectives met -> line 6 and hand it in (its reward events fire); done ->
    # line 7.
    unit((400, 380, 80, 60), [
        rule([cond(4, 0, values=(Q, 0)), cond(3, 0)],
             [act(2, 2, 3, 4), act(2, 6, 1, more=(Q, 0)), act(2, 9)], repeat=True, parallel=True),
        rule([cond(4, 1, values=(Q, 0)), cond(3, 0)], [act(2, 2, 5, 5)], repeat=True, parallel=True),
        rule([cond(4, 4, values=(Q, 0)), cond(3, 0)], [act(2, 2, 6, 6), act(2, 6, 1, more=(Q, 0))],
             repeat=True, parallel=True),
        rule([cond(4, 2, values=(Q, 0)), cond(3, 0)], [act(2, 2, 7, 7)], repeat=True, parallel=True),
    ], links=(3,)),
    # Encounter: the dark ground in the top-right corner (from the quest giver: hold UP) starts
    # a battle with sector 4 (kind 8: bats and pumpkins). Done once; the enemy is gone after it.
    unit(DARK43[2], [rule([cond(0)], [act(2, 5, 0)])], links=(4,)),
    # Notice board, the dark ground half-way up on the right (from the quest giver: hold UP),
    # once quest 0 has been taken: sets variable 4, then starts side quests 1-6; the five side
    # slots are full by the sixth, so startOrHandInGroup fails and the failed-move box (state 29) shows.
    # Variable 4 keeps the rolled-back rule from running again. One rule per taken state (1, 4, 2).
    unit(DARK43[1], [
        rule([cond(2, 2, 4, 2, (0,)), cond(4, s, values=(Q, 0)), cond(0)],
             [act(1, 4, 4, more=(1,))] + [act(2, 6, 1, more=(Q, g)) for g in range(1, 7)],
             parallel=True) for s in (1, 4, 2)]),
    # Exit: the dark ground in the top-left corner (from the guide: hold UP) -> stage 1, arriving
    # at (160, 280) facing up (states 22, then 9).
    unit(DARK43[0], [rule([cond(0)], [act(3, 1, 1, more=(160, 280))], repeat=True)]),
]
G43 = [
    # 0 main quest: defeat one bat (kind 10; every battle with a kind-8 enemy has one); reward:
    #   100 gold and two small potions.
    group("Bat trouble", "Defeat one bat.", 1, [(0, 10, 1)], [(41, 100), (0, 2)]),
] + [
    # 1-6 side quests of the notice board: reach stage 1. They fill the five side slots.
    group("Notice %d" % g, "Visit the field.", 4, [(4, 1, 1)], [(41, 10)]) for g in range(1, 7)
]

# Stage 1, 16 x 16 tiles: the second stage. Its status bar and stage title show (stage < 43),
# and its battles roll item rewards (Effects: only below stage 43). The caption fade is here
# because on stage 43 GameCanvas never draws the fade layer (drawTop(g, 2) skips stage 43), so a
# fade there would never end and would hold the hero for good.
S1 = [
    sector(15, 0, 0x10, 160, 280),          # 0 hero placement (moved to the arrival point)
    sector(8, 0, 0x08, 160, 80, (0,)),      # 1 enemy (from the arrival: hold UP): it chases the
                                            #   hero nearby, and touching it starts a battle
]
DARK1 = [(120, 240, 80, 60), (20, 260, 40, 40), (260, 240, 40, 60), (20, 180, 40, 60)]
# caption area (holds the arrival point), exit, event, exit confirm
U1 = [
    # Caption fade: the arrival area shows caption line 0 over a fade from dark, once.
    unit(DARK1[0], [rule([cond(0)], [act(2, 3, 0, 0, more=(2, 30))])]),
    # Exit back: the dark ground in the bottom-left corner (from the arrival: hold LEFT) ->
    # stage 43 at (70, 110) facing down; cut-scene 6 then plays there.
    unit(DARK1[1], [rule([cond(0)], [act(3, Q, 3, more=(70, 110))], repeat=True)]),
    # Event: the dark ground at the right wall (from the arrival: hold RIGHT) -> target -9: the
    # visit is counted and the event screen (56) opens, or the exit confirm (52) after seven days.
    # This and the next ask once: 52 goes back to the world with 5, and a repeating rule would
    # open it again at once while the hero still stands in the area.
    unit(DARK1[2], [rule([cond(0)], [act(3, 0, 0, more=(-9, 0))])]),
    # Exit confirm: the dark ground up the left wall (from the arrival: hold UP for about
    # two tiles, then LEFT) -> target -8: the exit confirm (52).
    unit(DARK1[3], [rule([cond(0)], [act(3, 0, 0, more=(-8, 0))])]),
]


def c_bin():
    records = [stage() for _ in range(46)]
    records[Q] = stage(S43, C43, U43, G43)
    records[1] = stage(S1, (), U1)
    ends, total = [], 0
    for r in records:
        total += len(r)
        ends.append(total)
    return u16(len(records)) + b"".join(struct.pack(">I", e) for e in ends) + b"".join(records)


def p_bin(w, h, ground, walls, dark, lines, sheet_a, sheet_b):
    """p<N>.bin: u8 3 pages {s16 w, h; u8 20, 20; w*h bytes}; s16 n; n x UTF (stageTexts); UTF, UTF
    (tile sheets of pages 0 and 1). Page 0 ground (0x7F = none: the dark script areas), page 1
    walls, page 2 collision (1 = blocked)."""
    def page(cell):
        return s16(w) + s16(h) + u8(20) + u8(20) + bytes(cell(x, y) for y in range(h) for x in range(w))

    def wall(x, y):
        return x in (0, w - 1) or y in (0, h - 1) or (x, y) in walls

    def in_dark(x, y):
        return any(ax <= x * 20 < ax + aw and ay <= y * 20 < ay + ah for ax, ay, aw, ah in dark)

    return (u8(3) + page(lambda x, y: 0x7F if in_dark(x, y) else ground)
            + page(lambda x, y: 0 if wall(x, y) else 0x7F) + page(lambda x, y: 1 if wall(x, y) else 0)
            + s16(len(lines)) + b"".join(utf(s) for s in lines) + utf(sheet_a) + utf(sheet_b))


def main():
    t = read_texts()
    write("s.bin", s_bin(t))
    write("a.bin", a_bin())
    cbin = c_bin()
    assert len(cbin) < 8192, "c.bin is skipped into with one skip() call: keep it in one buffer"
    write("c.bin", cbin)
    lines = lambda n: [t["B%d" % n][i] for i in range(len(t["B%d" % n]))]  # stageTexts of stage n
    write("p43.bin", p_bin(24, 24, 0, COUNTERS43, DARK43, lines(43), "t_ground", "t_wall"))
    write("p1.bin", p_bin(16, 16, 0, set(), DARK1, lines(1), "t_sand", "t_wall"))
    for name, rgb in TILE_SHEETS.items():
        write(name + ".i", sheet(frames(127, 20, 20), rgb))
    for i, (name, rgb, sizes, _) in SHEETS.items():
        if name:
            write(name, sheet(sizes, rgb))
    write("title.n", png(200, 100, (30, 60, 160)))       # menu logo, centred at (120, logoY)
    write("bgb_sl_01.n", png(240, 200, (90, 120, 90)))   # battle backdrop, tiled across at y 55
    write("huodong.n", png(240, 100, (160, 40, 40)))     # event screen picture, top centre
    write("logo/last.png", png(160, 120, (40, 40, 40)))  # exit / more-games picture, centred
    # Music ids 0-3 (Effects.musicFiles) and -2; "/sound_0.mp3" is played as MIDI, so it is MIDI.
    write("battle2.mid", midi([57, 60, 64, 60], 30))
    write("trailer1.mid", midi([60, 64, 67, 72], 0))
    write("sound_0.mp3", midi([67, 64, 60], 0))
    write("sound1.mid", midi([72, 76], 11))
    write("logo/sound1.mid", midi([60, 67], 11))


if __name__ == "__main__":
    main()
