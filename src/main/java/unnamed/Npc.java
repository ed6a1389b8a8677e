package unnamed;

/**
 * A scripted map object (team 2): box, building, prop, fire tile, breakable, timed cartoon.
 * type: 0 inert (touching runs scriptName), 2 box (broken by hits, then runs scriptName),
 * 5 moves to targetX/targetY, 6 temporary cartoon (life runs), 7 delayed activation,
 * 9/10 breakable (hits).
 */
public class Npc extends Actor {
    public static String[] boxSprites = {"/map/box"};
    public static String[] boxImages = {"/map/box"};
    public byte type;
    public String scriptName;
    public byte speedX;
    public byte speedY;
    public byte hits;
    public short startX;
    public short startY;
    // 0 loops the sprite, any other value plays it once and holds the last frame
    public byte actionMode;
    public byte frames;

    public Npc(GameScene scene, int id) {
        super(scene);
        this.id = (short) id;
        team = 2;
    }

    public void setMode(int mode) {
        actionMode = (byte) mode;
    }

    public int getAction() {
        return sprite.getAction();
    }

    public void update() {
        if (sprite != null && (actionMode == 0 || !sprite.isFinished())) {
            sprite.update();
        }
    }
}
