package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import basic.BeginMidlet;

/**
 * Each main-menu item as a player chooses it (menu.s label main decides by menu.getSelect). The
 * exit jobs run through a basic.BeginMidlet built in the headless emulator, which the emulator
 * hands the URL to and which it sees destroyed.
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

    /** A BeginMidlet made the game's MIDlet, as its startApp does, but without a second game thread. */
    static MIDlet midlet() throws Exception {
        MIDlet midlet = new BeginMidlet();
        Field instance = BeginMidlet.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, midlet);
        return midlet;
    }

    /** A quit leaves the emulator's launcher current: the test host takes over again, so that images load. */
    @After
    public void hostAgain() {
        MIDletBridge.setCurrentMIDlet((MIDlet) field(Emulator.class, null, "host"));
    }

    static boolean destroyed(MIDlet midlet) {
        return ((Boolean) field(MIDlet.class, midlet, "destroyed")).booleanValue();
    }

    @Test
    public void continueListsTheSlotsAndOffersToLoadASavedOne() {
        GameScene.slotCaptions[1] = "slot 1";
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
    public void urlPromptOpensTheUrlAndQuits() throws Exception {
        MIDlet midlet = midlet();
        final Vector shown = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                shown.addElement(text);
            }
        });
        choose(4);
        assertEquals(6, menu("getState"));
        key(LSK);
        assertTrue(destroyed(midlet));
        for (int i = 0; i < 100 && shown.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(String.valueOf(shown), shown.elementAt(0).toString().endsWith(" http://wap.example.com"));
    }

    @Test
    public void exitAsksThenQuits() throws Exception {
        MIDlet midlet = midlet();
        Emulator.press(game, LEFT);
        assertEquals("left from the first item wraps to the last", 5, menu("getSelect"));
        Emulator.press(game, FIRE);
        Emulator.frames(game, 2);
        assertEquals(5, menu("getState"));
        key(LSK);
        assertEquals("no", 2, menu("getState"));
        key(FIRE);
        Emulator.frames(game, 2);
        assertFalse(destroyed(midlet));
        key(RSK);
        assertTrue(destroyed(midlet));
    }
}
