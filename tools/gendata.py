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
            c = fill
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
    # speakers (GameCanvas.loadTexts -> Zone): name, portrait sprite ("" = none), description
    b = Bin().utf("texts").s32(3)
    for name, portrait, desc in [("景逸", "T00", "主角"), ("老妇", "T01", "村里的老妇"), ("商人", "", "游商")]:
        b.utf(name).utf(portrait).utf(desc)
    b.save("texts.bin")

    # missions (loadTileDefs -> DropEntry): id, type (enemies met while it runs), name, description, state
    missions = [("寻药", "帮老妇找回草药"), ("除妖", "赶走村外的妖怪")] + [("任务%d" % i, "任务%d" % i) for i in range(2, 15)]
    b = Bin().utf("missions").s32(len(missions))
    for i, (name, desc) in enumerate(missions):
        b.s32(i).s32(0).utf(name).utf(desc).s32(0)
    b.save("missions.bin")

    # skills (loadSpriteDefs -> SkillDef): id, class, name, description, kind (0/1 skill, 2 rage, 3 item), lock
    # (0 = known from the start), icon column, power, MP restored, MP cost, on enemies, all targets, accuracy,
    # status turns, 0 = buff / 1 = guard, element, use limit, extra, heal, shield, speed, icon sprite, sound
    skills = [
        (0, "剑气", "对单个敌人造成伤害", 0, 0, 0, 150, 0, 5, True, False, 0, 0),
        (0, "疾风", "对全体敌人造成伤害", 0, 1, 1, 100, 0, 10, True, True, 0, 0),
        (0, "回春", "恢复一名同伴的生命", 1, 1, 2, 120, 0, 8, False, False, 0, 0),
        (0, "护体", "数回合内受到的伤害减半", 1, 1, 3, 0, 0, 8, False, False, 3, 1),
        (0, "怒斩", "消耗怒气重创敌人", 2, 0, 4, 300, 0, 0, True, False, 0, 0),
        (1, "治愈", "恢复一名同伴的生命", 1, 1, 2, 150, 0, 6, False, False, 0, 0),
        (1, "灵泉", "恢复全体同伴的法力", 1, 1, 3, 0, 30, 6, False, True, 0, 0),
        (1, "怒愈", "消耗怒气恢复全体生命", 2, 0, 4, 200, 0, 0, False, True, 0, 0),
        (2, "火符", "对单个敌人造成伤害", 0, 1, 0, 160, 0, 6, True, False, 0, 0),
        (2, "破甲", "数回合内降低敌人防御", 0, 1, 1, 80, 0, 6, True, False, 3, 0),
        (2, "怒焰", "消耗怒气伤害全体敌人", 2, 0, 4, 180, 0, 0, True, True, 0, 0),
        (0, "惊雷", "惊雷符的雷击，消灭全部敌人", 3, 3, 4, 999, 0, 0, True, True, 0, 0),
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
             ("返魂丹", "复活一名同伴", 300, 0, 0, 0, 4), ("返魂香", "复活并恢复一半生命", 500, 50, 0, 0, 5),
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


def main():
    os.makedirs(OUT, exist_ok=True)
    images()
    title_sprites()
    data_files()
    midi("0.mid", [(60, 48), (64, 48), (67, 48), (72, 96)])
    open(os.path.join(OUT, "debug.property"), "w").close()  # empty = normal start


if __name__ == "__main__":
    main()
