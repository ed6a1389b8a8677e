package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.After;
import org.junit.Test;

/**
 * The SMS shop as a player uses it: /gamess/sms.s lists the offers, an offer page shows its text
 * and price, the left soft key sends. The billing stand-in answers unpaid unless a test says
 * otherwise, and only a paid answer grants the goods. The revive offer is CombatTest's.
 */
public class SmsTest extends Emulator.OnMap1 {

    @After
    public void unpaid() {
        SmsSender.answerPaid(false);
    }

    /** Waits out the dialog's key delay (wall clock), then dismisses it with FIRE. */
    void dismissDialog(long ms) throws InterruptedException {
        assertTrue(Game.dialogActive);
        Thread.sleep(ms);
        key(FIRE);
        assertFalse(Game.dialogActive);
    }

    /** Opens the offer on the list's current row and checks its page shows text and price. */
    void openOffer(int id) {
        key(FIRE);
        assertEquals(id, MenuCanvas.noteState);
        assertTrue(Game.noteScene.noteDescriptions[0].indexOf("资费") > 0);
    }

    /** Backs out of the shop with the right soft key until the map is in front again. */
    void backToMap() {
        for (int i = 0; i < 4 && Game.containsLayer(Game.noteScene); i++) {
            key(RSK);
        }
        assertFalse(Game.containsLayer(Game.noteScene));
    }

    @Test
    public void unpaidOffersFromTheMapGrantNothing() throws Exception {
        key(RSK);
        assertTrue(Game.containsLayer(Game.noteScene));
        assertEquals("[金钱, 飞行, 必杀技, 武器]", MenuCanvas.noteList.toString());
        // Bought goods are kept in record note1 across games, so compare with what was there.
        int money = Enemy.money, kills = GameScene.killCount;
        boolean fly = GameScene.flyBought;
        int[] ids = {3, 6, 11};
        for (int row = 0; row < 3; row++) {
            openOffer(ids[row]);
            key(LSK);
            assertEquals(0, Game.noteScene.smsResult);
            assertEquals("发送失败,未扣费", Game.dialogQueue.elementAt(0));
            dismissDialog(250);
            assertEquals(money, Enemy.money);
            assertEquals(fly, GameScene.flyBought);
            assertEquals(kills, GameScene.killCount);
            key(RSK);
            assertEquals(-1, MenuCanvas.noteState);
            key(DOWN);
        }
        // The weapon offer opens on its picker; right shows the next weapon, and the send grants none.
        openOffer(4);
        key(RIGHT);
        assertEquals(1, MenuCanvas.menuCursor);
        key(LSK);
        key(LSK);
        assertEquals("发送失败,未扣费", Game.dialogQueue.elementAt(0));
        dismissDialog(250);
        assertEquals(0, Enemy.countItems(0, 12));
        backToMap();
    }

    @Test
    public void paidOffersFromTheShopTabGrantTheGoods() throws Exception {
        SmsSender.answerPaid(true);
        int money = Enemy.money, kills = GameScene.killCount;
        key(LSK);
        for (int i = 0; i < 5; i++) {
            key(RIGHT);
        }
        assertEquals(6, MenuCanvas.menuState);
        key(FIRE);
        openOffer(3);
        key(LSK);
        assertEquals(money + 10000, Enemy.money);
        dismissDialog(250);
        key(RSK);
        key(DOWN);
        openOffer(6);
        key(LSK);
        assertTrue(GameScene.flyBought);
        dismissDialog(250);
        key(RSK);
        key(DOWN);
        openOffer(11);
        key(LSK);
        assertEquals(kills + 5, GameScene.killCount);
        dismissDialog(250);
        key(RSK);
        key(DOWN);
        openOffer(4);
        keys(RIGHT, 2);
        key(LSK);
        key(LSK);
        assertEquals("the picked weapon", 1, Enemy.countItems(0, 13));
        assertEquals(0, Enemy.countItems(0, 11) + Enemy.countItems(0, 12) + Enemy.countItems(0, 14));
        dismissDialog(250);
        backToMap();
    }
}
