package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scene canvas whose state is mostly static, so one scene's fields are shared across every
 * instance. The save methods below write these fields in a fixed order, and the matching reads
 * must consume them in the same order.
 */
public class GameScene extends BaseCanvas implements Damageable, Callback {

    public static GameMap camera;
    public static byte DEFAULT_SPEED = 10;
    private static byte focusMode;
    private static Actor currentActor;
    public static Fighter player;
    public static Vector actorList = new Vector<>();
    private static Vector effectList = new Vector<>();
    public static Vector enemies = new Vector<>();
    private static Vector bulletList = new Vector<>();
    private static Vector effects = new Vector<>();
    private static Vector arrows = new Vector<>();
    private static Vector tempList = new Vector<>();
    private static DataReader activeNpc;
    public static boolean animating = true;
    public static boolean paused;
    public static boolean dirty;
    public static boolean ready;
    public static boolean loaded;
    private static Vector blockList = new Vector<>();
    private static byte lastMode;
    private static short[] blockBounds = null;
    static String touchScript = "/npc/touch.s";
    static Actor currentMap;
    static short minX;
    static short minY;
    static short maxX;
    static short maxY;
    static short boundLeft;
    static short boundTop;
    static short boundRight;
    static short boundBottom;
    public static boolean autoHeal;
    public static boolean canKeyOne = true;
    public static boolean optionsPaused;
    public static boolean canKeyKill = true;
    public static short killCount;
    public static boolean shopFree;
    static boolean skipFlag;
    boolean sceneReady;
    boolean paused2;
    public static boolean autoSave = true;
    public static boolean active = true;
    public static boolean showHints = true;
    public static boolean enemyDisabled = false;
    public static boolean eventPending;
    public static boolean continuanceActive;
    public static Vector continuanceRects;
    public static short[][] dropItemIds = new short[2][0];
    public static short[][] dropChances = new short[2][0];
    public static short remainingRounds;
    public static boolean canFire = true;
    public static boolean allowAttacks = true;
    public static short anchorX;
    public static short anchorY = 0;
    public static short countTarget = -1;
    public static boolean endActive;
    public static short hudX = 0;
    public static short hudY = 0;
    private static String eventLog = "";
    private static byte fightCount = -1;
    public static short fireX = 0;
    public static short fireY = 0;
    public static short curMp = 0;
    public static short fireHeight = 0;
    public static byte bonusOffset = 0;
    public byte mode;
    public static boolean pausedOnce;
    public static boolean drawSunFlag;
    public static byte[] bufferA = new byte[4];
    public static byte[] bufferB = new byte[4];
    public static Button currentMap2 = null;
    public static String levelName;
    public static String mapTitle = "\u5730\u56fe";
    public static boolean isVillage;
    public static boolean escapeMode;
    public static short titleWidth;
    public static short titleHeight;
    public static byte titleFrames;
    public static boolean titleShown;
    public static String[] labels2 = {"", "", "", ""};
    public static boolean cacheLoaded;
    public static boolean mistFlag;
    public static byte mistLevel;
    public static boolean coconutsActive;

    /**
     * Each bar is scaled to a 55 px width. For example, hp 30 of maxHp 120 gives 30*55/120 = 13 px
     * after integer division. maxHp, maxSp and expNeeded() must be non-zero or the division
     * throws.
     */
    public static void drawPlayerStats(Graphics graphics, int x, int y) {
        ResourceLoader.drawFrame(36, x, y, 20, 0, 2000);
        ResourceLoader.drawFrame(37, x + 81, y + 14, 0, 0, (player.hp * 55) / player.maxHp, 3, 20, 0, 2000);
        ResourceLoader.drawFrame(118, x + 74, y + 27, 0, 0, (player.currentSp * 55) / player.maxSp, 3, 20, 0, 2000);
        ResourceLoader.drawFrame(24, x + 66, y + 40, 0, 0, (player.exp * 55) / player.expNeeded(), 4, 20, 0, 2000);
        Collision.drawText(0, new StringBuffer().append("").append(player.hp).append("/").append(player.maxHp).toString(), x + 82, y + 6, 2000);
        Collision.drawText(0, new StringBuffer().append("").append(player.currentSp).append("/").append(player.maxSp).toString(), x + 75, y + 19, 2000);
        Collision.drawText(0, new StringBuffer().append("").append(player.exp).append("/").append(player.expNeeded()).toString(), x + 67, y + 32, 2000);
        // A one-digit level is drawn 5 px further right than a two-digit one, so both sit roughly
        // centred in the same spot.
        Collision.drawText(7, new StringBuffer().append("").append(player.level).toString(), x + (player.level < 10 ? 12 : 7), y + 60, 10, 12, 2000);
    }

    /**
     * A null target leaves the camera, focusMode and currentActor unchanged.
     */
    public static void focusActor(Actor target) {
        if (target == null) {
            return;
        }
        int left = target.posX - (Game.screenWidth / 2);
        // Subtracting 40 moves the view up, so the target sits 40 px below screen centre.
        int top = (target.posY - (Game.screenHeight / 2)) - 40;
        int max = Math.max(left, minX);
        int max1 = Math.max(top, minY);
        // The min is applied after the max, so when the map is narrower than the screen the right
        // edge wins. With posX 500, screenWidth 240 and maxX 600: left = 380, clamped to 600 - 240
        // = 360.
        int min = Math.min(max, maxX - Game.screenWidth);
        int min1 = Math.min(max1, maxY - Game.screenHeight);
        camera.centerAt(min, min1);
        focusMode = 2;
        currentActor = target;
    }

    /**
     * Resets the title's size and frame counters so the title display starts over for the new map.
     */
    public static void setMapTitle(String title) {
        mapTitle = title;
        titleWidth = 0;
        titleHeight = 0;
        titleFrames = 0;
        titleShown = true;
        // isVillage is true only for this one exact title string. Any other title, including an
        // empty one, clears it.
        if (title.equals("\u6751\u5e84")) {
            isVillage = true;
        } else {
            isVillage = false;
        }
    }

    /**
     * slot must be 0..3, because labels2 has four entries. A larger slot still writes the record
     * and then throws when the label is stored. The record name is "record1" followed by the slot,
     * so slot 2 gives "record12".
     */
    public static void saveRecord(int slot) {
        currentMap2 = new Button();
        Button record = currentMap2;
        // The slot's record is deleted before it is reopened, so each save writes the record anew
        // rather than adding to the old one.
        Button.deleteRecord(new StringBuffer().append("record1").append(slot).toString());
        currentMap2.open(new StringBuffer().append("record1").append(slot).toString(), 6);
        // Main data goes first, then items, then the flags below. A loader has to read all three
        // groups in exactly this order.
        writeMainData(currentMap2);
        writeItemData(currentMap2);
        try {
            currentMap2.writeShort(TempLayer.state);
            // While a saved state is active, Game.savedFlag is stored in the position normally
            // used for canFire. The reader cannot tell which of the two was written.
            if (Game.savedStateActive) {
                currentMap2.writeBool(Game.savedFlag);
            } else {
                currentMap2.writeBool(canFire);
            }
            currentMap2.writeBool(allowAttacks);
            currentMap2.writeBool(continuanceActive);
            // The rectangle count and rectangles are present only when continuanceActive is true,
            // so the reader must check that flag before reading them. The count is a single byte.
            if (continuanceActive) {
                int size = continuanceRects.size();
                currentMap2.writeByte(size);
                for (int j = 0; j < size; j++) {
                    short[] rect = (short[]) (short[]) continuanceRects.elementAt(j);
                    currentMap2.writeShort(rect[0]);
                    currentMap2.writeShort(rect[1]);
                    currentMap2.writeShort(rect[2]);
                    currentMap2.writeShort(rect[3]);
                }
            }
            // write() stores lastMode as one raw byte in the sequence.
            currentMap2.write(lastMode);
            currentMap2.writeString(Game.musicName);
            currentMap2.writeBool(endActive);
            currentMap2.writeShort(remainingRounds);
            currentMap2.writeShort(hudX);
            currentMap2.writeShort(hudY);
            currentMap2.writeString(eventLog);
            currentMap2.writeByte(fightCount);
            currentMap2.writeShort(anchorX);
            currentMap2.writeShort(countTarget);
            currentMap2.writeShort(anchorY);
            currentMap2.writeBool(eventPending);
            currentMap2.writeBool(canKeyOne);
            currentMap2.writeBool(canKeyKill);
            currentMap2.writeBool(shopFree);
            currentMap2.writeByte(bonusOffset);
            currentMap2.writeShort(fireX);
            currentMap2.writeShort(fireY);
            currentMap2.writeShort(curMp);
            currentMap2.writeShort(fireHeight);
            currentMap2.writeBool(escapeMode);
            currentMap2.writeBool(autoHeal);
            currentMap2.writeBool(mistFlag);
            currentMap2.writeByte(mistLevel);
            currentMap2.writeBool(drawSunFlag);
            currentMap2.writeBool(coconutsActive);
            currentMap2.writeShort(MenuCanvas.noteStep);
            currentMap2.writeShort(boundLeft);
            currentMap2.writeShort(boundTop);
            currentMap2.writeShort(boundRight);
            currentMap2.writeShort(boundBottom);
            currentMap2.writeShort(killCount);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        currentMap2.close();
        // Slot label: player level and current map title
        labels2[slot] = new StringBuffer().append("\u7b49\u7ea7 ").append(player.level).append("/n").append("- ").append(mapTitle).append(" -").toString();
        saveLabelRecord();
        MenuCanvas.saveGameData();
    }

    /**
     * When the record cannot be opened, this shows a message and returns false before any scene
     * state is touched. On success it does not read the record's fields. currentMap2 stays open,
     * and readCommands reads from it directly.
     */
    public boolean loadRecord(int slot) {
        currentMap2 = new Button();
        if (!currentMap2.open(new StringBuffer().append("record1").append(slot).toString(), 1)) {
            Game.addMessage("\u6ca1\u6709\u5b58\u6863");
            return false;
        }
        eventPending = false;
        // The "event" record is cleared on every successful load, along with any pending event.
        Button.clearRecord("event");
        Game.clearLayers();
        MenuCanvas.canSave = true;
        mode = 2;
        pausedOnce = false;
        setState(0);
        Game.addLayerFront(this);
        return true;
    }

    private static void writeItemData(Button out) {
        try {
            out.writeByte(Enemy.rowCount);
            // Each row is written as its length, then one presence flag per cell. Empty cells take
            // a single false byte. The reader iterates columnCount rows, so inventory.length must
            // equal columnCount for the stream to line up.
            int rows = Enemy.inventory.length;
            for (int i = 0; i < rows; i++) {
                out.writeByte(Enemy.inventory[i].length);
                for (int j = 0; j < Enemy.inventory[i].length; j++) {
                    if (Enemy.inventory[i][j] == null) {
                        out.writeBool(false);
                    } else {
                        out.writeBool(true);
                        out.writeByte(Enemy.inventory[i][j].type);
                        out.writeByte(Enemy.inventory[i][j].itemId);
                        out.writeByte(Enemy.inventory[i][j].refineLevel);
                        out.writeByte(Enemy.inventory[i][j].socketCount);
                        // The number of slot bytes is not stored. The reader uses the slotIds
                        // length of a freshly created item of the same type, so both lengths must
                        // match.
                        for (int k = 0; k < Enemy.inventory[i][j].slotIds.length; k++) {
                            out.writeByte(Enemy.inventory[i][j].slotIds[k]);
                        }
                        out.writeBool(Enemy.inventory[i][j].equipped2);
                    }
                }
            }
            out.writeInt(Enemy.gold);
        } catch (Exception e1) {
        }
    }

    private void readItemData(Button in) {
        try {
            Enemy.equipped = new Enemy[5];
            Enemy.rowCount = in.readByte();
            // slotCount grows by the stored rowCount on every read, not just the first one.
            Enemy.slotCount += Enemy.rowCount;
            Enemy.inventory = new Enemy[Enemy.columnCount][Enemy.slotCount];
            int offset = 0;
            for (int i = 0; i < Enemy.columnCount; i++) {
                byte n = in.readByte();
                for (int j = 0; j < n; j++) {
                    if (in.readBool()) {
                        // Java evaluates arguments left to right, so type is read before itemId,
                        // matching the write order.
                        Enemy.inventory[i][j] = Enemy.create(in.readByte(), in.readByte());
                        Enemy.mergeStats(Enemy.inventory[i][j], in.readByte());
                        Enemy.inventory[i][j].socketCount = in.readByte();
                        for (int k = 0; k < Enemy.inventory[i][j].slotIds.length; k++) {
                            Enemy.mergeStats(Enemy.inventory[i][j], i, Enemy.create(5, in.readByte()));
                        }
                        Enemy.inventory[i][j].equipped2 = in.readBool();
                        if (Enemy.inventory[i][j].equipped2) {
                            // offset becomes 1 after the first equipped type-0 item, and every
                            // later equipped item moves up one slot. For example, type 0, then
                            // type 0, then type 3 land in slots 0, 1 and 4. The result depends on
                            // inventory order, and the highest index must stay below 5.
                            Enemy.equipped[Enemy.inventory[i][j].type + offset] = Enemy.inventory[i][j];
                            if (Enemy.inventory[i][j].type == 0) {
                                offset = 1;
                            }
                        }
                    }
                }
            }
            Enemy.gold = in.readInt();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private static void writeMainData(Button out) {
        try {
            out.writeBool(autoSave);
            out.writeString(levelName);
            // dropChances[i] is read at the same indices as dropItemIds[i], so each chance row
            // must be at least as long as its id row.
            for (int i = 0; i < dropItemIds.length; i++) {
                out.writeByte(dropItemIds[i].length);
                for (int j = 0; j < dropItemIds[i].length; j++) {
                    out.writeShort(dropItemIds[i][j]);
                    out.writeShort(dropChances[i][j]);
                }
            }
            out.writeString(mapTitle);
            out.writeShort(minX);
            out.writeShort(minY);
            out.writeShort(maxX);
            out.writeShort(maxY);
            out.writeShort(player.posX);
            out.writeShort(player.posY);
            out.writeByte(player.dir);
            out.writeBool(player.isAlive);
            writeStatData(out);
            writeExtraData(out);
            writeObjects(out);
            out.writeBool(optionsPaused);
            out.writeBool(active);
            out.writeBool(animating);
            out.writeBool(MenuCanvas.canSave);
            // bufferA and bufferB are interleaved byte by byte. bufferB must be at least as long
            // as bufferA.
            for (int i = 0; i < bufferA.length; i++) {
                out.writeByte(bufferA[i]);
                out.writeByte(bufferB[i]);
            }
            out.writeBool(paused);
            out.writeBool(dirty);
            out.writeBool(ready);
            out.writeBool(loaded);
            out.writeBool(enemyDisabled);
            if (enemyDisabled) {
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private static void writeStatData(Button out) {
        try {
            out.writeString(player.name);
            out.writeShort(player.level);
            out.writeInt(player.exp);
            out.writeShort(player.maxHp);
            out.writeShort(player.hp);
            out.writeShort(player.maxSp);
            out.writeShort(player.currentSp);
            out.writeShort(player.attack);
            out.writeShort(player.defense);
            out.writeShort(player.bonusPoints);
            out.writeShort(player.agility);
            out.writeShort(((Fighter) player).hitRate);
            out.writeShort(player.dodgeRate);
            out.writeShort(player.vitality);
            out.writeShort(player.agilityPoints);
            out.writeShort(player.levelUps);
            out.writeShort(player.strength);
            out.writeShort(player.critRate);
            for (int i = 0; i < player.buffer.length; i++) {
                out.writeByte(player.buffer[i]);
            }
            // A skill level is written only for non-null slots. The reader must see the same slots
            // non-null after loadSkillTable(), or every later field is read out of place.
            for (int i = 0; i < MenuCanvas.skillSlots.length; i++) {
                if (MenuCanvas.skillSlots[i] != null) {
                    out.writeByte(MenuCanvas.skillSlots[i].level);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void spawnDummy() {
        // The hit box is 20x10, the same fixed size readActorList gives restored actors.
        Fighter dummy = new Fighter(this);
        dummy.boxH = 10;
        dummy.boxW = 20;
        dummy.setForm(false);
        dummy.loadActor();
        addFighter(dummy);
    }

    private void readStatData(Button in) {
        try {
            player.name = in.readString();
            player.level = in.readShort();
            player.exp = in.readInt();
            player.maxHp = in.readShort();
            player.hp = in.readShort();
            player.maxSp = in.readShort();
            player.currentSp = in.readShort();
            player.attack = in.readShort();
            player.defense = in.readShort();
            player.bonusPoints = in.readShort();
            player.agility = in.readShort();
            ((Fighter) player).hitRate = in.readShort();
            player.dodgeRate = in.readShort();
            player.vitality = in.readShort();
            player.agilityPoints = in.readShort();
            player.levelUps = in.readShort();
            player.strength = in.readShort();
            player.critRate = in.readShort();
            // These bytes are read and discarded only to keep the stream aligned. player.buffer is
            // not restored from them.
            for (int i = 0; i < player.buffer.length; i++) {
                in.readByte();
            }
            player.playAction(4);
            player.playAction(player.sprite.getValue());
            MenuCanvas.loadSkillTable();
            for (int i = 0; i < MenuCanvas.skillSlots.length; i++) {
                if (MenuCanvas.skillSlots[i] != null) {
                    MenuCanvas.skillSlots[i].level = in.readByte();
                }
            }
        } catch (Exception e1) {
        }
    }

    /**
     * The order here must match readObjects: actors, enemies, effects, blocks, arrows.
     */
    private static void writeObjects(Button out) {
        writeActors(out);
        writeEnemies(out);
        writeEffects(out);
        writeBlocks(out);
        writeArrows(out);
    }

    private static void writeArrows(Button out) {
        try {
            int size = arrows.size();
            out.writeShort(size);
            for (int i = 0; i < size; i++) {
                Actor arrow = (Actor) arrows.elementAt(i);
                out.writeShort(arrow.posX);
                out.writeShort(arrow.posY);
                out.writeByte(arrow.id);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private static void writeEnemies(Button out) {
        try {
            int size = enemies.size();
            out.writeShort(size);
            for (int i = 0; i < size; i++) {
                Fighter enemy = (Fighter) enemies.elementAt(i);
                out.writeBool(enemy.removed);
                // A removed enemy is written as just its flag. readNpcs skips it, so removed
                // enemies are not recreated on load.
                if (!enemy.removed) {
                    out.writeShort(enemy.id);
                    out.writeByte(enemy.facing);
                    out.writeByte(enemy.dir);
                    out.writeShort(enemy.homeX);
                    out.writeShort(enemy.homeY);
                    out.writeByte(enemy.sprite.getValue());
                    out.writeBool(enemy.visible);
                    out.writeByte(enemy.alertType);
                    out.writeByte(enemy.canMove);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public static void writeBlocks(Button out) {
        try {
            out.writeString(touchScript);
            // blockList holds groups of four entries: name, x, y, script
            int size = blockList.size();
            // The count is the number of whole groups. Any trailing entries that do not fill a
            // group of four would still be written by the loop below, beyond that count.
            out.writeShort(size / 4);
            for (int i = 0; i < size; i += 4) {
                out.writeString((String) blockList.elementAt(i));
                out.writeShort(((Integer) blockList.elementAt(i + 1)).intValue());
                out.writeShort(((Integer) blockList.elementAt(i + 2)).intValue());
                out.writeString((String) blockList.elementAt(i + 3));
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private static void writeActors(Button out) {
        try {
            int size = actorList.size();
            out.writeShort(size);
            for (int i = 0; i < size; i++) {
                Npc2 npc = (Npc2) actorList.elementAt(i);
                out.writeShort(npc.id);
                out.writeString(npc.label);
                out.writeString(npc.sprite.sheetName);
                out.writeString(npc.sprite.imageName);
                out.writeByte(npc.sprite.getValue());
                out.writeByte(npc.dir);
                // Scripted actors save their home position and the others save their current
                // position. On load, the value read becomes both home and current position.
                if (npc.hasScript) {
                    out.writeShort(npc.homeX);
                    out.writeShort(npc.homeY);
                } else {
                    out.writeShort(npc.posX);
                    out.writeShort(npc.posY);
                }
                if (npc.moveRate != null) {
                    out.writeByte(npc.moveRate.getValue());
                } else {
                    // 100 marks "no moveRate". readActorList attaches an icon only when the value
                    // differs from 100.
                    out.writeByte(100);
                }
                out.writeByte(npc.talkRange);
                out.writeByte(npc.alertRange);
                out.writeByte(npc.sightRange);
                out.writeBool(npc.hasScript);
                if (npc.hasScript) {
                    // extraData holds pairs: the string at index 2j and the byte array at index
                    // 2j+1. extraLens.length decides how many pairs are written.
                    int length = npc.extraLens.length;
                    out.writeByte(length);
                    for (int j = 0; j < length; j++) {
                        out.writeString((String) npc.extraData.elementAt(j * 2));
                        out.writeByte(npc.extraLens[j]);
                        byte[] bytes = (byte[]) (byte[]) npc.extraData.elementAt((j * 2) + 1);
                        // Each length is stored in one byte, and the reader sizes its array from
                        // it. Arrays must stay within the range a byte reads back as non-negative.
                        out.writeByte(bytes.length);
                        for (int k = 0; k < bytes.length; k++) {
                            out.writeByte(bytes[k]);
                        }
                    }
                }
                out.writeBool(npc.visible);
                // A targetId of -1 means no target. The reader sets hasTarget for any other value.
                out.writeShort(npc.targetId);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private static void writeEffects(Button out) {
        try {
            int size = effectList.size();
            out.writeShort(size);
            for (int i = 0; i < size; i++) {
                Npc effect = (Npc) effectList.elementAt(i);
                // As with enemies, a removed effect is stored as only its flag and is not
                // recreated on load.
                out.writeBool(effect.removed);
                if (!effect.removed) {
                    out.writeShort(effect.id);
                    out.writeByte(effect.kind);
                    out.writeString(effect.tag);
                    out.writeShort(effect.posX);
                    out.writeShort(effect.posY);
                    out.writeShort(effect.startX);
                    out.writeShort(effect.startY);
                    out.writeString(effect.sprite.sheetName);
                    out.writeString(effect.sprite.imageName);
                    out.writeByte(effect.getAction());
                    out.writeShort(effect.targetId);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The order here must match writeObjects exactly.
     */
    private void readObjects(Button in) {
        readActorList(in);
        readNpcs(in);
        readEffectList(in);
        readScripts(in);
        readCommands(in);
    }

    private void readCommands(Button in) {
        try {
            short count = currentMap2.readShort();
            for (int i = 0; i < count; i++) {
                short y = currentMap2.readShort();
                short x = currentMap2.readShort();
                spawnArrow(currentMap2.readByte(), x, y);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private void readNpcs(Button in) {
        try {
            short count = in.readShort();
            for (int i = 0; i < count; i++) {
                if (!in.readBool()) {
                    Fighter enemy = new Fighter(this);
                    enemy.removed = false;
                    enemy.loadEnemy(in.readShort());
                    enemy.facing = in.readByte();
                    enemy.dir = in.readByte();
                    enemy.homeX = in.readShort();
                    enemy.homeY = in.readShort();
                    enemy.setPos(enemy.homeX, enemy.homeY);
                    byte pose = in.readByte();
                    // For enemy types 1 and 2 the pose byte is still read but unused, which keeps
                    // the following fields aligned.
                    if (enemy.enemyType == 1 || enemy.enemyType == 2) {
                        enemy.setFlag(true);
                    } else {
                        enemy.playAction(pose);
                    }
                    enemy.visible = in.readBool();
                    enemy.setAlert(in.readByte());
                    enemy.canMove = in.readByte();
                    addBackSprite(enemy);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private void readScripts(Button in) {
        try {
            touchScript = in.readString();
            short count = in.readShort();
            for (int i = 0; i < count; i++) {
                // Arguments are evaluated left to right, so they consume name, x, y and script in
                // the order writeBlocks wrote them.
                addTouchScript(in.readString(), in.readShort(), in.readShort(), in.readString());
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private void readActorList(Button in) {
        try {
            short count = in.readShort();
            for (int i = 0; i < count; i++) {
                Npc2 npc = new Npc2(this);
                npc.id = in.readShort();
                npc.label = in.readString();
                npc.sprite = ResourceLoader.loadSprite(in.readString(), in.readString());
                npc.sprite.setValue(in.readByte());
                npc.dir = in.readByte();
                npc.boxW = 20;
                npc.boxH = 10;
                short x = in.readShort();
                short y = in.readShort();
                npc.homeX = (short) x;
                npc.homeY = (short) y;
                npc.setPos(x, y);
                byte rate = in.readByte();
                // 100 is the "no moveRate" marker written by writeActors. Any other value attaches
                // the icon at that rate.
                if (rate != 100) {
                    npc.setIcon(ResourceLoader.loadSprite("/tanhao.sprite", "/tanhao.png"), rate);
                }
                npc.talkRange = in.readByte();
                npc.alertRange = in.readByte();
                npc.sightRange = in.readByte();
                if (in.readBool()) {
                    npc.setFlag(true);
                    byte lenCount = in.readByte();
                    for (int j = 0; j < lenCount; j++) {
                        String text = in.readString();
                        byte len = in.readByte();
                        // A stored length that reads back negative makes this array allocation
                        // throw. The catch below then ends the actor list early.
                        byte[] bytes = new byte[in.readByte()];
                        for (int k = 0; k < bytes.length; k++) {
                            bytes[k] = in.readByte();
                        }
                        npc.addExtra(text, len, bytes);
                    }
                }
                npc.visible = in.readBool();
                npc.targetId = in.readShort();
                if (npc.targetId != -1) {
                    npc.hasTarget = true;
                }
                addTopSprite(npc);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private void readEffectList(Button in) {
        try {
            short count = in.readShort();
            for (int i = 0; i < count; i++) {
                if (!in.readBool()) {
                    Npc effect = new Npc(this, in.readShort());
                    effect.removed = false;
                    effect.kind = in.readByte();
                    effect.tag = in.readString();
                    // Left-to-right evaluation reads posX before posY, matching writeEffects.
                    effect.setPos(in.readShort(), in.readShort());
                    effect.startX = in.readShort();
                    effect.startY = in.readShort();
                    effect.sprite = ResourceLoader.loadSprite(in.readString(), in.readString());
                    effect.playAction(in.readByte());
                    short[] box = effect.sprite.getBox();
                    // The collision size is taken from the sprite only when it supplies a box.
                    // Otherwise the defaults from the constructor remain.
                    if (box != null) {
                        effect.boxW = box[2];
                        effect.boxH = box[3];
                    }
                    effect.targetId = in.readShort();
                    if (effect.targetId != -1) {
                        effect.hasTarget = true;
                    }
                    addFrontSprite(effect);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
