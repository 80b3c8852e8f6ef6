/*
 * Holds the base names of the game's data files as constants, one per file kind.
 */
package unnamed;

/** 数据文件名, 读取时为 "/" + 名字 + ".bin". */
public class ResourceNames {
    public static final String textsFile = "texts";
    public static final String skillsFile = "skills";
    public static final String missionsFile = "missions";
    public static final String gameDataFile = "gamedata";
    public static final String lootTablesFile = "loot";
    public static final String unitRecordsFile = "units";
}
