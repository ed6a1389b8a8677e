package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Vector;

import org.junit.Test;

/**
 * Play on the map as a player does after "new game": walking, walls, the camera, the villager's
 * talk, the box, the trigger tile, the door to map2, the map view on key 0, a touch ring, a
 * countdown that runs out, scripts taking control away, a yes/no prompt, the vanish burst and the
 * kiss; then the map's objects and the tile and camera rules they rest on.
 */
public class MapPlayTest extends Emulator.OnMap1 {

    /** Holds a key for n frames, then lets go and waits until the player stands again. */
    void hold(int code, int n) {
        for (int i = 0; i < n; i++) {
            game.keyPressed(code);
            Emulator.frames(game, 1);
        }
        game.keyReleased(code);
        Emulator.frames(game, 6);
    }

    /** The text of the dialog box the scripts' say opens, or null when none shows. */
    String shownText() {
        BaseCanvas box = (BaseCanvas) field(Game.class, null, "selectScene");
        return box.visible ? (String) field(SelectScene.class, box, "sayText") : null;
    }

    void placePlayer(int x, int y) {
        player.setPosition(x, y);
        Emulator.frames(game, 20);
    }

    @Test
    public void newGameLoadsMap1WithThePlayerAtItsStart() {
        assertEquals(30, GameScene.camera.getColumns());
        assertEquals(18, GameScene.camera.getRows());
        // setPlayerTo(5, 5): the foot point of tile (5, 5)
        assertEquals(88, player.posX);
        assertEquals(96, player.posY);
        assertEquals(1, GameScene.gameState);
    }

    @Test
    public void arrowsAndDigitsWalk() {
        int[][] moves = {{RIGHT, 1, 0}, {LEFT, -1, 0}, {DOWN, 0, 1}, {UP, 0, -1},
                {KEY6, 1, 0}, {KEY4, -1, 0}, {KEY8, 0, 1}, {KEY2, 0, -1}};
        for (int i = 0; i < moves.length; i++) {
            int x = player.posX;
            int y = player.posY;
            hold(moves[i][0], 3);
            assertEquals("key " + moves[i][0], 12 * moves[i][1], player.posX - x);
            assertEquals("key " + moves[i][0], 12 * moves[i][2], player.posY - y);
        }
        // standing still again, the player stays drawn
        assertTrue(player.visible);
    }

    @Test
    public void wallsStopThePlayer() {
        // the west wall (column 0 ends at x 16): the 20-px body stops with its side on it
        hold(LEFT, 30);
        assertEquals(16 + 10, player.posX);
        // the wall row 9 under column 8: the feet stop just above its top edge (144)
        placePlayer(136, 96);
        hold(DOWN, 30);
        assertEquals(143, player.posY);
        // water is closed too: tiles (4..7, 11..12); from above the feet stop at 175
        placePlayer(88, 160);
        hold(DOWN, 10);
        assertEquals(175, player.posY);
    }

    @Test
    public void cameraFollowsThePlayer() {
        assertEquals(0, GameScene.camera.getX());
        hold(RIGHT, 40);
        // the view keeps the player at the centre once it has caught up
        Emulator.frames(game, 20);
        assertEquals(player.posX - 120, GameScene.camera.getX());
        // and stops at the east edge of the 480-px map
        hold(RIGHT, 60);
        Emulator.frames(game, 20);
        assertEquals(480 - 240, GameScene.camera.getX());
        // map1 is 288 px high, less than the screen: the top edge wins
        assertEquals(0, GameScene.camera.getY());
    }

    @Test
    public void villagerTalksAndAsks() {
        // walk up into the villager at tile (8, 3) from below
        placePlayer(136, 96);
        hold(UP, 10);
        assertEquals("村民：勇士，东边房间里有个箱子，砍开它看看吧。", shownText());
        assertEquals(0, GameScene.gameState);
        key(FIRE);
        // the choice "这就去|等一下": down, then FIRE picks the second
        key(DOWN);
        key(FIRE);
        assertEquals(1, Game.selectedIndex);
        assertEquals("村民：想好了再来找我。", shownText());
        key(FIRE);
        // main.return() hands control back
        assertEquals(null, shownText());
        assertEquals(1, GameScene.gameState);
        hold(DOWN, 3);
        assertTrue(player.posY > 76);
    }

    @Test
    public void hittingTheBoxDropsItsMoney() {
        Vector boxes = (Vector) field(GameScene.class, null, "objectList");
        // left of the box at tile (24, 6), facing it
        placePlayer(360, 112);
        hold(RIGHT, 5);
        assertEquals(373, player.posX);
        assertEquals(1, boxes.size());
        key(FIRE);
        Emulator.frames(game, 5);
        assertEquals(0, boxes.size());
        assertEquals(1, GameScene.groundItems.size());
        // walking over the drop picks it up
        int money = Enemy.money;
        hold(RIGHT, 8);
        assertEquals(0, GameScene.groundItems.size());
        assertEquals(money + 50, Enemy.money);
        // with two entries, the first never rolls (0 %): its amount is skipped, not read as the next chance
        Emulator.script("map.addBoxProp(30, 100, 100, 0, 6, 2)");
        Emulator.frames(game, 1);
        assertEquals(1, GameScene.groundItems.size());
        assertEquals(30, ((Enemy) GameScene.groundItems.elementAt(0)).count);
    }

    @Test
    public void triggerTileRunsItsScriptOnce() {
        // through the gap in the wall (columns 18-20), walking down into the marked tile (20, 14)
        placePlayer(313, 200);
        hold(DOWN, 10);
        assertEquals("地上刻着一行字：出口在东墙。", shownText());
        key(FIRE);
        assertEquals(null, shownText());
        assertEquals(1, GameScene.gameState);
        // the script removed its tile: now the player walks onto it
        hold(DOWN, 6);
        assertTrue(player.posY > 224);
        assertEquals(null, shownText());
    }

    @Test
    public void doorLoadsMap2AndBack() {
        Emulator.throughEastDoor(game);
        assertEquals("map2", GameScene.levelName);
        assertEquals(30, GameScene.camera.getColumns());
        // setPlayerTo(2, 5, 3): tile (2, 5) facing right
        assertEquals(40, player.posX);
        assertEquals(96, player.posY);
        assertEquals(3, player.direction);
        assertEquals(1, GameScene.gameState);
        hold(LEFT, 10);
        Emulator.frames(game, 40);
        assertEquals("map1", GameScene.levelName);
        assertEquals(440, player.posX);
        assertEquals(240, player.posY);
    }

    @Test
    public void key0ShowsTheMapView() {
        key(KEY0);
        assertSame(Game.noteScene, layers().elementAt(0));
        assertEquals(15, MenuCanvas.menuState);
        key(KEY0);
        assertSame(Game.mapScene, layers().elementAt(0));
        hold(RIGHT, 2);
        assertEquals(96, player.posX);
    }

    @Test
    public void touchRingRunsItsTagInTouchScript() {
        // a ring round the player's tile (5, 5), tagged main: tiles x 4..6, y 4..6
        Emulator.script("map.addTouchScript(\"main\", 4, 4, 6, 6)");
        Emulator.frames(game, 3);
        hold(UP, 6);
        assertEquals("\u6b64\u8def\u4e0d\u901a\u3002", shownText());
        key(FIRE);
        assertEquals(1, GameScene.gameState);
        assertEquals(96, player.posY);
    }

    @Test
    public void countdownRunningOutEndsTheGameAtTheMainMenu() {
        Emulator.script("map.setWantTime(1)");
        Emulator.frames(game, 10);
        assertEquals(null, shownText());
        Emulator.frames(game, 10);
        assertEquals("\u65f6\u95f4\u5230\u4e86\uff01", shownText());
        key(FIRE);
        Emulator.frames(game, 10);
        assertTrue(layers().elementAt(0) instanceof MainMenuScreen);
        assertFalse(Game.containsLayer(Game.mapScene));
    }

    @Test
    public void scriptTakesControlAwayAndGivesItBack() {
        Emulator.script("map.setControl(false)");
        hold(RIGHT, 3);
        assertEquals(88, player.posX);
        Emulator.script("map.setControl(true)");
        hold(RIGHT, 3);
        assertEquals(100, player.posX);
    }

    /** map.toYESNO parks the script until a soft key answers; the answer is the call's value. */
    @Test
    public void yesNoPromptResumesTheScriptWithTheAnswer() {
        String text = "if map.toYESNO(\"?\")\n  map.setLabel(15, 1)\nelse\n  map.setLabel(15, 2)\nend";
        Emulator.script(text);
        Emulator.frames(game, 3);
        assertTrue(Game.bannerActive);
        assertEquals("parked", 0, GameScene.getLabel(15));
        key(RSK);
        assertEquals(2, GameScene.getLabel(15));
        Emulator.script(text);
        Emulator.frames(game, 3);
        key(LSK);
        assertEquals(1, GameScene.getLabel(15));
    }

    /** Pixels of the colour more than 30 px left or right of the player (x 88) after n frames. */
    int beside(int colour, int n) {
        int[] p = new int[240 * 320];
        Emulator.frames(game, n).getRGB(p, 0, 240, 0, 0, 240, 320);
        int count = 0;
        for (int k = 0; k < p.length; k++) {
            if ((p[k] & 0xFFFFFF) == colour && Math.abs(k % 240 - 88) > 30) {
                count++;
            }
        }
        return count;
    }

    /** setObjVanish bursts bossxs parts out of the player: they are drawn beside its box. */
    @Test
    public void objVanishDrawsItsParts() {
        int part = DrawTest.colour(ResourceLoader.loadImage("/bossxs.png"));
        int before = beside(part, 1);
        Emulator.script("map.setObjVanish(0, false)");
        assertTrue(beside(part, 14) > before);
    }

    /** map.drawKiss reveals its four images one by one, the second time too. */
    @Test
    public void kissRevealsAllItsImagesEachTime() {
        for (int n = 0; n < 2; n++) {
            Emulator.script("map.drawKiss()");
            Emulator.frames(game, 1);
            short[] heights = null;
            for (int i = 0; i < 300 && Game.mapScene.kissActive; i++) {
                heights = (short[]) field(GameScene.class, Game.mapScene, "kissHeights");
                Emulator.frames(game, 1);
            }
            assertFalse(Game.mapScene.kissActive);
            assertEquals("kiss " + n, 60, heights[0]);
        }
    }

    /** A map's objects: type 2 places an enemy listed in its data, type 4 an arrow, at their pixels. */
    @Test
    public void mapObjectsLandWhereTheMapPutsThem() {
        Game.mapScene.addScriptObject(2, 0, 37, 50, "1", 0);
        Fighter foe = (Fighter) GameScene.enemies.lastElement();
        assertEquals(2, GameScene.enemies.size());
        assertEquals(40, foe.posX);
        assertEquals(64, foe.posY);
        Game.mapScene.addScriptObject(4, 1, 100, 60, "", 0);
        Actor arrow = (Actor) ((Vector) field(GameScene.class, null, "arrows")).lastElement();
        assertEquals(100, arrow.posX);
        assertEquals(60, arrow.posY);
    }

    /** Closed cells, the map edge, and high ground that blocks only while allowFlyOver is set. */
    @Test
    public void tileRules() {
        assertFalse(GameScene.isTileFree(0, 0));
        assertFalse(GameScene.isTileFree(4, 11));
        assertTrue(GameScene.isTileFree(1, 1));
        // a door and a trigger cell are floor
        assertTrue(GameScene.isTileFree(29, 14));
        assertTrue(GameScene.isTileFree(20, 14));
        assertFalse(GameScene.isTileFree(-1, 5));
        assertFalse(GameScene.isTileFree(30, 5));
        assertFalse(GameScene.isTileFree(5, 18));
        assertTrue(GameScene.isTileFree(18, 3));
        GameMap.allowFlyOver = true;
        try {
            assertFalse(GameScene.isTileFree(18, 3));
            assertTrue(GameScene.isTileFree(17, 3));
        } finally {
            GameMap.allowFlyOver = false;
        }
    }

    /** An actor's foot box blocks the player and becomes the target that walking into talks to. */
    @Test
    public void actorsBlockAndBecomeTheTarget() {
        Npc2 villager = (Npc2) GameScene.actorList.elementAt(0);
        assertNotNull(villager);
        GameScene.focusTarget = null;
        // the player's box one step into the villager's 20x10 box at (136, 64)
        assertFalse(GameScene.canMoveTo(136 - 10, 66 - 10, 20, 10, player));
        assertSame(villager, GameScene.focusTarget);
        assertTrue(GameScene.canMoveTo(136 - 10, 90 - 10, 20, 10, player));
        GameScene.focusTarget = null;
    }

    /** The view moves half the way each frame, at most cameraSpeed, and snaps within 2 px. */
    @Test
    public void cameraStepRule() {
        player.setPosition(400, 96);
        GameScene.camera.scrollTo(0, 0);
        Game.mapScene.scrollToTarget();
        assertEquals(GameScene.cameraSpeed, GameScene.camera.getX());
        GameScene.camera.scrollTo(235, 0);
        Game.mapScene.scrollToTarget();
        // 5 px left: half is 2, so it jumps the whole way to the clamp 240
        assertEquals(240, GameScene.camera.getX());
        GameScene.camera.scrollTo(200, 0);
        Game.mapScene.scrollToTarget();
        assertEquals(210, GameScene.camera.getX());
    }
}
