package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.Emulator.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Each main-menu item as a player chooses it (menu.s label main decides by menu.getSelect). The
 * tests run without a MIDlet, so BeginMidlet.quit fails on its missing instance: the exit jobs are
 * seen by the call reaching quit.
 */
public class MainMenuTest {
    Game game;
    MainMenuScreen menu;

    /** Start screens, "yes" to music, then a key on the press-a-key screen: the items show. */
    @Before
    public void toTheItems() {
        game = Emulator.toMainMenu();
        Emulator.press(game, FIRE);
        menu = (MainMenuScreen) SceneManager.find("menu");
        assertEquals(2, menu("getState"));
    }

    int menu(String command) {
        DataReader r = new DataReader("test", "");
        menu.handleScript(r, command);
        return r.readInt();
    }

    /** Moves right to the item, confirms it and lets the menu script run. */
    void choose(int item) {
        for (int i = 0; i < item; i++) {
            Emulator.press(game, RIGHT);
        }
        assertEquals(item, menu("getSelect"));
        Emulator.press(game, FIRE);
        Emulator.frames(game, 2);
    }

    void key(int code) {
        Emulator.key(game, code);
    }

    static boolean musicPending() {
        return ((Boolean) field(Game.class, null, "musicPending")).booleanValue();
    }

    /** The NullPointerException of the missing MIDlet, thrown in BeginMidlet.quit. */
    static void assertQuits(RuntimeException e, String via) {
        StackTraceElement[] stack = e.getStackTrace();
        assertEquals("quit", stack[0].getMethodName());
        assertEquals("basic.BeginMidlet", stack[0].getClassName());
        assertEquals(via, stack[1].getMethodName());
    }

    @Test
    public void newGameLoadsTheFirstMap() {
        choose(0);
        Emulator.frames(game, 40);
        assertEquals("map1", GameScene.levelName);
        assertTrue(Game.containsLayer(Game.mapScene));
        assertFalse(Game.containsLayer(menu));
        assertEquals(1, Game.mapScene.isClear);
    }

    @Test
    public void continueListsTheSlotsAndOffersToLoadASavedOne() {
        GameScene.labels2[1] = "slot 1";
        choose(1);
        assertEquals(3, menu("getState"));
        key(FIRE);
        assertFalse("an empty slot cannot be chosen", MenuCanvas.dialogOpen);
        key(DOWN);
        key(FIRE);
        assertTrue(MenuCanvas.dialogOpen);
        key(RSK);
        assertFalse(MenuCanvas.dialogOpen);
        key(RSK);
        assertEquals(2, menu("getState"));
    }

    @Test
    public void volumeStepsBy30AndReachesThePlayer() {
        choose(2);
        assertEquals(8, menu("getState"));
        key(RIGHT);
        assertEquals("60 + 30 rounds up to 100", 100, Game.volume);
        key(LEFT);
        assertEquals(70, Game.volume);
        key(LEFT);
        key(LEFT);
        key(LEFT);
        assertEquals(0, Game.volume);
        assertFalse("volume 0 stops the music", musicPending());
        key(RIGHT);
        assertEquals(30, Game.volume);
        assertTrue("the music is built again at 30", musicPending());
        key(RSK);
        assertEquals(2, menu("getState"));
    }

    @Test
    public void helpShowsTheScriptsHelpText() {
        choose(3);
        assertEquals(4, menu("getState"));
        assertTrue(((String) field(MainMenuScreen.class, menu, "helpText")).startsWith("方向键"));
        key(RSK);
        assertEquals(2, menu("getState"));
    }

    @Test
    public void urlPromptOpensTheUrlAndQuits() {
        choose(4);
        assertEquals(6, menu("getState"));
        assertEquals("http://wap.example.com", field(MainMenuScreen.class, menu, "targetUrl"));
        try {
            key(LSK);
            fail("quit not reached");
        } catch (NullPointerException e) {
            assertQuits(e, "openUrl");
        }
    }

    @Test
    public void exitAsksThenQuits() {
        Emulator.press(game, LEFT);
        assertEquals("left from the first item wraps to the last", 5, menu("getSelect"));
        Emulator.press(game, FIRE);
        Emulator.frames(game, 2);
        assertEquals(5, menu("getState"));
        key(LSK);
        assertEquals("no", 2, menu("getState"));
        key(FIRE);
        Emulator.frames(game, 2);
        try {
            key(RSK);
            fail("quit not reached");
        } catch (NullPointerException e) {
            assertQuits(e, "updateFrame");
        }
    }
}
