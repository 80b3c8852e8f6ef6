package unnamed;

/**
 * 装备, 由 MapDef 建 (GameCanvas.loadGameData).
 * type (MapDef.values[0]): 0-2 = 第 type 号角色的专用武器 (槽 0); 3-6 = 通用装备, 槽 type-2.
 * 加成 (Hero.getBonus*): hpBonus 生命, mpBonus 法力, attackBonus 攻击, critBonus 暴击, evasionBonus 躲闪.
 */
public class Equipment extends Item {
    public int hpBonus;
    public int mpBonus;
    public int attackBonus;
    public int critBonus;
    public int evasionBonus;

    // typeName (MapDef.label) is not shown anywhere
    public Equipment(int id, String name, String typeName, int level, String description, int cost,
                     int type, int hp, int mp, int attack, int crit, int evasion) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.requiredLevel = level;
        this.price = cost;
        this.category = type;
        this.owner = type;
        // Types 0-2 go in slot 0. Type 3 goes in slot 1 and type 6 in slot 4.
        this.slot = type < 3 ? 0 : type - 2;
        this.hpBonus = hp;
        this.mpBonus = mp;
        this.attackBonus = attack;
        this.critBonus = crit;
        this.evasionBonus = evasion;
    }
}
