/*
 * Starts a new game through the Game harness and checks the map layer. It tests walking with held
 * arrow keys, a blocked house cell, camera clamping at the map edges, an exit that changes maps
 * with a party member following, a chest that pays once, and the 7 and * keys. Positions are set
 * with placeHero as column * 16 + 8, which is the centre of a 16-pixel cell. Results are read from
 * the hero, map and canvas fields by name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** New game and the map: walking, walls, the camera, exits, chests, the mission key. */
public class WorldTest {

    @Test
    public void newGameLoadsTheFirstMapWhereTheArrowsWalkTheHero() throws Exception {
        Game game = Game.newGame();
        Object map = game.get("currentMap");
        assertEquals("桃源村", Game.get(map, "mapName"));
        Object hero = game.get("hero");
        int x = game.getInt(hero, "posX");
        // Half a second of LEFT must move the hero more than half a cell (8 pixels) and leave it
        // facing direction 3.
        game.hold(Game.LEFT, 500);
        assertTrue(game.getInt(hero, "posX") < x - 8);
        assertEquals(3, game.getInt(hero, "direction"));
    }

    @Test
    public void aBlockedCellStopsTheHero() throws Exception {
        Game game = Game.newGame();
        // That is (200, 120), the centre of column 12, row 7, two rows under the house's bottom
        // row.
        Object hero = game.placeHero(12 * 16 + 8, 7 * 16 + 8);   // below the house (cells 10-14, rows 3-5)
        game.hold(Game.UP, 1000);
        // Row 5 ends at y = 96; with feet at posY - 4, the hero stops at posY = 100.
        assertEquals(100, game.getInt(hero, "posY"));           // feet (posY - 4) stop at the edge of row 5
    }

    @Test
    public void theCameraFollowsTheHeroAndStopsAtTheMapEdges() throws Exception {
        Game game = Game.newGame();
        game.placeHero(18 * 16 + 8, 12 * 16 + 8);                 // far enough for the camera to reach the edges
        game.hold(Game.RIGHT, 5000);
        // Walking right for five seconds pushes cameraX to its right-edge limit, 480 - 320 = 160,
        // where it stays.
        assertEquals(480 - 320, game.getInt(game.canvas, "cameraX"));
        game.hold(Game.UP, 5000);
        // Walking up clamps cameraY at 0 instead of letting it go negative.
        assertEquals(0, game.getInt(game.canvas, "cameraY"));
    }

    @Test
    public void anExitTakesTheHeroToTheOtherMapAtItsSpawnCellWithThePartyFollowing() throws Exception {
        Game game = Game.newGame();
        ((int[]) game.get("inParty"))[1] = 1;                       // 纳芸 has joined
        game.placeHero(27 * 16 + 8, 10 * 16 + 8);
        game.hold(Game.RIGHT, 1000);
        // The exit passes through state 222 before the new map's state 1511.
        game.await(222);
        game.await(1511);
        Object map = game.get("currentMap");
        assertEquals("山林", Game.get(map, "mapName"));
        assertEquals(1, game.getInt(map, "id"));
        Object hero = game.get("hero");
        // The hero lands at the centre of column 1, row 8, the new map's spawn cell.
        assertEquals(1 * 16 + 8, game.getInt(hero, "posX"));
        assertEquals(8 * 16 + 8, game.getInt(hero, "posY"));
        assertEquals(2, game.getInt(game.canvas, "currentMusic"));  // the music of map type 2
        // Element 1 of activeSprites is the follower, and its id 1 matches the inParty index set
        // above.
        Object follower = ((Vector) game.get("activeSprites")).elementAt(1);
        assertEquals(1, game.getInt(follower, "id"));
        game.hold(Game.RIGHT, 1500);
        // While following, she moves right from the spawn cell but stays behind the hero.
        assertTrue(game.getInt(follower, "posX") > 1 * 16 + 8);    // she walks the hero's trail
        assertTrue(game.getInt(follower, "posX") < game.getInt(hero, "posX"));
    }

    @Test
    public void aChestGivesItsLootOnce() throws Exception {
        Game game = Game.newGame();
        Object herb = ((Object[]) game.get("consumables"))[0];
        int money = game.money();
        int herbs = game.count("items", herb);
        // The hero stands at the centre of column 5, row 6, just below the chest, so FIRE reaches
        // it.
        game.placeHero(5 * 16 + 8, 6 * 16 + 8);                 // just below the chest
        game.press(Game.FIRE);
        // The first opening adds 100 money and two of consumables[0].
        assertEquals(money + 100, game.money());
        assertEquals(herbs + 2, game.count("items", herb));
        assertEquals(Boolean.TRUE, game.get("dialogShown"));
        game.press(Game.DOWN);
        // After DOWN closes the message, a second FIRE on the same chest must give nothing more.
        game.press(Game.FIRE);
        assertEquals(money + 100, game.money());
        assertEquals(herbs + 2, game.count("items", herb));
    }

    @Test
    public void key7ShowsTheMissionAndStarNeedsTheImmunityFeature() throws Exception {
        Game game = Game.newGame();
        game.press('7');
        assertEquals("无任务", ((Vector) game.get("dialogLines")).elementAt(0));
        game.press(Game.DOWN);
        // Setting missions[0].state to 1 by reflection is enough for the 7 key to show that
        // mission.
        Game.set(((Object[]) game.get("missions"))[0], "state", new Integer(1));
        game.press('7');
        assertEquals("当前任务：", ((Vector) game.get("dialogLines")).elementAt(0));
        assertEquals("帮老妇找回草药", ((Vector) game.get("dialogLines")).elementAt(1));
        game.press(Game.DOWN);
        game.press('*');
        // Without the feature, * leaves hintsEnabled false.
        assertEquals(Boolean.FALSE, game.get("hintsEnabled"));   // 免战 is not owned
    }

}
