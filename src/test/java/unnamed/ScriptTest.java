package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The interpreter's rules, seen through real commands on the map after "new game": map.setLabel /
 * map.getLabel keep what a script did, map.toYESNO and main.say / main.toSelect park the reader.
 */
public class ScriptTest {
    static Game game;

    @BeforeClass
    public static void onTheMap() {
        game = Emulator.newGame();
        assertEquals(1, Game.mapScene.isClear);
    }

    /** Runs label main of the script text for a few frames; returns the reader. */
    static DataReader run(String text) {
        DataReader reader = new DataReader("test", text);
        reader.runLabel("main");
        Emulator.frames(game, 3);
        return reader;
    }

    static void key(int code) {
        Emulator.key(game, code);
    }

    @Test
    public void argumentsArePushedLeftToRightAndPoppedByTheHandler() {
        // setLabel pops the value, then the index: the script writes index, value.
        run("main:\nmap.setLabel(11, -7)\n");
        assertEquals(-7, GameScene.getLabel(11));
    }

    @Test
    public void aCallsResultIsItsValueInConditionsAndSums() {
        run("main:\n"
                + "map.setLabel(12, 2)\n"
                + "if map.getLabel(12) == 2 && !main.isQQ()\n"
                + "  map.setLabel(13, map.getLabel(12) + 1)\n"
                + "else\n"
                + "  map.setLabel(13, 100)\n"
                + "end\n"
                + "if map.getLabel(13) > 5 || map.getLabel(12) != 2\n"
                + "  map.setLabel(14, 1)\n"
                + "end\n");
        assertEquals(3, GameScene.getLabel(13));
        assertEquals(0, GameScene.getLabel(14));
    }

    @Test
    public void aParkedReaderResumesWithTheResultPushedOnRelease() {
        String text = "main:\n"
                + "if map.toYESNO(\"?\")\n"
                + "  map.setLabel(15, 1)\n"
                + "else\n"
                + "  map.setLabel(15, 2)\n"
                + "end\n";
        run(text);
        assertTrue(Game.bannerActive);
        assertEquals("parked", 0, GameScene.getLabel(15));
        key(RSK);
        assertEquals(2, GameScene.getLabel(15));
        run(text);
        key(LSK);
        assertEquals(1, GameScene.getLabel(15));
    }

    @Test
    public void aMissingScriptOrLabelRunsNothing() {
        assertNull(ResourceLoader.loadScript("/gamess/missing.s"));
        DataReader reader = new DataReader("test", "map.setLabel(16, 1)\nother:\nmap.setLabel(16, 2)\ngoto nowhere\nmap.setLabel(16, 3)\n");
        reader.runLabel("main");
        Emulator.frames(game, 3);
        assertEquals(0, GameScene.getLabel(16));
        reader.runLabel("other");
        Emulator.frames(game, 3);
        assertEquals("goto a missing label stops the reader", 2, GameScene.getLabel(16));
    }

    @Test
    public void sayThenTheSelectBoxReturnsTheChoiceToTheScript() {
        run("main:\n"
                + "main.say(\"你好\", -1, 0, 0)\n"
                + "main.toSelect(\"甲|乙|丙\")\n"
                + "map.setLabel(17, main.getSelect() + 1)\n");
        assertTrue("say box open", SelectScene.selectDone);
        key(FIRE);
        assertTrue("choice list open", SelectScene.selectDone);
        assertEquals(0, GameScene.getLabel(17));
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertFalse(SelectScene.selectDone);
        assertEquals(3, GameScene.getLabel(17));
    }
}
