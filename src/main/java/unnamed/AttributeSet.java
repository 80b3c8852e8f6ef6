package unnamed;

/**
 * 属性表的下标 (StatBlock.values, UnitRecord.stats, MapDef.values 都按它的长度建).
 * 3 = 我方攻击, 4 = 敌方攻击 (Hero.load); 名称为空的下标代码里没有用到.
 */
public interface AttributeSet {
    /**
     * Code reads stats by position, so reordering or removing entries shifts every stat. The array
     * length sizes the stat tables.
     */
    String[] attributes = { "等级", "生命", "法力", "攻击", "攻击", "", "", "", "", "暴击", "", "防御", "", "躲闪" };
}
