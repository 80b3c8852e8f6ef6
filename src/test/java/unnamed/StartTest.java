/*
 * Drives the MIDlet's start sequence and its title menu through the Game harness. It presses keys,
 * waits for state numbers or field values, and reads the canvas's fields by name. The first test
 * starts from the logo; the others begin at Game.title() and walk the menu with RIGHT and LEFT.
 * Each item's test returns to state 101 before ending, except quit, which checks that the MIDlet
 * has gone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start (logo, music prompt, prologue, title menu) and the title menu's items. */
public class StartTest {

    @Test
    public void startGoesFromTheLogoThroughTheMusicPromptAndPrologueToTheTitle() throws Exception {
        Game game = Game.start();
        assertEquals(0, game.state());
        assertNotNull(game.get("logoImages"));
        // No key is pressed here, so reaching 38 shows that the logo advances on time alone.
        game.await(38);                       // the logo ends by itself
        game.press(Game.SOFT2);               // no music
        game.await(39);
        assertEquals(Boolean.FALSE, game.get("musicOn"));
        assertNotNull(game.get("spriteSet")); // the prologue's KJ00
        game.press(Game.SOFT2);               // skip
        game.await(101);
        // Reaching state 101 is not enough; keys pressed before titleMenuReady turns true would
        // not be taken by the menu.
        game.await("titleMenuReady", Boolean.TRUE);  // the KJ01 opening played to its end: the menu takes keys
        assertNotNull(game.get("backdrop"));
    }

    @Test
    public void continueListsTheSlotsAndRefusesAnEmptyOne() throws Exception {
        Game game = Game.title();
        // One RIGHT from the first item reaches the continue item.
        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        game.await(45);
        // FIRE on the first slot of a fresh run shows the message but keeps state 45.
        game.press(Game.FIRE);
        assertEquals(45, game.state());
        assertEquals(Boolean.TRUE, game.get("dialogShown"));
        assertEquals("无存档", ((Vector) game.get("dialogLines")).elementAt(0));
        game.press(Game.DOWN);                // any key closes the message
        game.press(Game.SOFT2);
        game.await(101);
    }

    @Test
    public void musicItemSwitchesTheMusicOffAndOn() throws Exception {
        Game game = Game.title();
        // Music starts on in the state Game.title() reaches.
        assertEquals(Boolean.TRUE, game.get("musicOn"));
        game.press(Game.RIGHT);
        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        game.await(102);
        game.press(Game.DOWN);                // 关闭
        game.press(Game.FIRE);
        game.await(101);
        assertEquals(Boolean.FALSE, game.get("musicOn"));
        // The cursor is still on the music item after returning, so FIRE reopens it without
        // moving.
        game.press(Game.FIRE);
        game.await(102);
        game.press(Game.DOWN);                // 开启
        // SOFT1 confirms the choice here just as FIRE did above.
        game.press(Game.SOFT1);
        game.await(101);
        assertEquals(Boolean.TRUE, game.get("musicOn"));
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        Game game = Game.title();
        // Three RIGHT presses reach the help item, and one more later reaches about.
        for (int i = 0; i < 3; i++) {
            game.press(Game.RIGHT);
        }
        game.press(Game.FIRE);
        game.await(106);
        assertEquals("操作说明", ((Vector) game.get("pageLines")).elementAt(0));
        game.press(Game.SOFT2);
        game.await(101);
        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        game.await(107);
        assertEquals("关于产品", ((Vector) game.get("pageLines")).elementAt(0));
        game.press(Game.SOFT2);
        game.await(101);
        assertEquals(Boolean.TRUE, game.probe("unnamed.PagerProbe"));   // typed text runs past empty lines
    }

    @Test
    public void quitAsksFirstThenEndsTheMidlet() throws Exception {
        Game game = Game.title();
        // LEFT from the first item wraps around to the last one.
        game.press(Game.LEFT);                // 退出游戏 is the last item
        game.press(Game.FIRE);
        assertEquals(Boolean.TRUE, game.get("dialogShown"));
        game.press(Game.SOFT2);               // 取消
        assertEquals(Boolean.FALSE, game.get("dialogShown"));
        assertEquals(101, game.state());
        game.press(Game.FIRE);
        game.press(Game.SOFT1);               // 确定
        // The pause gives the MIDlet time to end before the current MIDlet's class is checked.
        Thread.sleep(500);
        assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("mee.GameMIDlet"));
    }

    @Test
    public void hidingTheCanvasPausesAndRightSoftResumes() throws Exception {
        Game game = Game.title();
        // hideNotify is invoked by reflection, as the platform would when the canvas is hidden; it
        // moves the game to state 48.
        game.call("hideNotify", new Object[0]);
        assertEquals(48, game.state());
        game.press(Game.SOFT2);
        game.await(101);
        // Resuming must not leave a dialog open over the title.
        assertFalse(Boolean.TRUE.equals(game.get("dialogShown")));
    }
}
