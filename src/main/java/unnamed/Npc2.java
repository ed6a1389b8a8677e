package unnamed;

import java.util.Vector;

/**
 * A character that talks or walks (team 1); Fighter builds on it. action: 0 idle, 1 walk one
 * step in direction (the rest are Fighter's). Scripted moves (moveTo, routes, wandering) walk
 * through a list of points and release the waiting script on arrival.
 */
public class Npc2 extends Actor {
    // sprite actions for directions 0 up, 1 down, 2 left, 3 right: stand, then walk at +4
    private static final byte[] DIR_ACTIONS = {2, 0, 1, 3};
    public byte action;
    public String label;
    public short defense;
    public short homeX;
    public short homeY;
    public byte stepX = 4;
    public byte stepY = 4;
    public boolean elite;
    public short offsetX;
    public short offsetY;
    public short bodyHeight;
    public byte chargeCount;
    public boolean effectAlive;
    public boolean flagA;
    public byte frame;
    public boolean blocked;
    public boolean locked;
    public boolean done;
    public boolean flying;
    public boolean followDirection = true;
    public byte reachX = 6;
    public byte reachY = 6;
    public short health;
    public boolean skillFinished;
    public boolean finished;
    public short dodgeRate;
    // talking and wandering
    public boolean hasScript;
    public Vector saunterLoops = new Vector();
    public byte[] saunterPauses = new byte[0];
    public Effect bubbleSprite;
    public Effect look;
    public byte talkRange;
    public byte alertRange;
    public byte sightRange;
    public boolean layoutOn;
    public short layoutIndex = -1;
    // enemy state kept for GameScene's AI
    public boolean awake;
    public byte deathTimer;
    public boolean canTarget = true;
    public byte hurtState;
    public byte attackMode;
    public byte attackPhase;
    public boolean defeated;
    public byte defeatedCount;
    public boolean moveRequested;
    public short idleTicks;
    public byte pendingDirection;
    public boolean steering;
    public short baseCooldown;
    public byte bossState;
    public byte bossPhase;
    // draw layer while a skill runs (setDepth), 0 = by position
    public short depth;
    private boolean walked;
    private short flashTicks;
    // pixel points still to walk, two entries each
    private int[] route;
    private int routeIndex;
    private int routeDirection = -1;
    private int speedX;
    private int speedY;
    private DataReader waiting;
    private int saunterWait;

    public Npc2(GameScene scene) {
        super(scene);
        team = 1;
    }

    public void setName(String name) {
        label = name;
    }

    public void changeAction(int action) {
        this.action = (byte) action;
    }

    // back to idle; stand replays the standing animation for the direction
    public void resetAction(boolean stand) {
        action = 0;
        depth = 0;
        if (stand) {
            playAction(DIR_ACTIONS[direction & 3]);
        }
    }

    public void setDepth(int depth) {
        this.depth = (short) depth;
    }

    // GameScene.stopPlayerWalk calls it after a handled key, on an idle frame and before a dialog: a walk
    // step not taken yet is dropped and the character stands; it stays drawn
    public void setWalking(boolean walking) {
        if (!walking && action == 1) {
            resetAction(true);
        }
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    public void setSpeed(int x, int y) {
        stepX = (byte) x;
        stepY = (byte) y;
    }

    // walks to pixel (x, y) at (sx, sy) per tick on the given layer; reader waits for the arrival
    public void moveTo(int layer, int sx, int sy, int x, int y, DataReader reader) {
        this.layer = (byte) layer;
        startRoute(new int[] {x, y}, sx, sy, -1, reader);
    }

    public void moveTo(int layer, int x, int y, DataReader reader) {
        moveTo(layer, stepX, stepY, x, y, reader);
    }

    /**
     * Walks the tile points of the route resource (one "x,y" per line), backwards when not
     * forward, then faces direction (-1 keeps it). With wait the reader waits for the end.
     */
    public void setRoute(DataReader reader, String path, int direction, boolean wait, boolean forward) {
        String[] lines = Collision.split(ResourceLoader.readText(path).trim(), '\n');
        int[] points = new int[lines.length * 2];
        for (int i = 0; i < lines.length; i++) {
            String[] xy = Collision.split(lines[i].trim(), ',');
            int k = (forward ? i : lines.length - 1 - i) * 2;
            points[k] = Integer.parseInt(xy[0].trim()) * 16 + 8;
            points[k + 1] = (Integer.parseInt(xy[1].trim()) + 1) * 16;
        }
        followDirection = true;
        startRoute(points, stepX, stepY, direction, wait ? reader : null);
    }

    /** Adds a wander loop: script name, pause in ticks at each point, tile points x,y,x,y... */
    public void setSaunter(String script, int pause, byte[] points) {
        saunterLoops.addElement(script);
        saunterLoops.addElement(points);
        byte[] pauses = new byte[saunterPauses.length + 1];
        System.arraycopy(saunterPauses, 0, pauses, 0, saunterPauses.length);
        pauses[saunterPauses.length] = (byte) pause;
        saunterPauses = pauses;
        if (!hasScript) {
            homeX = posX;
            homeY = posY;
        }
        hasScript = true;
        saunterWait = 0;
    }

    public void setFlag(boolean flag) {
        hasScript = flag;
        saunterLoops = new Vector();
        saunterPauses = new byte[0];
    }

    public void setBubble(Effect bubble, int action) {
        bubbleSprite = bubble;
        if (bubble != null) {
            bubble.setAction(action);
        }
    }

    public void setLook(Effect look, int action, int frame) {
        this.look = look;
        if (look != null) {
            look.setAction(action);
            if (frame >= 0) {
                look.setFrame(frame);
            }
        }
    }

    public void flash(int ticks, boolean on) {
        flashTicks = (short) (on ? ticks : 0);
    }

    // runs this character's script (its label names it) at the given label
    public boolean enterLabel(String name) {
        DataReader reader = label == null ? null : ResourceLoader.loadScript(label);
        if (reader == null) {
            return false;
        }
        reader.runLabel(name);
        return true;
    }

    public void updateEffects() {
        if (flagA && sprite != null) {
            sprite.setAction(frame);
        }
    }

    private void startRoute(int[] points, int sx, int sy, int direction, DataReader reader) {
        if (waiting != null) {
            waiting.setDone(true);
        }
        route = points;
        routeIndex = 0;
        routeDirection = direction;
        speedX = Math.max(sx, 1);
        speedY = Math.max(sy, 1);
        waiting = reader;
        if (reader != null) {
            reader.setDone(false);
        }
    }

    private void walkRoute() {
        int tx = route[routeIndex];
        int ty = route[routeIndex + 1];
        int dx = tx - posX;
        int dy = ty - posY;
        if (followDirection) {
            if (dx != 0) {
                direction = (byte) (dx < 0 ? 2 : 3);
            } else if (dy != 0) {
                direction = (byte) (dy < 0 ? 0 : 1);
            }
        }
        playWalk();
        setPosition(posX + Math.max(-speedX, Math.min(speedX, dx)), posY + Math.max(-speedY, Math.min(speedY, dy)));
        if (posX == tx && posY == ty) {
            routeIndex += 2;
            if (routeIndex >= route.length) {
                route = null;
                if (routeDirection >= 0) {
                    direction = (byte) routeDirection;
                }
                resetAction(true);
                if (waiting != null) {
                    waiting.setDone(true);
                    waiting = null;
                }
            }
        }
    }

    private void playWalk() {
        int walk = DIR_ACTIONS[direction & 3] + 4;
        if (sprite != null && sprite.getAction() != walk) {
            playAction(walk);
        }
    }

    public void update() {
        if (flashTicks > 0) {
            flashTicks--;
        }
        // set when a damage area takes the last hp: the death (action 5) starts when it runs out
        if (deathTimer > 0 && --deathTimer == 0) {
            action = 5;
        }
        if (route != null) {
            walkRoute();
        } else if (action == 1) {
            // one step per request: the action goes back to idle until walking is asked again
            playWalk();
            int dx = direction == 2 ? -stepX : direction == 3 ? stepX : 0;
            int dy = direction == 0 ? -stepY : direction == 1 ? stepY : 0;
            scene.moveActor(this, dx, dy, true);
            blocked = !canMove;
            action = 0;
            walked = true;
        } else if (walked && action == 0) {
            walked = false;
            resetAction(true);
        } else if (hasScript && saunterPauses.length > 0 && action == 0 && ++saunterWait > saunterPauses[0]) {
            // wander: walk the first loop's tile points, then pause again
            byte[] points = (byte[]) saunterLoops.elementAt(1);
            int[] path = new int[points.length / 2 * 2];
            for (int i = 0; i + 1 < points.length; i += 2) {
                path[i] = points[i] * 16 + 8;
                path[i + 1] = (points[i + 1] + 1) * 16;
            }
            saunterWait = 0;
            if (path.length > 0) {
                startRoute(path, stepX, stepY, -1, null);
            }
        }
        super.update();
        if (look != null) {
            look.update();
        }
        if (bubbleSprite != null) {
            bubbleSprite.update();
        }
    }

    public void render(int x, int y) {
        if (flashTicks % 2 == 1) {
            return;
        }
        if (depth != 0 || flipped) {
            if (sprite != null && !hidden) {
                sprite.draw(x, y, depth != 0 ? depth : offsetY);
            }
        } else {
            super.render(x, y);
        }
        int top = y - (sprite == null ? 0 : sprite.getHeight());
        if (look != null) {
            look.draw(x, top, 2000);
        }
        if (bubbleSprite != null) {
            bubbleSprite.draw(x, top - 2, 2000);
        }
    }
}
