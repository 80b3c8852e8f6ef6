package unnamed;

import java.util.concurrent.Callable;

/**
 * Runs inside the game's class loader: assembles the script in {@link #source} (one op a line: the opcode, then its
 * strings and ints, counted by OpcodeTable), runs it through a ScriptInterpreter of the running game until it ends
 * (at most 200 updates, 20 ms apart) and answers "name=value" for each global named in {@link #globals}.
 * A last line "@name n" exports op n as the function "name".
 */
public class ScriptProbe implements Callable {
    public static String source;
    public static String globals;
    public static long elapsed;

    public Object call() throws Exception {
        String[] lines = source.split("\n");
        Script script = new Script(null);
        // "@name n" exports op n as the function "name". That line is not an op, so it is cut off
        // before assembly.
        if (lines[lines.length - 1].startsWith("@")) {
            String[] export = lines[lines.length - 1].substring(1).split(" ");
            script.exports.put(export[0], new ScriptExport(export[0], (byte) 0, Short.parseShort(export[1])));
            String[] ops = new String[lines.length - 1];
            System.arraycopy(lines, 0, ops, 0, ops.length);
            lines = ops;
        }
        script.opCount = lines.length + 1;              // the last op never runs
        script.opcodes = new short[lines.length + 1];
        script.strArgs = new String[lines.length + 1][0];
        script.intArgs = new int[lines.length + 1][0];
        // An op 52 after the listed ops, so a script that runs past its last line stops there.
        script.opcodes[lines.length] = 52;
        for (int i = 0; i < lines.length; i++) {
            String[] t = lines[i].split(" ");
            int op = Integer.parseInt(t[0]);
            // A count of -1 means "the rest of the line". If both counts are -1, strings take
            // every token and ints get none. Example: with ints fixed at 1 and strings at -1, "op
            // a b 5" gives strings a, b and int 5.
            int strings = OpcodeTable.stringCounts[op];
            int ints = OpcodeTable.intCounts[op];
            if (strings == -1) {
                strings = t.length - 1 - (ints == -1 ? 0 : ints);
            }
            if (ints == -1) {
                ints = t.length - 1 - strings;
            }
            script.opcodes[i] = (short) op;
            script.strArgs[i] = new String[strings];
            script.intArgs[i] = new int[ints];
            for (int k = 0; k < strings; k++) {
                script.strArgs[i][k] = t[1 + k];
            }
            for (int k = 0; k < ints; k++) {
                script.intArgs[i][k] = Integer.parseInt(t[1 + strings + k]);
            }
        }
        ScriptInterpreter interpreter = new ScriptInterpreter(GameCanvas.instance);
        long start = System.currentTimeMillis();
        ScriptInterpreter.addScript(script);
        // Capped at 200 × 20 ms ≈ 4 s. The answer is given whether or not the script has ended.
        for (int i = 0; i < 200 && ScriptInterpreter.scripts.contains(script); i++) {
            interpreter.update();
            Thread.sleep(20);
        }
        elapsed = System.currentTimeMillis() - start;
        StringBuffer answer = new StringBuffer();
        String[] names = globals.split(" ");
        for (int i = 0; i < names.length; i++) {
            Variable var = ScriptOps.findGlobal(names[i]);
            // "-" stands for a global that does not exist.
            answer.append(i == 0 ? "" : " ").append(names[i]).append('=').append(var == null ? "-" : "" + var.getValue());
        }
        return answer.toString();
    }
}
