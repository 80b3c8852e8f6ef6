/*
 * Holds one loaded script's instruction arrays, which run parallel by index, and the program
 * counter pc. intArg and stringArg read through pc, so both always refer to the current
 * instruction. Variables live in two vectors: variables holds all that the script owns and
 * localVars holds the current subroutine's locals. markReturn removes those locals from variables
 * before it clears localVars.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 一个已载入的 .sc 脚本 (ScriptInterpreter.load 读入) 及其运行状态.
 * 每条指令: opcodes[i], 整数参数 intArgs[i], 字符串参数 strArgs[i]; pc 为当前指令下标.
 */
public class Script {
    /** 等待计时 (指令 13). */
    public static class Timer {
        public boolean active;
        public long deadline;
    }

    public Effect owner;
    public boolean running;
    public boolean persistent;
    public boolean repeat;
    public boolean skipWait;

    public int opCount;
    public short[] opcodes;
    public int[][] intArgs;
    public String[][] strArgs;
    public int pc;

    /** 名字 -> ScriptExport */
    public Hashtable exports = new Hashtable();
    /** 脚本拥有的变量 (声明的全局, 文件内局部, 弹出的参数) */
    public Vector variables = new Vector();
    /** 当前子程序的局部变量 */
    public Vector localVars = new Vector();
    public Timer timer = new Timer();

    public Script(Effect owner) {
        this.owner = owner;
    }

    /** 从第一条指令重新开始. */
    public void start() {
        pc = 0;
        timer.active = false;
    }

    /**
     * Reads argument i of the instruction at pc, so pc must be a valid instruction index.
     */
    public int intArg(int i) {
        return intArgs[pc][i];
    }

    public String stringArg(int i) {
        return strArgs[pc][i];
    }

    public Variable findLocal(String name) {
        for (int i = 0; i < localVars.size(); i++) {
            Variable var = (Variable) localVars.elementAt(i);
            if (var.name.equals(name)) {
                return var;
            }
        }
        return null;
    }

    /** 子程序返回: 丢弃它的局部变量 (参数也从 variables 中移除). */
    public void markReturn() {
        // Each local is first removed by identity from variables. Calling resetLocals alone would
        // leave popped parameters in variables.
        for (int i = 0; i < localVars.size(); i++) {
            variables.removeElement(localVars.elementAt(i));
        }
        resetLocals();
    }

    public void resetLocals() {
        localVars.removeAllElements();
    }
}
