package unnamed;

/**
 * 道具基类: 消耗品 (ScriptedEntity) 和装备 (Equipment).
 */
public class Item {
    /**
     * Plain data holder: this class checks no field, so the ranges noted below are not enforced
     * here.
     */
    public int state;
    /** consumables / equipSets 中的下标 */
    public int id;
    public String name;
    public String description;
    public int price;
    /** 类别: 消耗品 0-8 普通, 9 斩杀道具 (惊雷符); 装备见 Equipment */
    public int category;
    /** 回复生命 */
    public int hpRestore;
    /** 回复法力 */
    public int mpRestore;
    /** 100 = 生命法力回满 */
    public int scale;
    /** 增加怒气 */
    public int rageGain;
    /** 装备: 需要等级 */
    public int requiredLevel;
    /** 装备: 0-2 = 该角色专用, 其他 = 通用 */
    public int owner;
    /** 装备: 装备槽 0-4 */
    public int slot;
}
