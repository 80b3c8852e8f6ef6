/*
 * Drives a headless game through the Game helper to test the in-game menu. Each test starts a
 * fresh game with Game.newGame, sets up state directly by reflection (adding items to the bag,
 * writing fields), then walks the menu with timed key presses and checks the canvas and hero
 * fields. Every press waits for the game loop, so each step relies on the one before it having
 * been taken; an extra or missing press shifts every later step. The save test stores slot 0 and
 * reads it back twice, once from the menu and once from the title, so the order of its steps
 * matters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

/** The in-game menu: equipment and its stats, potions, save and load. */
public class MenuTest {

    /** Left soft on the map opens the menu; down to the tab, fire enters it. */
    static void openTab(Game game, int tab) throws Exception {
        // Only works while the map is showing: left soft must reach state 104. Tabs are counted as
        // DOWN presses from the first entry, so openTab(game, 5) presses DOWN five times before
        // fire.
        game.press(Game.SOFT1);
        game.await(104);
        for (int i = 0; i < tab; i++) {
            game.press(Game.DOWN);
        }
        game.press(Game.FIRE);
    }

    /**
     * Goes through Game.call, which invokes the first declared getStat that takes one argument.
     * The tests read stat 3, the one the weapon's +10 shows in.
     */
    private static int stat(Object hero, int i) throws Exception {
        return ((Integer) Game.call(hero, "getStat", new Object[] {new Integer(i)})).intValue();
    }


    @Test
    public void equipmentChangesTheStatsAndAPotionIsCappedAtTheMaximum() throws Exception {
        Game game = Game.newGame();
        Object hero = ((Object[]) game.get("heroes"))[0];
        Object[] gear = (Object[]) game.get("equipSets");
        Object bag = game.get("inventory");
        Game.call(bag, "add", new Object[] {gear[0]});               // 剑1: hero 0's weapon, attack +10
        Game.call(bag, "add", new Object[] {gear[3]});               // 冠1: head, HP +10
        // The baseline is read before equipping, so the checks for +10 and the return to it after
        // unequipping are relative to the hero's real value.
        int attack = stat(hero, 3);
        openTab(game, 1);                                            // 装备, slot 0
        game.press(Game.FIRE);                                       // 更换
        game.press(Game.FIRE);
        game.press(Game.FIRE);                                       // the only weapon that fits
        game.press(Game.DOWN);                                       // closes "已装备"
        assertSame(gear[0], ((Object[][]) game.get("equipped"))[0][0]);
        assertEquals(attack + 10, stat(hero, 3));
        game.press(Game.DOWN);                                       // slot 1
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        game.press(Game.DOWN);
        assertSame(gear[3], ((Object[][]) game.get("equipped"))[0][1]);
        game.press(Game.UP);                                         // slot 0: 卸下
        game.press(Game.FIRE);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        // Unequipping must empty the slot, restore the stat, and put the weapon back in the bag as
        // a single stack of count 1.
        assertNull(((Object[][]) game.get("equipped"))[0][0]);
        assertEquals(attack, stat(hero, 3));
        assertEquals(1, game.count("equipmentList", gear[0]));

        game.press(Game.SOFT2);
        game.press(Game.DOWN);                                       // 道具
        // The head item is still worn, so the maximum includes its +10. HP is set 20 below that,
        // and the +50 potion would overshoot by 30. If baseMaxHp were 100, max is 110, HP is 90,
        // and 90 + 50 = 140 must end at 110.
        int max = game.getInt(hero, "baseMaxHp") + 10;               // with the HP of 冠1
        Game.set(hero, "currentHp", new Integer(max - 20));
        game.press(Game.FIRE);
        game.press(Game.RIGHT);                                      // 药品
        game.press(Game.DOWN);                                       // 止血草, +50
        game.press(Game.FIRE);                                       // 使用
        game.press(Game.FIRE);                                       // on hero 0
        game.press(Game.FIRE);
        assertEquals(max, game.getInt(hero, "currentHp"));
    }

    @Test
    public void anItemEquipsTheChosenMemberPastALockedOne() throws Exception {
        Game game = Game.newGame();
        ((int[]) game.get("inParty"))[2] = 1;                        // 师枫 joins before 纳芸
        Object[] gear = (Object[]) game.get("equipSets");
        Game.call(game.get("inventory"), "add", new Object[] {gear[2]});   // 符1: 师枫's own weapon
        openTab(game, 2);                                            // 道具: 装备
        game.press(Game.DOWN);                                       // 符1
        game.press(Game.FIRE);
        game.press(Game.FIRE);                                       // 使用
        game.press(Game.DOWN);                                       // the second member listed: 师枫
        game.press(Game.FIRE);
        Object[][] equipped = (Object[][]) game.get("equipped");
        assertSame(gear[2], equipped[2][0]);
        assertNull(equipped[1][0]);
    }

    @Test
    public void saveThenLoadFromTheMenuOrTheTitleGivesBackTheSameGame() throws Exception {
        Game game = Game.newGame();
        Object[] missions = (Object[]) game.get("missions");
        Object[] gear = (Object[]) game.get("equipSets");
        Object[] chests = (Object[]) game.get("lootTables");
        Object hero = ((Object[]) game.get("heroes"))[0];
        // Each value is moved away from its start before saving, so a later load can only pass by
        // restoring it. The position 12 * 16 + 8 is 200 pixels.
        Game.set(missions[0], "state", new Integer(1));
        Game.set(chests[0], "opened", Boolean.TRUE);
        Game.call(game.get("inventory"), "add", new Object[] {gear[7]});
        ((Object[][]) game.get("equipped"))[0][0] = gear[0];
        game.setStatic("Hero", "money", new Integer(777));
        Game.set(hero, "currentHp", new Integer(55));
        Game.set(hero, "experience", new Integer(33));
        game.placeHero(12 * 16 + 8, 12 * 16 + 8);

        openTab(game, 5);                                            // 存档: 存储, slot 0
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertEquals("存档成功", ((Vector) game.get("dialogLines")).elementAt(0));
        game.press(Game.DOWN);
        game.press(Game.SOFT2);
        game.press(Game.SOFT2);
        game.await(1511);

        // The values are changed again after saving, so every assertion after loading shows what
        // the save file restored.
        Game.set(missions[0], "state", new Integer(0));
        Game.set(chests[0], "opened", Boolean.FALSE);
        ((Object[][]) game.get("equipped"))[0][0] = null;
        game.setStatic("Hero", "money", new Integer(0));
        game.placeHero(3 * 16 + 8, 3 * 16 + 8);

        openTab(game, 5);                                            // 存档: 读取, slot 0
        game.press(Game.RIGHT);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.press(Game.SOFT1);                                      // yes, load
        // A load passes through state 222 before play resumes at 1511.
        game.await(222);
        game.await(1511);
        // The heroes array is read anew after loading, so the checks test whatever objects the
        // loaded game holds.
        hero = ((Object[]) game.get("heroes"))[0];
        assertEquals(0, game.getInt(game.get("currentMap"), "id"));
        assertEquals(12 * 16 + 8, game.getInt(game.get("hero"), "posX"));
        assertEquals(12 * 16 + 8, game.getInt(game.get("hero"), "posY"));
        assertEquals(55, game.getInt(hero, "currentHp"));
        assertEquals(33, game.getInt(hero, "experience"));
        assertEquals(777, game.money());
        assertEquals(1, game.getInt(missions[0], "state"));
        assertEquals(Boolean.TRUE, Game.get(chests[0], "opened"));
        assertEquals(Boolean.TRUE, Game.get(((Vector) game.get("chestSprites")).elementAt(0), "opened"));
        assertSame(gear[0], ((Object[][]) game.get("equipped"))[0][0]);
        assertEquals(1, game.count("equipmentList", gear[7]));
        assertEquals(2, game.count("items", ((Object[]) game.get("consumables"))[0]));

        // Going back to the title shows money 0 there. Continuing from slot 0 (state 45, then
        // fire) must bring back both the position and the 777.
        openTab(game, 4);                                            // 系统: 主选单, back to the title
        game.press(Game.FIRE);
        game.await(101);
        assertEquals(0, game.money());
        game.await("titleMenuReady", Boolean.TRUE);
        game.press(Game.RIGHT);                                      // 继续游戏, slot 0
        game.press(Game.FIRE);
        game.await(45);
        game.press(Game.FIRE);
        game.await(1511);
        assertEquals(12 * 16 + 8, game.getInt(game.get("hero"), "posX"));
        assertEquals(777, game.money());
    }
}
