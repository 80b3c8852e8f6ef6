package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The script interpreter's rules, run through ScriptInterpreter in the game, and an NPC talk from its trigger. */
public class ScriptTest {
    /**
     * One game for every test, started once. Probes run in its loader.
     */
    private static Game game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = Game.title();
    }

    private static String run(String source, String globals) throws Exception {
        Class probe = game.loader.loadClass("unnamed.ScriptProbe");
        probe.getField("source").set(null, source);
        probe.getField("globals").set(null, globals);
        return (String) game.probe("unnamed.ScriptProbe");
    }

    @Test
    public void expressionsArePostfixOverNumbersAndVariables() throws Exception {
        // x = (6 + 4) × 2 = 20; y = (20 − 5) / 3 = 5; z = (2 − 5) × 4 = −12.
        assertEquals("x=20 y=5 z=-12", run("0 a 6\n4 x a 4 + 2 *\n4 y x 5 - 3 /\n4 z 2 5 - 4 *", "x y z"));
    }

    @Test
    public void comparesJumpToTheLineTheyName() throws Exception {
        // 0: n=3; 1: if n != 3 goto 7; 2: if n <= 2 goto 7; 3: if n >= 3 goto 5; 4: goto 7; 5: ok=1; 6: goto 8; 7: ok=0
        String source = "0 n 3\n1 n 3 7\n2 n 2 7\n3 n 3 5\n14 7\n0 ok 1\n14 8\n0 ok 0\n0 done 1";
        assertEquals("ok=1 done=1", run(source, "ok done"));
        assertEquals("ok=1", run("1 nosuchname 0 2\n0 ok 0", "ok"));   // an unknown name always jumps
    }

    @Test
    public void localsStayInTheScriptAndGlobalsCanBeDeleted() throws Exception {
        // l is a local made by op 60: g takes its 5, but no global l exists. h shows the script
        // went on.
        assertEquals("g=5 l=- h=7", run("60 l 5\n0 g 0\n4 g l\n0 h 7", "g l h"));
        // Op 67 deletes the global h.
        assertEquals("h=-", run("0 h 1\n67 h", "h"));
    }

    @Test
    public void callPassesArgumentsAndReturnsToTheNextLine() throws Exception {
        // 2: r = f(x, 6) with the local x = 2; 3: then r + 1; 5-8: f(a, b) sets r = a * 10 + b and returns
        String source = "0 r 0\n60 x 2\n15 f x 6\n4 r r 1 +\n52\n62 a\n62 b\n4 r a 10 * b +\n63\n@f 5";
        // r = 2 × 10 + 6 = 26, then + 1 = 27. a and b were f's locals and are gone.
        assertEquals("r=27 a=- b=-", run(source, "r a b"));
    }

    @Test
    public void resetRemovesEveryScript() throws Exception {
        assertEquals(new Integer(0), game.probe("unnamed.ResetProbe"));
    }

    @Test
    public void waitHoldsTheScriptForItsTime() throws Exception {
        assertEquals("after=1", run("13 300\n0 after 1", "after"));
        long elapsed = ((Long) game.loader.loadClass("unnamed.ScriptProbe").getField("elapsed").get(null)).longValue();
        // At least 300 ms passed, so the wait held the script.
        assertTrue(elapsed >= 300);
    }

    @Test
    public void talkingToAnNpcRunsItsScriptIntoTheDialog() throws Exception {
        Game talk = Game.newGame();
        // 9 × 16 + 8 = 152.
        talk.placeHero(9 * 16 + 8, 9 * 16 + 8);                  // below the old woman (NPC 10)
        talk.press(Game.FIRE);
        talk.await("dialogOpen", Boolean.TRUE);
        assertEquals(1, ((Integer) talk.get("speakerIndex")).intValue());  // speaker 老妇 (speakers[1])
        Object[] portraits = (Object[]) talk.get("portraits");
        assertEquals(1, talk.getInt(portraits[1], "index"));         // her portrait, on the right
        Vector lines = (Vector) talk.get("pageLines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            text.append(lines.elementAt(i));
        }
        assertEquals("年轻人，能帮我去山林找回草药吗？小心妖怪！", text.toString());
        assertEquals("小心妖怪！", lines.lastElement());                 // "|" broke the line
        char[] colors = (char[]) talk.get("colorCodes");
        assertEquals('D', colors[0]);
        assertEquals('G', colors[8]);                               // 山林 in green
        assertEquals('R', colors[16]);                              // the warning in red
        assertEquals(Boolean.FALSE, talk.get("hotspotsEnabled"));   // no walking while the script runs
        // At most three presses, so a dialog that never closes fails the assert below.
        for (int i = 0; i < 3 && Boolean.TRUE.equals(talk.get("dialogOpen")); i++) {
            talk.press(Game.FIRE);                                  // the rest of the page at once, then the next
        }
        assertEquals(Boolean.FALSE, talk.get("dialogOpen"));
        talk.await("hotspotsEnabled", Boolean.TRUE);
        assertEquals(1, talk.getInt(((Object[]) talk.get("missions"))[0], "state"));  // mission 寻药 taken
        assertEquals(1, ((int[]) talk.get("inParty"))[1]);                            // and 纳芸 joins
        // Starting this game ended the shared one, so the other tests need a fresh title.
        game = Game.title();                                        // the other tests' game
    }
}
