package unnamed;

/**
 * gameData 第四段的记录: UTF, UTF, int, int, int (由 loadGameData 读出).
 * 没有代码读它的内容, 所以不保存.
 */
public class SkillRecord {
    /**
     * The record's five fields plus id arrive here; a, b and c are its three ints in record order.
     */
    public SkillRecord(int id, String name, String description, int a, int b, int c) {
    }
}
