package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * The paid features behind the SMS billing dialog. The dialog is a stand-in that always answers "not paid";
 * where a test needs a paid answer it sets Dialog.result itself, after the dialog has answered.
 */
public class PaidTest {

    /** Answers the open billing dialog (确定), paid if the test says so, and resumes the paused canvas. */
    static void answer(Game game, boolean paid) throws Exception {
        game.await("confirmOpen", Boolean.TRUE);
        Object dialog = game.get("dialog");
        // Calls the dialog's command handler with its OK command, as a press of 确定 would.
        Game.call(dialog, "commandAction", new Object[] {Game.get(dialog, "okCommand"), dialog});
        if (paid) {
            // Set after the dialog has answered, so its own not-paid result is overwritten.
            game.loader.loadClass("unnamed.Dialog").getField("result").set(null, new Integer(2));
        }
        game.await(48);                                              // the dialog had hidden the canvas
        game.press(Game.SOFT2);
        // Waits up to 100 × 50 ms = 5 s for the game to leave states 1 and 48.
        for (int i = 0; i < 100 && (game.state() == 1 || game.state() == 48); i++) {
            Thread.sleep(50);
        }
    }

    /** Right soft on the map opens the paid shop; down to the offer and fire. */
    static void offer(Game game, int index, boolean paid) throws Exception {
        // Right soft opens the shop only from the map. From elsewhere the shop is already open.
        if (game.state() == 1511) {
            game.press(Game.SOFT2);
        }
        game.await(11111);
        // The cursor is reset, so index counts downs from the first offer wherever the last test
        // left it.
        Game.set(game.canvas, "menuIndex", new Integer(0));
        for (int i = 0; i < index; i++) {
            game.press(Game.DOWN);
        }
        game.press(Game.FIRE);
        answer(game, paid);
        game.await(11111);
    }


    @Test
    public void paidOffersGiveMoneyAndExpTheGearOnceImmunityAndThunderCharms() throws Exception {
        Game game = Game.newGame();
        Object hero = ((Object[]) game.get("heroes"))[0];
        Object member = ((Object[]) game.get("heroes"))[1];
        ((int[]) game.get("inParty"))[1] = 1;                        // 纳芸 (level 14) in the party
        int money = game.money();
        offer(game, 0, true);                                        // 两万金钱、一万经验
        assertEquals(money + 20000, game.money());
        assertTrue(game.getInt(hero, "level") > 1);
        assertTrue(game.getInt(member, "level") > 20);               // past the 20 levels of player1.bin:
        // 80 + 20 × 20 = 480.
        assertEquals(80 + 20 * 20, game.getInt(member, "baseMaxHp"));    // the stats of the last one
        game.press(Game.DOWN);

        Object[] gear = (Object[]) game.get("equipSets");
        offer(game, 1, true);                                        // 终极套装, once
        assertEquals(3, game.count("equipmentList", gear[28]));
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertEquals("获取终极装备只有一次机会", ((Vector) game.get("dialogLines")).elementAt(0));
        // A second try opens no billing dialog.
        assertNull(game.get("dialog"));
        game.press(Game.DOWN);

        // Counted before buying, for the +3 check.
        int charms = game.count("items", ((Object[]) game.get("consumables"))[9]);
        game.press(Game.DOWN);
        game.press(Game.DOWN);                                       // 秒杀道具
        game.press(Game.FIRE);
        answer(game, true);
        assertEquals(charms + 3, game.count("items", ((Object[]) game.get("consumables"))[9]));
        game.press(Game.DOWN);

        game.press(Game.UP);                                         // 战斗免疫
        game.press(Game.FIRE);
        answer(game, true);
        assertEquals(Boolean.TRUE, game.get("hasTarget"));
        assertEquals(Boolean.TRUE, game.get("hintsEnabled"));
        game.press(Game.DOWN);
        game.press(Game.SOFT2);
        game.await(1511);
        // (22 × 16 + 8, 15 × 16 + 8) = (360, 248), left of the monster the hero walks into.
        game.placeHero(22 * 16 + 8, 15 * 16 + 8);
        game.hold(Game.RIGHT, 800);                                  // through the monster: no battle
        assertEquals(1511, game.state());
        game.press('*');
        assertEquals(Boolean.FALSE, game.get("hintsEnabled"));       // '*' switches 免战 off
        game.placeHero(22 * 16 + 8, 15 * 16 + 8);
        game.hold(Game.RIGHT, 800);
        // 50 is the battle state: without immunity the same walk starts a fight.
        game.await(50);
    }

    @Test
    public void unpaidOffersLeaveTheGameAsItWasAndUnpaidScriptedOnesGoToTheTitle() throws Exception {
        Game game = Game.newGame();
        Object hero = ((Object[]) game.get("heroes"))[0];
        int money = game.money();
        int exp = game.getInt(hero, "experience");
        int gear = ((Vector) Game.get(game.get("inventory"), "equipmentList")).size();
        // Offers 0 to 3, each declined, then back to the map.
        for (int i = 0; i < 4; i++) {
            offer(game, i, false);
            game.press(Game.SOFT2);
            game.await(1511);
        }
        assertEquals(money, game.money());
        assertEquals(exp, game.getInt(hero, "experience"));
        assertEquals(gear, ((Vector) Game.get(game.get("inventory"), "equipmentList")).size());
        assertEquals(Boolean.FALSE, game.get("hasTarget"));
        assertEquals(Boolean.FALSE, game.get("inventoryDone"));

        // With mission 0 at state 2, the old woman offers the truth chapter.
        Game.set(((Object[]) game.get("missions"))[0], "state", new Integer(2));  // 寻药 done
        game.placeHero(9 * 16 + 8, 9 * 16 + 8);
        game.press(Game.FIRE);                                        // the old woman offers the truth chapter
        game.await("dialogOpen", Boolean.TRUE);
        game.press(Game.SOFT2);
        answer(game, false);
        game.await(101);
        assertEquals(Boolean.FALSE, game.get("fastText"));
    }

    @Test
    public void activationIsSavedAndNotAskedAgain() throws Exception {
        Game game = Game.newGame();
        // The probe's script then runs alone, not beside a script of the map.
        game.press(Game.SOFT1);                                      // in the menu no script of the map runs
        game.await(104);
        Class probe = game.loader.loadClass("unnamed.ScriptProbe");
        probe.getField("source").set(null, "71 1 7");                // op 71 type 7: the activation offer
        probe.getField("globals").set(null, "x");
        game.probe("unnamed.ScriptProbe");
        answer(game, true);
        game.await(104);
        assertEquals(Boolean.TRUE, game.get("bombDone"));
        // The flag is cleared and reloaded, which shows the stored record is what sets it.
        game.set("bombDone", Boolean.FALSE);
        game.call("loadSettings", new Object[0]);                    // the "sms" record has it
        assertEquals(Boolean.TRUE, game.get("bombDone"));
        // A second offer of the same type opens no dialog and leaves the game on the map.
        game.probe("unnamed.ScriptProbe");
        assertNull(game.get("dialog"));
        assertEquals(1511, game.state());
    }

    @Test
    public void revivePaidRestoresThePartyAndStrikesTheEnemies() throws Exception {
        Game game = BattleTest.encounter();
        Object hero = ((Object[]) game.get("heroes"))[0];
        Game.set(hero, "currentHp", new Integer(1));
        Game.set(hero, "currentMp", new Integer(0));
        // At 1 HP with no evasion, the hero falls, and the battle reaches its revive state 20.
        Game.set(hero, "baseEvasion", new Integer(0));
        Object battle = game.get("battleScreen");
        BattleTest.command(game, 0);
        game.await(battle, "state", new Integer(20));
        answer(game, true);
        assertEquals(game.getInt(hero, "baseMaxHp"), game.getInt(hero, "currentHp"));
        assertEquals(game.getInt(hero, "baseMaxMp"), game.getInt(hero, "currentMp"));
        assertEquals(50, game.state());
    }
}
