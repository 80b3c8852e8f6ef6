package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 敌人记录 (unitRecords 文件), 每条 (readFrom): UTF name, int experience (给的经验), int gold,
 * attributes.length (14) 个 int stats, int n, n 个 (int itemId, int itemChance),
 * int m, m 个 (int skillId, int skillChance). itemId 是 consumables 下标, skillId 是 SkillDef.id, chance 是百分比.
 */
public class UnitRecord implements AttributeSet {
    public String name;
    public int experience;
    public int gold;
    public int[] stats = new int[attributes.length];
    public int[] itemIds;
    public int[] itemChances;
    public int[] skillIds;
    public int[] skillChances;

    // index: the record's place in the file, which the caller keeps
    public UnitRecord(int index) {
    }

    /** 跳过一条记录 (记录长度不定, 所以读出后丢掉) */
    public static void skipRecord(DataInputStream in) throws IOException {
        // The index is ignored by the constructor. Reading is the only way to reach the next
        // record, since the length depends on n and m.
        new UnitRecord(0).readFrom(in);
    }

    public void readFrom(DataInputStream in) throws IOException {
        name = in.readUTF();
        experience = in.readInt();
        gold = in.readInt();
        for (int i = 0; i < stats.length; i++) {
            stats[i] = in.readInt();
        }
        // itemIds and itemChances are parallel, so itemChances[i] is the percent for itemIds[i];
        // skills work the same way. A count of 0 gives empty arrays.
        itemIds = new int[in.readInt()];
        itemChances = new int[itemIds.length];
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = in.readInt();
            itemChances[i] = in.readInt();
        }
        skillIds = new int[in.readInt()];
        skillChances = new int[skillIds.length];
        for (int i = 0; i < skillIds.length; i++) {
            skillIds[i] = in.readInt();
            skillChances[i] = in.readInt();
        }
    }
}
