/*
 * Drives the in-game menu, the merchant's shop and the forge with key presses on map1, then checks
 * the statics they change: Game.volume, player stats, Enemy.inventory, Enemy.equipped, Enemy.money
 * and the quick-slot arrays. openTab and talkToMerchant bring the menu to a known page first, and
 * the assertions inside them stop a test early if navigation went wrong. leaveOpenPages runs after
 * every test, so open dialogs and pages do not leak into the next Game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * The in-game menu (left soft key on the map) tab by tab, and the merchant's shop and forge that
 * /npc/shop1.s opens, each driven by keys as a player drives them.
 */
public class MenuTest extends Emulator.OnMap1 {

    /** Statics outlive a Game: clear what a test may leave open before the next new Game(). */
    @After
    public void leaveOpenPages() {
        // Calls nextDialog until Game.dialogActive is false, so a test that stops mid-conversation
        // leaves no dialog behind.
        while (Game.dialogActive) {
            Game.nextDialog();
        }
        Emulator.closePages();
    }

    /** Opens the menu and walks the strip to tab n (1-8); tabs 7 and 8 are reached leftwards. */
    void openTab(int n) {
        key(LSK);
        // Tab 1 is where LSK lands: n=3 gives two RIGHT presses, n=7 gives 9-7=2 LEFT presses and
        // n=8 one, so moving left from tab 1 wraps to tab 8.
        keys(n < 6 ? RIGHT : LEFT, n < 6 ? n - 1 : 9 - n);
        assertEquals(n, MenuCanvas.menuState);
    }

    /** Runs the merchant's script and picks row `choice` of its first select box. */
    DataReader talkToMerchant(int choice) {
        // Each call loads a fresh reader of the merchant script; its main label opens the talk,
        // the first FIRE passes it, and `choice` DOWN presses select from the box.
        DataReader shop = ResourceLoader.loadScript("/npc/shop1.s");
        shop.runLabel("main");
        Emulator.frames(game, 5);
        key(FIRE);
        keys(DOWN, choice);
        key(FIRE);
        Emulator.frames(game, 5);
        // Returned so a test can check shop.running once the pages are closed.
        return shop;
    }

    @Test
    public void statsTabSpendsAttributePoints() {
        // Two points, so spending one leaves a countable remainder of 1.
        player.attributePoints = 2;
        int maxHp = player.maxHp;
        openTab(1);
        key(FIRE);
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        // The stat change waits on this confirm banner; the FIRE after it applies the change.
        assertTrue(Game.bannerActive);
        key(FIRE);
        assertEquals(1, player.attributePoints);
        assertTrue(player.maxHp > maxHp);
    }

    @Test
    public void equipTabPreviewsAndSwapsWeapons() {
        // These land in inventory[0][0] and [0][1], the order the later assertions rely on.
        Enemy.addItem(Enemy.createItem(0, 1), 1);
        Enemy.addItem(Enemy.createItem(0, 21), 1);
        Enemy first = Enemy.inventory[0][0];
        player.level = 5;
        // Equal values for dodge and dodgeRate make rows 4 and 5 draw the same number, so their
        // pixels must match exactly.
        player.dodge = 7;
        player.dodgeRate = 7;
        int attack = player.attackPower;
        openTab(2);
        // the hit and dodge rows (4 and 5, right panel) show the same number, 7
        int[] hit = new int[70 * 15];
        int[] dodge = new int[70 * 15];
        Image page = Emulator.frames(game, 10);
        short[] iconY = (short[]) field(MenuCanvas.class, Game.noteScene, "iconY");
        int x = ((short[]) field(MenuCanvas.class, null, "panelX"))[1];
        int y = ((short[]) field(MenuCanvas.class, null, "panelY"))[1];
        // Copies a 70x15 strip of each row from panel 1, offset by that row's iconY.
        page.getRGB(hit, 0, 70, x, y + iconY[4], 70, 15);
        page.getRGB(dodge, 0, 70, x, y + iconY[5], 70, 15);
        assertTrue(java.util.Arrays.equals(hit, dodge));
        key(FIRE);
        key(FIRE);
        key(FIRE);
        // Preview shows +10 attack before the swap; once equipped the gain is real, then the
        // second sword previews 12 more, giving 10 + 12 = 22 in total.
        assertEquals(10, Game.noteScene.pendingStats[2]);
        key(FIRE);
        assertSame(first, Enemy.equipped[0]);
        assertEquals(attack + 10, player.attackPower);
        key(FIRE);
        key(FIRE);
        key(RIGHT);
        assertEquals("preview is the gain over the worn sword", 12, Game.noteScene.pendingStats[2]);
        key(FIRE);
        assertSame(Enemy.inventory[0][1], Enemy.equipped[0]);
        assertFalse(first.worn);
        assertEquals(attack + 22, player.attackPower);
    }

    @Test
    public void bagTabUsesAssignsQuickKeyAndDestroys() {
        // Three potions: using one takes hp from 50 to 150 and the count from 3 to 2, destroying
        // one leaves 1.
        Enemy.addItem(Enemy.createItem(4, 8), 3);
        Enemy potion = Enemy.inventory[4][0];
        player.hp = 50;
        openTab(3);
        key(FIRE);
        keys(RIGHT, 4);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        assertEquals(150, player.hp);
        assertEquals(2, potion.count);
        key(FIRE);
        keys(DOWN, 2);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertSame("key 3 holds the potion", potion, GameScene.quickSlotItems[1]);
        key(FIRE);
        keys(DOWN, 3);
        key(FIRE);
        assertEquals(1, potion.count);
        keys(RSK, 3);
        Emulator.frames(game, 3);
        player.hp = 50;
        // The last potion, used from the quick key, restores 100 hp again and, with the count at
        // 0, empties quick slot 1.
        key('3');
        assertEquals(150, player.hp);
        assertNull(GameScene.quickSlotItems[1]);
    }

    @Test
    public void skillsTabLearnsAndAssignsKey7() {
        // A single point: learning node 0 raises its level to 1 and leaves 0 points.
        player.skillPoints = 1;
        openTab(4);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        assertEquals(1, MenuCanvas.skillNodes[0].level);
        assertEquals(0, player.skillPoints);
        key(FIRE);
        key(FIRE);
        keys(DOWN, 2);
        key(FIRE);
        keys(DOWN, 2);
        key(FIRE);
        // Slot index 2 receives type 2 and code 0 once the assignment rows are picked.
        assertEquals(2, GameScene.quickSlotTypes[2]);
        assertEquals(0, GameScene.quickSlotCodes[2]);
    }

    @Test
    public void missionTabShowsTheVillagersMission() {
        // the villager's talk, "这就去" picked, and his two answers
        ResourceLoader.loadScript("/npc/npc1.s").runLabel("main");
        Emulator.frames(game, 5);
        keys(FIRE, 4);
        openTab(5);
        Image tab = Emulator.frames(game, 1);
        // the title bar and the text box with what the tab draws there
        Image mission = DrawTest.black();
        ResourceLoader.drawString("讨伐魔王", 120, 76, 17, 0xFFFFFF, 2000);
        Collision.drawCenteredText("穿过东墙的门，打败东边大厅里的魔王。", 59, 122, 123, 20, 0xFFFFFF);
        ResourceLoader.paintQueued(mission.getGraphics());
        for (int y = 70; y < 250; y++) {
            for (int x = 60; x < 175; x++) {
                if (y < 96 || y > 113) {
                    assertEquals(x + "," + y, DrawTest.px(mission, x, y), DrawTest.px(tab, x, y));
                }
            }
        }
    }

    @Test
    public void systemTabVolumeAndHelp() {
        openTab(7);
        key(FIRE);
        keys(RIGHT, 2);
        key(FIRE);
        int volume = Game.volume;
        key(LEFT);
        // The system tab's volume row steps by 30, the same step the main menu uses.
        assertEquals(volume - 30, Game.volume);
        key(RSK);
        key(RIGHT);
        key(FIRE);
        // field returns a boxed Short or Byte, and assertEquals(Object, Object) compares with
        // equals, so the casts are needed; an Integer 3 would not equal a Short 3.
        assertEquals("help is open", (short) 3, field(MenuCanvas.class, Game.noteScene, "selIndex"));
        assertEquals((byte) 1, field(MenuCanvas.class, Game.noteScene, "subState"));
    }

    @Test
    public void quitTabReturnsToGameAndToMainMenu() {
        openTab(8);
        key(FIRE);
        // The second FIRE confirms the first row: the menu layer goes and the map stays.
        key(FIRE);
        Emulator.frames(game, 2);
        assertFalse(Game.containsLayer(Game.noteScene));
        assertTrue(Game.containsLayer(Game.mapScene));
        openTab(8);
        key(FIRE);
        // The second row instead drops the map and brings back the main menu.
        key(DOWN);
        key(FIRE);
        key(FIRE);
        Emulator.frames(game, 3);
        assertFalse(Game.containsLayer(Game.mapScene));
        assertTrue(layers().elementAt(0) instanceof MainMenuScreen);
    }

    @Test
    public void merchantOnMap1SellsForMoneyAndReleasesHisScript() {
        Enemy.money = 1000;
        // walking into the merchant, his talk, then 买 picked
        game.keyPressed(LEFT);
        // Twelve frames left, then ten up, walks the player into the merchant.
        Emulator.frames(game, 12);
        game.keyReleased(LEFT);
        game.keyPressed(UP);
        Emulator.frames(game, 10);
        game.keyReleased(UP);
        keys(FIRE, 2);
        Emulator.frames(game, 5);
        assertEquals("the buy page", 12, MenuCanvas.menuState);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        // One purchase lowers 1000 to 900 and adds item id 1 to the empty first weapon cell.
        assertEquals(900, Enemy.money);
        assertEquals(1, Enemy.inventory[0][0].itemId);
        key(FIRE);
        keys(RSK, 2);
        Emulator.frames(game, 3);
        // gameState 1 is the play state, so closing the shop gives control back.
        assertEquals(1, GameScene.gameState);
    }

    @Test
    public void sellingGivesMoney() {
        Enemy.addItem(Enemy.createItem(0, 1), 1);
        DataReader shop = talkToMerchant(1);
        // Choice 1, the second row, opens the sell page (menuState 13).
        assertEquals(13, MenuCanvas.menuState);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        assertEquals(50, Enemy.money);
        assertNull(Enemy.inventory[0][0]);
        keys(RSK, 2);
        Emulator.frames(game, 3);
        // Closing the pages ends the shop script, so it is no longer running.
        assertFalse(shop.running);
    }

    @Test
    public void forgeUpgradeChargesPerLevel() throws Exception {
        Enemy.money = 1000;
        Enemy.addItem(Enemy.createItem(0, 1), 1);
        Enemy sword = Enemy.inventory[0][0];
        talkToMerchant(2);
        // The forge pages follow choice 2; DOWN moves to the second forge row, the upgrade.
        key(DOWN);
        key(FIRE);
        Emulator.frames(game, 5);
        key(FIRE);
        key(FIRE);
        keys(RIGHT, 2);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        assertEquals(3, sword.level);
        // Starting from 1000, the asserted balance is 1000 minus two upgradeCost charges.
        assertEquals(1000 - 2 * Enemy.upgradeCost, Enemy.money);
    }

    @Test
    public void forgeInlaysGem() {
        Enemy.addItem(Enemy.createItem(0, 1), 1);
        Enemy.addItem(Enemy.createItem(5, 1), 1);
        Enemy sword = Enemy.inventory[0][0];
        int attack = sword.attackBonus;
        talkToMerchant(2);
        // The third forge row, inlay, socketing the category 5 item into gems[0].
        keys(DOWN, 2);
        key(FIRE);
        Emulator.frames(game, 5);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        assertEquals(1, sword.gems[0]);
        // The gem adds 5 attack and leaves inventory[5][0] empty.
        assertEquals(attack + 5, sword.attackBonus);
        assertNull(Enemy.inventory[5][0]);
    }

    @Test
    public void forgeFusesFullSetIntoArtifact() {
        int[] ids = {1, 21, 31, 41};
        for (int i = 0; i < ids.length; i++) {
            // Four level-9 weapons, ids 1, 21, 31 and 41, fill the first four weapon cells.
            Enemy.addItem(Enemy.createLeveledItem(0, ids[i], 9), 1);
        }
        // Exactly fuseCost, so a fuse that charges once leaves 0.
        Enemy.money = Enemy.fuseCost;
        talkToMerchant(2);
        key(FIRE);
        Emulator.frames(game, 5);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        // The four pieces become one item, id 11, in the first cell, and the second cell empties.
        assertEquals(11, Enemy.inventory[0][0].itemId);
        assertNull(Enemy.inventory[0][1]);
        assertEquals(0, Enemy.money);
    }
}
