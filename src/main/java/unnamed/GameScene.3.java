package unnamed;

import java.io.IOException;
import java.util.Vector;

public class GameScene extends BaseCanvas implements Damageable, Callback {
   public static Controller controller;
   public static byte speedFactor = 10;
   public static DataReader scriptReader;
   public static Fighter player;
   public static Vector actorList = new Vector<>();
   private static Vector effectList = new Vector<>();
   public static Vector enemies = new Vector<>();
   private static Vector bulletList = new Vector<>();
   private static Vector effects = new Vector<>();
   private static Vector arrows = new Vector<>();
   private static Vector tempList = new Vector<>();
   public static Vector animList = new Vector<>();
   public static byte gameState;
   private static DataReader activeNpc;
   public static DataReader bgmPlayer;
   public static boolean busy;
   public static boolean animating = true;
   private static Vector blockList = new Vector<>();
   private static byte lastMode;
   private static short[] blockBounds = null;
   static short minX;
   static short minY;
   static short maxX;
   static short maxY;
   public static boolean autoHeal;
   public static boolean canKeyOne = true;
   public static boolean canFly = true;
   public static boolean canFly2;
   public static boolean optionsPaused;
   public static boolean canKeyKill = true;
   public static short killCount;
   public static boolean shopFree;
   static short offsetX;
   static short offsetY;
   static boolean numberMode;
   static DataReader pendingScene;
   private static boolean dimSaved;
   private static boolean savedControl;
   boolean sceneReady;
   boolean paused2;
   public static SkillEffect activeEffects;
   public static boolean autoSave = true;
   public static boolean active = true;
   public static boolean dirty2;
   public static boolean stopped = false;
   public static boolean eventPending;
   public static boolean continuanceActive;
   public static Vector continuanceRects;
   boolean gameOver;
   /**
    * Two rows, both empty to start. addScriptObject indexes a row with its param, so that param
    * must be 0 or 1.
    */
   public static short[][] dropItemIds = new short[2][0];
   public static short[][] dropChances = new short[2][0];
   public static String defaultTitle = "\u627e\u56de\u5931\u843d\u7684\u8bb0\u5fc6";
   private static byte fightStatus = 0;
   public static short bossSpawnCount;
   public static short flashTimer;
   public static short remainingRounds;
   public static byte layerIndex;
   public static boolean canFire = true;
   public static boolean allowAttacks = true;
   public static short anchorX;
   public static short anchorY = 0;
   public static short countTarget = -1;
   public static short endTimer;
   public static short endDuration;
   public static boolean endActive;
   public static boolean canSave = true;
   public static boolean repeatMode;
   private static DataReader gameOverDialog;
   public static short hudX = 0;
   public static boolean killScreen;
   private static String eventLog = "";
   private static byte fightCount = -1;
   public static short curMp = 0;
   public static short fireHeight = 0;
   public byte mode;
   public static boolean drawSunFlag;
   public static boolean autoWalk;
   public static boolean fadeOut;
   public static DataReader fadeDialog;
   public static boolean loading;
   public static boolean noMapFlag;
   public static boolean dimOn;
   boolean deathScreen;
   boolean flagW;
   String fightLevel;
   String[] levelList;
   String[] fightInfo;
   byte levelIndex;
   boolean flagX;
   boolean flagY;
   public static Button currentMap2 = null;
   public static String levelName;
   public static String mapTitle = "\u5730\u56fe";
   public static boolean escapeMode;
   private boolean drawStarFlag;
   public static boolean cacheLoaded;
   public static boolean drawDotFlag;
   public static boolean mistFlag;
   public static byte mistLevel;

   public void update() {
      // Input priority: an open banner first, then the level picker, and only then the normal game
      // state.
      if (isClear == 1) {
         if (Game.bannerActive) {
            if (Game.consumeKey(262144)) {
               // The script is waiting on this answer only when the banner was raised with align
               // 0. It gets true for the first key and false for the second, then resumes.
               // Clearing bgmPlayer keeps a second key from pushing another answer.
               if (Game.bannerAlign == 0 && bgmPlayer != null) {
                  bgmPlayer.setRunning(true);
                  bgmPlayer.pushBoolean(true);
                  bgmPlayer = null;
               }

               Game.hideBanner(true);
            } else if (Game.consumeKey(524288)) {
               if (Game.bannerAlign == 0 && bgmPlayer != null) {
                  bgmPlayer.setRunning(true);
                  bgmPlayer.pushBoolean(false);
                  bgmPlayer = null;
               }

               Game.hideBanner(true);
            }
         } else if (this.flagX) {
            if (MenuCanvas.dialogOpen) {
               MenuCanvas.moveCursorUp();
               if (Game.consumeKey(131136)) {
                  // Only cursor 0 pushes the index and resumes the script. Either choice closes
                  // the dialog, and other choices leave the picker open.
                  if (MenuCanvas.menuCursor == 0) {
                     bgmPlayer.setRunning(true);
                     bgmPlayer.pushInt(this.levelIndex);
                     bgmPlayer = null;
                     this.flagX = false;
                  }

                  MenuCanvas.showDialog(null, 0);
               }
            } else if (Game.consumeKey(8200)) {
               if (this.levelIndex > 0) {
                  --this.levelIndex;
               }
            } else if (Game.consumeKey(16896)) {
               if (this.levelIndex < this.levelList.length - 1) {
                  ++this.levelIndex;
               }
            } else if (Game.consumeKey(131136)) {
               MenuCanvas.openDialog(new int[]{14, 1}, 0, Game.screenWidth / 2 + 40, Game.screenHeight / 2 + 10);
            }
         } else {
            switch(gameState) {
            // Case 1 has no break, so it runs update2 and then the shared timer logic in default.
            case 1:
               if (busy) {
                  this.update2();
               }
            default:
               if (remainingRounds > 0) {
                  ++flashTimer;
                  // flashTimer is incremented before the test, so with layerIndex 2 a shake fires
                  // on every 25th update and uses up one round.
                  if (flashTimer > layerIndex * 12) {
                     flashTimer = 0;
                     --remainingRounds;
                     this.setShake(1, 2, bossSpawnCount);
                  }
               }

               if (endActive) {
                  ++endTimer;
                  // The displayed count uses integer division and drops by one every 12 updates.
                  // With endDuration 10 and endTimer 30 it shows 8.
                  if (endTimer > endDuration * 12) {
                     endActive = false;
                     remainingRounds = 0;
                     ResourceLoader.loadScript("/npc/end.s").run("main");
                  } else {
                     // seconds left on the countdown
                     MathUtil.showText(5, endDuration - endTimer / 12 + "", Game.screenWidth - 25, 5, 16, 21, 2000);
                  }
               }

            }
         }
      }
   }

   private void updateEnemies() {
      // Runs back to front over the list. Enemies outside the scene are left untouched.
      for(int i = enemies.size() - 1; i >= 0; --i) {
         Fighter enemy = (Fighter)enemies.elementAt(i);
         if (enemy != null && enemy.inScene) {
            if (!autoSave) {
               enemy.awake = false;
            } else if (!enemy.awake) {
               enemy.awake = true;
               enemy.startCast();
            }
         }
      }

      // Bullets are always cleared, whichever way the enemies were switched.
      bulletList.removeAllElements();
      dirty2 = true;
   }

   public void saveState() {
      eventPending = true;
      this.gameOver = true;
      // The old store is deleted before writing, so the record never carries leftovers from an
      // earlier save.
      Button.deleteStore("event");
      Button writer = new Button();
      writer.open("event");

      try {
         writer.writeBoolean(autoSave);
         writer.writeString(levelName);
         writer.writeString(mapTitle);
         writer.writeShort(minX);
         writer.writeShort(minY);
         writer.writeShort(maxX);
         writer.writeShort(maxY);
         writer.writeShort(player.posX);
         writer.writeShort(player.posY);
         writer.writeInt(player.direction);
         writer.writeBoolean(player.flying);
         writer.writeShort(player.hp);
         this.saveObjects(writer);
         this.saveSettings(writer);
         writer.writeBoolean(optionsPaused);
         writer.writeBoolean(active);
         writer.writeBoolean(animating);
         // The order of these writes is the layout of the "event" record. Whatever reads it back
         // must read the same types in the same order, or every later field shifts.
         writer.writeBoolean(MenuCanvas.canSave);
         writer.writeShort(TempLayer.currentId);
         writer.writeBoolean(continuanceActive);
         int size;
         short[] rect;
         // Rectangles are written only when the flag is set, as a count followed by four shorts
         // each. A reader must check the flag before expecting the count.
         if (continuanceActive) {
            size = continuanceRects.size();
            writer.writeInt(size);

            for(int i = 0; i < size; ++i) {
               rect = (short[])continuanceRects.elementAt(i);
               writer.writeShort(rect[0]);
               writer.writeShort(rect[1]);
               writer.writeShort(rect[2]);
               writer.writeShort(rect[3]);
            }
         }

         writer.writeByte(lastMode);
         writer.writeString(Game.musicName);
         writer.writeBoolean(endActive);
         writer.writeShort(remainingRounds);
         writer.writeShort(hudX);
         writer.writeShort(hudX);
         writer.writeString(eventLog);
         writer.writeInt(fightCount);
         writer.writeShort(anchorX);
         writer.writeShort(countTarget);
         writer.writeShort(anchorY);
      } catch (IOException e) {
         e.printStackTrace();
      }

      writer.close();
      Object released = null;
   }

   public void startGame() {
      currentMap2 = new Button();
      // Opens the same "event" store that saveState writes.
      currentMap2.open("event");
      MenuCanvas.canSave = true;
      this.mode = 2;
      initScene();
      this.setStatus(0);
      Game.clearLayers();
      Game.addLayerFront(this);
   }

   public boolean addScriptObject(int type, int param, int x, int y, String data, int extra) {
      String[] parts = MathUtil.split(data, ',');
      Fighter fighter;
      Actor actor;
      Npc npc;
      boolean spawned;
      int tileX;
      switch(type) {
      case 2:
         spawned = false;
         tileX = x / 16;
         int tileY = y / 16;
         fighter = new Fighter(this);
         // param picks a row of the drop tables, which have two rows. A roll is taken for each id
         // until the first hit, and an id of 0 ends the row.
         if (dropItemIds[param] != null) {
            for(int i = 0; i < dropItemIds[param].length && dropItemIds[param][i] != 0; ++i) {
               if (MathUtil.random(100) <= dropChances[param][i]) {
                  fighter.loadEnemy(dropItemIds[param][i]);
                  spawned = true;
                  break;
               }
            }
         } else {
            fighter.loadEnemy(Integer.parseInt(parts[MathUtil.random(parts.length)]));
         }

         // When no roll hits, the fighter is built but never added to the scene.
         if (spawned) {
            // Places the enemy at the bottom centre of its tile. For x 37 and y 50 the tile is (2,
            // 3), so spawn is (40, 64).
            fighter.spawnX = (short)(tileX * 16 + 16 / 2);
            fighter.spawnY = (short)((tileY + 1) * 16);
            fighter.setPosition(fighter.spawnX, fighter.spawnY);
            fighter.direction = 1;
            fighter.setEnabled(true);
            fighter.awake = autoSave;
            fighter.inScene = true;
            this.addBackSprite(fighter);
         }
      // Case 2 falls through here into the shared break.
      case 3:
      case 5:
      default:
         break;
      case 4:
         this.spawnArrow(param, x, y);
         break;
      case 6:
      case 7:
         actor = new Actor(this);
         actor.setPosition(x, y);
         if (parts.length == 1) {
            // With a single name, the same /map/ path is passed as both arguments.
            actor.sprite = ResourceLoader.loadSprite("/map/" + parts[0], "/map/" + parts[0]);
         } else {
            actor.sprite = ResourceLoader.loadSprite(parts[0], parts[1]);
         }

         actor.sprite.setAnimation(param);
         if (type == 7) {
            // Type 7 starts at a random frame so that copies of the same sprite do not animate in
            // step.
            actor.sprite.setFrame((byte)MathUtil.random(actor.sprite.getFrameCount()));
         }

         this.addOverlay(actor);
         break;
      case 8:
      case 9:
      case 10:
         npc = new Npc(this, 0);
         npc.setPosition(x, y);
         if (parts.length == 1) {
            npc.sprite = ResourceLoader.loadSprite("/map/" + parts[0], "/map/" + parts[0]);
         } else {
            npc.sprite = ResourceLoader.loadSprite(parts[0], parts[1]);
         }

         if (type == 9) {
            npc.setMode(1);
         }

         npc.sprite.setAnimation(param);
         if (type == 10) {
            npc.objectType = 10;
            // Type 10 takes its size from the sprite bounds, using elements 2 and 3 as width and
            // height.
            short[] bounds = npc.sprite.getBounds();
            if (bounds != null) {
               npc.width = bounds[2];
               npc.height = bounds[3];
            }
         } else {
            npc.objectType = 7;
         }

         npc.inScene = true;
         this.addFrontSprite(npc);
      }

      // The result is true for every type, including ones that create nothing.
      return true;
   }

   // Offers a script command to each handler in turn until one accepts it.
   public void dispatchCommand(DataReader reader, String command) {
      // Order matters: the four exact-name handlers get first refusal, and a command containing
      // "Npc" never reaches the building handler. A name containing both "Script" and "Player"
      // goes to the script-tile handler.
      if (!this.handleViewScript(reader, command) && !this.handleScriptCommand(reader, command) && !this.handleMissionCommand(reader, command) && !this.handleCommand(reader, command)) {
         if (command.indexOf("Npc") != -1) {
            this.handleNpcCommand(reader, command);
         } else if (!this.handleBuildingScript(reader, command)) {
            if (command.indexOf("Script") != -1) {
               this.handleScriptTile(reader, command);
            } else if (command.indexOf("Player") != -1) {
               this.handlePlayerScript(reader, command);
            } else if (command.indexOf("Enemy") != -1) {
               this.handleEnemyCommand(reader, command);
            } else if (this.handleBossScript(reader, command)) {
               ;
            }

         }
      }
   }

   private boolean handleScriptCommand(DataReader reader, String command) {
      if (command.equals("setTeachKey")) {
         this.paused2 = reader.readBoolean();
         this.sceneReady = reader.readBoolean();
         String keys = reader.readString();
         numberMode = false;
         saveDimState(true);
         this.setState(1);
         this.setFocus(player, null, false);
         this.buildNumberCodes(keys);
         // When paused2 is set, the script is held in pendingScene and stays stopped until it is
         // resumed elsewhere.
         if (this.paused2) {
            pendingScene = reader;
            reader.setRunning(false);
         } else {
            pendingScene = null;
         }
      } else if (command.equals("clearTeachKey")) {
         this.resetPending();
      } else if (command.equals("addTeachSite")) {
         // The script passes the Y offset before the X offset.
         offsetY = (short)reader.readInt();
         offsetX = (short)reader.readInt();
         String keys = reader.readString();
         numberMode = true;
         this.buildNumberCodes(keys);
      } else if (command.equals("isEnemyRun")) {
         canFire = reader.readBoolean();
      } else if (command.equals("isEnemyAI")) {
         setObjectsVisible(reader.readBoolean());
      } else if (command.equals("toFly")) {
         this.setFlying(true, false);
      } else if (command.equals("toLand")) {
         this.setFlying(false, false);
      } else if (command.equals("getIsFly")) {
         reader.pushBoolean(player.flying);
      } else if (command.equals("isCanFly")) {
         canFly2 = reader.readBoolean();
         canKeyOne = true;
         MenuCanvas.saveGameData();
      } else if (command.equals("getIsCanFly")) {
         reader.pushBoolean(canFly2);
      } else if (command.equals("tempCanFly")) {
         optionsPaused = reader.readBoolean();
      } else if (command.equals("mapCanFly")) {
         canFly = reader.readBoolean();
         if (!canFly) {
            this.setFlying(false, false);
         }
      } else if (command.equals("canKeyNum1")) {
         canKeyOne = reader.readBoolean();
      } else if (command.equals("setKillNum")) {
         // The increment is cut to a byte first, so a script value of 200 adds -56.
         killCount += (byte)reader.readInt();
         canKeyKill = true;
         MenuCanvas.saveGameData();
      } else if (command.equals("tempCanKill")) {
         shopFree = reader.readBoolean();
      } else if (command.equals("canKeyKill")) {
         canKeyKill = reader.readBoolean();
      } else if (command.equals("clearSkillSpx")) {
         for(int i = 0; i < SkillEffect.spriteNames.length; ++i) {
            ResourceLoader.unload(ResourceLoader.getSprite(SkillEffect.spriteNames[i]));
         }
      } else if (command.equals("isDemo")) {
         autoHeal = reader.readBoolean();
      } else if (command.equals("setIsSave")) {
         MenuCanvas.canSave = reader.readBoolean();
      } else if (command.equals("getIsSave")) {
         reader.pushBoolean(MenuCanvas.canSave);
      } else if (command.equals("drawSun")) {
         drawSunFlag = reader.readBoolean();
      } else if (command.equals("drawStar")) {
         this.drawStarFlag = true;
      } else if (command.equals("drawSnow")) {
         cacheLoaded = true;
      } else if (command.equals("drawDot")) {
         drawDotFlag = reader.readBoolean();
         if (!drawDotFlag) {
            this.clearStars();
         }
      } else if (command.equals("drawChange")) {
         this.initCurtain();
         // The script is parked in bgmPlayer and stopped until the scene resumes it. drawKiss,
         // drawIllusory, setObjVanish, toYESNO and toFightLevel follow the same pattern.
         bgmPlayer = reader;
         bgmPlayer.setRunning(false);
      } else if (command.equals("canGlide")) {
         escapeMode = true;
      } else if (command.equals("setControl")) {
         if (!reader.readBoolean()) {
            busy = false;
            player.setEnabled(false);
         } else {
            busy = true;
            this.setState(1);
            this.setFocus(player, reader, false);
         }
      } else if (command.equals("searchWay")) {
         int first = reader.readInt();
         int second = reader.readInt();
         // Arguments are read first, second and passed second, first. smallGame does the same.
         player.moveTo(40, second, first, reader);
      } else if (command.equals("setCanAttack")) {
         animating = reader.readBoolean();
      } else if (command.equals("setMultiple")) {
         // The multiplier is cut to a byte, so values outside -128 to 127 wrap.
         Fighter.expMultiplier = (byte)reader.readInt();
      } else if (command.equals("addAttribute")) {
         player.attributePoints += (short)reader.readInt();
      } else if (command.equals("addSkillDot")) {
         player.skillPoints += (short)reader.readInt();
      } else if (command.equals("setSkillLevel")) {
         // The level is read before the skill id. Only the first slot holding that id is changed.
         int level = reader.readInt();
         int skillId = reader.readInt();

         for(int i = 0; i < MenuCanvas.skillSlots.length; ++i) {
            if (MenuCanvas.skillSlots[i] != null && MenuCanvas.skillSlots[i].id == skillId) {
               MenuCanvas.skillSlots[i].level = (byte)level;
               break;
            }
         }
      } else if (command.equals("playSkill")) {
         int skillId = reader.readInt();
         player.setAction(3);
         activeEffects = new SkillEffect(this, player);
         activeEffects.load(skillId);
         player.animStep = activeEffects.state;
      } else if (command.equals("addExp")) {
         player.addExp(reader.readInt());
      } else if (command.equals("upgrade")) {
         int levels = reader.readInt();

         for(int i = 0; i < levels; ++i) {
            player.levelUp();
         }

         player.dirty = true;
      } else if (command.equals("revertHp")) {
         int percent = reader.readInt();
         // A percentage of the maximum: with maxHp 250 and 30, 75 hp is added.
         player.addHp(player.maxHp * percent / 100);
      } else if (command.equals("revertMp")) {
         int percent = reader.readInt();
         player.addSp(player.maxSp * percent / 100);
      } else if (command.equals("hpIsFull")) {
         reader.pushBoolean(player.hp == player.maxHp);
      } else if (command.equals("mpIsFull")) {
         reader.pushBoolean(player.currentSp == player.maxSp);
      } else if (command.equals("setInvincibility")) {
         player.invincibleTime = (short)reader.readInt();
      } else if (command.equals("addAllAttribute")) {
         int amount = reader.readInt();
         player.addVitality(amount);
         player.addStrength(amount);
         player.addAgility(amount);
      } else if (command.equals("addForce")) {
         int amount = reader.readInt();
         player.addStrength(amount);
      } else if (command.equals("addStamina")) {
         int amount = reader.readInt();
         player.addVitality(amount);
      } else if (command.equals("clearFightCount")) {
         fightCount = -1;
      } else if (command.equals("screenShadow")) {
         createSnapshot();
         fadeOut = reader.readBoolean();
         autoWalk = true;
         fadeDialog = reader;
         fadeDialog.setRunning(false);
      } else if (command.equals("drawDim")) {
         this.setQuake(reader.readBoolean(), 0, true);
         // dimOn is read after setQuake has run. The script is paused only when the dim ends up
         // on.
         if (dimOn) {
            fadeDialog = reader;
            fadeDialog.setRunning(false);
         } else {
            fadeDialog = null;
         }
      } else if (command.equals("drawMist")) {
         mistLevel = (byte)reader.readInt();
         mistFlag = reader.readBoolean();
      } else if (command.equals("drawKiss")) {
         createSnapshot();
         this.initKiss();
         bgmPlayer = reader;
         bgmPlayer.setRunning(false);
      } else if (command.equals("drawNoMap")) {
         loading = reader.readBoolean();
         noMapFlag = reader.readBoolean();
      } else if (command.equals("drawIllusory")) {
         createSnapshot();
         this.flagW = reader.readBoolean();
         this.deathScreen = true;
         bgmPlayer = reader;
         bgmPlayer.setRunning(false);
      } else if (command.equals("setObjVanish")) {
         boolean vanish = reader.readBoolean();
         int id = reader.readInt();
         Object target = null;
         // 0 is the player, positive ids are sprites, negative ids are towers
         if (id == 0) {
            target = player;
         } else if (id > 0) {
            target = findSpriteById(id, actorList);
         } else {
            target = this.findTowerByType(-id);
         }

         this.startBoss((Actor)target, vanish);
         bgmPlayer = reader;
         bgmPlayer.setRunning(false);
      } else if (command.equals("getObjMapX")) {
         int id = reader.readInt();
         Object target = null;
         if (id == 0) {
            target = player;
         } else if (id > 0) {
            target = findSpriteById(id, actorList);
         } else {
            target = this.findTowerByType(-id);
         }

         // If no object matches the id, nothing is pushed back to the script.
         if (target != null) {
            reader.pushInt(((Actor)target).getMapX());
         }
      } else if (command.equals("getObjMapY")) {
         int id = reader.readInt();
         Object target = null;
         if (id == 0) {
            target = player;
         } else if (id > 0) {
            target = findSpriteById(id, actorList);
         } else {
            target = this.findTowerByType(-id);
         }

         if (target != null) {
            reader.pushInt(((Actor)target).getMapY());
         }
      } else if (command.equals("getObjX")) {
         int id = reader.readInt();
         Object target = null;
         if (id == 0) {
            target = player;
         } else if (id > 0) {
            target = findSpriteById(id, actorList);
         } else {
            target = this.findTowerByType(-id);
         }

         if (target != null) {
            reader.pushInt(((Actor)target).posX);
         }
      } else if (command.equals("getObjY")) {
         int id = reader.readInt();
         Object target = null;
         if (id == 0) {
            target = player;
         } else if (id > 0) {
            target = findSpriteById(id, actorList);
         } else {
            target = this.findTowerByType(-id);
         }

         if (target != null) {
            reader.pushInt(((Actor)target).posY);
         }
      } else if (command.equals("revivalTime")) {
         Fighter.reviveDelay = (short)reader.readInt();
      } else if (command.equals("smallGame")) {
         int first = reader.readInt();
         int second = reader.readInt();
         this.startTransition(reader.readString(), second, first);
      } else if (command.equals("useProp")) {
         Enemy.canUse = reader.readBoolean();
      } else if (command.equals("toYESNO")) {
         Game.showBanner(reader.readString(), 0);
         bgmPlayer = reader;
         bgmPlayer.setRunning(false);
      } else if (command.equals("toFightLevel")) {
         this.levelList = new String[reader.readInt()];

         // Strings fill the array from the end, so the first one read lands in the last slot.
         // setFightInfo fills the same way.
         for(int i = this.levelList.length - 1; i >= 0; --i) {
            this.levelList[i] = reader.readString();
         }

         this.fightLevel = reader.readString();
         this.levelIndex = 0;
         this.flagX = true;
         this.flagY = true;
         bgmPlayer = reader;
         bgmPlayer.setRunning(false);
      } else if (command.equals("setFightInfo")) {
         int count = reader.readInt();
         // A count of 0 clears the info instead of keeping an empty array.
         if (count == 0) {
            this.fightInfo = null;
         } else {
            this.fightInfo = new String[count];

            for(int i = this.fightInfo.length - 1; i >= 0; --i) {
               this.fightInfo[i] = reader.readString();
            }
         }
      } else if (command.equals("drawYeZi")) {
         if (reader.readBoolean()) {
            this.initCoconuts();
         } else {
            this.stopCoconuts();
         }
      } else {
         if (!command.equals("setRepetition")) {
            // Returning false is what lets the dispatcher try the next handler. Every recognised
            // command falls through to return true.
            return false;
         }

         repeatMode = true;
         gameOverDialog = reader;
      }

      return true;
   }

   public static void saveDimState(boolean control) {
      // Nested saves keep the value from the first save. One restore brings back the state from
      // before it, and further restores do nothing.
      if (!dimSaved) {
         savedControl = busy;
         busy = control;
         dimSaved = true;
      }

   }

   public static void restoreDimState() {
      if (dimSaved) {
         busy = savedControl;
         dimSaved = false;
      }

   }

   public static void setObjectsVisible(boolean enabled) {
      allowAttacks = enabled;
      // Turning attacks off disables only enemies in state 0 that are not type 5. Turning them
      // back on only sets the flag and does not re-enable anyone.
      if (!allowAttacks) {
         int size = enemies.size();

         for(int i = 0; i < size; ++i) {
            Fighter enemy = (Fighter)enemies.elementAt(i);
            if (enemy != null && enemy.state == 0 && enemy.type != 5) {
               enemy.setEnabled(false);
            }
         }
      }

   }
}
