package unnamed;

/**
 * A sprite on the map. posX/posY is the foot point (bottom centre): the box spans
 * posX - width/2 .. posX + width/2 across and posY - height .. posY down.
 * team tags the kind of object: 1 Npc2, 2 Npc, 3 player, 5 enemy, 6 overlay, 7 skill piece.
 */
public class Actor {
    public GameScene scene;
    public short posX;
    public short posY;
    public Effect sprite;
    public byte team;
    public short id;
    public short width = 20;
    public short height = 10;
    // 0 up, 1 down, 2 left, 3 right
    public byte direction;
    public boolean alive = true;
    // true: passes through and never blocks
    public boolean passThrough;
    public byte stun;
    public byte delay;
    public boolean ignoreTiles;
    // set by GameScene.moveActor: false when the last move was stopped, blockSide tells where
    public boolean canMove;
    public byte blockSide;
    public byte layer;
    // false: GameScene.updateActors skips the actor altogether
    public boolean active = true;
    public boolean visible = true;
    public boolean hidden;
    public boolean inScene;
    public boolean removed;
    public boolean flipped;
    // with useSortY, sortY is the y used for the draw order instead of posY
    public boolean useSortY;
    public short sortY;
    public short targetX;
    public short targetY;
    public short targetId = -1;
    public boolean hasTarget;
    public byte phase;
    // bullets and skill pieces
    public byte state;
    public short skillId;
    public short velX;
    public short velY;
    public short life;
    public short timer;
    public short lifetime;
    public boolean persistent;
    public byte hitCount;
    public short attackPower;
    public short attackBonus;
    public short attackLevel;
    public short dodge;

    public Actor(GameScene scene) {
        this.scene = scene;
    }

    public void setPosition(int x, int y) {
        posX = (short) x;
        posY = (short) y;
    }

    public void playAction(int action) {
        if (sprite != null) {
            sprite.setAction(action);
        }
    }

    public void setFrame(int frame) {
        sprite.setFrame(frame);
    }

    public int getFrame() {
        return sprite.getFrame();
    }

    // Control is GameScene.controlEnabled (the player's keys) and allowAttacks (enemies); unlike active,
    // this never stops the update, so a scripted walk runs on while control is away.
    public void setEnabled(boolean enabled) {
    }

    public void setDuration(int duration) {
        lifetime = (short) duration;
    }

    public void setTarget(int x, int y) {
        targetX = (short) x;
        targetY = (short) y;
    }

    // tile under the foot point; the inverse of (x * 16 + 8, (y + 1) * 16)
    public int getMapX() {
        return posX / 16;
    }

    public int getMapY() {
        return (posY - 1) / 16;
    }

    public void update() {
        if (sprite != null) {
            sprite.update();
        }
    }

    // draws on the given layer instead of the one from the position
    public void drawOnLayer(int x, int y, short layer) {
        if (sprite != null) {
            sprite.draw(x, y, layer);
        }
    }

    // x and y are screen coordinates of the foot point
    public void render(int x, int y) {
        if (sprite != null && !hidden) {
            sprite.draw(x, y, useSortY ? y + sortY - posY : y);
        }
    }
}
