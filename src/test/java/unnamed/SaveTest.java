/*
 * Drives the game through Emulator key presses and frame steps to save, quit and reload, then
 * checks that the restored static state matches what was set before saving. Each test starts on
 * map1 with the shared game and player fields from OnMap1. Tests that need a clean slot first
 * delete its record, because a record written earlier stays for the rest of the run. Tests that
 * change stored settings reset them at the end for the same reason. run and systemTab wrap the
 * script and key sequences that several tests repeat.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.After;
import org.junit.Test;

/**
 * Saving and loading as a player does it (system tab, quit to the main menu, continue), the
 * checkpoint, and a save-then-load round trip of each record store: record1<slot>, event, rms1
 * and note1. The record stores live in memory for the whole JVM.
 */
public class SaveTest extends Emulator.OnMap1 {

    /**
     * Runs after every test, since game state sits in static fields and a page left open would
     * carry into the next test.
     */
    @After
    public void leaveOpenPages() {
        Emulator.closePages();
    }

    void run(String script) {
        // Queues the script, then steps 100 frames so it finishes before the asserts read its
        // effects.
        Emulator.script(script);
        Emulator.frames(game, 100);
    }

    /** System tab (reached leftwards from the strip), sub-tab 0 save or 1 load, slot 0. */
    void systemTab(int subTab) {
        key(LSK);
        // The strip's selection starts away from the system tab, so two presses are needed to
        // reach it.
        keys(LEFT, 2);
        key(FIRE);
        // A subTab of 0 presses nothing and stays on save; 1 moves one step, to load.
        keys(RIGHT, subTab);
        key(FIRE);
    }

    @Test
    public void saveQuitToMainMenuAndContinueBringsGameBack() {
        // The door script's main label moves the player to map2, so the save below records map2
        // rather than map1.
        new DataReader("door", ResourceLoader.readText("/npc/door1.s")).runLabel("main");
        Emulator.frames(game, 100);
        assertEquals("map2", GameScene.levelName);
        player.level = 5;
        player.setPosition(72, 56);
        Enemy.money = 777;
        Enemy.addItem(Enemy.createLeveledItem(0, 21, 4), 1);
        Enemy sword = Enemy.inventory[0][0];
        Enemy.insertGem(sword, 1, Enemy.createItem(5, 2));
        Enemy.setEquip(player, 0, sword);
        Enemy.addItem(Enemy.createItem(4, 8), 3);
        GameScene.setItemSlot(3, 1, 0);
        MenuCanvas.skillNodes[0].level = 2;
        GameScene.labels[5] = 7;
        MenuCanvas.targetMapName = "note";
        TempLayer.state = 3;
        GameScene.killCount = 4;
        // Writes slot 0 first, so the manual save below finds it occupied and must ask before
        // overwriting.
        run("map.saveRMS(0)");

        systemTab(0);
        key(FIRE);
        key(FIRE);
        assertTrue("overwrite?", Game.bannerActive);
        key(FIRE);
        Emulator.frames(game, 2);
        // The caption is rebuilt from the save, so it starts with level 5, set above.
        assertTrue(GameScene.slotCaptions[0].startsWith("等级 5"));
        key(FIRE);
        keys(RSK, 2);
        key(RIGHT);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        key(FIRE);
        Emulator.frames(game, 3);
        assertFalse(Game.containsLayer(Game.mapScene));

        // These values are cleared after quitting, so only a real load can make the asserts below
        // pass.
        GameScene.labels[5] = 0;
        MenuCanvas.targetMapName = "";
        TempLayer.state = 0;
        GameScene.killCount = 0;
        Emulator.frames(game, 30);
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        Emulator.frames(game, 40);
        // Loading replaces GameScene.player, so the inherited field is refreshed before its fields
        // are read.
        player = GameScene.player;
        assertTrue(Game.containsLayer(Game.mapScene));
        assertEquals("map2", GameScene.levelName);
        assertEquals(72, player.posX);
        assertEquals(56, player.posY);
        assertEquals(5, player.level);
        assertEquals(777, Enemy.money);
        sword = Enemy.inventory[0][0];
        assertEquals(21, sword.itemId);
        assertEquals(4, sword.level);
        // Index 1 got the gem, while index 0 must stay empty, so the save keeps each socket's
        // position.
        assertEquals("gem stays in its socket", 2, sword.gems[1]);
        assertEquals(0, sword.gems[0]);
        assertTrue(Enemy.equipped[0] == sword);
        assertEquals(3, Enemy.inventory[4][0].count);
        assertTrue("quick key 9 points at the potion", GameScene.quickSlotItems[3] == Enemy.inventory[4][0]);
        assertEquals(2, MenuCanvas.skillNodes[0].level);
        assertEquals(7, GameScene.labels[5]);
        assertEquals(3, TempLayer.state);
        assertEquals("note", MenuCanvas.targetMapName);
        assertEquals("the last field lines up", 4, GameScene.killCount);
    }

    @Test
    public void systemTabLoadsSavedSlot() {
        player.setPosition(40, 40);
        Enemy.money = 30;
        // The arrow is placed before saveRMS(1), so the save must carry the arrows list along with
        // the position.
        run("map.addArrowXY(100, 60, 1)\nmap.saveRMS(1)");
        // These values differ from the saved ones, so matching the old values proves the load
        // happened.
        player.setPosition(120, 120);
        Enemy.money = 0;
        systemTab(1);
        // One DOWN moves from slot 0 to slot 1, the slot written above.
        key(DOWN);
        key(FIRE);
        key(FIRE);
        Emulator.frames(game, 40);
        assertEquals(40, GameScene.player.posX);
        assertEquals(30, Enemy.money);
        // arrows is read by reflection because the test cannot reach it directly.
        Actor arrow = (Actor) ((java.util.Vector) field(GameScene.class, null, "arrows")).lastElement();
        assertEquals(100, arrow.posX);
        assertEquals(60, arrow.posY);
        assertFalse(Game.containsLayer(Game.noteScene));
    }

    @Test
    public void autosaveSlotRefusesManualSave() {
        // record1 plus the slot index names each slot's store: the third slot, index 2, is
        // record12.
        Button.deleteRecord("record12");
        systemTab(0);
        // Two DOWNs select the third slot; FIRE there opens no dialog and writes nothing.
        keys(DOWN, 2);
        key(FIRE);
        assertFalse(MenuCanvas.dialogOpen);
        assertFalse(new Button().hasRecord("record12", 1));
    }

    @Test
    public void doorAutosavesAndContinueLoadsSlot3() {
        // Clearing the slot first means any record found later can only come from the door's
        // autosave.
        Button.deleteRecord("record12");
        // walk out through map1's east door
        Emulator.throughEastDoor(game);
        assertEquals("map2", GameScene.levelName);
        // a fresh start: the load page lists the third slot; continue, that slot, yes
        game = Emulator.toMainMenu();
        assertTrue(GameScene.slotCaptions[2].startsWith("等级 1"));
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        keys(DOWN, 2);
        key(FIRE);
        key(FIRE);
        Emulator.frames(game, 40);
        assertTrue(Game.containsLayer(Game.mapScene));
        assertEquals("map2", GameScene.levelName);
        assertEquals(40, GameScene.player.posX);
        assertEquals(96, GameScene.player.posY);
    }

    @Test
    public void checkpointReloadsEventRecord() {
        player.hp = 77;
        run("map.saveEvent(6, 4)");
        // Changing hp and position after the checkpoint shows that loadEvent restores the saved
        // values.
        player.hp = 10;
        player.setPosition(150, 150);
        run("map.loadEvent()");
        player = GameScene.player;
        assertEquals(104, player.posX);
        assertEquals(80, player.posY);
        assertEquals(77, player.hp);
        assertEquals("map1", GameScene.levelName);
    }

    @Test
    public void settingsRecordNote1RoundTrip() {
        Enemy.expandStorage(1);
        Enemy.autoRevert = true;
        GameScene.flyBought = true;
        // Bag size, autoRevert and flyBought go to record note1 together.
        MenuCanvas.saveGameData();
        Enemy.capacity = Enemy.baseCapacity;
        Enemy.autoRevert = false;
        GameScene.flyBought = false;
        MenuCanvas.loadGameData();
        assertEquals("the bought bag row comes back", Enemy.baseCapacity + 6, Enemy.capacity);
        assertTrue(Enemy.autoRevert);
        assertTrue(GameScene.flyBought);
        // note1 outlives this test, so it is deleted and the values reset to keep other tests
        // unaffected.
        Button.deleteRecord("note1");
        Enemy.capacity = Enemy.baseCapacity;
        GameScene.flyBought = false;
    }

    @Test
    public void globalLabelsRms1SurviveRestartAndMainMenuListsSlots() {
        GameScene.saveLabels[4] = 3;
        // saveSlot writes both the slot and the global labels in rms1.
        GameScene.saveSlot(0);
        String caption = GameScene.slotCaptions[0];
        GameScene.saveLabels[4] = 0;
        GameScene.slotCaptions[0] = "";
        // Restarting clears nothing on its own, so the zeroed values above can only come back by
        // being read from the records.
        game = Emulator.toMainMenu();
        assertEquals(3, GameScene.saveLabels[4]);
        assertEquals(caption, GameScene.slotCaptions[0]);
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        key(FIRE);
        assertTrue("a listed slot offers loading", MenuCanvas.dialogOpen);
        key(FIRE);
        Emulator.frames(game, 40);
        assertNotNull(GameScene.player);
        assertTrue(Game.containsLayer(Game.mapScene));
    }
}
