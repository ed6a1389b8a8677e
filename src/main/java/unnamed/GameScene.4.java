package unnamed;
import java.util.Vector;

public class GameScene extends BaseCanvas
        implements Damageable, Callback {
    public static GameMap camera;
    public static byte cameraSpeed = 10;
    private static short mapViewX;
    private static short mapViewY;
    public static Fighter player;
    public static Vector actorList = new Vector();
    public static Vector enemies = new Vector();
    private static Vector effectList = new Vector();
    private static Vector projectiles = new Vector();
    private static Vector effects = new Vector();
    private static Vector arrows = new Vector();
    private static Vector tempList = new Vector();
    public static DataReader bgmPlayer;
    public static DataReader pendingDialog;
    private static short boxId;
    public static boolean busy;
    private static Vector blockList = new Vector();
    private static byte lastMode;
    private static short[] blockBounds = null;
    /**
     * This path is used for every tile added by addTouchScript, and setTouchScript changes it for
     * later additions only.
     */
    static String touchScript = "/npc/touch.s";
    static Actor currentMap;
    /**
     * Camera bounds in pixels, set by setCamera, setNowCamera and setOldCamera.
     */
    static short minX;
    static short minY;
    static short maxX;
    static short maxY;
    public static SkillEffect activeEffects;
    public static Npc activeEffect;
    public static boolean active = true;
    public static boolean eventPending;
    public static boolean continuanceActive;
    /**
     * Each entry is {x, y, width, height} in pixels. The vector is created on the first
     * setContinuance and is only ever added to here.
     */
    public static Vector continuanceRects;
    public static short focusY = -1;
    public static boolean playerTouched;
    private static String eventLog = "";
    /**
     * Starts at -1 so that the first getPlayerHp makes it 0.
     */
    private static byte fightCount = -1;
    public static short fireX = 0;
    public static short fireY = 0;
    public static short curMp = 0;
    public static short fireHeight = 0;
    public static byte bonusOffset = 0;
    public static boolean aiEnabled = true;
    public static byte bossAiLevel;
    static Fighter attacker;
    public short hintY;
    public short hintX;
    public short hintTimer;
    public boolean hintVisible2;
    public static boolean blackScreenOn;
    public static boolean blackScreenActive;
    public static short blackScreenTimer;
    public static short blackScreenStart = 3;
    public static short blackScreenEnd = 50;
    public static boolean canAttack = true;
    public static boolean cacheLoaded;


    // Box and building script commands; returns false if the command is not one of them.
    private boolean handleBuildingScript(DataReader p_dataReader, String p_string) {
        int y;
        int x2;
        String temp;
        Npc temp1;
        if (p_string.equals("addBox")) {
            y = p_dataReader.readInt();
            x2 = p_dataReader.readInt();
            temp = p_dataReader.readString();
            // Column and row become the tile's center x and bottom y, and the row-derived value is
            // passed twice.
            this.spawnProjectile(p_dataReader.readInt(), p_dataReader.readInt(), Npc.boxSprites[0], Npc.boxImages[0], temp, x2 * 16 + 8, (y + 1) * 16, 0, (y + 1) * 16);
        } else if (p_string.equals("openBox")) {
            y = p_dataReader.readInt();
            x2 = p_dataReader.readInt();
            this.setBoxLabel(x2, y);
            if (y == 1) {
                activeEffect.setAction(1);
            } else if (y == 2) {
                this.removeProjectile(activeEffect);
            }
        } else if (p_string.equals("getBoxId")) {
            p_dataReader.setIntResult(boxId);
        } else if (p_string.equals("addBldg")) {
            y = p_dataReader.readInt();
            x2 = p_dataReader.readInt();
            int kind = p_dataReader.readInt();
            int left = p_dataReader.readInt();
            String temp02 = p_dataReader.readString();
            String temp2 = p_dataReader.readString();
            String temp10 = p_dataReader.readString();
            int i = p_dataReader.readInt();
            int index = p_dataReader.readInt();
            // The nine values are read in exactly the reverse of the order they are passed to
            // spawnProjectile. The same mirroring runs through the other commands here, so keep
            // both lists in step when adding an argument.
            this.spawnProjectile(index, i, temp10, temp2, temp02, left, kind, x2, y);
        } else if (p_string.equals("dropProp")) {
            y = p_dataReader.readInt();
            x2 = p_dataReader.readInt();
            temp1 = (Npc) this.findSpriteById(p_dataReader.readInt(), effectList);
            if (temp1 != null) {
                this.dropItemAt(x2, y, temp1);
            } else {
                Game.addMessage("openBox :" + y + "没有找到");
            }
        } else if (p_string.equals("addBoxProp")) {
            y = p_dataReader.readInt();
            x2 = p_dataReader.readInt();
            int left = 0;
            while (left < y) {
                // Each entry reads its own percentage for the roll.
                if (Collision.random(100) < p_dataReader.readInt()) {
                    int actor = p_dataReader.readInt();
                    // type 6 props are dropped in stacks of at most 100
                    if (x2 == 6) {
                        // The pass count is amount / 100 + 1, and the last pass drops only the
                        // remainder. So 250 drops 100, 100 and 50, while 200 drops 100 and 100 and
                        // its final pass drops nothing.
                        int enemy = actor / 100 + 1;
                        int i = 0;
                        while (i < enemy) {
                            if (i == enemy - 1) {
                                if (actor % 100 != 0) {
                                    this.dropItemAt(x2, actor % 100, activeEffect);
                                }
                            } else {
                                this.dropItemAt(x2, 100, activeEffect);
                            }
                            i++;
                        }
                    } else {
                        this.dropItemAt(x2, actor, activeEffect);
                    }
                }
                left++;
            }
        } else if (p_string.equals("setBldgAlive")) {
            boolean playerFacing = p_dataReader.readBoolean();
            temp1 = (Npc) this.findSpriteById(p_dataReader.readInt(), effectList);
            if (temp1 != null) {
                temp1.alive = playerFacing;
            }
        } else if (p_string.equals("addFireArea")) {
            y = p_dataReader.readInt();
            x2 = p_dataReader.readInt();
            int kind = p_dataReader.readInt();
            int left = p_dataReader.readInt();
            int width = p_dataReader.readInt();
            int height = p_dataReader.readInt();
            String temp11 = p_dataReader.readString();
            String temp12 = p_dataReader.readString();
            int actor = p_dataReader.readInt();
            // Both spans are inclusive tile ranges, height to left across and width to kind down,
            // so columns 2 to 4 give 3. An end below its start gives zero or fewer and spawns
            // nothing.
            int cols = left + 1 - height;
            int rows = kind + 1 - width;
            int j = 0;
            while (j < rows) {
                int i = 0;
                while (i < cols) {
                    int left1 = (height + i) * 16 + 8;
                    int top = (width + j + 1) * 16;
                    int bottom = y;
                    // A bottom of -1 means each fire tile uses its own bottom edge instead of one
                    // shared value.
                    if (y == -1) {
                        bottom = top;
                    }
                    this.spawnProjectile(3, actor, temp12, temp11, "", left1, top, x2, bottom);
                    i++;
                }
                j++;
            }
        } else if (p_string.equals("addTempCartoon")) {
            y = p_dataReader.readInt();
            x2 = p_dataReader.readInt();
            int kind = p_dataReader.readInt();
            int left = p_dataReader.readInt();
            int width = p_dataReader.readInt();
            String temp13 = p_dataReader.readString();
            String temp14 = p_dataReader.readString();
            this.spawnProjectile(6, x2, temp14, temp13, "", left, kind, width, y);
        } else if (p_string.equals("setBldgTarget")) {
            boolean playerFacing = p_dataReader.readBoolean();
            y = p_dataReader.readInt();
            x2 = p_dataReader.readInt();
            int kind = p_dataReader.readInt();
            temp1 = (Npc) this.findSpriteById(p_dataReader.readInt(), effectList);
            if (temp1 != null) {
                temp1.state = 5;
                temp1.targetX = (short) kind;
                temp1.targetY = (short) x2;
                temp1.speed = (byte) y;
                temp1.baseSpeed = (byte) y;
                // With the flag false the reader is paused and parked in pendingDialog; with it
                // true any parked reader is dropped. Nothing is paused or cleared when no building
                // has the id.
                if (!playerFacing) {
                    // the script waits until the building reaches its target
                    p_dataReader.setRunning(false);
                    pendingDialog = p_dataReader;
                } else {
                    pendingDialog = null;
                }
            }
        } else if (p_string.equals("setBldgAction")) {
            y = p_dataReader.readInt();
            x2 = p_dataReader.readInt();
            int kind = p_dataReader.readInt();
            // Every building with the id is changed, not just the first.
            for (int i = effectList.size() - 1; i >= 0; i--) {
                Npc npc = (Npc) effectList.elementAt(i);
                if (npc.id != kind) continue;
                npc.setAction(x2);
                npc.actionMode = (byte) y;
            }
        } else if (p_string.equals("setBldgCollision")) {
            temp1 = (Npc) this.findSpriteById(p_dataReader.readInt(), effectList);
            if (temp1 != null) {
                // Entries 2 and 3 of the frame rectangle are taken as the collision width and
                // height.
                short[] arr_s = temp1.sprite.getFrameRect();
                temp1.collisionWidth = arr_s[2];
                temp1.collisionHeight = arr_s[3];
            }
        } else if (p_string.equals("removeBldg")) {
            y = p_dataReader.readInt();
            // Every building with the id is removed; walking from the end keeps the remaining
            // indices valid if the list shrinks.
            for (int i = effectList.size() - 1; i >= 0; i--) {
                Npc npc = (Npc) effectList.elementAt(i);
                if (npc.id != y) continue;
                this.removeProjectile(npc);
            }
        } else {
            return false;
        }
        return true;
    }

    // Boss script commands; returns false if the command is not one of them.
    private boolean handleBossScript(DataReader p_dataReader, String p_string) {
        int y;
        if (p_string.equals("setBossState")) {
            y = p_dataReader.readInt();
            int x2 = p_dataReader.readInt();
            Fighter temp = (Fighter) this.findSpriteById(p_dataReader.readInt(), enemies);
            temp.bossState = (byte) x2;
            temp.bossPhase = (byte) y;
        } else if (p_string.equals("setBossAiLevel")) {
            bossAiLevel = (byte) p_dataReader.readInt();
            // Setting a new AI level also clears the stored attacker.
            attacker = null;
        } else if (p_string.equals("setRunBoss")) {
            aiEnabled = p_dataReader.readBoolean();
        } else {
            return false;
        }
        return true;
    }

    // Script tile commands; rectangles only get tiles along their border.
    private boolean handleScriptTile(DataReader p_dataReader, String p_string) {
        int top;
        int y;
        int x2;
        int temp;
        int rows;
        if (p_string.equals("addScriptTile")) {
            y = p_dataReader.readInt();
            x2 = p_dataReader.readInt();
            String temp1 = p_dataReader.readString();
            this.addScriptTile(temp1, x2, y, "main");
        } else if (p_string.equals("addMoreScript")) {
            int top2 = p_dataReader.readInt();
            y = p_dataReader.readInt();
            top = p_dataReader.readInt();
            x2 = p_dataReader.readInt();
            String scriptPath = p_dataReader.readString();
            temp = y + 1 - x2;
            rows = top2 + 1 - top;
            for (int j = 0; j < rows; j++) {
                for (int i = 0; i < temp; i++) {
                    // A 4 by 3 rectangle gets 10 tiles and skips the 2 inside. A rectangle one
                    // tile high or wide is filled completely.
                    if (j != 0 && j != rows - 1 && i != 0 && i != temp - 1) continue;
                    this.addScriptTile(scriptPath, x2 + i, top + j, "main");
                }
            }
        } else if (p_string.equals("delectScriptTile")) {
            this.removeNpcByName(p_dataReader.readString());
        } else if (p_string.equals("addTouchScript")) {
            top = p_dataReader.readInt();
            y = p_dataReader.readInt();
            x2 = p_dataReader.readInt();
            temp = p_dataReader.readInt();
            String tag = p_dataReader.readString();
            // Here rows counts columns, offset from temp, and cols counts rows, offset from x2.
            // Each edge tile gets the current touchScript and the tag, so delectTouchScript can
            // drop the whole ring by that tag.
            rows = y + 1 - temp;
            int cols = top + 1 - x2;
            for (int j = 0; j < cols; j++) {
                for (int i = 0; i < rows; i++) {
                    if (j != 0 && j != cols - 1 && i != 0 && i != rows - 1) continue;
                    this.addScriptTile(touchScript, temp + i, x2 + j, tag);
                }
            }
        } else if (p_string.equals("delectTouchScript")) {
            this.removeNpcByTag(p_dataReader.readString());
        } else if (p_string.equals("setTouchScript")) {
            touchScript = p_dataReader.readString();
        } else {
            return false;
        }
        return true;
    }

    // Map, camera, screen effect and save commands; returns false if the command is not one of them.
    private boolean handleViewScript(DataReader p_dataReader, String p_string) {
        int msg;
        if (p_string.equals("addArrow")) {
            msg = p_dataReader.readInt();
            int position = p_dataReader.readInt();
            int index = p_dataReader.readInt();
            this.spawnArrow(msg, (position + 1) * 16, index * 16 + 8);
        } else if (p_string.equals("addArrowXY")) {
            msg = p_dataReader.readInt();
            int position = p_dataReader.readInt();
            int index = p_dataReader.readInt();
            this.spawnArrow(msg, position, index);
        } else if (p_string.equals("removeArrow")) {
            msg = p_dataReader.readInt();
            int position = p_dataReader.readInt();
            // With the flag false the values are tile coordinates, turned into the tile's
            // horizontal center and bottom edge. With it true they are compared as raw pixels.
            // Only an exact match counts, and the break removes at most one arrow.
            if (!p_dataReader.readBoolean()) {
                position = position * 16 + 8;
                msg = (msg + 1) * 16;
            }
            for (int i = arrows.size() - 1; i >= 0; i--) {
                Actor npc = (Actor) arrows.elementAt(i);
                if (npc.x != position || npc.y != msg) continue;
                arrows.removeElementAt(i);
                break;
            }
        } else if (p_string.equals("toMapCue")) {
            showMapCue(p_dataReader.readString());
        } else if (p_string.equals("showMapName")) {
            showMapName(p_dataReader.readString());
        } else if (p_string.equals("setMapView")) {
            boolean playerFacing = p_dataReader.readBoolean();
            msg = p_dataReader.readInt();
            mapViewX = (short) p_dataReader.readInt();
            mapViewY = (short) msg;
            if (!playerFacing) {
                // center the view on the tile, clamped to the map edges
                int dir = 16 * mapViewX + 8 - Game.screenWidth / 2;
                int top = 16 * mapViewY + 8 - Game.screenHeight / 2;
                // With a 240-pixel-wide screen, tile column 2 gives 40 - 120 = -80, which is
                // clamped to 0. On a 50-column map the right limit is 800 - 240 = 560.
                int i = Math.max(dir, 0);
                int j = Math.max(top, 0);
                dir = Math.min(i, camera.getColumns() * 16 - Game.screenWidth);
                top = Math.min(j, camera.getRows() * 16 - Game.screenHeight);
                camera.scrollTo(dir, top);
            }
            // Mode 1 and the pending action are set whether or not the view was moved. When the
            // flag is true the camera is not scrolled here.
            setMode(1);
            setPendingAction(p_dataReader, playerFacing);
        } else if (p_string.equals("setViewToEnemy")) {
            boolean playerFacing = p_dataReader.readBoolean();
            msg = p_dataReader.readInt();
            Actor temp = this.findSpriteById(msg, enemies);
            if (temp != null) {
                setFocus(temp, p_dataReader, playerFacing);
            } else {
                Game.addMessage("setViewToNpc id 错误：" + msg);
            }
        } else if (p_string.equals("setViewToNpc")) {
            boolean playerFacing = p_dataReader.readBoolean();
            boolean playerFacing2 = p_dataReader.readBoolean();
            msg = p_dataReader.readInt();
            Actor temp = this.findSpriteById(msg, actorList);
            if (temp != null) {
                setFocus(temp, p_dataReader, playerFacing2);
                if (!playerFacing) {
                    this.centerOnActor(temp);
                }
            } else {
                Game.addMessage("setViewToNpc id 错误：" + msg);
            }
        } else if (p_string.equals("setViewToPlayer")) {
            boolean playerFacing = p_dataReader.readBoolean();
            this.setFocus(player, p_dataReader, playerFacing);
        } else if (p_string.equals("setCameraSpeed")) {
            cameraSpeed = (byte) p_dataReader.readInt();
        } else if (p_string.equals("loadMap")) {
            this.startLevel(p_dataReader.readString(), p_dataReader);
        } else if (p_string.equals("clearMemory")) {
            Collision.stopScripts(p_dataReader);
            this.onDestroy();
        } else if (p_string.equals("saveRMS")) {
            msg = p_dataReader.readInt();
            this.saveRms(msg);
        } else if (p_string.equals("loadRMS")) {
            msg = p_dataReader.readInt();
            // Running scripts are stopped before loading, just as clearMemory stops them before
            // onDestroy.
            Collision.stopScripts(p_dataReader);
            this.loadRms(msg);
        } else if (p_string.equals("isHaveRMS")) {
            msg = p_dataReader.readInt();
            // Records are keyed "record1" followed by the slot number, so slot 2 checks
            // "record12".
            boolean playerFacing = new Button().hasRecord(new StringBuffer().append("record1").append(msg).toString(), 1);
            Object object = null;
            p_dataReader.setBooleanResult(playerFacing);
        } else if (p_string.equals("setBlackScreen")) {
            // The end value is read raw and then rescaled, so 50 on a 640-pixel-high screen
            // becomes 100. The start value is not scaled, and the comparison below uses it as
            // read.
            blackScreenStart = (short) p_dataReader.readInt();
            blackScreenEnd = (short) p_dataReader.readInt();
            // scaled from a 320-pixel-high layout
            blackScreenEnd = (short) (Game.screenHeight * blackScreenEnd / 320);
            blackScreenOn = p_dataReader.readBoolean();
            if (blackScreenOn) {
                blackScreenTimer = 0;
            }
            blackScreenActive = true;
            // The reader is held in bgmPlayer and paused only when start and end differ; otherwise
            // the script keeps running.
            if (blackScreenEnd != blackScreenStart) {
                bgmPlayer = p_dataReader;
                p_dataReader.setRunning(false);
            }
        } else if (p_string.equals("closeBlackScreen")) {
            blackScreenActive = false;
        } else if (p_string.equals("playFlash")) {
            msg = p_dataReader.readInt();
            // The second value is parsed as hexadecimal, so "FF0000" gives 16711680. A string that
            // is not hex throws NumberFormatException.
            int position = Integer.parseInt(p_dataReader.readString(), 16);
            this.startFlash(msg, position);
        } else if (p_string.equals("tremorScreen")) {
            msg = p_dataReader.readInt();
            int position = p_dataReader.readInt();
            this.setShake(position, 2, msg);
        } else if (p_string.equals("cycleTremor")) {
            msg = p_dataReader.readInt();
            int position = p_dataReader.readInt();
            int index = p_dataReader.readInt();
            this.setupLayer(msg, position, index);
        } else if (p_string.equals("mapToning")) {
            lastMode = (byte) p_dataReader.readInt();
        } else if (p_string.equals("setCamera")) {
            msg = p_dataReader.readInt();
            int position = p_dataReader.readInt();
            // Bounds arrive in tiles and are kept in pixels, read as max y, max x, min y, then min
            // x.
            maxY = (short) (msg * 16);
            maxX = (short) (position * 16);
            minY = (short) (p_dataReader.readInt() * 16);
            minX = (short) (p_dataReader.readInt() * 16);
        } else if (p_string.equals("setCanMove")) {
            msg = p_dataReader.readInt();
            int position = p_dataReader.readInt();
            int index = p_dataReader.readInt();
            this.setBounds(p_dataReader.readInt() * 16, index * 16, position * 16, msg * 16);
        } else if (p_string.equals("setHintSite")) {
            // Both coordinates land on the tile center, so tile 3 gives 56.
            this.hintX = (short) (p_dataReader.readInt() * 16 + 8);
            this.hintY = (short) (p_dataReader.readInt() * 16 + 8);
            this.hintVisible2 = true;
            this.hintTimer = 20;
        } else if (p_string.equals("setContinuance")) {
            msg = p_dataReader.readInt();
            int position = p_dataReader.readInt();
            int index = p_dataReader.readInt();
            int area = p_dataReader.readInt();
            int rows = position + 1 - area;
            int temp = msg + 1 - index;
            continuanceActive = true;
            // The rectangle is stored as {x, y, width, height} in pixels from inclusive tile
            // bounds, so columns 2 to 5 give x 32 and width 64.
            short[] hotspot = new short[]{(short) (area * 16), (short) (index * 16), (short) (rows * 16), (short) (temp * 16)};
            if (continuanceRects == null) {
                continuanceRects = new Vector();
            }
            continuanceRects.addElement(hotspot);
        } else if (p_string.equals("addGoods")) {
            msg = (p_dataReader.readInt() + 1) * 16;
            int position = p_dataReader.readInt() * 16 + 8;
            int rows = p_dataReader.readInt();
            Enemy projectile = Enemy.createItem(p_dataReader.readInt(), rows);
            projectile.setPosition(position, msg);
            projectile.targetX = (short) position;
            projectile.targetY = (short) msg;
            this.addEffect(projectile);
        } else if (p_string.equals("addFire")) {
            msg = p_dataReader.readInt();
            int position = p_dataReader.readInt();
            int index = p_dataReader.readInt();
            int area = p_dataReader.readInt();
            int rows = position + 1 - area;
            int temp = msg + 1 - index;
            // This uses the same inclusive-rectangle conversion as setContinuance; curMp holds the
            // width and fireHeight the height, both in pixels.
            fireX = (short) (area * 16);
            fireY = (short) (index * 16);
            curMp = (short) (rows * 16);
            fireHeight = (short) (temp * 16);
            bonusOffset = (byte) p_dataReader.readInt();
            this.startFire(null, 10);
        } else if (p_string.equals("saveEvent")) {
            // save with the player moved to the given tile, then put the player back
            short roomX = player.x;
            short roomY = player.y;
            // Tile to pixel puts x at the tile's center and y at its bottom edge, so tile (3, 2)
            // gives (56, 48).
            player.y = (short) ((p_dataReader.readInt() + 1) * 16);
            player.x = (short) (p_dataReader.readInt() * 16 + 8);
            this.saveState();
            player.x = roomX;
            player.y = roomY;
        } else if (p_string.equals("removeEvent")) {
            eventPending = false;
            Button.deleteRecord("event");
        } else if (p_string.equals("loadEvent")) {
            this.startGame();
        } else if (p_string.equals("setWantTime")) {
            this.setFightState(p_dataReader.readInt());
        } else if (p_string.equals("setNowCamera")) {
            // Bounds are narrowed to the rectangle visible right now.
            maxY = (short) (camera.getViewY() + Game.screenHeight);
            maxX = (short) (camera.getViewX() + Game.screenWidth);
            minY = (short) camera.getViewY();
            minX = (short) camera.getViewX();
        } else if (p_string.equals("setOldCamera")) {
            // Bounds widen back to the whole map in pixels.
            maxY = camera.pixelHeight;
            maxX = camera.pixelWidth;
            minY = 0;
            minX = 0;
        } else {
            return false;
        }
        return true;
    }

    // Player script commands; returns false if the command is not one of them.
    private boolean handlePlayerScript(DataReader p_dataReader, String p_string) {
        if (p_string.equals("initPlayer")) {
            player.reset();
        } else if (p_string.equals("drawPlayerState")) {
            canAttack = p_dataReader.readBoolean();
        } else if (p_string.equals("setPlayerCartoon")) {
            boolean playerFacing = p_dataReader.readBoolean();
            int a = p_dataReader.readInt();
            int b = p_dataReader.readInt();
            int c = p_dataReader.readInt();
            int d = p_dataReader.readInt();
            // Only when the flag is set is the reader handed to playCartoon.
            if (playerFacing) {
                player.playCartoon(10, d, c, b, a, p_dataReader);
            } else {
                player.playCartoon(10, d, c, b, a, null);
            }
        } else if (p_string.equals("setPlayerTo")) {
            boolean playerFacing = p_dataReader.readBoolean();
            int dir = p_dataReader.readInt();
            int a = p_dataReader.readInt();
            this.centerMapAt(p_dataReader.readInt(), a);
            // A negative direction leaves the player's facing unchanged.
            if (dir >= 0) {
                player.direction = (byte) dir;
                player.applyDirection(true);
            }
            if (!playerFacing) {
                this.centerOnActor(player);
            }
        } else if (p_string.equals("getPlayerMapX")) {
            p_dataReader.setIntResult(player.getMapX());
        } else if (p_string.equals("getPlayerMapY")) {
            p_dataReader.setIntResult(player.getMapY());
        } else if (p_string.equals("getPlayerX")) {
            p_dataReader.setIntResult(player.x);
        } else if (p_string.equals("getPlayerY")) {
            p_dataReader.setIntResult(player.y);
        } else if (p_string.equals("setPlayerAction")) {
            int a = p_dataReader.readInt();
            player.setAction(a);
            // Status is reset to 0 after the action is set.
            player.setStatus(0);
        } else if (p_string.equals("setPlayerAlive")) {
            player.alive = p_dataReader.readBoolean();
        } else if (p_string.equals("setPlayerRoute")) {
            int a = p_dataReader.readInt();
            boolean playerFacing = p_dataReader.readBoolean();
            String temp = p_dataReader.readString();
            // Every route command calls saveDimState(false) before starting the route.
            this.saveDimState(false);
            player.startRoute(p_dataReader, temp, a, playerFacing, true);
        } else if (p_string.equals("setPlayerNoDirRoute")) {
            boolean playerFacing = p_dataReader.readBoolean();
            String temp = p_dataReader.readString();
            this.saveDimState(false);
            // -1 is passed as the direction, and followDirection is turned off only after
            // startRoute has run.
            player.startRoute(p_dataReader, temp, -1, playerFacing, true);
            player.followDirection = false;
        } else if (p_string.equals("setPlayerAthwartR")) {
            int a = p_dataReader.readInt();
            boolean playerFacing = p_dataReader.readBoolean();
            String temp = p_dataReader.readString();
            this.saveDimState(false);
            player.startRoute(p_dataReader, temp, a, playerFacing, false);
        } else if (p_string.equals("setPlayerLook")) {
            int msg = p_dataReader.readInt();
            int position = p_dataReader.readInt();
            this.updateTowerSprite(0, position, msg);
        } else if (p_string.equals("closePlayerLook")) {
            if (player != null) {
                player.setLook(null, 0, -1);
            }
        } else if (p_string.equals("setPlayerSpeed")) {
            int msg = p_dataReader.readInt();
            int position = p_dataReader.readInt();
            player.setSpeed(position, msg);
        } else if (p_string.equals("addPlayerSkill")) {
            activeEffects = new SkillEffect(this, player);
            activeEffects.load(13);
            player.setStatus(3);
            player.animStep = activeEffects.state;
            // Starting the skill, the quake and hiding objects happen only when the loaded skill
            // has an xLevel above 0. skillTimer is set to 20 either way.
            if (activeEffects.xLevel > 0) {
                player.startSkill(activeEffects.xLevel);
                this.setQuake(true, -1728053248, false);
                this.setObjectsVisible(false);
                busy = false;
            }
            player.skillTimer = 20;
        } else if (p_string.equals("getPlayerHp")) {
            // This sets no result on the reader. It records the calling script's name, bumps
            // fightCount and stores the read value in focusY. As a byte, fightCount wraps to -128
            // after 127.
            eventLog = p_dataReader.scriptName;
            ++fightCount;
            focusY = (short) p_dataReader.readInt();
        } else if (p_string.equals("setPlayerDir")) {
            player.direction = (byte) p_dataReader.readInt();
            player.applyDirection(true);
        } else if (p_string.equals("getPlayerDir")) {
            p_dataReader.setIntResult(player.direction);
        } else if (p_string.equals("setPlayerInv")) {
            player.hasEffect = p_dataReader.readBoolean();
        } else if (p_string.equals("getPlayerLevel")) {
            p_dataReader.setIntResult(player.level);
        } else if (p_string.equals("setPlayerLevel")) {
            player.levelUpTo(p_dataReader.readInt());
        } else if (p_string.equals("isPlayerTouch")) {
            p_dataReader.setBooleanResult(playerTouched);
        } else if (p_string.equals("addPlayerHp")) {
            player.addHp(p_dataReader.readInt());
        } else if (p_string.equals("addPlayerMp")) {
            player.addSp(p_dataReader.readInt());
        } else {
            return false;
        }
        return true;
    }
}
