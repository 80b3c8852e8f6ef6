package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Battles: an encounter on the map, turns of attacks, a skill and an item, victory with its rewards, defeat. */
public class BattleTest {

    /** Walks the hero into the first map's monster (kind 15 at cell 24,15): the battle begins. */
    static Game encounter() throws Exception {
        return encounter(Game.newGame());
    }

    static Game encounter(Game game) throws Exception {
        // Starts at cell (22, 15), two cells left of the monster at 24; holding right for 800 ms
        // walks into it.
        game.placeHero(22 * 16 + 8, 15 * 16 + 8);
        game.hold(Game.RIGHT, 800);
        game.await(50);
        // Waits until the battle screen is ready for a command.
        game.await(game.get("battleScreen"), "state", new Integer(0));
        return game;
    }

    /** Chooses the acting ally, a command of the battle menu, then confirms (a skill or an item, then its target). */
    static void command(Game game, int menuIndex) throws Exception {
        Object battle = game.get("battleScreen");
        game.await(battle, "state", new Integer(0));
        game.press(Game.FIRE);
        // The menu cursor is set directly rather than moved with keys.
        Game.set(battle, "menuIndex", new Integer(menuIndex));
        game.press(Game.FIRE);
        // Every command except attack needs one more FIRE to pick from a list before the final
        // FIRE confirms the target.
        if (menuIndex != 0) {
            game.press(Game.FIRE);
        }
        game.press(Game.FIRE);
    }

    /** Attacks with every ally until the battle is over (result pages confirmed); answers the battle screen. */
    static Object fightWithAttacks(Game game) throws Exception {
        Object battle = game.get("battleScreen");
        // Capped at 600 rounds so a stuck battle cannot hang the test. The loop stops once the
        // game leaves state 50.
        for (int i = 0; i < 600 && game.state() == 50; i++) {
            int state = game.getInt(battle, "state");
            if (state == 0 || state == 2 || state == 10) {
                game.press(Game.FIRE);
            } else if (state == 1) {
                Game.set(battle, "menuIndex", new Integer(0));   // 攻击
                game.press(Game.FIRE);
            } else {
                Thread.sleep(100);
            }
        }
        return battle;
    }

    @Test
    public void aSkillAnItemAndAttacksWinWithExpGoldAndALevelUp() throws Exception {
        Game game = encounter();
        Object hero = ((Object[]) game.get("heroes"))[0];
        // One point short of the next level, so the victory's experience must level the hero up.
        Game.set(hero, "experience", new Integer(game.getInt(hero, "levelUpExperience") - 1));
        // 40 HP leaves room for the +50 heal below.
        Game.set(hero, "currentHp", new Integer(40));
        Game.set(hero, "baseCrit", new Integer(0));                   // no crit: 剑气 leaves a lone enemy standing
        int money = game.money();
        int mp = game.getInt(hero, "currentMp");

        command(game, 1);                                             // 技能: 剑气 on an enemy, 5 MP
        game.await(game.get("battleScreen"), "state", new Integer(0));
        assertEquals(mp - 5, game.getInt(hero, "currentMp"));
        int hp = game.getInt(hero, "currentHp");
        Vector bag = (Vector) Game.get(game.get("inventory"), "items");
        int herbs = game.getInt(bag.elementAt(0), "count");           // 止血草, the first item of the bag
        command(game, 2);                                             // 道具: 止血草 on the hero, +50 HP
        game.await(game.get("battleScreen"), "state", new Integer(0));
        assertTrue(game.getInt(hero, "currentHp") >= hp + 50 - 30);  // healed, less at most one enemy hit
        assertEquals(herbs - 1, game.getInt(bag.elementAt(0), "count"));

        Object battle = fightWithAttacks(game);
        game.await(1511);
        assertTrue(game.money() > money);
        assertEquals(2, game.getInt(hero, "level"));
        assertEquals(120, game.getInt(hero, "baseMaxHp"));            // max HP of level 2 in player0.bin
        assertTrue(((StringBuffer[]) Game.get(battle, "resultLines"))[0].toString().indexOf("升到2级") != -1);
    }

    @Test
    public void theThunderCharmUnderSlayKillsEveryEnemyAndWins() throws Exception {
        Game game = encounter();
        Object charm = ((Object[]) game.get("consumables"))[9];      // 惊雷符: a new game's bag holds one
        Object battle = game.get("battleScreen");
        command(game, 5);                                             // 斩杀: the charm, fired on the enemies
        Vector units = (Vector) Game.get(battle, "units");
        for (int i = game.getInt(battle, "allyCount"); i < units.size(); i++) {
            game.await(units.elementAt(i), "dead", Boolean.TRUE);
        }
        assertEquals(0, game.count("items", charm));
        fightWithAttacks(game);                                       // the result pages
        game.await(1511);
        assertTrue(((StringBuffer[]) Game.get(battle, "resultLines"))[0].toString().indexOf("经验") != -1);
    }

    @Test
    public void theRevivePillTreatsEachAllyOnce() throws Exception {
        Game game = Game.newGame();
        ((int[]) game.get("inParty"))[1] = 1;                        // 纳芸 fights too
        encounter(game);
        Object pill = ((Object[]) game.get("consumables"))[6];       // 返魂丹: the whole party +100 HP
        ((Vector) Game.get(game.get("inventory"), "items")).removeAllElements();
        Game.call(game.get("inventory"), "add", new Object[] {pill});
        Vector units = (Vector) Game.get(game.get("battleScreen"), "units");
        for (int i = 0; i < 2; i++) {
            // 10 HP each: +100 gives 110, capped at max HP.
            Game.set(Game.get(units.elementAt(i), "stats"), "currentHp", new Integer(10));
        }
        command(game, 2);                                             // 道具: the pill, confirmed on the party
        game.await(game.get("battleScreen"), "state", new Integer(0));
        assertEquals(0, game.count("items", pill));
        for (int i = 0; i < 2; i++) {
            Object stats = Game.get(units.elementAt(i), "stats");
            assertEquals(Math.min(110, game.getInt(stats, "baseMaxHp")), game.getInt(stats, "currentHp"));
        }
    }

    @Test
    public void defeatOnTheEnemyTurnOffersReviveAndUnpaidEndsTheGame() throws Exception {
        Game game = encounter();
        // 1 HP, so any enemy hit defeats the hero.
        Game.set(((Object[]) game.get("heroes"))[0], "currentHp", new Integer(1));
        Game.set(((Object[]) game.get("heroes"))[0], "baseEvasion", new Integer(0));  // no evading
        Object battle = game.get("battleScreen");
        command(game, 0);                                             // one attack, then the enemies' turn
        game.await(battle, "state", new Integer(20));                 // the revive offer (billing dialog)
        Object dialog = game.get("dialog");
        // Fires the dialog's OK command directly, as a key press on it would.
        Game.call(dialog, "commandAction", new Object[] {Game.get(dialog, "okCommand"), dialog});
        game.await(48);                                               // the dialog hid the canvas: paused
        game.press(Game.SOFT2);
        game.await(2000);                                             // not paid: game over
        game.press(Game.FIRE);
        game.await(101);
    }

    @Test
    public void aScriptStartsASetBossBattleAndGoesOnAfterIt() throws Exception {
        Game game = Game.newGame();
        Object[] missions = (Object[]) game.get("missions");
        Game.set(missions[0], "state", new Integer(1));               // 寻药 taken
        game.placeHero(27 * 16 + 8, 10 * 16 + 8);
        game.hold(Game.RIGHT, 1000);                                  // the exit to the forest
        game.await(222);
        game.await(1511);
        game.placeHero(21 * 16 + 8, 11 * 16 + 8);                    // the herbs' area: script s4
        game.await("dialogOpen", Boolean.TRUE);
        game.press(Game.SOFT2);
        game.await(50);
        Object battle = game.get("battleScreen");
        assertEquals(Boolean.TRUE, Game.get(battle, "isBossBattle"));
        Object enemy = ((Vector) Game.get(battle, "units")).lastElement();
        assertEquals(2, game.getInt(enemy, "typeId"));                // 树妖, as the script's csv says
        fightWithAttacks(game);
        game.await(1511);
        game.await("dialogOpen", Boolean.TRUE);                       // the script goes on after the battle
        game.press(Game.SOFT2);
        game.await(missions[0], "state", new Integer(2));
        assertEquals(1, game.getInt(missions[1], "state"));
    }

    @Test
    public void damageEvasionHealingAndCostFollowTheStats() throws Exception {
        Game game = encounter();
        // Worked from FighterProbe: 16 attack - 6 defense = 10, a crit gives 20, and guard gives
        // 5. 回春 heals 120 and costs 8 of 33 MP, leaving 25.
        assertEquals("attack=10 crit=20 evaded=true guarded=5 heal=120 mp=25 full=100", game.probe("unnamed.FighterProbe"));
    }
}
