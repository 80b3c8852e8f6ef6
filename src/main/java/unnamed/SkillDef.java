/*
 * Holds one skill's definition as plain fields filled by the constructor; toString appends whether
 * the skill targets enemies or self and whether it hits all or one.
 */
package unnamed;

public class SkillDef {
    public int id;
    public int typeId;
    public String name;
    public String description;
    public int cost;
    public int power;

    public int range;

    public int duration;
    public int cooldown;

    public int maxUses;
    public boolean enemyTarget;
    public boolean wholeBody;
    public int accuracy;
    public int hitRate;
    public int critRate;
    public int hits = 0;
    public static final String[] effectLabels = { "伤害", "回复" };
    public int element;
    public int useLimit;
    public int extra;
    public int healAmount;
    public int shield;
    public int speed;
    public static final String[] targetLabels = { "瞬发", "身体", "全屏", "飞行" };
    public String animName;
    public String soundName;

    /**
     * Arguments are stored by position, not by their names. hits goes to hitRate, extra to
     * critRate, critRate to element and range2 to extra, while the hits field stays 0. Callers
     * must pass values in this order.
     */
    public SkillDef(int id, int typeId, String name, String desc, int cost, int power, int range, int duration,
            int cooldown, int maxUse, boolean enemyTarget, boolean party, int accuracy, int hits, int extra,
            int critRate, int useLimit, int range2, int healAmount, int shieldAmount, int speed, String animName,
            String soundName) {
        this.id = id;
        this.typeId = typeId;
        this.name = name;
        this.description = desc;
        this.cost = cost;
        this.power = power;
        this.range = range;
        this.duration = duration;
        this.cooldown = cooldown;
        this.maxUses = maxUse;
        this.enemyTarget = enemyTarget;
        this.wholeBody = party;
        this.accuracy = accuracy;
        this.hitRate = hits;
        this.critRate = extra;
        this.element = critRate;
        this.useLimit = useLimit;
        this.extra = range2;
        this.healAmount = healAmount;
        this.shield = shieldAmount;
        this.speed = speed;
        this.animName = animName;
        this.soundName = soundName;
    }

    /**
     * For example, a skill aimed at enemies that hits the whole party prints its name followed by
     * 对敌 and 全体.
     */
    public String toString() {
        return new StringBuffer().append(name).append(enemyTarget ? " 对敌" : " 对己").append(wholeBody ? " 全体" : " 单体")
                .toString();
    }
}
