package unnamed;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Shared math (random numbers, sin/cos, box tests, small array helpers), the config flags and the
 * text helpers: wrapping, the scrolling text state and the bitmap digit fonts.
 */
public class Collision {
    public static boolean isSay;
    public static boolean damageEnabled;
    public static boolean useMp;
    public static boolean isSuper;
    public static boolean isTest;
    public static boolean isRc;
    /** Palette new player and NPC sprites start with. */
    public static int spriteFlags;
    public static short[] angleTable = new short[9];
    /** Lines in, and pixel height of, the text last drawn by drawWrapped. */
    public static int lineCount;
    public static int textHeight;
    private static Random rand = new Random();
    private static int scroll;
    private static int visibleCount;
    private static String wrappedText;
    private static int wrappedWidth;
    private static Vector wrapped;
    // digit fonts: image id = FONT_IMAGE + font; cells hold FONT_CHARS left to right
    private static final int FONT_IMAGE = 80;
    private static final String FONT_CHARS = "0123456789/+-";
    private static final byte[][] FONT_CELLS = {{7, 9}, {7, 9}, {7, 9}, {14, 18}, {14, 18}, {17, 22}, {17, 22}, {10, 12}, {5, 7}};

    /** 0 .. n-1 (0 when n is not positive). */
    public static int random(int n) {
        return n <= 0 ? 0 : (rand.nextInt() >>> 1) % n;
    }

    /** min .. max, both included. */
    public static int randomBetween(int min, int max) {
        return min + random(max - min + 1);
    }

    /** a in thousandths of a turn (250 = 90 degrees); result scaled by 1000. */
    public static int sin(int a) {
        return (int) Math.floor(Math.sin(a * Math.PI / 500) * 1000 + 0.5);
    }

    public static int cos(int a) {
        return (int) Math.floor(Math.cos(a * Math.PI / 500) * 1000 + 0.5);
    }

    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Box boxA of a's current frame against box boxB of b's, at their stored positions. */
    public static boolean hitTest(Effect a, Effect b, int boxA, int boxB) {
        if (a == null || b == null) {
            return false;
        }
        short[] p = a.getBox(boxA);
        short[] q = b.getBox(boxB);
        return p != null && q != null && overlaps(a.getX() + p[0], a.getY() + p[1], p[2], p[3], b.getX() + q[0], b.getY() + q[1], q[2], q[3]);
    }

    /** Side of the smallest square grid holding count items. */
    public static int gridCols(int count) {
        int n = 1;
        while (n * n < count) {
            n++;
        }
        return n;
    }

    public static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int from = 0;
        int at;
        while ((at = s.indexOf(sep, from)) >= 0) {
            parts.addElement(s.substring(from, at));
            from = at + 1;
        }
        parts.addElement(s.substring(from));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    public static short[] toShorts(String[] s) {
        short[] out = new short[s.length];
        for (int i = 0; i < s.length; i++) {
            out[i] = (short) Integer.parseInt(s[i].trim());
        }
        return out;
    }

    public static int[] pushInt(int[] a, int v) {
        int n = a == null ? 0 : a.length;
        int[] out = new int[n + 1];
        if (n > 0) {
            System.arraycopy(a, 0, out, 0, n);
        }
        out[n] = v;
        return out;
    }

    public static int[] removeAt(int[] a, int idx) {
        int[] out = new int[a.length - 1];
        System.arraycopy(a, 0, out, 0, idx);
        System.arraycopy(a, idx + 1, out, idx, a.length - idx - 1);
        return out;
    }

    public static String[] readRecord(ResourceDb db, String key) {
        return db == null ? null : db.getRecord(key);
    }

    public static String[] extractColumn(ResourceDb db, int col) {
        return db == null ? new String[0] : db.getColumn(col);
    }

    /** Stops every running script except keep. */
    public static void stopScripts(DataReader keep) {
        SceneManager.stopOthers(keep);
    }

    /** Forgets the cached wrapping and the scroll position. */
    public static void reset() {
        wrappedText = null;
        wrapped = null;
        resetScroll();
    }

    // ---- digit fonts ----

    public static void drawSmallNumber(int font, String s, int x, int y, int layer) {
        drawText(font, s, x, y, FONT_CELLS[font][0], FONT_CELLS[font][1], layer);
    }

    /** x is the right edge. */
    public static void drawNumber(int font, String s, int x, int y, int layer) {
        drawTextRight(font, s, x, y, FONT_CELLS[font][0], FONT_CELLS[font][1], layer);
    }

    public static void drawTextRight(int font, String s, int x, int y, int cellW, int cellH, int layer) {
        drawText(font, s, x - s.length() * cellW, y, cellW, cellH, layer);
    }

    /** Digits and '/', '+', '-' in cells of cellW x cellH; the system font when the image is missing. */
    public static void drawText(int font, String s, int x, int y, int cellW, int cellH, int layer) {
        for (int i = 0; i < s.length(); i++) {
            int cell = FONT_CHARS.indexOf(s.charAt(i));
            if (cell >= 0) {
                drawCell(FONT_IMAGE + font, cell, font == 1 ? 0x00FF00 : font == 2 ? 0xFF4040 : 0xFFFFFF, x + i * cellW, y, cellW, cellH, layer);
            }
        }
    }

    public static void drawDigit(int img, int digit, int x, int y, int cellW, int cellH, int layer) {
        drawCell(img, digit, 0xFFFFFF, x, y, cellW, cellH, layer);
    }

    private static void drawCell(int img, int cell, int color, int x, int y, int cellW, int cellH, int layer) {
        Image image = ResourceLoader.loadImage(img);
        if (image != null) {
            ResourceLoader.drawImageRegion(image, x, y, cell * cellW, 0, cellW, cellH, 20, 0, layer);
        } else {
            ResourceLoader.drawString(FONT_CHARS.substring(cell, cell + 1), x + cellW / 2, y, 17, color, layer);
        }
    }

    // ---- wrapped text ----

    /** Appends s wrapped to width (firstWidth for the first line) to out; "/n" breaks a line. */
    public static void wrapText(String s, Font font, int firstWidth, int width, Vector out) {
        int start = 0;
        int w = 0;
        int limit = firstWidth;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n' || c == '/' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                out.addElement(s.substring(start, i));
                i += c == '\n' ? 0 : 1;
                start = i + 1;
                w = 0;
                limit = width;
                continue;
            }
            int cw = font.charWidth(c);
            if (w + cw > limit && i > start) {
                out.addElement(s.substring(start, i));
                start = i;
                w = 0;
                limit = width;
            }
            w += cw;
        }
        out.addElement(s.substring(start));
    }

    public static void wrapText(String s, int width, Vector out) {
        wrapText(s, Game.font, width, width, out);
    }

    private static Vector wrap(String s, int width) {
        if (!s.equals(wrappedText) || width != wrappedWidth) {
            wrapped = new Vector();
            wrapText(s, Game.font, width, width, wrapped);
            wrappedText = s;
            wrappedWidth = width;
        }
        return wrapped;
    }

    private static void drawLines(Vector lines, int first, int x, int y, int h, int anchor, int color, int layer) {
        int lh = Game.fontHeight + 1;
        for (int i = first; i < lines.size() && (i - first + 1) * lh <= h; i++) {
            ResourceLoader.drawString((String) lines.elementAt(i), x, y + (i - first) * lh, anchor, color, layer);
        }
    }

    /** s wrapped to width, one line under the other from y; the anchor places each line. */
    public static void drawCenteredText(String s, int x, int y, int width, int anchor, int color) {
        drawLines(wrap(s, width), 0, x, y, Integer.MAX_VALUE, anchor, color, 2000);
    }

    /** As drawCenteredText, showing only the lines that fit in h. */
    public static void drawText(String s, int x, int y, int w, int h, int anchor, int color) {
        drawLines(wrap(s, w), 0, x, y, h, anchor, color, 2000);
    }

    /** Wrapped text shown from the scroll line; fromTop scrolls back to line 0 first. */
    public static void drawWrapped(String s, int x, int y, int w, int h, int anchor, int color, boolean fromTop, int layer) {
        Vector lines = wrap(s, w);
        int lh = Game.fontHeight + 1;
        if (fromTop) {
            resetScroll();
        }
        lineCount = lines.size();
        textHeight = lineCount * lh;
        visibleCount = Math.max(1, h / lh);
        scroll = Math.max(0, Math.min(scroll, lineCount - visibleCount));
        drawLines(lines, scroll, x, y, h, anchor, color, layer);
    }

    /** First visible line of the scrolling text (0 = top). */
    public static int scrollLine() {
        return scroll;
    }

    /** Positive d scrolls toward line 0, negative d further down. */
    public static void scrollBy(int d) {
        scroll = Math.max(0, scroll - d);
    }

    public static int visibleLines() {
        return visibleCount;
    }

    public static void resetScroll() {
        scroll = 0;
    }

    /** A frame in border around (x, y, w, h), filled with fill unless fill is -1. */
    public static void drawBar(int x, int y, int w, int h, int border, int fill) {
        if (fill != -1) {
            ResourceLoader.fillRect((byte) 1, x, y, w, h, true, 0, fill, 2000);
        }
        ResourceLoader.fillRect((byte) 1, x, y, w, h, false, 0, border, 2000);
    }
}
