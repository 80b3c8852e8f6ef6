package unnamed;

/**
 * 消耗品定义 (gameData 第一段), 每条: UTF name, UTF description, int level, int maxHp, int maxMp,
 * int attack, int extra, int defense. loadGameData 把它变成 ScriptedEntity:
 * level = 价格, maxHp = 回复生命, maxMp = 回复法力, attack = 增加怒气, defense = 类别; extra 不用.
 */
public class HeroDef {
    public String name;
    public String description;
    public int level;
    public int maxHp;
    public int maxMp;
    public int attack;
    public int defense;

    /**
     * id and extra are accepted but not kept. Per the class note, level, maxHp, maxMp, attack and
     * defense become price, HP restore, MP restore, rage and category.
     */
    public HeroDef(int id, String name, String description, int level, int maxHp, int maxMp, int attack,
                   int extra, int defense) {
        this.name = name;
        this.description = description;
        this.level = level;
        this.maxHp = maxHp;
        this.maxMp = maxMp;
        this.attack = attack;
        this.defense = defense;
    }
}
