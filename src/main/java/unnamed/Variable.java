/*
 * Named mutable int. apply just calls setValue, which lets a Variable act as an IntCallback write
 * target, as in ScriptOps.findSetter.
 */
package unnamed;

/** 脚本变量: 名字 + 整数值. 全局变量放在 GameCanvas.globals 中. */
public class Variable implements IntCallback {
    public String name;
    private int value;

    public Variable(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void apply(int value) {
        setValue(value);
    }
}
