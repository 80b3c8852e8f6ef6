/*
 * Turns entries of GameCanvas.skillTable into display records, either one by id or as a filtered
 * list. Both paths copy fields under new names: cost becomes kind, power becomes subKind, range
 * becomes iconIndex, duration becomes power and cooldown becomes manaRestore. Likewise hitRate
 * becomes duration, critRate becomes buffType, useLimit becomes maxUses and maxUses becomes
 * manaCost. An entry with cost and power both 0 is given kind 2.
 */
package unnamed;

import java.util.Vector;

/**
 * 技能展示信息（从 SkillDef 数据转换而来）。
 */
public class SkillInfo {
    public String name;
    public String description;
    public int kind;
    public int subKind;

    public int iconIndex;
    public int power;
    public int manaRestore;
    public boolean enemyTarget;
    public boolean wholeBody;
    public int duration;
    public int buffType;
    public int maxUses;
    /** 施放消耗的法力 */
    public int manaCost;
    public String animName;
    /**
     * Set only by listByCategory; findById leaves it false.
     */
    public boolean usable;

    /**
     * Scans the whole table without stopping, so if several entries share an id the last one wins;
     * returns null when none matches.
     */
    public static SkillInfo findById(int id) {
        SkillInfo si = null;
        for (int i = 0; i < GameCanvas.skillTable.length; i++) {
            if (GameCanvas.skillTable[i].id == id) {
                si = new SkillInfo();
                si.name = GameCanvas.skillTable[i].name;
                si.description = GameCanvas.skillTable[i].description;
                si.kind = GameCanvas.skillTable[i].cost;
                si.subKind = GameCanvas.skillTable[i].power;
                if (si.subKind == 0 && si.kind == 0) {
                    si.kind = 2;
                }
                si.iconIndex = GameCanvas.skillTable[i].range;
                si.power = GameCanvas.skillTable[i].duration;
                si.manaRestore = GameCanvas.skillTable[i].cooldown;
                si.enemyTarget = GameCanvas.skillTable[i].enemyTarget;
                si.wholeBody = GameCanvas.skillTable[i].wholeBody;
                si.duration = GameCanvas.skillTable[i].hitRate;
                si.buffType = GameCanvas.skillTable[i].critRate;
                si.maxUses = GameCanvas.skillTable[i].useLimit;
                si.manaCost = GameCanvas.skillTable[i].maxUses;
                si.animName = GameCanvas.skillTable[i].animName;
            }
        }
        return si;
    }

    /**
     * With filter below 2, only entries whose typeId equals category are considered. Filter 0
     * keeps kind 0 or 1, filter 1 keeps kind 2, and any other value below 2, such as -1, keeps
     * nothing. With filter 2 or more, category is ignored and only kind 3 is kept.
     */
    public static Vector listByCategory(int category, int filter) {
        Vector items = new Vector();
        for (int i = 0; i < GameCanvas.skillTable.length; i++) {
            if (filter < 2) {
                if (GameCanvas.skillTable[i].typeId == category) {
                    SkillInfo si = new SkillInfo();
                    si.name = GameCanvas.skillTable[i].name;
                    si.description = GameCanvas.skillTable[i].description;
                    si.kind = GameCanvas.skillTable[i].cost;
                    si.subKind = GameCanvas.skillTable[i].power;
                    // usable ends true unless category is 0 and power is nonzero. For example,
                    // category 0 with cost 0 and power 0 gives kind 2, usable true, and lands in
                    // the filter 1 list.
                    si.usable = false;
                    if (category != 0) {
                        si.usable = true;
                    }
                    if (si.subKind == 0) {
                        if (si.kind == 0) {
                            si.kind = 2;
                        }
                        si.usable = true;
                    }
                    si.iconIndex = GameCanvas.skillTable[i].range;
                    si.power = GameCanvas.skillTable[i].duration;
                    si.manaRestore = GameCanvas.skillTable[i].cooldown;
                    si.enemyTarget = GameCanvas.skillTable[i].enemyTarget;
                    si.wholeBody = GameCanvas.skillTable[i].wholeBody;
                    si.duration = GameCanvas.skillTable[i].hitRate;
                    si.buffType = GameCanvas.skillTable[i].critRate;
                    si.maxUses = GameCanvas.skillTable[i].useLimit;
                    si.manaCost = GameCanvas.skillTable[i].maxUses;
                    si.animName = GameCanvas.skillTable[i].animName;
                    if (filter == 0 && si.kind <= 1) {
                        items.addElement(si);
                    } else if (filter == 1 && si.kind == 2) {
                        items.addElement(si);
                    }
                }
            } else {
                SkillInfo si = new SkillInfo();
                si.name = GameCanvas.skillTable[i].name;
                si.description = GameCanvas.skillTable[i].description;
                si.kind = GameCanvas.skillTable[i].cost;
                si.subKind = GameCanvas.skillTable[i].power;
                // In this branch every record is usable.
                si.usable = true;
                if (si.subKind == 0 && si.kind == 0) {
                    si.kind = 2;
                }
                si.iconIndex = GameCanvas.skillTable[i].range;
                si.power = GameCanvas.skillTable[i].duration;
                si.manaRestore = GameCanvas.skillTable[i].cooldown;
                si.enemyTarget = GameCanvas.skillTable[i].enemyTarget;
                si.wholeBody = GameCanvas.skillTable[i].wholeBody;
                si.duration = GameCanvas.skillTable[i].hitRate;
                si.buffType = GameCanvas.skillTable[i].critRate;
                si.maxUses = GameCanvas.skillTable[i].useLimit;
                si.manaCost = GameCanvas.skillTable[i].maxUses;
                si.animName = GameCanvas.skillTable[i].animName;
                if (si.kind == 3) {
                    items.addElement(si);
                }
            }
        }
        return items;
    }
}
