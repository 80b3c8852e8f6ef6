package unnamed;

import java.util.concurrent.Callable;

/** Runs inside the game's class loader: three waiting scripts, then ScriptInterpreter.reset(); answers how many are left. */
public class ResetProbe implements Callable {

    public Object call() {
        ScriptInterpreter interpreter = new ScriptInterpreter(GameCanvas.instance);
        for (int i = 0; i < 3; i++) {
            Script script = new Script(null);
            script.opCount = 2;
            // Op 13 waits 10000 ms, then op 52. All three are still waiting when reset is called.
            script.opcodes = new short[] {13, 52};
            script.intArgs = new int[][] {{10000}, {}};
            script.strArgs = new String[][] {{}, {}};
            ScriptInterpreter.addScript(script);
        }
        // One update first, so reset is called on scripts already running.
        interpreter.update();
        interpreter.reset();
        return new Integer(ScriptInterpreter.scripts.size());
    }
}
