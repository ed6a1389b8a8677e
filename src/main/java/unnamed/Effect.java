package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animated sprite: actions (animations), each a list of frames cut from one image.
 * The .sprite file is UTF-8 text, one statement per line, '#' starts a comment line:
 * <pre>
 * action                                 starts the next action (0, 1, ...)
 * f sx sy w h dx dy t [bx by bw bh [ax ay aw ah]]
 *                                        adds a frame to it: image region (sx, sy, w, h) drawn
 *                                        with its top-left at origin + (dx, dy) for t updates,
 *                                        then the body box and the attack box relative to the
 *                                        origin (the foot point); '-' or a 0 width: no box
 * f*n ...                                adds n such frames
 * </pre>
 * A missing file gives one blank 1-frame action. Actions loop; a completed run sets isFinished
 * (playMode 2 holds the last frame instead).
 */
public class Effect {
    private static final int SX = 0, SY = 1, W = 2, H = 3, DX = 4, DY = 5, TICKS = 6, BOX = 7;
    // frames[action][frame] = {sx, sy, w, h, dx, dy, ticks, body box (4), attack box (4)}
    private short[][][] frames;
    private Image image;
    private int action;
    private int frame;
    private int tick;
    private boolean finished;
    private boolean runEnded;
    private int x;
    private int y;
    private int speedX;
    private int speedY;
    private int palette;
    /** Depth added to the y passed to draw(x, y). */
    public int layer;
    public int playMode;
    public boolean visible = true;
    public int id;
    /** When set, frames are cut from image id imageId instead of the sprite's own image. */
    public int imageId;
    public String sheetName;
    public String imageName;

    Effect(String name, String text) {
        sheetName = name;
        Vector actions = new Vector();
        Vector current = null;
        String[] lines = Collision.split(text == null ? "" : text, '\n');
        for (int l = 0; l < lines.length; l++) {
            String[] t = Collision.split(lines[l].trim(), ' ');
            if (t[0].equals("action")) {
                current = new Vector();
                actions.addElement(current);
            } else if (t[0].startsWith("f") && current != null) {
                short[] f = new short[BOX + 8];
                for (int i = 1, k = 0; i < t.length && k < f.length; i++) {
                    if (t[i].length() > 0) {
                        f[k++] = t[i].equals("-") ? 0 : Short.parseShort(t[i]);
                    }
                }
                for (int n = t[0].length() > 2 ? Integer.parseInt(t[0].substring(2)) : 1; n > 0; n--) {
                    current.addElement(f);
                }
            }
        }
        if (actions.isEmpty()) {
            frames = new short[][][]{{{0, 0, 24, 40, -12, -40, 1, -12, -40, 24, 40, 0, 0, 0, 0}}};
        } else {
            frames = new short[actions.size()][][];
            for (int i = 0; i < frames.length; i++) {
                Vector v = (Vector) actions.elementAt(i);
                frames[i] = new short[v.size()][];
                v.copyInto(frames[i]);
            }
        }
    }

    /** A new instance sharing src's animation, drawn from the image at imagePath. */
    Effect(Effect src, String imagePath) {
        frames = src.frames;
        sheetName = src.sheetName;
        imageName = imagePath;
        image = ResourceLoader.loadImage(imagePath);
    }

    private short[] current() {
        short[][] fs = frames[action];
        return fs.length == 0 ? null : fs[Math.min(frame, fs.length - 1)];
    }

    /** Advances the animation one tick and moves by the speed. */
    public void update() {
        x += speedX;
        y += speedY;
        runEnded = false;
        short[] f = current();
        if (f == null || finished && playMode == 2 || ++tick < f[TICKS]) {
            return;
        }
        tick = 0;
        if (frame + 1 < frames[action].length) {
            frame++;
        } else {
            finished = true;
            runEnded = true;
            if (playMode != 2) {
                frame = 0;
            }
        }
    }

    /** True once the current action has played to its end. */
    public boolean isFinished() {
        return finished;
    }

    /** True when the last update completed a run of the action. */
    public boolean justFinished() {
        return runEnded;
    }

    /** Switches to action a (restarting it) unless it is already playing. */
    public void setAction(int a) {
        if (a != action && a >= 0 && a < frames.length) {
            action = a;
            frame = 0;
            tick = 0;
            finished = false;
        }
    }

    public int getAction() {
        return action;
    }

    public int getActionCount() {
        return frames.length;
    }

    public void setFrame(int f) {
        frame = Math.max(0, Math.min(f, frames[action].length - 1));
        tick = 0;
    }

    public int getFrame() {
        return frame;
    }

    public int getFrameCount() {
        return frames[action].length;
    }

    public void setPalette(int p) {
        palette = p;
    }

    public int getPaletteIndex() {
        return palette;
    }

    public void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public void setSpeed(int vx, int vy) {
        speedX = vx;
        speedY = vy;
    }

    /** Puts the sprite on layer l and draws it there, at its position, for this frame. */
    public void setLayer(int l) {
        layer = l;
        paintFrame(x, y, l, false);
    }

    /** Draws the current frame with its origin at screen (px, py) on layer z; keeps (px, py). */
    public void draw(int px, int py, int z) {
        paintFrame(px, py, z, false);
    }

    public void draw(int px, int py) {
        paintFrame(px, py, py + layer, false);
    }

    /** As draw(px, py), mirrored left to right when mirror is set. */
    public void draw(int px, int py, boolean mirror) {
        paintFrame(px, py, py + layer, mirror);
    }

    private void paintFrame(int px, int py, int z, boolean mirror) {
        x = px;
        y = py;
        short[] f = current();
        if (!visible || f == null) {
            return;
        }
        int left = mirror ? px - f[DX] - f[W] : px + f[DX];
        ResourceLoader.drawImageRegion(imageId != 0 ? ResourceLoader.loadImage(imageId) : image, left, py + f[DY], f[SX], f[SY], f[W], f[H], Graphics.TOP | Graphics.LEFT,
                mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, z);
    }

    /** Box b (0 body, 1 attack) of the current frame as {dx, dy, w, h}, or null. */
    public short[] getBox(int b) {
        short[] f = current();
        int at = BOX + 4 * b;
        if (f == null || b < 0 || b > 1 || f[at + 2] == 0) {
            return null;
        }
        return new short[]{f[at], f[at + 1], f[at + 2], f[at + 3]};
    }

    public short[] getBounds() {
        return getBox(0);
    }

    public boolean collides(Effect other) {
        return Collision.hitTest(this, other, 0, 0);
    }

    public boolean collidesRect(int b, int rx, int ry, int rw, int rh) {
        short[] box = getBox(b);
        return box != null && Collision.overlaps(x + box[0], y + box[1], box[2], box[3], rx, ry, rw, rh);
    }

    public int getHeight() {
        short[] f = current();
        return f == null ? 0 : f[H];
    }

    public int width() {
        short[] f = current();
        return f == null ? 0 : f[W];
    }
}
