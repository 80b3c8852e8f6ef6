/*
 * Records one exported subroutine. ScriptOps.callFunction looks it up by name and sets pc to line
 * - 1.
 */
package unnamed;

/** 脚本导出的子程序: 名字, 类型, 入口行号 (0 起). */
public class ScriptExport {
    public String name;
    public byte type;
    public short line;

    public ScriptExport(String name, byte type, short line) {
        this.name = name;
        this.type = type;
        this.line = line;
    }
}
