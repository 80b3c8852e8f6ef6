package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 宝箱内容. 记录 (lootTables 文件, readFrom): int gold, int n, n 个 (int kind, int itemIndex, int minCount, int maxCount).
 * kind 0 = consumables[itemIndex], 1 = equipSets[itemIndex]; 数量在 minCount..maxCount 间随机.
 */
public class LootTable {
    public boolean opened;
    public int gold;
    public Entry[] entries;

    public static class Entry {
        public int kind;
        public int itemIndex;
        public int minCount;
        public int maxCount;
    }

    /**
     * Fields are read in file order, each a 4-byte big-endian int from DataInputStream.
     */
    public void readFrom(DataInputStream in) throws IOException {
        gold = in.readInt();
        // The entry count comes first. A count of 0 leaves an empty table, and a negative count
        // throws NegativeArraySizeException.
        entries = new Entry[in.readInt()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new Entry();
            entries[i].kind = in.readInt();
            entries[i].itemIndex = in.readInt();
            entries[i].minCount = in.readInt();
            entries[i].maxCount = in.readInt();
        }
    }
}
