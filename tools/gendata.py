#!/usr/bin/env python3
"""Writes the game's demo resources into src/main/resources: blank placeholder PNGs, sprite .bin files,
the data .bin files, maps, .sc scripts and MIDI music. Run from the repository: python3 tools/gendata.py

Every layout is the one the game's readers read (big-endian, as java.io.DataInputStream); see the class named
beside each writer. Sprites are drawn with plain rectangles (Shape kind 3), so no art is needed."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


class Bin:
    """A DataOutputStream."""

    def __init__(self):
        self.b = bytearray()

    def s8(self, v):
        self.b += struct.pack(">b", v)
        return self

    def s16(self, v):
        self.b += struct.pack(">h", v)
        return self

    def s32(self, v):
        self.b += struct.pack(">i", v)
        return self

    def bool(self, v):
        return self.s8(1 if v else 0)

    def utf(self, s):
        data = s.encode("utf-8")
        self.b += struct.pack(">H", len(data)) + data
        return self

    def save(self, name):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(self.b)


def png(name, w, h, fill, border=None, cell=None):
    """A flat RGBA placeholder, optionally with a 1-px border and a grid of cell outlines."""
    rows = []
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            c = fill[x * len(fill) // w] if isinstance(fill, list) else fill
            if border and (x in (0, w - 1) or y in (0, h - 1)):
                c = border
            if cell and (x % cell[0] in (1, cell[0] - 2) or y % cell[1] in (1, cell[1] - 2)):
                c = cell[2]
            row += bytes(c)
        rows.append(bytes(row))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
    data += chunk(b"IDAT", zlib.compress(b"".join(rows))) + chunk(b"IEND", b"")
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def sprite(name, shapes, frames, anims):
    """AnimationSet.load: no images; shapes are (color, w, h) filled rectangles; a frame is a list of parts
    (kind, shape, dx, dy) with kind 0 = hit, 1 = guard, 2 = drawn (TileMap); an animation is a list of
    (frame, delay ms) steps, delay < 100 = hold (Animation)."""
    b = Bin().s8(0).s16(len(shapes))
    for color, w, h in shapes:
        b.s8(3).s32(color).s16(w).s16(h)
    b.s16(len(frames))
    for parts in frames:
        b.s16(len(parts))
        for kind, shape, dx, dy in parts:
            b.s8(kind).s16(shape).s16(dx).s16(dy).s8(0)
    b.s16(len(anims))
    for steps in anims:
        b.s16(len(steps))
        for frame, delay in steps:
            b.s16(frame).s16(delay)
    b.save(name + ".bin")


def midi(name, notes):
    """A one-track MIDI file playing the notes (key, ticks) on channel 0."""
    track = bytearray(b"\x00\xc0\x00")
    for key, ticks in notes:
        track += b"\x00\x90" + bytes([key, 90])
        track += bytes([ticks]) + b"\x80" + bytes([key, 0])
    track += b"\x00\xff\x2f\x00"
    data = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + bytes(track)
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


GREY, DARK, LIGHT, GREEN = (96, 96, 96, 255), (40, 40, 40, 255), (200, 200, 200, 255), (40, 110, 70, 255)


def images():
    """The PNGs the start loads (GameCanvas.loadResources), at the sizes the drawing code cuts them at."""
    png("fonts.png", 140, 168, (0, 0, 0, 0), cell=(14, 14, (230, 230, 230, 255)))  # 10x12 glyphs of 14x14
    png("bk_04.png", 160, 70, GREEN, LIGHT)          # dialog box half (drawn mirrored)
    png("bk_08.png", 62, 29, GREEN, LIGHT)           # name plate: 19/23/20 px slices
    png("number_01.png", 110, 12, (0, 0, 0, 0), cell=(10, 12, (255, 255, 255, 255)))  # digits 0-9 and '/'
    png("select_ico.png", 12, 12, LIGHT)
    png("bk_01.png", 176, 208, DARK, LIGHT)          # menu and shop window
    png("bk_05.png", 40, 22, GREY, LIGHT)            # button, normal
    png("bk_06.png", 40, 22, (60, 90, 150, 255), LIGHT)   # button, chosen
    png("btn_036.png", 40, 22, (200, 140, 40, 255), LIGHT)  # button, focused
    png("item_ico.png", 110, 22, GREY, cell=(22, 22, LIGHT))  # 5 equipment slot icons
    png("btn_01.png", 36, 24, GREY, LIGHT)           # bar: 12 px caps and a 12 px middle tile
    png("btn_03.png", 36, 24, (200, 140, 40, 255), LIGHT)
    for i in range(3):
        png("uitou%d.png" % i, 55, 97, (70 + 50 * i, 70, 120, 255), LIGHT)  # party portraits
    png("jbt.png", 14, 80, LIGHT)
    png("logo0.png", 120, 60, (30, 60, 120, 255), LIGHT)
    png("KJ05", 200, 100, (30, 30, 60, 255), LIGHT)  # transition picture, read by ImageLoader without ".png"


def title_sprites():
    # KJ: frame 0 = backdrop of the title and the prologue, frame 1 = the prologue's top band
    sprite("KJ", [(0x102040, 320, 240), (0x000000, 320, 40)],
           [[(2, 0, -160, -120)], [(2, 1, -160, -120)]], [[(0, 0)]])
    # KJ00: the prologue animation, a box crossing the screen in 40 steps
    sprite("KJ00", [(0x806020, 40, 40)], [[(2, 0, -140 + 7 * i, -60)] for i in range(40)],
           [[(i, 100) for i in range(40)]])
    # KJ01: frames 0-17 the title opening (a growing panel), 18 the menu panel, 19/20 the left/right arrows
    shapes = [(0x304870, 10 + 10 * i, 30) for i in range(18)] + [(0x304870, 190, 30), (0xffffff, 8, 16)]
    frames = [[(2, i, -(10 + 10 * i) // 2, 62)] for i in range(18)]
    frames += [[(2, 18, -95, 62)], [(2, 19, -90, 69)], [(2, 19, 82, 69)]]
    sprite("KJ01", shapes, frames, [[(i, 100) for i in range(17)] + [(17, 0)]])


def data_files():
    # speakers (GameCanvas.loadSpeakers -> Zone): name, portrait sprite ("" = none), description
    b = Bin().utf("texts").s32(3)
    for name, portrait, desc in [("景逸", "T00", "主角"), ("老妇", "T01", "村里的老妇"), ("商人", "", "游商")]:
        b.utf(name).utf(portrait).utf(desc)
    b.save("texts.bin")

    # missions (loadMissions -> DropEntry): id, type (enemies met while it runs), name, description, state
    missions = [("寻药", "帮老妇找回草药"), ("除妖", "赶走村外的妖怪")] + [("任务%d" % i, "任务%d" % i) for i in range(2, 15)]
    b = Bin().utf("missions").s32(len(missions))
    for i, (name, desc) in enumerate(missions):
        b.s32(i).s32(0).utf(name).utf(desc).s32(0)
    b.save("missions.bin")

    # skills (loadSkills -> SkillDef): id, class, name, description, kind, sub, icon column, power, MP restored,
    # MP cost, on enemies, all targets, accuracy, status turns, 0 = buff / 1 = guard, element, use limit, extra, heal,
    # shield, speed, icon sprite, sound. As SkillInfo reads them: kind 0/1 with sub 0 = known from the start
    # (kind 0 sub 0 is hero 0's rage skill), sub 1 = learnt later (hero 0 only); kind 2 sub 2 = rage skill;
    # kind 3 sub 3 = the skill of the 惊雷符 item
    # A skill on all enemies bears a name that BattleScreen starts a hit effect for (天怒, 扼杀蛊, 刺目闪耀 ...): its
    # damage is dealt when that effect hits, so under another name it deals none.
    skills = [
        (0, "剑气", "对单个敌人造成伤害", 1, 0, 0, 150, 0, 5, True, False, 0, 0),
        (0, "扼杀蛊", "对全体敌人造成伤害", 1, 1, 1, 100, 0, 10, True, True, 0, 0),
        (0, "回春", "恢复一名同伴的生命", 1, 1, 2, 120, 0, 8, False, False, 0, 0),
        (0, "护体", "数回合内受到的伤害减半", 1, 1, 3, 0, 0, 8, False, False, 3, 1),
        (0, "怒斩", "消耗怒气重创敌人", 0, 0, 4, 300, 0, 0, True, False, 0, 0),
        (1, "治愈", "恢复一名同伴的生命", 1, 1, 2, 150, 0, 6, False, False, 0, 0),
        (1, "灵泉", "恢复全体同伴的法力", 1, 1, 3, 0, 30, 6, False, True, 0, 0),
        (1, "怒愈", "消耗怒气恢复全体生命", 2, 2, 4, 200, 0, 0, False, True, 0, 0),
        (2, "火符", "对单个敌人造成伤害", 1, 1, 0, 160, 0, 6, True, False, 0, 0),
        (2, "破甲", "数回合内降低敌人防御", 1, 1, 1, 80, 0, 6, True, False, 3, 0),
        (2, "刺目闪耀", "消耗怒气伤害全体敌人", 2, 2, 4, 180, 0, 0, True, True, 0, 0),
        (0, "天怒", "惊雷符的雷击，消灭全部敌人", 3, 3, 4, 999, 0, 0, True, True, 0, 0),
    ]
    b = Bin().utf("skills").s32(len(skills))
    for i, (cls, name, desc, kind, lock, icon, power, mana, cost, foe, allt, turns, guard) in enumerate(skills):
        b.s32(i).s32(cls).utf(name).utf(desc).s32(kind).s32(lock).s32(icon).s32(power).s32(mana).s32(cost)
        b.bool(foe).bool(allt).s32(100).s32(turns).s32(guard).s32(0).s32(0).s32(0).s32(0).s32(0).s32(0)
        b.utf("M1%d" % (i % 2 + 1)).utf("")
    b.save("skills.bin")

    # game data (loadGameData): consumables, equipment, script-counted items, skill records
    items = [("止血草", "恢复生命50", 20, 50, 0, 0, 0), ("回神丹", "恢复法力30", 30, 0, 30, 0, 1),
             ("金创药", "恢复生命150", 60, 150, 0, 0, 0), ("清心丹", "恢复法力80", 80, 0, 80, 0, 1),
             ("大还丹", "生命法力全满", 200, 100, 100, 0, 2), ("怒气丹", "增加怒气50", 50, 0, 0, 50, 3),
             ("返魂丹", "全体同伴恢复生命100", 300, 100, 0, 0, 4), ("返魂香", "复活并恢复一半生命", 500, 50, 0, 0, 5),
             ("解毒散", "恢复生命30", 10, 30, 0, 0, 6), ("惊雷符", "战斗中消灭全部敌人", 1000, 0, 0, 0, 9)]
    b = Bin().utf("gamedata").s32(len(items))
    for name, desc, price, hp, mp, rage, category in items:
        b.utf(name).utf(desc).s32(price).s32(hp).s32(mp).s32(rage).s32(0).s32(category)
    # equipment: 5 tiers x 7 types; type 0-2 = the weapon of hero 0-2 (slot 0), 3-6 = slots 1-4 for anyone
    kinds = ["剑", "杖", "符", "冠", "衣", "带", "靴"]
    b.s32(35)
    for tier in range(5):
        for t, kind in enumerate(kinds):
            values = [0] * 14
            values[0] = t
            values[1 if t in (3, 4) else 3] = 10 * (tier + 1)
            values[2 if t == 5 else 9] = 5 * (tier + 1)
            values[13] = 2 * (tier + 1) if t == 6 else 0
            b.utf("%s%d" % (kind, tier + 1)).utf(kind).s32(1 + 5 * tier).utf("%s，第%d阶" % (kind, tier + 1))
            b.s32(100 * (tier + 1))
            for v in values:
                b.s32(v)
    b.s32(1).utf("草药").utf("老妇要的草药").s32(0)
    b.s32(1).utf("记录").utf("").s32(0).s32(0).s32(0)
    b.save("gamedata.bin")

    # chests (loadLootTables -> LootTable): gold, then (kind 0 item / 1 equipment, index, min, max)
    b = Bin().utf("loot").s32(2)
    b.s32(100).s32(1).s32(0).s32(0).s32(2).s32(2)
    b.s32(50).s32(1).s32(1).s32(3).s32(1).s32(1)
    b.save("loot.bin")


def walker(name, color):
    """A map character (Effect): sequences 0-3 stand facing up/down/left/right, 4-7 walk (two frames)."""
    shapes = [(color, 12, 16), (0xffffff, 4, 4)]
    marks = [(-2, -14), (-2, -4), (-6, -9), (2, -9)]   # a light mark on the side it faces
    frames = []
    for dx, dy in marks:
        frames.append([(2, 0, -6, -14), (2, 1, dx, dy)])
        frames.append([(2, 0, -6, -15), (2, 1, dx, dy - 1)])
    sprite(name, shapes, frames, [[(2 * d, 0)] for d in range(4)] + [[(2 * d, 100), (2 * d + 1, 100)] for d in range(4)])


def sc(name, ops, exports=(), globals_=()):
    """A script (ScriptInterpreter.load): ops are (opcode, strings, ints); the op counts that OpcodeTable gives
    as -1 are written in the file. The last op never runs, so a closing op 52 is added."""
    ops = list(ops) + [(52, [], [])]
    b = Bin().s16(len(ops))
    for op, strings, ints in ops:
        b.s16(op)
        if op in (4, 15, 71):
            b.s32(len(strings))
        if op == 37:
            b.s32(len(ints))
        for t in strings:
            b.utf(t)
        for v in ints:
            b.s32(v)
    b.s16(len(exports))
    for export, line in exports:
        b.utf(export).s8(0).s16(line)
    b.s16(len(globals_))
    for var, value in globals_:
        b.utf(var).s32(value)
    b.s16(0)
    b.save(name + ".sc")


def game_map(name, title, map_type, background, cols, rows, walls, npcs, monsters, chests, triggers, exits):
    """GameMap.loadMap: 16-px tiles from tiles.png (0 grass, 1 wall, 2 roof), walls are blocked cells with the
    roof drawn over the characters; npcs (id, sprite, col, row, direction), monsters (kind, col, row),
    chests (loot, col, row), triggers (type, owner, script, col, row, w, h cells), exits (col, row, map, spawn)."""
    b = Bin().utf(title).s8(map_type).s8(background).s16(cols).s16(rows).s8(16).s8(16).utf("tiles.png")
    blocked = [[c in (0, cols - 1) or r in (0, rows - 1) or (c, r) in walls for c in range(cols)] for r in range(rows)]
    for col, row, _, _, _ in exits:
        blocked[row][col] = False
    for r in range(rows):
        for c in range(cols):
            b.s16(1 if blocked[r][c] else 0)
    for r in range(rows):
        for c in range(cols):
            b.s16(2 if (c, r) in walls else -1)
    for r in range(rows):
        for c in range(cols):
            b.s8(1 if blocked[r][c] else 0)
    b.s16(len(npcs))
    for nid, spr, col, row, direction in npcs:
        b.s16(nid).s16(spr).s16(col * 16 + 8).s16(row * 16 + 8).s8(direction).s8(0).s8(0)
    b.s16(len(monsters))
    for kind, col, row in monsters:
        b.s16(kind).s16(col * 16 + 8).s16(row * 16 + 8).s8(0).s8(1)
    b.s16(len(chests))
    for loot, col, row in chests:
        b.s16(loot).s16(col * 16 + 8).s16(row * 16 + 8)
    b.s16(len(triggers))
    for ttype, owner, script, col, row, w, h in triggers:
        b.s8(ttype).s16(owner).utf(script).s16(col * 16).s16(row * 16).s16(w * 16).s16(h * 16)
    b.s16(len(exits))
    for col, row, target, spawn_x, spawn_y in exits:
        b.s16(col * 16 + 8).s16(row * 16 + 8).utf(target).s16(spawn_x).s16(spawn_y)
    b.save(name)


def world():
    """The party, the map characters and two demo maps (the first is maptwsn.map, as a new game loads it)."""
    names = [("景逸", "剑客"), ("纳芸", "医者"), ("顾枫", "符师")]
    for cls, (name, title) in enumerate(names):
        # Hero.load reads values 1 max HP, 2 max MP, 3 attack, 9 crit %, 11 defense, 13 evasion %; total = exp to next level
        b = Bin().utf("player").utf(name).utf(title).s16(20)
        for lvl in range(1, 21):
            values = [0] * 14
            values[0], values[1], values[2], values[3] = lvl, 80 + 20 * lvl, 30 + 8 * lvl, 12 + 4 * lvl
            values[9], values[11], values[13] = 5 + cls, 4 + 2 * lvl, 5
            for v in values:
                b.s32(v)
            b.s32(50 * lvl)
        b.save("player%d.bin" % cls)
    png("tiles.png", 48, 16, [(60, 130, 60, 255), (110, 90, 70, 255), (150, 60, 50, 255)])  # grass, wall, roof
    walker("N00", 0x3060e0)
    walker("N01", 0xe060a0)
    walker("N02", 0x60c0e0)
    walker("N10", 0xa060c0)
    walker("N11", 0xe0c040)
    walker("N15", 0xd03030)
    # X00, a one-shot burst played by scripts (op 59)
    sprite("X00", [(0xffffa0, 8 * i, 8 * i) for i in range(1, 5)], [[(2, i, -4 * (i + 1), -4 * (i + 1) - 8)] for i in range(4)],
           [[(0, 100), (1, 100), (2, 100), (3, 0)]])
    portrait("T00", 0x3060e0)
    portrait("T01", 0xa060c0)
    # M19, the chest: 0 closed, 1 opening and held open
    sprite("M19", [(0x8a5a20, 16, 12), (0xe0c060, 16, 4)],
           [[(2, 0, -8, -8)], [(2, 0, -8, -8), (2, 1, -8, -12)]], [[(0, 0)], [(0, 100), (1, 0)]])

    house = [(c, r) for c in range(10, 15) for r in range(3, 6)]
    game_map("maptwsn.map", "桃源村", 0, 0, 30, 20, house,
             [(10, 10, 9, 8, 2), (11, 11, 18, 8, 2)], [(15, 24, 15)], [(0, 5, 5)],
             [(0, 0, "/s1", 0, 0, 1, 1), (2, 10, "/s2", 0, 0, 0, 0), (2, 11, "/s3", 0, 0, 0, 0)],
             [(29, 10, "mapsl.map", 1, 8)])
    game_map("mapsl.map", "山林", 2, 0, 25, 16, [(c, 5) for c in range(6, 18)],
             [], [(15, 12, 10)], [(1, 20, 3)], [(1, 0, "/s4", 20, 10, 3, 3)], [(0, 8, "maptwsn.map", 28, 10)])


def portrait(name, color):
    """A dialog portrait (AnimationView): sequence = the dialog position, 0-4 drawn right of the left edge,
    5-9 left of the right edge, standing on the dialog box; it slides in and holds."""
    frames = [[(2, 0, dx, -80)] for dx in (-30, -15, 0)] + [[(2, 0, -60 - dx, -80)] for dx in (-30, -15, 0)]
    sprite(name, [(color, 60, 80)], frames,
           [[(0, 100), (1, 100), (2, 0)]] * 5 + [[(3, 100), (4, 100), (5, 0)]] * 5)


def fighter(name, color, w, h):
    """A battle unit (Fighter): 0 stand (loops), 1 attack, 2 cast (the middle frame is the hit frame: a kind 0 part),
    3 hurt, 4 fall (held), 5 appear. The feet are at the origin."""
    shapes = [(color, w, h), (0xffffff, w, 6), (0x404040, h, w // 2)]
    stand = [(2, 0, -w // 2, -h)]
    lunge = [(2, 0, -w // 2 - 8, -h), (2, 1, -w // 2 - 8, -h // 2)]
    frames = [stand, [(2, 0, -w // 2, -h + 2)], lunge, lunge + [(0, 1, -w // 2 - 8, -h // 2)],
              [(2, 0, -w // 2 + 4, -h)], [(2, 2, -h // 2, -w // 2)], [(2, 0, -w // 2, -h // 2)]]
    sprite(name, shapes, frames, [[(0, 200), (1, 200)], [(2, 100), (3, 100), (2, 100), (0, 100)],
                                  [(1, 100), (3, 100), (1, 100), (0, 100)], [(4, 100), (4, 100), (0, 100)],
                                  [(4, 100), (5, 0)], [(6, 100), (0, 100)]])


def effect(name, color):
    """A battle effect (DamageText kind 0): each sequence has a hit frame (kind 0 part); sequence 0 ends on a held
    frame with a guard part (kind 1), which ends the first phase of a two-phase skill."""
    shapes = [(color, 8 * i, 8 * i) for i in range(1, 5)]
    frames = [[(2, i, -4 * (i + 1), -4 * (i + 1))] for i in range(4)]
    frames[2] = frames[2] + [(0, 2, 0, 0)]
    frames.append(frames[3] + [(1, 3, 0, 0)])
    steps = [(0, 100), (1, 100), (2, 100), (3, 100)]
    sprite(name, shapes, frames, [steps + [(4, 0)], steps + [(3, 0)], steps + [(3, 0)]])


def battle():
    """What a battle loads (BattleScreen, Fighter, DamageText): images, unit and effect sprites, enemy records."""
    png("bk_02.png", 320, 62, DARK, LIGHT)          # the HUD at the bottom (hudOffset y 178)
    png("hpmpsp.png", 138, 40, [(200, 40, 40, 255), (40, 80, 200, 255), (220, 160, 40, 255), GREY])  # bars
    png("bk_03.png", 140, 80, DARK, LIGHT)          # the command wheel
    png("btn_05.png", 36, 16, GREY, LIGHT)
    png("btn_08.png", 36, 16, (200, 140, 40, 255), LIGHT)
    png("shang.png", 24, 24, (200, 160, 40, 255), LIGHT)
    png("zhizhen0.png", 12, 12, (255, 240, 0, 255))
    png("zhizhen1.png", 12, 12, (255, 80, 80, 255))
    png("zdbj0.png", 320, 240, (60, 90, 60, 255))   # battle background of maps whose state is 0
    png("zdtouxiang.png", 276, 86, [(60, 90, 200, 255), (200, 90, 160, 255), (90, 180, 200, 255)], LIGHT)
    png("xieshuzi0.png", 100, 12, (0, 0, 0, 0), cell=(10, 12, (255, 80, 80, 255)))    # damage digits
    png("xieshuzi1.png", 100, 12, (0, 0, 0, 0), cell=(10, 12, (80, 255, 80, 255)))    # heal digits
    png("skills_ico.png", 110, 22, GREY, cell=(22, 22, LIGHT))
    fighter("B00", 0x3060e0, 24, 40)
    fighter("B01", 0xe060a0, 24, 40)
    fighter("B02", 0x60c0e0, 24, 40)
    for i, color in enumerate([0xd03030, 0x30a030, 0x905020]):
        fighter("U%02d" % i, color, 32, 32)
    for name, color in [("M11", 0xffffff), ("M12", 0xff4040), ("M14", 0xffff80), ("M18", 0x80ff80),
                        ("E14", 0x80c0ff), ("E15", 0xff80ff)]:
        effect(name, color)
    # enemies (loadUnitRecord -> UnitRecord): name, exp, gold, stats (0 level, 1 HP, 2 MP, 4 attack, 9 crit,
    # 11 defense, 13 evasion), drops (item, %), skills (skill id, %)
    units = [("蛇妖", 30, 20, 1, 36, 20, 10, 1, [(0, 50)], [(0, 30)]),
             ("蝶妖", 30, 25, 1, 30, 30, 11, 1, [(1, 50)], []),
             ("树妖", 40, 30, 2, 45, 0, 9, 3, [(0, 100)], [])]
    b = Bin().utf("units").s32(len(units))
    for name, exp, gold, level, hp, mp, attack, defense, drops, skills in units:
        stats = [0] * 14
        stats[0], stats[1], stats[2], stats[4], stats[9], stats[11], stats[13] = level, hp, mp, attack, 5, defense, 5
        b.utf(name).s32(exp).s32(gold)
        for v in stats:
            b.s32(v)
        b.s32(len(drops))
        for item, chance in drops:
            b.s32(item).s32(chance)
        b.s32(len(skills))
        for skill, chance in skills:
            b.s32(skill).s32(chance)
    b.save("units.bin")


def scripts():
    """The event scripts the demo maps name (a leading "/": they are resources)."""
    # s1, the first map's start (auto trigger): the first time (mission 3 not yet done) a story page, then the hero
    # appears and speaks; mission 3 marks the opening as seen
    # (hero 0 learns 回春 (op 34), a flash of light, the ground shakes, a burst where he stands, the camera visits the old woman, who walks a step)
    sc("s1", [(1, ["任务3"], [0, 13]),
              (71, ["五彩神石散落人间，桃源村的少年景逸，今天也和往常一样醒来。", "", "0"], [1]),
              (34, [], [2]),
              (42, [], [0, 1]),
              (50, [], [6, 0xffffff, 0xffe080]),
              (68, [], [10, 0]),
              (59, ["X00"], [1, 248, 232, 0, 1]),
              (43, [], [10]),
              (6, [], [10, 152, 152]),
              (13, [], [800]),
              (43, [], [0]),
              (9, ["D我是Y景逸D。村里的G老妇D好像有事找我。"], [0, 0]),
              (49, [], [0]),
              (47, [], [3])])
    # s2, talking to the old woman (NPC 10): the first time she gives mission 0 (寻药) and 纳芸 joins the party
    # (op 32; she follows from the next map on), later she reminds.
    # In dialog texts the letters D B W R G Y set the colour of what follows, "|" breaks the line
    # Once it is done she offers the paid "truth" chapter (op 71 type 7, purchase 6).
    sc("s2", [(1, ["寻药"], [0, 5]),
              (9, ["D年轻人，能帮我去G山林D找回草药吗？|R小心妖怪！"], [1, 5]),
              (20, [], [0]),
              (32, [], [1]),
              (14, [], [10]),
              (1, ["寻药"], [1, 8]),
              (9, ["D草药就拜托你了。"], [1, 5]),
              (14, [], [10]),
              (9, ["D谢谢你！想知道神石的真相吗？"], [1, 5]),
              (71, ["2"], [7])])
    # s4, the herbs in the forest (area trigger) while mission 寻药 runs: a set battle against the tree demon
    # (op 71 type 2: allies 0, enemy 2, a boss), then the herbs, the mission done, and the paid activation
    # of the full game (op 71 type 7, purchase 5)
    sc("s4", [(1, ["寻药"], [1, 8]),
              (9, ["R树妖D挡住了去路！"], [0, 0]),
              (71, ["1,0,1,2", "T"], [2]),
              (9, ["D找到草药了，回去交给G老妇D吧。"], [0, 0]),
              (4, ["草药", "草药", "1", "+"], []),
              (47, [], [0]),
              (21, [], [1]),
              (71, ["1"], [7])])
    # s3, the merchant (NPC 11) opens the shop: type 0 sells the items of categories 0, 1 and 3 (HP, MP, rage)
    sc("s3", [(9, ["D看看我的货吧。"], [2, 5]), (37, [], [0, 0, 1, 3])])


def main():
    os.makedirs(OUT, exist_ok=True)
    images()
    title_sprites()
    data_files()
    world()
    battle()
    scripts()
    for i, key in enumerate([60, 62, 57, 64, 55]):
        midi("%d.mid" % i, [(key, 48), (key + 4, 48), (key + 7, 48), (key + 12, 96)])
    open(os.path.join(OUT, "debug.property"), "w").close()  # empty = normal start


if __name__ == "__main__":
    main()
