package unnamed;

import java.util.Vector;

// Part 2 of 12 of the GameScene class: collision tests, movement, key handling,
// pickups and map triggers. Members it uses that are not declared here come from
// the other parts of the class or from its superclass.
public class GameScene extends BaseCanvas implements Damageable, Callback {
    public static GameMap camera;
    public static byte DEFAULT_SPEED = 10;
    public static DataReader currentScript;
    public static Actor[] sprites;
    public static Fighter player;
    private static Vector effectList = new Vector<>();
    public static Vector enemies = new Vector<>();
    private static Vector bulletList = new Vector<>();
    private static Vector arrows = new Vector<>();
    private static Vector tempList = new Vector<>();
    public static Vector animList = new Vector<>();
    public static byte gameState;
    private static DataReader activeNpc;
    private static DataReader activeDialog2;
    private static String mapKey;
    private static short boxId;
    public static boolean busy;
    public static boolean animating = true;
    private static Vector blockList = new Vector<>();
    // edges of the last blocking area found, used to stop a mover against it
    private static short[] blockBounds = null;
    static short minX;
    static short minY;
    static short maxX;
    static short maxY;
    static short boundLeft;
    static short boundTop;
    static short boundRight;
    static short boundBottom;
    Effect collisionMap;
    public byte direction;
    public byte effectFrame;
    public static boolean canKeyOne = true;
    public static boolean canFly = true;
    public static boolean canFly2;
    public static boolean optionsPaused;
    public static boolean canKeyKill = true;
    public static short killCount;
    public static boolean shopFree;
    static boolean numberMode;
    static Vector numberCodes;
    boolean[] flags;
    static DataReader pendingScene;
    boolean sceneReady;
    boolean paused2;
    public static Vector history = new Vector<>();
    public static SkillEffect activeEffects;
    public static Actor focusTarget;
    public static Npc2 activeDialog;
    public static short currentNpcId;
    static boolean jumpPending;
    static String lastKey = "";
    public static boolean active = true;
    /**
     * Indexed by facing 0 to 3; each pair is the top-left of the 10 by 10 box used by attack
     * auto-facing.
     */
    public static short[][] spawnPoints = new short[4][2];
    private byte hintTimer2;
    static Fighter attacker;
    public static boolean autoWalk;
    static boolean bossMode;
    public static String mapTitle = "地图";
    public static boolean escapeMode;
    public static byte escapeStep;
    public static boolean cacheLoaded;

    /**
     * Returns true when nothing in the list blocks the rectangle and false on the first hit, after
     * writing blockBounds as top, bottom, left, right. Scanning runs from the end, so the last
     * matching entry wins. Only alive actors that are not solid, or are stunned, are tested.
     */
    public static boolean collides(boolean flag, int rx, int ry, int rw, int rh, Vector list) {
        int size = list.size();
        Object placeholder = null;
        for (int idx = size - 1; idx >= 0; idx--) {
            Actor b1 = (Actor) list.elementAt(idx);
            if (b1.alive && (!b1.solid || b1.stun != 0)) {
                short x = b1.x;
                short y = b1.y;
                // Fighters not in state 0, in mode 5 or 6, or flying never block.
                if (b1.kind == 5) {
                    Fighter d1 = (Fighter) b1;
                    if (d1.state != 0 || d1.mode == 5 || d1.mode == 6 || d1.flying) continue;
                } else if (b1.kind == 6) {
                    // Kind 6 is tested by each box of its current pose, offsets from x and y,
                    // instead of its own box; it is skipped while delay is above zero, and the box
                    // list ends at null.
                    if (b1.delay > 0) continue;
                    short[] box;
                    for (int boxIdx = 0; (box = b1.pose.getBox(boxIdx)) != null; boxIdx++) {
                        if (!Collision.overlaps(b1.x + box[0], b1.y + box[1], box[2], box[3], rx, ry, rw, rh)) continue;
                        blockBounds[0] = (short)(b1.y + box[1] - 1);
                        blockBounds[1] = (short)(b1.y + box[1] + box[3] + 1);
                        blockBounds[2] = (short)(b1.x + box[0] - 1);
                        blockBounds[3] = (short)(b1.x + box[0] + box[2] + 1);
                        return false;
                    }
                    continue;
                }
                // Other kinds use a foot-anchored box: x is the horizontal centre and y the bottom
                // edge.
                if (Collision.overlaps(rx, ry, rw, rh, x - b1.width / 2, y - b1.height, b1.width, b1.height)) {
                    // With flag set the hit actor becomes focusTarget, which enterTarget later
                    // consumes.
                    if (flag) {
                        focusTarget = b1;
                    }
                    blockBounds[0] = (short)(b1.y - b1.height - 3);
                    blockBounds[1] = (short)(b1.y + 2);
                    blockBounds[2] = (short)(b1.x - b1.width / 2 - 1);
                    blockBounds[3] = (short)(b1.x + b1.width / 2 + 2);
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isWalkable(int x, int y) {
        if (x >= minX && x < maxX && y >= minY && y < maxY) {
            if (!GameScene.isTileFree(x / 16, y / 16)) {
                return false;
            }
            return true;
        }
        // Outside the area the edges are written swapped (maxY - 1 in the top slot, minX in the
        // right slot) so the stop formulas in moveWithCollision keep the mover inside: moving left
        // stops at minX + half width, moving up at minY + height.
        blockBounds[0] = (short)(maxY - 1);
        blockBounds[1] = minY;
        blockBounds[2] = maxX;
        blockBounds[3] = minX;
        return false;
    }

    public static boolean isFreeFor(int x, int y, Actor b1) {
        if (x < minX || x >= maxX || y < minY || y >= maxY) {
            blockBounds[0] = (short)(maxY - 1);
            blockBounds[1] = minY;
            blockBounds[2] = maxX;
            blockBounds[3] = minX;
            return false;
        }
        // The inner area applies only when boundRight and boundBottom are both above zero; zero
        // disables it.
        if (boundRight > 0 && boundBottom > 0 && (x < boundLeft || x >= boundRight || y < boundTop || y >= boundBottom)) {
            blockBounds[0] = (short)(boundBottom - 1);
            blockBounds[1] = boundTop;
            blockBounds[2] = boundRight;
            blockBounds[3] = boundLeft;
            return false;
        }
        // ignoreTiles skips only the tile test; both area checks still apply.
        if (b1.ignoreTiles) {
            return true;
        }
        return GameScene.isWalkable(x, y);
    }

    public static boolean boxesOverlap(Actor b1, Actor b2) {
        if (Collision.overlaps(b1.x - b1.width / 2, b1.y - b1.height, b1.width, b1.height, b2.x - b2.width / 2, b2.y - b2.height, b2.width, b2.height)) {
            return true;
        }
        return false;
    }

    /**
     * Takes tile coordinates (pixels / 16). Outside the map it returns false without writing
     * blockBounds, so a mover then stops against the edges written last.
     */
    public static boolean isTileFree(int x, int y) {
        if (x >= 0 && x < camera.width() && y >= 0 && y < camera.height()) {
            int layers = camera.layerCount();
            // Any layer can block: a closed cell, or any cell with height above zero while
            // GameMap.allowFlyOver is set. Null cells pass.
            for (int layer = 0; layer < layers; layer++) {
                MapCell cell = camera.cellAt(layer, x, y);
                if (cell != null) {
                    if (!cell.isOpen()) {
                        // Pixel edges of the tile; column 3 spans 48 to 64.
                        blockBounds[0] = (short)(y * 16 - 1);
                        blockBounds[1] = (short)((y + 1) * 16);
                        blockBounds[2] = (short)(x * 16);
                        blockBounds[3] = (short)((x + 1) * 16);
                        return false;
                    }
                    GameMap map = camera;
                    if (GameMap.allowFlyOver && cell.getHeight() > 0) {
                        blockBounds[0] = (short)(y * 16 - 1);
                        blockBounds[1] = (short)((y + 1) * 16);
                        blockBounds[2] = (short)(x * 16);
                        blockBounds[3] = (short)((x + 1) * 16);
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    public void update2() {
        // Input is read only while the player is alive, not in mode 7 or 4, not upgrading, and no
        // Npc2 dialog is open.
        if (player.hp > 0 && player.mode != 7 && player.mode != 4 && !player.upgrading && activeDialog == null) {
            if (numberCodes != null && !numberMode) {
                int size = numberCodes.size();
                byte hits = 0;
                boolean noKeys = game.hasNoKeys();
                int idx = size - 1;
                // Scans the codes from last to first and stops at the first held one. hits counts
                // codes passed on the way that were already flagged, so it equals size only when
                // every code is flagged and none is held this frame.
                while (idx >= 0) {
                    if (!game.hasKey((Integer) numberCodes.elementAt(idx))) {
                        if (flags[idx]) {
                            hits++;
                        }
                        idx--;
                        continue;
                    }
                    noKeys = true;
                    if (!flags[idx]) {
                        flags[idx] = true;
                        if (!sceneReady) {
                            resetPending();
                        }
                    }
                    break;
                }
                if (sceneReady && hits == size) {
                    resetPending();
                }
                // While paused2, a frame where keys are held but none of the codes is returns here
                // and all other input is ignored.
                if (paused2 && !noKeys) {
                    return;
                }
            }
            // The three keys address effectList entries 5, 3 and 4, which must be Npc objects; no
            // other key acts in boss mode.
            if (bossMode) {
                if (game.consumeKey(4)) {
                    ((Npc)effectList.elementAt(5)).setMode(1);
                    ((Npc)effectList.elementAt(5)).timer = 0;
                }
                if (game.consumeKey(8)) {
                    ((Npc)effectList.elementAt(3)).setMode(1);
                    ((Npc)effectList.elementAt(3)).timer = 0;
                }
                if (game.consumeKey(16)) {
                    ((Npc)effectList.elementAt(4)).setMode(1);
                    ((Npc)effectList.elementAt(4)).timer = 0;
                }
                return;
            }
            // Each branch returns, so at most one of these keys acts per frame. A consumed 2048 or
            // 4096 whose condition fails skips the rest of this chain and falls through to the
            // attack key.
            if (player.mode != 3) {
                if (game.consumeKey(4)) {
                    this.useItemSlot(0);
                    return;
                }
                if (game.consumeKey(16)) {
                    this.useItemSlot(1);
                    return;
                }
                if (game.consumeKey(256)) {
                    this.useItemSlot(2);
                    return;
                }
                if (game.consumeKey(1024)) {
                    this.useItemSlot(3);
                    return;
                }
                if (game.consumeKey(2048)) {
                    if (canKeyKill && animating) {
                        if (!shopFree && killCount <= 0) {
                            game.addDialog("\u53cb\u60c5\u63d0\u793a\uff1a\u8d2d\u4e70\u795e\u4e4b\u4e00\u51fb\uff0c\u8bf7\u5728\u5546\u57ce\u8d2d\u4e70", 2000, 500);
                        } else {
                            // killCount drops even when shopFree is set, so it can go below zero
                            // there.
                            --killCount;
                            SkillEffect skill = new SkillEffect(this, player);
                            skill.load(13);
                            activeEffects = skill;
                            player.setAction(3);
                            player.animStep = activeEffects.state;
                            if (activeEffects.xLevel > 0) {
                                player.startSkill(activeEffects.xLevel);
                                this.setQuake(true, -1728053248, false);
                                GameScene.setObjectsVisible(false);
                                busy = false;
                            }
                            // The cooldown is set even when xLevel is zero.
                            player.cooldown = 20;
                        }
                        GameScene.hideMap();
                        return;
                    }
                } else if (game.consumeKey(4096)) {
                    if (canKeyOne) {
                        if (!canFly2 && !optionsPaused) {
                            game.addDialog("\u53cb\u60c5\u63d0\u793a\uff1a\u5f00\u542f\u98de\u884c\u529f\u80fd\uff0c\u8bf7\u5728\u5546\u57ce\u8d2d\u4e70", 2000, 500);
                        } else if (canFly) {
                            this.setFlying(!player.flying, true);
                        } else {
                            game.addDialog("\u8be5\u5730\u56fe\u4e0d\u53ef\u98de\u884c", 2000, 500);
                        }
                        GameScene.hideMap();
                        return;
                    }
                } else {
                    if (game.consumeKey(262144)) {
                        game.showNoteScene();
                        game.noteScene.enterStore();
                        GameScene.hideMap();
                        return;
                    }
                    if (game.consumeKey(2)) {
                        game.showNoteScene();
                        game.noteScene.showCue(mapTitle);
                        GameScene.hideMap();
                        return;
                    }
                    if (game.consumeKey(524288)) {
                        GameScene.hideMap();
                        MenuCanvas.sendSmsNote("init");
                        return;
                    }
                }
            }
            if (game.consumeKey(131136)) {
                if (!animating || player.mode == 3) {
                    return;
                }
                // A press during an attack with comboIndex 1 or 2 sets animStep 100 and cooldown
                // 3; otherwise animStep jumps to the pose's frame count. A fresh attack starts at
                // step 0, combo 0, cooldown 6.
                if (player.mode == 2) {
                    if (player.comboIndex != 1 && player.comboIndex != 2) {
                        player.animStep = (byte)player.pose.getFrameCount();
                    } else {
                        player.animStep = 100;
                        player.cooldown = 3;
                    }
                } else {
                    player.animStep = 0;
                    player.comboIndex = 0;
                    player.cooldown = 6;
                }
                player.setAction(2);
                // Auto-facing runs only with no attacker and facing below 5. The first enemy
                // within either range decides; if one already overlaps the 10 by 10 box at
                // spawnPoints[facing], facing is kept.
                if (attacker == null && player.facing < 5) {
                    byte savedFacing = player.facing;
                    for (int idx = 0; idx < enemies.size(); ++idx) {
                        Fighter enemy = (Fighter)enemies.elementAt(idx);
                        if (enemy.state == 0 && enemy.mode != 5 && enemy.mode != 6 && !GameScene.isClear(enemy) && enemy.alive) {
                            if (Collision.overlaps(spawnPoints[player.facing][0], spawnPoints[player.facing][1], 10, 10, enemy.x - enemy.width / 2, enemy.y - enemy.height, enemy.width, enemy.height)) {
                                player.facing = savedFacing;
                                return;
                            }
                            // y - height / 2 is the vertical middle. On the same row and closer
                            // than 40 px: face 2 (left) or 3 (right); a gap within 2 px keeps the
                            // facing.
                            if (Math.abs(player.y - player.height / 2 - (enemy.y - enemy.height / 2)) < player.height / 2 + enemy.height / 2) {
                                if (Math.abs(player.x - enemy.x) < 40) {
                                    if (enemy.x - player.x <= -2) {
                                        player.facing = 2;
                                        return;
                                    }
                                    if (enemy.x - player.x > 2) {
                                        player.facing = 3;
                                    }
                                    return;
                                }
                            } else if (Math.abs(player.x - enemy.x) < enemy.width / 2 + player.width / 2
                                    && Math.abs(player.y - player.height / 2 - (enemy.y - enemy.height / 2)) < 40) {
                                if (enemy.y - player.y <= -2) {
                                    player.facing = 0;
                                    return;
                                }
                                if (enemy.y - player.y > 2) {
                                    player.facing = 1;
                                }
                                return;
                            }
                        }
                    }
                }
            } else if (game.hasKey(32800)) {
                // hasKey does not consume, so a held direction repeats setDirection and useSkill
                // every frame.
                player.setDirection(2);
                this.useSkill();
            } else if (game.hasKey(65664)) {
                player.setDirection(3);
                this.useSkill();
            } else if (game.hasKey(8200)) {
                player.setDirection(0);
                this.useSkill();
            } else if (game.hasKey(16896)) {
                player.setDirection(1);
                this.useSkill();
            } else {
                // nextState counts down once per idle frame and canDoubleMove stays true until it
                // reaches zero.
                if (player.nextState > 0) {
                    --player.nextState;
                    player.canDoubleMove = true;
                } else {
                    player.canDoubleMove = false;
                }
                if (escapeMode && player.mode == 1) {
                    if (escapeStep > 1) {
                        busy = false;
                    } else {
                        escapeStep = 0;
                    }
                }
                // Clears every key bit on an idle frame.
                game.keyState = 0;
                if (player.moveRequested) {
                    player.pendingMove = false;
                    player.setAction(3);
                } else {
                    GameScene.hideMap();
                }
            }
            return;
        }
    }

    public void showFlyEffect(Fighter fighter) {
        if (this.collisionMap == null) {
            // Loaded once; direction and position are taken only here, and later calls do nothing
            // until collisionMap is cleared.
            this.collisionMap = ResourceLoader.loadEffect("flyjq", "flyjq");
            this.direction = fighter.facing;
            this.effectFrame = 0;
            this.collisionMap.setDirection(this.direction);
            this.collisionMap.setPosition(fighter.x, fighter.y);
        }
    }

    private void useSkill() {
        if (player.mode == 1) {
            // escapeStep rises by one per call in mode 1, up to 5.
            escapeStep = (byte)(escapeStep + (escapeStep < 5 ? 1 : 0));
            this.interact();
        }
        // A pickup is tried in every mode; interact only in mode 1.
        this.pickUpItem(true);
    }

    private void setFlying(boolean flying, boolean immediate) {
        player.flying = flying;
        if (player.flying) {
            player.reachX = 10;
            player.reachY = 10;
            if (immediate) {
                player.startUpgrade();
            } else {
                player.setForm(player.flying);
                player.refreshBounds(true);
            }
        } else {
            // Landing is refused when the current spot is unwalkable or the body box is blocked;
            // the player stays flying. Reach is 10 in flight and 6 on the ground, which sets the
            // frontPoint distance.
            if (immediate && (!GameScene.isWalkable(player.x, player.y) || !this.canMoveTo(player.x - player.width / 2, player.y - player.height, player.width, player.height, player))) {
                player.flying = true;
                return;
            }
            player.reachX = 6;
            player.reachY = 6;
            player.setForm(player.flying);
            player.refreshBounds(true);
        }
    }

    private void resetPending() {
        if (pendingScene != null) {
            pendingScene.setDone(true);
            pendingScene = null;
        }
        numberCodes = null;
        numberMode = false;
        GameScene.restoreDimState();
    }

    private boolean pickUpItem(boolean flag) {
        int size = history.size();
        // While the newest message is the notice this method posts when adding fails, no pickup is
        // tried until another message arrives.
        if (size > 0 && ((String)history.elementAt(size - 1)).equals("\u7269\u54c1\u680f\u5df2\u6ee1")) {
            return false;
        }
        for (int idx = animList.size() - 1; idx >= 0; idx--) {
            Enemy item = (Enemy)animList.elementAt(idx);
            // A 50 by 50 square centred on the player's x and y. The first item from the end that
            // can be added is taken; items that cannot be added post the notice and the scan goes
            // on.
            if (Collision.overlaps(player.x - 25, player.y - 25, 50, 50, item.x - item.width / 2, item.y - item.height, item.width, item.height)) {
                if (Enemy.addItem(item, 1)) {
                    this.startBoss(item, true);
                    this.removeEffect(item);
                    GameScene.addMessage(new StringBuffer().append("\u83b7\u5f97:").append(item.name).toString());
                    return true;
                }
                GameScene.addMessage("\u7269\u54c1\u680f\u5df2\u6ee1");
            }
        }
        return false;
    }

    public static void addMessage(String message) {
        // History holds 1 to 6 entries; the seventh call leaves only the new message.
        if (history.size() > 5) {
            history.removeAllElements();
        }
        history.addElement(message);
    }

    public void interact() {
        // Map triggers take priority over focusTarget.
        int[] target = this.frontPoint(player);
        if (this.handleTouch(target[0], target[1])) {
            GameScene.hideMap();
            return;
        }
        if (this.enterTarget()) {
            GameScene.hideMap();
            return;
        }
    }

    public int[] frontPoint(Fighter d1) {
        int[] target = new int[2];
        // A facing outside 0 to 3 returns {0, 0}.
        switch (d1.facing) {
            case 0: {
                target[0] = d1.x;
                target[1] = d1.y - d1.reachY;
                break;
            }
            case 1: {
                target[0] = d1.x;
                target[1] = d1.y + d1.reachY;
                break;
            }
            case 2: {
                target[0] = d1.x - d1.reachX;
                target[1] = d1.y;
                break;
            }
            case 3: {
                target[0] = d1.x + d1.reachX;
                target[1] = d1.y;
            }
        }
        return target;
    }

    private boolean enterTarget() {
        if (focusTarget != null) {
            if (focusTarget.kind == 2) {
                Npc npc = (Npc)focusTarget;
                // npcType 2 only clears the target and reports the touch as handled.
                if (npc.npcType == 2) {
                    focusTarget = null;
                    return true;
                }
                // With no script name, or when loading fails, this falls through and returns
                // false.
                if (npc.scriptName != null && !npc.scriptName.equals("") && (activeDialog2 = ResourceLoader.loadScript(npc.scriptName)) != null) {
                    this.resetState2();
                    boxId = npc.boxValue;
                    activeDialog2.runLabel("main");
                    focusTarget = null;
                    return true;
                }
            } else if (focusTarget.kind == 1) {
                Npc2 npc2 = (Npc2)focusTarget;
                if (!npc2.done) {
                    currentNpcId = npc2.npcId;
                    if (npc2.enterLabel("main")) {
                        this.resetState2();
                        activeDialog = (Npc2)focusTarget;
                        focusTarget = null;
                        return true;
                    }
                }
            }
            // focusTarget is cleared on every path.
            focusTarget = null;
        }
        return false;
    }

    public void moveWithCollision(Actor b1, int dx, int dy, boolean flag) {
        short x = b1.x;
        short y = b1.y;
        short w = b1.width;
        short hgt = b1.height;
        short halfW = (short)(w / 2);
        short top = (short)(y - hgt);
        int moved = 0;
        b1.canMove = true;
        // Horizontal movement is resolved first; the vertical pass then probes from the updated x.
        if (dx != 0) {
            while (moved < Math.abs(dx)) {
                // Each pass takes the whole remaining distance but never less than 4, so a 10 px
                // move is done in one pass and a 2 px move still advances 4.
                int step = Math.max(Math.abs(dx) - moved, 4);
                int backward = dx > 0 ? 0 : 1;
                int side = backward != 0 ? 2 : 3;
                // probeX is the point just past the leading side of the body after this step.
                int ahead = step + halfW;
                int probeX = x + (backward != 0 ? -ahead : ahead);
                if (!this.canMoveTo(x - halfW + (backward != 0 ? -step : step), top, w, hgt, b1)) {
                    // Moving left reads blockBounds[3] (the blocker's right edge) and moving right
                    // reads blockBounds[2] (its left edge), then offsets by half the width so the
                    // body's side rests on that edge. Example: width 20 moving right into a tile
                    // whose left edge is 48 stops at x = 38.
                    x = (short)(blockBounds[side ^ 1] + (backward != 0 ? (int)halfW : -halfW));
                    b1.canMove = false;
                    b1.blockSide = -1;
                    break;
                }
                int okX = 1;
                int okY = 1;
                short stopX = 0;
                // Two probes at the leading side, one at head height and one at the feet.
                // blockSide is 0 when only the feet are blocked, 1 when only the head is, -1 when
                // both are; in that case stopX comes from the feet probe's edges.
                if (!GameScene.isFreeFor(probeX, top, b1)) {
                    stopX = (short)(blockBounds[side ^ 1] + (backward != 0 ? (int)halfW : -halfW));
                    b1.canMove = false;
                    okX = 0;
                }
                if (!GameScene.isFreeFor(probeX, y, b1)) {
                    stopX = (short)(blockBounds[side ^ 1] + (backward != 0 ? (int)halfW : -halfW));
                    b1.canMove = false;
                    okY = 0;
                }
                if (!b1.canMove) {
                    if (okX != 0) {
                        b1.blockSide = 0;
                    } else if (okY != 0) {
                        b1.blockSide = 1;
                    } else {
                        b1.blockSide = -1;
                    }
                    x = stopX;
                    break;
                }
                if (b1.canMove) {
                    x += (short)(backward != 0 ? -step : step);
                    moved += Math.abs(step);
                }
            }
        }
        if (dy != 0) {
            int movedY = 0;
            while (movedY < Math.abs(dy)) {
                int step = Math.max(Math.abs(dy) - movedY, 4);
                int backward = dy > 0 ? 0 : 1;
                int side = backward != 0 ? 0 : 1;
                // Moving up reads blockBounds[1] (bottom edge) plus the height so the head stops
                // just below it; moving down reads blockBounds[0] (top edge) so the feet stop on
                // it.
                if (!this.canMoveTo(x - halfW, top + (backward != 0 ? -step : step), w, hgt, b1)) {
                    y = (short)(blockBounds[side ^ 1] + (backward != 0 ? hgt : (short)0));
                    b1.canMove = false;
                    b1.blockSide = -1;
                    break;
                }
                int okA = 1;
                int okB = 1;
                int okC = 1;
                short stopY = 0;
                // Probes at the centre x: below the feet when moving down, above the head when
                // moving up.
                if (!GameScene.isFreeFor(x, y + (backward != 0 ? -step - hgt : step), b1)) {
                    stopY = (short)(blockBounds[side ^ 1] + (backward != 0 ? hgt : (short)0));
                    b1.canMove = false;
                    okB = 0;
                }
                if (!b1.canMove) {
                    if (okA != 0 && okB != 0) {
                        b1.blockSide = 2;
                    } else if (okC != 0 && okB != 0) {
                        b1.blockSide = 3;
                    } else {
                        b1.blockSide = -1;
                    }
                    y = stopY;
                    break;
                }
                if (b1.canMove) {
                    y += (short)(backward != 0 ? -step : step);
                    movedY += Math.abs(step);
                }
            }
        }
        b1.setPosition(x, y);
    }

    public boolean handleTouch(int x, int y) {
        // A pending jump runs the mapKey label once and pre-empts the map triggers.
        if (jumpPending && activeNpc != null) {
            jumpPending = false;
            this.resetState2();
            activeNpc.runLabel(mapKey);
            return true;
        }
        if (gameState != 0) {
            int size = blockList.size();
            int lastB = -1;
            int lastA = -1;
            // blockList is flat groups of four: script key, tile x, tile y, label. The player's
            // body box is placed at the probe point; the first overlapping entry wins and returns
            // true even when its script fails to load.
            for (int idx = 0; idx < size; idx += 4) {
                int bx = ((Integer)blockList.elementAt(idx + 1)).intValue() * 16;
                int by = ((Integer)blockList.elementAt(idx + 2)).intValue() * 16;
                if (Collision.overlaps(x - player.width / 2, y - player.height, player.width, player.height, bx, by, 16, 16)) {
                    String key = (String)blockList.elementAt(idx);
                    // The script is reloaded only when the key changes or none is cached.
                    if (!lastKey.equals(key) || activeNpc == null) {
                        activeNpc = ResourceLoader.loadScript(key);
                        lastKey = key;
                    }
                    if (activeNpc != null) {
                        this.resetState2();
                        activeNpc.runLabel((String)blockList.elementAt(idx + 3));
                    }
                    return true;
                }
            }
        }
        return false;
    }
}
