/*
 * Drives a new game through the merchant's shop. The hero is placed under the merchant and opens
 * the buy list. The test then buys two items with 100 money, is refused with 10, and sells one
 * after leaving and coming back. Money is forced through Hero's static field so that each price
 * can be checked, and herb counts are measured against the bag the new game starts with.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** The merchant's shop: what it sells, buying with enough and too little money, selling. */
public class ShopTest {


    @Test
    public void buyingAndSellingChangeTheMoneyAndTheBag() throws Exception {
        Game game = Game.newGame();
        Object[] items = (Object[]) game.get("consumables");
        // 18 * 16 + 8 = 296 is the middle of column 18 when cells are 16 pixels wide.
        game.placeHero(18 * 16 + 8, 9 * 16 + 8);                   // below the merchant (NPC 11)
        game.press(Game.FIRE);
        game.await("dialogOpen", Boolean.TRUE);
        game.press(Game.SOFT2);
        game.await(49);
        game.press(Game.FIRE);                                      // 购买
        Vector offer = (Vector) game.get("currentList");
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < offer.size(); i++) {
            names.append(Game.get(offer.elementAt(i), "name")).append(' ');
        }
        assertEquals("止血草 回神丹 金创药 清心丹 怒气丹 ", names.toString());   // categories 0, 1 and 3

        // With 100 set here, two herbs at 20 each leave 100 - 40 = 60.
        game.setStatic("Hero", "money", new Integer(100));
        int herbs = game.count("items", items[0]);
        game.press(Game.FIRE);                                      // 止血草, 20 each
        game.press(Game.RIGHT);                                     // two
        game.press(Game.SOFT1);
        assertEquals(60, game.money());
        assertEquals(herbs + 2, game.count("items", items[0]));

        game.setStatic("Hero", "money", new Integer(10));
        // With only 10 left, the same 20-per-herb purchase is refused, so neither money nor count
        // may change.
        game.press(Game.FIRE);
        game.press(Game.SOFT1);
        assertEquals("钱不够", ((Vector) game.get("dialogLines")).elementAt(0));
        game.press(Game.DOWN);
        assertEquals(10, game.money());
        assertEquals(herbs + 2, game.count("items", items[0]));

        game.press(Game.SOFT2);                                     // back to the map
        game.await(1511);
        game.press(Game.FIRE);                                      // the merchant again
        game.await("dialogOpen", Boolean.TRUE);
        game.press(Game.SOFT2);
        game.await(49);
        game.press(Game.DOWN);                                      // 出售: the bag, 止血草 first
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        game.press(Game.SOFT1);
        // A sale pays a quarter of the 20 price: 10 + 5 = 15, and the count drops from herbs + 2
        // to herbs + 1.
        assertEquals(10 + 20 / 4, game.money());
        assertEquals(herbs + 1, game.count("items", items[0]));
    }
}
