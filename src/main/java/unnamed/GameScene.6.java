package unnamed;
import java.util.Vector;

public class GameScene extends BaseCanvas implements Damageable, Callback {
     private static final int DIR_UP   = 0;
     private static final int DIR_DOWN = 1;
     private static final int DIR_LEFT = 2;
     private static final int DIR_RIGHT= 3;

    public static Camera camera;
    public static byte DEFAULT_SPEED = 10;
    private static short storedValue;
    private static Actor currentActor;

     public static Actor sprites[];

    public static Fighter player;

    public static Vector actorList= new Vector();
    private static Vector effectList = new Vector();
    public static Vector enemies = new Vector();
    private static Vector bulletList = new Vector();
    private static Vector effects = new Vector();
    private static Vector arrows = new Vector();
    private static Vector tempList = new Vector();
    public static Vector animList = new Vector();

    public static byte gameState = 0;

    private static Pose activeNpc;
    private static Pose activeDialog2;
    public static Pose onExit;
    public static Pose pendingDialog;
    private static short boxId;
    public static boolean busy;
     public static boolean animating = true;

    private static Vector blockList = new Vector();
    private static short blockBounds[] = null;

    static Actor currentMap =  null;

     public static String[] musicFiles  = {
        "/music/dj.wav",
        "/music/zj.wav"
    };

     public static boolean autoHeal;
    public static boolean canFly = true;

    static Vector numberCodes;
    public static Vector history = new Vector();

    public static SkillEffect activeEffects;
    public static Actor focusTarget;
    public static Npc2 activeDialog;
    public static Npc activeEffect;

    static boolean jumpPending;
    public static boolean active = true;

    // set whenever an entity list changes
    public static boolean dirty2;
     public static boolean enemyDisabled = false;
    public static boolean continuanceActive;
    public static Vector continuanceRects;
    static Vector killedIds = new Vector();

    public static int frameCount = 0;
    private static byte fightStatus = 0;

     public static byte shakeAmount;
    public static short bossSpawnCount;
    public static int seed = 0;
     public static boolean allowAttacks = true;

    public static short anchorX;
    public static short anchorY  = 0;
    public static short countTarget=-1;
    public static short focusY = -1;
    public static Fighter cursorSprite;
     public static boolean canSave = true;
     public static boolean canLoad;

     private static Pose gameOverDialog;
    public int depth;
    private static String eventLog = "";
    private static byte fightCount = -1;
    static Vector cache = null;
     public static byte bonusOffset = 0;
    public static Effect bossSprite;

    public static short[][] spawnPoints = new short[4][2];

    public byte mode;

    public static boolean drawSunFlag;
    static Enemy[] particles = new Enemy[4];
    static Fighter attacker;
    public static boolean inTransition;
    public static boolean loading;
     public static boolean paused;
    static boolean bossMode;
    public static boolean dimOn;
    public static boolean musicPlaying;

     boolean deathScreen;
    boolean flagW;
    boolean flagX;
    boolean flagY;
    short missCount;
    short comboCount;

    public static boolean blackScreenActive;

    public static boolean canAttack = true;
    public static boolean flashActive;

     public static String levelName;

    public static boolean escapeMode;
    public static byte escapeStep;
     public static boolean invincible;
     public static boolean missionAbort;
     public boolean curtainActive;


    private void spawnProjectile(int textId, int spriteId, String spriteImage, String image, String asciiCode, int y, int statusType, int spriteKey, int spawnMode) {
        Npc proj = new Npc(this, spriteId);
        proj.type = (byte) textId;
        proj.setPos(y, statusType);
        proj.poseName = asciiCode;
        proj.sprite = ResourceLoader.loadSpriteWith(spriteImage,image, Collision.defaultMode);
        proj.setAnim(spriteKey);
        short bounds[] = proj.sprite.getBounds();
        if (bounds != null) {
            proj.boxW = bounds[2];
            proj.boxH = bounds[3];
        }
        // extra keeps spawnMode only when it differs from statusType, the value passed as the
        // second coordinate.
        if (spawnMode!=statusType) {
            proj.flip = true;
            proj.extra = (short) spawnMode;
        }

        switch(textId) {
        case 0: case 2:

            int flags = getBoxLabel(spriteId);
            if (flags == 0) {
                proj.setAnim(0);
            } else if (flags == 1) {

                proj.setAnim(1);
            } else {
                // any other label: the projectile is not added
                return;
            }

            break;
        case 6:
            proj.typeId = 1000;
            // The byte cast wraps values above 127. For example, 200 becomes -56, and
            // updateProjectiles then removes the projectile after the first finished run.
            proj.life = (byte) spriteId;
            break;
        }

        addFrontSprite(proj);
    }

    /* Spawn a monster at a tile position */
    private void spawnMonster(int spriteKey, int difficulty, int row, int col, int statusType, boolean revive) {
        Fighter actor = new Fighter(this);
        actor.loadEnemy(spriteKey);
        actor.shotCount = (byte) difficulty;
        actor.canMove = 0;
        // Tile positions are 16 pixels. x is the tile's horizontal centre and y its bottom edge,
        // so row 2 and col 3 give (40, 64).
        actor.homeX = (short) (row*16 + 8);
        actor.homeY = (short) ((col+1)*16);
        actor.setPos(actor.homeX, actor.homeY);
        // statusType % 4 maps onto DIR_UP to DIR_RIGHT, which runEscape reads from facing.
        actor.facing = (byte) (statusType % 4);
        // below 4 only the facing is used, otherwise the value is a frame
        if (revive) {
            // revive takes precedence over both uses of statusType, but facing has already been
            // set from it.
            actor.startCast();
        } else if (statusType < 4) {
            actor.setEnabled(true);
        } else {
            actor.sprite.setFrame(statusType);
        }

        addBackSprite(actor);
    }

    private Fighter findTowerByType(int col) {
        int size = GameScene.enemies.size()-1;
        Fighter tile;
        // Searching from the end returns the most recently added enemy with that shotCount, or
        // null when none matches.
        for (int i = size; i >= 0; i--) {
            tile = (Fighter) GameScene.enemies.elementAt(i);
            if (tile.shotCount == col) {
                return tile;
            }
        }

        return null;
    }

    private void spawnArrow(int distance, int k, int sprite) {
        Actor arrow = new Actor(this);
        arrow.setPos(sprite, k);
        arrow.sprite = ResourceLoader.loadSprite("/arrow","/arrow");
        arrow.typeId = (short) distance;
        arrow.setAnim(distance);
        arrow.flip = true;
        arrow.extra = (short)0;

        addFloorItem(arrow);
    }

    public void startLevel(String tut, Pose result) {
        levelName = tut;
        setGameState(0);

        this.mode = 1;
        EffectScene.dirty = true;
        if (Game.containsLayer(Game.noteScene)) {
            Game.noteScene.close();
        }
        Game.clearLayers();

        // After clearing, this scene is the only layer added here.
        Game.addLayerFront(this);

        this.onExit = result;
        // onExit is stopped, not dropped, so it can be resumed later.
        if (onExit != null) {
        onExit.setRunning(false);
    }
    }

    public static void setMusic(int index) {
    }

    public static void onItemChanged(Enemy item, boolean used) {
    }

     public void updateTowerSprite(int towerCol, int statusType, int spriteCol) {
         Npc2 actor;
         // Column 0 addresses the player; other values are looked up in actorList. statusType -1
         // removes the overlay sprite.
         if (towerCol==0) {
             actor = player;
         } else {
              actor = (Npc2) findSpriteById(towerCol, actorList);
         }
         if (actor != null) {
              if (statusType == -1) {
                   actor.setSprite(null, 0, 0);
              } else {
                   actor.setSprite(ResourceLoader.loadSprite("/look.sprite", "/look.png"), statusType, spriteCol);
              }
        }
    }

    public void updateMonsterSprite(int weaponCol, int statusType, int updateValue) {
        Fighter actor = null;

        for (int i = enemies.size()-1; i >= 0; i--) {
           actor = (Fighter) enemies.elementAt(i);
           if (actor.shotCount != weaponCol) {
                continue;
           }

            if (statusType == -1) {
                actor.setSprite(null, 0, 0);
            } else {
                   {
                        actor.setSprite(ResourceLoader.loadSprite("/look.sprite","/look.png"), statusType, updateValue);
                   }
            }

            // Only the most recently added matching enemy is updated.
            break;
        }
    }


    public static void removeTower(Actor actor) {
        actorList.removeElement(actor);
        dirty2 = true;
    }

    public static void removeProjectile(Npc actor) {
        effectList.removeElement(actor);
        dirty2 = true;
    }

    /* Remove an enemy, unloading its sprite for kind 3 */
    public static void removeActor(Actor actor) {
        if (actor == null) {
        return;
    }
        // Every actor passed here must be a Fighter. For kind 3 the sprite is unloaded by name
        // before the enemy leaves the list.
        Fighter move = (Fighter) actor;

        if (move.kind == 3) {

            ResourceLoader.unloadSprite(actor.sprite.name);
            switch(move.subLevel) {
            default:
                break;
            }
        }

        enemies.removeElement(actor);
        dirty2 = true;
    }

    /* Store the id once */
     public static void addKilledId(int id) {
         for (int j = killedIds.size() - 1; j >= 0; j--) {
            // Ids are stored as decimal strings, so the duplicate test compares string forms.
            if (((String) killedIds.elementAt(j)).equals(id + "")) {
                return;
            }
        }

        killedIds.addElement(id + "");
    }

     public static void clearLevelObjects() {
        actorList.removeAllElements();
        effectList.removeAllElements();
        // With enemyDisabled set, enemies survive a level clear, and resetGame also keeps the
        // continuance rectangles.
        if (!enemyDisabled) {
            enemies.removeAllElements();
        }
        arrows.removeAllElements();

        blockList.removeAllElements();

        tempList.removeAllElements();
        animList.removeAllElements();

        effects.removeAllElements();

        bulletList.removeAllElements();

        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                // Sprites on layer 3 survive a level clear.
                if (sprites[i] != null && sprites[i].layer != 3) {
                    sprites[i] = null;
                }
            }
        }

        currentMap = null;
        activeDialog2 = null;
        activeNpc = null;
        jumpPending = false;
        focusTarget = null;
        attacker = null;
        cache = null;
        activeDialog = null;
    }

     public static void resetGame() {
        clearLevelObjects();
        endTransition();

         frameCount = 0;

        setBounds(0, 0, 0, 0);
        allowAttacks = true;
        canFly = true;
        DEFAULT_SPEED = 10;
        Fighter.expMultiplier = 1;
        Enemy.canUse = true;

        anchorX = -1;
        countTarget = -1;
        anchorY  = 0;
        cursorSprite = null;
        focusY = -1;
         fightCount = -1;

        history = new Vector();

         blackScreenActive = false;
        flashActive = false;
        canAttack = true;

        bossMode = false;
         canSave = true;

         bonusOffset = 0;
         bossSprite = null;

        numberCodes = null;

        ResourceLoader.clearAll();

        ResourceLoader.clearSprites();
        ResourceLoader.clearPoses();

        Enemy.resetDatabases();

        Fighter.enemyDb = null;
        SkillEffect.skillDb = null;

            if (!enemyDisabled) {
            continuanceActive = false;
            continuanceRects = null;
        }

        pendingDialog = null;
         canLoad = false;

        resetState();

        GameScene.activeEffects = null;
    }

    public void onDestroy() {
        setGameState(2);
        mode = 1;
         gameState = 0;
        // The camera is reset before the reference is dropped. sprites is nulled before resetGame,
        // so the sprite loop in clearLevelObjects is skipped.
        if (camera != null) {
            camera.reset();
            camera = null;
        }

        GameScene.sprites = null;
        GameScene.currentActor = null;

        resetGame();
    }

    public static void setShake(int fighterId, int statusType, int updateValue) {
        // a running shake is only replaced by status 0
        if (GameScene.fightStatus == 0 || fighterId == 0) {
            GameScene.fightStatus = (byte) fighterId;
            GameScene.shakeAmount = (byte) statusType;
            seed = updateValue;
            GameScene.bossSpawnCount = (short) seed;

            // Restarting the frame counter aligns the parity patterns in applyShake and its
            // first-frame doubling with the new shake.
            frameCount = 0;
        }
    }

    public void tickWorld() {
         frameCount++;
         if (!inTransition && !paused && !curtainActive) {
             scrollToTarget();
             // four points around the player: above, below, left, right
             for (short i = 0; i < spawnPoints.length; i++) {
                 // With the player at (100, 50) the points are (100, 26), (100, 74), (70, 50) and
                 // (130, 50).
                 spawnPoints[i][0] = (short) (player.x + (i < 2 ? 0 : 1) * (i==2 ? -1:1) * 30);
                 spawnPoints[i][1] = (short) (player.y + (i < 2 ? 1 : 0) * (i==0 ? -1:1) * 24);

             }
             checkLowHealth();
             updateSpawns();

             if (camera != null) {
                 applyShake();
             }

             if (sprites != null) {
                 updateActors();
             }
             if (bossMode && busy) {
                 updateSpawning();
             }

             applyAutoHeal();
             runEscape();

             checkHitBoxes();

             updateSprites();

             checkWinCondition();

             updateEffects();
             updateEnemies();
             updateProjectiles();

             updateNothing();
         }
    }

     private void updateSpawns() {

         if (animating) {
             depth++;
         }
         for (int i = 0; i < MenuCanvas.skillSlots.length; i++) {
             if (MenuCanvas.skillSlots[i] != null && MenuCanvas.skillSlots[i].type > 0 && MenuCanvas.skillSlots[i].skillId > 0) {
                 if (MenuCanvas.skillSlots[i].looping) {
                     MenuCanvas.skillSlots[i].phase++;
                     // For type 4 the period is frames times skillId, so 10 frames and skillId 3
                     // give 30. phase must exceed the period, so a looping slot fires once every
                     // period + 1 ticks.
                     int turnTime = (MenuCanvas.skillSlots[i].type == 4 ? ((int)MenuCanvas.skillSlots[i].frames)*MenuCanvas.skillSlots[i].skillId : (int)MenuCanvas.skillSlots[i].frames);
                     if (MenuCanvas.skillSlots[i].phase > turnTime) {
                         MenuCanvas.skillSlots[i].phase = 0;
                         MenuCanvas.skillSlots[i].trigger(player, false);
                         // A looping trigger also clears the counter its xLevel watches. Slots
                         // with xLevel 50, 51 and 52 use depth, comboCount and missCount
                         // respectively.
                         switch (MenuCanvas.skillSlots[i].xLevel) {
                         case 50:
                             depth = 0;
                             break;
                         case 51:
                             comboCount = 0;
                             break;
                         case 52:
                             missCount = 0;
                             break;

                         }
                     }
                 } else {
                     switch (MenuCanvas.skillSlots[i].xLevel) {
                     case 50:
                          // Threshold slots fire only when the counter is strictly above the
                          // threshold, and then restart it. depth grows only while animating is
                          // set.
                          if (depth > MenuCanvas.skillSlots[i].threshold) {
                              MenuCanvas.skillSlots[i].trigger(player, true);
                              depth = 0;
                          }
                    break;
                     case 51:
                          if (comboCount > MenuCanvas.skillSlots[i].threshold) {
                              MenuCanvas.skillSlots[i].trigger(player, true);
                              comboCount = 0;
                          }
                    break;
                     case 52:
                          if (missCount > MenuCanvas.skillSlots[i].threshold) {
                              MenuCanvas.skillSlots[i].trigger(player, true);
                              missCount = 0;
                          }
                    break;

                 }
         }
    }
         }

     }

    private void applyAutoHeal() {
        // Refill hp and sp to their maximum once they fall to half
        if (autoHeal) {
            // Integer division rounds down, so a maxHp of 99 refills at 49 hp or less.
            if (player.hp <= player.maxHp / 2) {
                 player.hp = player.maxHp;
         }
            if (player.currentSp <= player.maxSp / 2) {
                 player.currentSp = player.maxSp;
         }
    }
    }

    private void checkHitBoxes() {
        if (continuanceActive) {
        int count = continuanceRects.size();
        short[] rect;
         for (int i = 0; i < count; i++) {
             rect = (short[]) continuanceRects.elementAt(i);
             // The player is tested as a 1×1 point. Clearing ready means no further hit lands
             // until ready is set again.
             if (player.ready && Collision.intersects(player.x, player.y, 1, 1, rect[0],rect[1], rect[2], rect[3])) {
                 // Mark player as hit
                 player.addHp(-1);
                 player.addPopup(-1, false);

                player.cooldown = 5;
                player.ready = false;

                if (player.hp <= 0) {
                 player.deathTimer = 5;
                }
            }
         }
        }

    }

    private void runEscape() {
        if (escapeMode && gameState == 1 && !busy) {
         byte step[] = {
             1, 2, 3, 4, 5, 6
         };

         // escapeStep indexes step and must stay within 0–5. Each tick moves the player
         // step[escapeStep] pixels and then decrements, so starting at 3 moves 4, 3 and 2 pixels,
         // 9 in all. step[0] is never used.
         if (escapeStep > 0) {
                switch (player.facing) {
            case DIR_UP:
                nudgeActor(player, 0, -step[escapeStep], false);
                break;
            case DIR_DOWN:
                nudgeActor(player, 0, step[escapeStep], false);
                break;
            case DIR_LEFT:
                nudgeActor(player, -step[escapeStep], 0, false);
                 break;
            case DIR_RIGHT:
                nudgeActor(player, step[escapeStep], 0, false);
                 break;
            default: break;
                }
                escapeStep--;
         } else {
                // Setting busy ends the escape, because the outer test requires !busy.
                busy = true;
         }
       }

    }

    private void updateActors() {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && sprites[i].active) {
                sprites[i].update();
            }
        }

        for (int i = arrows.size()-1; i >= 0; i--) {
            ((Actor) arrows.elementAt(i)).update();
        }
    }

     private void checkLowHealth() {
        // Auto-use a matching item once hp or sp falls to a fifth
        Enemy.flagB = true;
        if (Enemy.flagB) {
             boolean can = false;
             int nth = -1;
             // hp is checked before sp, so only one of price 8 or 9 is looked for per tick. Price
             // 10 matches either. With maxHp 100 the hp check holds at 20 or less.
             if (player.hp <= player.maxHp / 5) {
                 can = true;
                 nth = 8;
            } else if (player.currentSp <= player.maxSp / 5) {
                 can = true;
                 nth = 9;
             }

             if (can) {
                 for (int i = 0; i < particles.length; i++) {
                     // useItem is applied before the stock is reduced. Each slot whose item was
                     // used takes one removal, and a slot is cleared when its count reaches 0.
                     if (particles[i] != null && (particles[i].price == nth || particles[i].price == 10) && Enemy.useItem(player, particles[i])) {
                         for (int j = 0; j < Enemy.items[4].length; j++) {
                             if (Enemy.items[j] != null && Enemy.items[4][j] == particles[i]) {
                                 Enemy.removeItem(4, j, 1);
                                 if (particles[i].count <= 0) {
                                    clearItemSlot(i);
                                }
                                 break;
                            }
        }
                     }
                 }
             }

        }
    }

    private void updateNothing() {
    }

     public void onGameOver(boolean result) {
         canLoad = false;
        // gameOverDialog must be set before a game over is reported.
        gameOverDialog.gotoLabel("over");
    }

     public void onPause(boolean buttonIndex) {
        // The state is reset before the menu is shown.
        gameState = 0;
        Game.getInstance().showMenu();
    }

    private void updateProjectiles() {
    int size = effectList.size();
    Npc particle;
        // The loop runs backwards because removeProjectile deletes from effectList while it is
        // being walked.
        for (int i = size - 1; i >= 0; i--) {
            particle = (Npc) effectList.elementAt(i);
             if (particle != null) {
                 switch (particle.type) {

                 case 2:
                     if (particle.hits >= 0) {
                         if (!isClear(particle)) {
                             if (player.effectSprite != null && Collision.overlaps(player.effectSprite, particle.sprite, 1, 1)) {
                                 particle.hits--;

                                 addExplosion(particle, 1);
                             }
                         }
                     } else {
                    // Explode, then run its pose and remove it
                    particle.setAnim(1);

                    if (particle.sprite.isDone()) {
                        boxId = particle.typeId;
                        activeEffect = particle;
                        activeDialog2 = ResourceLoader.loadPose(particle.poseName);
                        if (activeDialog2 != null) {
                            resetState2();
                            activeDialog2.gotoLabel("main");
                        }
                        removeProjectile(particle);
                    }
                    } 

                     break;
                    case 5:
                        // Taking the smaller of speed and remaining distance stops the particle
                        // exactly on the target. With speedX 4 and 3 pixels left it moves 3.
                        int dx = Math.min(particle.speedX, Math.abs(particle.x - particle.targetX));
                        int dy = Math.min(particle.speedY, Math.abs(particle.y - particle.targetY));

                        if (particle.x < particle.targetX) {
                            particle.x += dx;
                        } else if (particle.x > particle.targetX) {
                            particle.x -= dx;
                        }
                        if (particle.y < particle.targetY) {
                            particle.y += dy;
                        } else if (particle.y > particle.targetY) {
                            particle.y -= dy;
                        }

                        if (particle.x == particle.targetX && particle.y == particle.targetY) {
                            if (pendingDialog != null) {
                                pendingDialog.setRunning(true);
                                pendingDialog = null; // prevent multiple openings
                            }
                            // Type 0 has no case here, so an arrived particle is no longer
                            // updated.
                            particle.type = 0;
                        }
                        break;
                    case 6: {
                        // life counts completed runs of the sprite, not frames. For type 6 it
                        // comes from spriteId in spawnProjectile.
                        if (particle.sprite.hasFinished()) {
                            particle.life--;
                            if (particle.life <= 0) {
                                removeProjectile(particle);
                            }
                        }
                        break;
                    }
                    case 7: {
                        if (particle.life > 0) {
                            particle.life--;
                            if (particle.life <= 0) {
                                particle.active = true;
                            }
                        }
                        break;
                    }
                    case 9:
                    case 10: {
                         int frame = particle.sprite.currentFrame();
                        // Frames 0–3 are resting variants. A hit switches to the matching
                        // animation 8–11, and the final hit to 12–15. After the played animation
                        // finishes, a particle with hits below 0 is removed and any other goes
                        // back to a variant in 0–3.
                        if (frame < 4) {
                    if (particle.type == 10) {
                        if (!isClear(particle)) {
                            if (Collision.overlaps(player.effectSprite, particle.sprite, 1, 1)) {
                                particle.hits--;
                                addExplosion(particle, 1);
                                if (particle.hits < 0) {
                                     particle.setAnim((frame % 4) + 12);
                                    } else {
                                    particle.setAnim((frame % 4) + 8);

                                }
                            }
                        }

                    }

                        } else if (particle.sprite.isDone()) {
                         if (particle.hits < 0) {
                          removeProjectile(particle);
                         } else {
                        particle.setAnim(frame % 4);
                    }
                        }

                     break;
                    }
        }

            }
         }
    }

    private void checkWinCondition() {
        // No condition is checked while activeEffects is set.
        if (activeEffects != null) {
            return;
        }

        boolean enable = false;

        if (countTarget != -1) {
            int winSize = enemies.size();
            int count = 0;

            // A positive anchorY counts active enemies whose typeId equals it. A negative one
            // counts those whose shotCount equals its negation, and 0 counts every active enemy.
            // With countTarget 0 the condition holds once none remain.
            if (anchorY > 0) {
                Fighter sprite;
                for (int i = winSize-1; i >= 0; i--) {
                   sprite = (Fighter) enemies.elementAt(i);
                    if (sprite.active) {
                         if (sprite.typeId == anchorY) {
                             count++;
                         }
                }
                }

            } else if (anchorY < 0) {
                Fighter sprite;
                for (int i = winSize-1; i >= 0; i--) {
                   sprite = (Fighter) enemies.elementAt(i);
                    if (sprite.active && sprite.shotCount == -anchorY) {
                         count++;
                }
            }
            } else {

                for (int i = winSize-1; i >= 0; i--) {
                   if (((Fighter) enemies.elementAt(i)).active) {
                         count++;
                }
            }
            }

            if (count <= countTarget) {
                enable = true;
            }
        }

        if (cursorSprite != null) {
            if (anchorX == 0) {
                if (cursorSprite.hp == 0 && cursorSprite.state == 2) {
                     enable = true;
                }
            } else if (cursorSprite.hp <= (cursorSprite.maxHp * anchorX) / 100) {
                enable = true;
                cursorSprite.setHp(0);
                cursorSprite.cooldown = 20;
            }
        }

        if (focusY != -1 && player != null) {
            if (player.hp <= (player.maxHp * focusY) / 100) {
                enable = true;
                focusY = -1; // Must restore, otherwise trigger again
            }
        }

        if (enable) {
            // All conditions are cleared before the pose runs, so one met condition fires only
            // once.
            anchorX = -1;
            countTarget = -1;
            anchorY  = 0;
            cursorSprite = null;
            cache = null;
            player.setEnabled(true);
            Pose result = ResourceLoader.loadPose(eventLog);
            result.setRunning(true);

            resetState2();
            // The label is built from fightCount, so a fightCount of 2 jumps to "fight2".
            result.gotoLabel("fight"+fightCount);
        }
    }

    private void applyShake() {
            switch (GameScene.fightStatus) {
        case 1:

            // Status 1 alternates up and down on odd and even frames, so every two frames the net
            // vertical offset change is zero. Status 2 does the same horizontally. Status 3 walks
            // a 4-pixel square over four frames, and status 4 moves 1 pixel diagonally back and
            // forth.
            if ((GameScene.frameCount % 2) == 1) {
                camera.offsetY += GameScene.shakeAmount;
            } else {
                camera.offsetY -= GameScene.shakeAmount;
            }

            break;
        case 2:
            if ((GameScene.frameCount % 2) == 0) {
                camera.offsetX += GameScene.shakeAmount;
            } else {
                camera.offsetX -= GameScene.shakeAmount;
            }


            break;
        case 3:
            if ((GameScene.frameCount % 4) == 0) {
                camera.offsetX += 4;
            } else if ((GameScene.frameCount % 4) == 2) {
                camera.offsetX -= 4;
            }

             if ((GameScene.frameCount % 4) == 1) {
                 camera.offsetY -= 4;
             } else if ((GameScene.frameCount % 4) == 3) {
                 camera.offsetY += 4;
            }
             break;

         case 4:

             if ((GameScene.frameCount % 2) == 0) {
                 camera.offsetX++;
             } else {
                 camera.offsetX--;
             }

             if ((GameScene.frameCount % 2) == 0) {
                 camera.offsetY++;
             } else {
                 camera.offsetY--;
             }
             break;


            default: break;
            }

        // A negative seed never counts down, so that shake keeps running until setShake is called
        // with status 0.
        if (GameScene.seed == 0) {
            GameScene.fightStatus = 0;
        } else if (GameScene.seed > 0) {
            GameScene.seed--;
             // stronger on the first frame, back to normal on the last
             if (frameCount == 1) {
                 shakeAmount *= 2;
             }
             if (seed == 0) {
                 shakeAmount /= 2;
            }
        }
    }

    private void updateEnemies() {

        for (int i = animList.size()-1; i >= 0; i--) {
            Enemy particle = (Enemy) animList.elementAt(i);
            particle.update();

            // A target coordinate of 0 counts as having no target, so neither the float cycle nor
            // movement runs for that particle.
            if (particle.targetX == 0 || particle.targetY == 0) {
                continue;
            }

            byte[] floatCycle = {-3, -5, -7, -8, -6, -3, -1};

            // frameIndex runs through the seven offsets once and is then left past the end, so the
            // offset stays 0 until frameIndex is set back into 0–6.
            if (particle.frameIndex >= 0 && particle.frameIndex < floatCycle.length) {
              particle.frameOffset = floatCycle[particle.frameIndex++];
           } else {
            particle.frameOffset = 0;
            }

            if (particle.x != particle.targetX || particle.y != particle.targetY) {

                    // Each step covers half the remaining distance, and the rest at once when the
                    // half drops below 2. Moving x from 0 to 20 goes 10, 15, 17, 20. A negative
                    // half is also below 2, so a leftward or upward move covers the whole
                    // remaining distance in one step.
                    int nvX = (particle.targetX - particle.x) / 2;
                    int nvY = (particle.targetY - particle.y) / 2;

                    if (nvX < 2) {
                        nvX = particle.targetX - particle.x;
                    }
                    if (nvY < 2) {
                        nvY = particle.targetY - particle.y;
                    }

                    if (isWalkable(particle.x + nvX, particle.y + nvY) && canMoveTo(particle.x + nvX, particle.y + nvY, 8, 8, particle)) {
                        particle.setPos(particle.x + nvX, particle.y + nvY);
                    } else {
                        // Stop path
                        particle.targetX = particle.x;
                        particle.targetY = particle.y;
                    }
                }

         }
    }

}
