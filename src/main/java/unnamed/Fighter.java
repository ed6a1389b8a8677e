/*
 * Runs one combat actor through a per-tick state machine, for the kind 0 character and for enemies
 * loaded from the enemy database. update first lets updateRespawn handle the dead and waiting
 * states. It then counts down invincibility, ticks the two sword overlays and the effect sprite,
 * and dispatches on action to attack, slash, hurt, die, castSkill, dash or doubleMove. render
 * draws the body and its overlays with per-slot frameOffsets, then transient effects and floating
 * damage numbers. loadEnemy and loadActor fill the stats from database records, the exp and
 * attribute methods grow them, and checkLevelUp raises levelUpFlag so that update and render play
 * the level-up effect. die leads non-kind-0 fighters into dropRewards, which credits exp to
 * GameScene.player and rolls loot out of 1000.
 */
package unnamed;

import java.util.Vector;

public final class Fighter extends Npc2 {
   /**
    * Selects the guard branch of hurt. hurt clears it, together with charging, once the hurt
    * animation finishes.
    */
   public boolean guarding;
   public boolean charging;
   /**
    * Life state read by updateRespawn and render: 0 is active and drawn, 1 is dying and blinks, 3
    * counts toward respawn. Non-kind-0 fighters go from 1 to 2 after 10 ticks; state 2 still runs
    * the normal update, but render draws nothing in it.
    */
   public byte state = 0;
   /**
    * Counts ticks in states 1 and 3. die and respawn set it back to 0.
    */
   public short stateTimer;
   public byte revivable = 1;
   /**
    * Ticks a fighter must wait in state 3 before respawn is allowed. It is static, so one value
    * covers every fighter.
    */
   public static short reviveDelay = 150;
   public boolean invincible = false;
   public short reflectRate;
   public short lifeSteal;
   public short damageBonus;
   /**
    * Counted down once per update, and hittable is false while it is above zero. updateRespawn
    * sets 50 when kind 0 comes back to state 0.
    */
   public int invincibleTicks;
   /**
    * Two overlay sprites that follow the body's action. update and render index both slots without
    * null checks, so once the array exists both slots need a sprite.
    */
   public Effect[] swords;
   /**
    * Third overlay. It takes its vertical offset from frameOffsets[2] and is hidden while
    * upgrading.
    */
   public Effect effectSprite;
   public boolean hittable;
   public byte kind = 0;
   public short moveTicks = 20;
   public static byte waitLimit = 30;
   public byte waitTicks = 20;
   public boolean flagQ = false;
   public boolean dead;
   public byte animStep;
   /**
    * Step within the kind 0 combo. It is added to the direction's base action in attack.
    */
   public byte comboIndex;
   /**
    * Combo length before comboIndex wraps. setForm sets 4 on the ground and 3 in the flying form.
    */
   public byte comboMax = 5;
   /**
    * Extra combo steps allowed on the next wrap. attack uses it once and then clears it.
    */
   public byte comboBonus;
   /**
    * loadEnemy sets both limits to the tile count times 16.
    */
   public short moveLimitX = 100;
   public short moveLimitY = 100;
   public short hitWidth = 70;
   public short hitHeight = 70;
   public byte subLevel = 0;
   public byte tier = 0;
   public byte spawnRadius = 7;
   /**
    * Default name, replaced by column 2 of the enemy record in loadEnemy.
    */
   public String name = "\u7279\u6960\u79d1\u65af";
   public short level = 1;
   public int exp;
   public int maxHp;
   public int hp;
   public short currentSp;
   public short maxSp;
   /**
    * Floor that addHp applies after clamping to the range 0 to maxHp.
    */
   public short minHp;
   public short bonusPoints;
   public short agility;
   public short attributePoints;
   public short vitality;
   public short agilityPoints;
   public short force;
   /**
    * Parallel to popupData: entry i of each describes the same popup. renderPopups removes both at
    * the same index and nulls both when empty, and addPopup creates both again.
    */
   public Vector popupTexts;
   public Vector popupData = new Vector();
   public short dropMoney;
   /**
    * Same length as itemChances; each id is rolled separately in dropRewards.
    */
   public byte[] dropIds;
   public byte dropWeapon;
   public byte dropArmour;
   public short moneyChance;
   public short[] itemChances;
   public short weaponChance;
   public short armourChance;
   /**
    * Static cap on level. addExp also uses it to bound stored exp.
    */
   public static short maxLevel = 99;
   /**
    * Static extra level cap; 0 switches it off.
    */
   public static short levelLimit = 0;
   public byte[] buffer = new byte[2];
   public short skillPoints;
   public byte groupId;
   public Effect upgradeEffect;
   public byte effectOffset;
   public Effect alertEffect;
   public byte alertType = -1;
   public Effect skillEffect;
   public Effect critEffect;
   public Effect comboEffect;
   public Effect castEffect;
   public boolean frozen;
   /**
    * Vertical draw offsets for sword slots 0 and 1 and for the effect sprite in slot 2, passed as
    * the last draw argument in render.
    */
   public byte[] frameOffsets = new byte[3];
   /**
    * Opened once on first use and kept open for every later enemy load. loadActor opens and closes
    * its own database.
    */
   public static ResourceDb enemyDb;
   /**
    * Static column cursor shared by all fighters. loadEnemy resets it to 0 before reading.
    */
   static byte dbIndex;
   boolean shieldUsed = false;
   /**
    * Scales exp, every drop chance and money in dropRewards; 0 skips all rewards.
    */
   public static byte rewardMultiplier = 1;
   /**
    * Knockback or lunge distances per step, indexed by animStep or by sprite frame. attack and the
    * charging branch of hurt replace the array, and later reads see the new table.
    */
   public byte[] moveSteps = new byte[7];
   byte skillId;
   /**
    * Set by setDirection while locked. slash then moves one step per tick in the current direction
    * until the slash ends.
    */
   public boolean pendingMove;
   public boolean levelUpFlag;
   public boolean upgrading;
   public byte doubleTapTicks;
   /**
    * One stored double move. setDirection uses it up when it starts action 9.
    */
   public boolean canDoubleMove;

   /**
    * Starts facing direction 1. In doubleMove and dash, direction 0 moves toward negative y, 1
    * toward positive y, 2 toward negative x and 3 toward positive x.
    */
   public Fighter(GameScene scene) {
      super(scene);
      this.direction = 1;
   }

   /**
    * Returns the static cursor, then increments it, so successive calls after a reset yield 0, 1,
    * 2 and so on.
    */
   public int nextDbIndex() {
      return dbIndex++;
   }

   /**
    * Sets enemy team and id, then reads the enemy record into stats, drops, sprite, size class and
    * movement limits. kind from column 10 picks the body and hit box sizes below.
    */
   public void loadEnemy(int enemyId) {
      this.team = 5;
      this.id = (short)enemyId;
      this.stepX = 4;
      this.stepY = 4;
      dbIndex = 0;
      if(enemyDb == null) {
         enemyDb = ResourceLoader.openDb("/gamedb/enemy.db");
      }

      // The record is looked up by the enemy id written as a decimal string.
      String[] record = Collision.readRecord(enemyDb, (new StringBuffer()).append("").append(enemyId).toString());
      // the first columns are read in sequence, the rest by fixed position
      int index = this.nextDbIndex();
      // The first call returns 0 and is discarded, so the level, name, max HP and attack come from
      // columns 1 to 4.
      index = this.nextDbIndex();
      this.level = (short)Integer.parseInt(record[index]);
      index = this.nextDbIndex();
      this.name = record[index];
      index = this.nextDbIndex();
      this.maxHp = Integer.parseInt(record[index]);
      this.hp = this.maxHp;
      index = this.nextDbIndex();
      this.attackPower = (short)Integer.parseInt(record[index]);
      // Column 5 is a comma-separated list of item ids. Every id gets the same chance, read from
      // column 6.
      String[] drops = Collision.split(record[5], ',');
      this.dropIds = new byte[drops.length];
      this.itemChances = new short[drops.length];

      for(int i = 0; i < this.dropIds.length; ++i) {
         this.dropIds[i] = (byte)Integer.parseInt(drops[i]);
         this.itemChances[i] = (short)Integer.parseInt(record[6]);
      }

      this.dropMoney = (short)Integer.parseInt(record[7]);
      this.moneyChance = (short)Integer.parseInt(record[8]);
      this.exp = (short)Integer.parseInt(record[9]);
      this.kind = (byte)Integer.parseInt(record[10]);
      this.sprite = ResourceLoader.loadSprite(record[11], record[12]);
      // Column 13 packs two digits: a value of 23 gives tier 2 and subLevel 3.
      this.subLevel = (byte)(Integer.parseInt(record[13]) % 10);
      this.tier = (byte)(Integer.parseInt(record[13]) / 10);
      this.stepX = (byte)Integer.parseInt(record[14]);
      this.stepY = (byte)Integer.parseInt(record[14]);
      // Column 15 counts tiles of 16 pixels: 5 tiles give movement limits of 80.
      int tiles = Integer.parseInt(record[15]);
      this.moveLimitX = (short)(tiles * 16);
      this.moveLimitY = (short)(tiles * 16);
      // Kinds 1 and 5 get a small hit box, kinds 2 and 6 a larger one, and 5 and 6 are also elite.
      // Kind 3 never revives and takes its size from subLevel. Kind 0 and unlisted kinds keep the
      // field defaults.
      switch(this.kind) {
      case 0:
      default:
         break;
      case 1:
      case 5:
         this.width = 20;
         this.height = 10;
         this.hitWidth = 40;
         this.hitHeight = 30;
         if(this.kind == 5) {
            this.elite = true;
         }
         break;
      case 2:
      case 6:
         this.width = 20;
         this.height = 10;
         this.hitWidth = 70;
         this.hitHeight = 70;
         if(this.kind == 6) {
            this.elite = true;
            this.hitWidth = 180;
            this.hitHeight = 180;
         }
         break;
      case 3:
         this.revivable = 0;
         if(this.subLevel == 1) {
            this.width = 40;
            this.height = 20;
            this.hitWidth = 150;
            this.hitHeight = 150;
         } else if(this.subLevel == 2) {
            this.width = 40;
            this.height = 20;
            this.hitWidth = 120;
            this.hitHeight = 90;
         } else if(this.subLevel == 3) {
            this.width = 45;
            this.height = 25;
            this.hitWidth = 90;
            this.hitHeight = 90;
         } else if(this.subLevel == 4) {
            this.width = 70;
            this.height = 40;
            this.hitWidth = 110;
            this.hitHeight = 70;
         } else if(this.subLevel == 5) {
            this.width = 60;
            this.height = 40;
            this.hitWidth = 200;
            this.hitHeight = 200;
         }
      }

   }

   /**
    * Plays an action on the body through Npc2 and mirrors it on every present sword slot and on
    * the effect sprite. A missing sprite or an out-of-range index only prints a message and
    * changes nothing.
    */
   public void playAction(int anim) {
      if(this.sprite == null) {
         System.out.println((new StringBuffer()).append(" spriteX  null").append(this.name).toString());
      } else if(anim >= this.sprite.getActionCount()) {
         System.out.println((new StringBuffer()).append(this.name).append(" playeraction  ").append(anim).toString());
      } else {
         super.playAction(anim);
         if(this.swords != null) {
            for(int i = 0; i < 2; ++i) {
               if(this.swords[i] != null) {
                  this.swords[i].setAction(anim);
               }
            }
         }

         if(this.effectSprite != null) {
            this.effectSprite.setAction(anim);
         }

      }
   }

   /**
    * Like playAction, but it sets the body sprite's action directly instead of going through Npc2,
    * and skips sword slots that are hidden.
    */
   public void updateAction(int index) {
      if(this.sprite == null) {
         System.out.println((new StringBuffer()).append(" spriteX  null").append(this.name).toString());
      } else if(index >= this.sprite.getActionCount()) {
         System.out.println((new StringBuffer()).append(this.name).append(" playeraction  ").append(index).toString());
      } else {
         this.sprite.setAction(index);
         if(this.swords != null) {
            for(int i = 0; i < 2; ++i) {
               if(this.swords[i] != null && this.swords[i].visible) {
                  this.swords[i].setAction(index);
               }
            }
         }

         if(this.effectSprite != null) {
            this.effectSprite.setAction(index);
         }

      }
   }

   /**
    * One game tick. It returns early while updateRespawn owns the fighter, so dead or waiting
    * fighters run none of the steps below.
    */
   public void update() {
      if(this.updateRespawn()) {
         return;
      }

      // Kind 3 with subLevel 1 gets a tall hit box when facing along y (direction below 2) and a
      // wide one otherwise, recomputed every tick.
      if(this.kind == 3) {
         switch(this.subLevel) {
         case 1:
            if(this.direction < 2) {
               this.hitWidth = 40;
               this.hitHeight = 100;
            } else {
               this.hitWidth = 100;
               this.hitHeight = 40;
            }
            break;
         default:
            break;
         }
      }

      // castSkill and slash hold invincibleTicks at 1 each tick, so hittable stays false while they run and
      // for one tick after.
      if(this.invincibleTicks > 0) {
         --this.invincibleTicks;
         this.hittable = false;
      } else {
         this.hittable = true;
      }

      // Both slots are ticked unconditionally here.
      if(this.swords != null) {
         for(int i = 0; i < 2; ++i) {
            this.swords[i].update();
         }
      }

      if(this.effectSprite != null) {
         this.effectSprite.update();
      }

      // The level-up effect never interrupts a slash. Action 7 does nothing in update; render
      // drives the effect and restores GameScene.controlEnabled and canAttack when it ends.
      if(this.levelUpFlag && this.action != 3 && this.action != 7) {
         this.action = 7;
         this.upgradeEffect = ResourceLoader.loadSprite("/shengji.sprite", "/shengji.png");
         this.upgradeEffect.setAction(1);
         this.effectOffset = -2;
         if(!this.elite) {
            ;
         }

         GameScene.controlEnabled = false;
      }

      // The base update runs before the upgrade check and the action dispatch, so both see this
      // tick's state.
      super.update();
      // When the upgrade effect started by startUpgrade finishes, the fighter switches to the
      // flying form and returns to its idle action.
      if(this.upgrading) {
         if(this.skillEffect.isFinished()) {
            this.setForm(true);
            this.resetAction(true);
            this.upgrading = false;
            this.skillEffect = null;
         }
      } else if(this.action != 3) {
         this.skillEffect = null;
      }

      // Kind 0 only: sword offsets are reset to the per-direction values for idle, before attack
      // and doubleMove override them.
      if(this.kind == 0) {
         // Offsets are cleared every tick, then set again per direction here, in attack, in
         // doubleMove and in render.
         for(int i = 0; i < this.frameOffsets.length; ++i) {
            this.frameOffsets[i] = 0;
         }

         switch(this.direction) {
         case 1:
         case 2:
            this.frameOffsets[1] = -1;
            break;
         case 3:
            this.frameOffsets[0] = -1;
         }

         // The combo effect only lives during action 2.
         if(this.action != 2) {
            this.comboEffect = null;
         }
      }

      // Action 7, action 0 and other unlisted values do nothing here.
      switch(this.action) {
      case 2:
         this.attack();
         break;
      case 3:
         this.slash();
         break;
      case 4:
         this.hurt();
         break;
      case 5:
         this.die();
         break;
      case 6:
         this.castSkill();
         break;
      case 7:
      default:
         break;
      case 8:
         this.dash();
         break;
      case 9:
         this.doubleMove();
      }

   }

   /**
    * Moves a short burst in the facing direction, with the distance per frame taken from steps:
    * 15, 10, 7, 4, 2, 0, which is 38 pixels over six frames. The sprite frame must stay below 6 to
    * index the table. The action ends when the animation finishes.
    */
   private void doubleMove() {
      int[] steps = new int[]{15, 10, 7, 4, 2, 0};
      switch(this.direction) {
      case 0:
         this.frameOffsets[0] = -1;
         this.frameOffsets[1] = -2;
         this.playAction(10);
         this.scene.moveActor(this, 0, -steps[this.sprite.getFrame()], false);
         break;
      case 1:
         this.frameOffsets[0] = -1;
         this.playAction(8);
         this.scene.moveActor(this, 0, steps[this.sprite.getFrame()], false);
         break;
      case 2:
         this.playAction(9);
         this.scene.moveActor(this, -steps[this.sprite.getFrame()], 0, false);
         break;
      case 3:
         this.playAction(11);
         this.scene.moveActor(this, steps[this.sprite.getFrame()], 0, false);
      }

      if(this.sprite.isFinished()) {
         this.resetAction(true);
      }

   }

   /**
    * Returns true when update must stop for this tick, which is every tick in states 1 and 3.
    */
   private boolean updateRespawn() {
      if(this.state == 1) {
         if(this.kind == 0) {
            // While the banner is up, one key accepts the revive (reviveFlag and shieldUsed set,
            // some type-4 enemies removed), another key only dismisses the banner, and with
            // neither the tick ends here.
            if(Game.bannerActive) {
               if(Game.consumeKey(262144)) {
                  MenuCanvas.reviveFlag = true;
                  Game.hideBanner(true);
                  this.resetAction(true);
                  Enemy.removeByType(4, 13, 1);
                  this.shieldUsed = true;
               } else {
                  if(!Game.consumeKey(524288)) {
                     return true;
                  }

                  Game.hideBanner(true);
               }
            }

            // Nothing advances while the note layer is shown.
            if(Game.containsLayer(Game.noteScene)) {
               return true;
            }

            ++this.stateTimer;
            // After 20 ticks without a revive, the game ends through the repetition script, a
            // saved event, or a dialog followed by a return to the menu, checked in that order
            // only when canSave is false.
            if(this.stateTimer > 20) {
               if(!MenuCanvas.reviveFlag) {
                  if(!MenuCanvas.canSave) {
                     if(GameScene.repetitionOn) {
                        this.scene.runRepetitionScript(false);
                     } else if(GameScene.eventSaved) {
                        this.scene.runEvent();
                     } else {
                        // The dialog is queued only on tick 21, so it is added once, and the menu
                        // waits until the dialog closes.
                        if(this.stateTimer == 21) {
                           Game.addDialog("游戏结束", 2000, 2000);
                        }

                        if(Game.dialogActive) {
                           return true;
                        }

                        this.scene.returnToMenu(false);
                     }
                  } else {
                     if(this.stateTimer == 21) {
                        Game.addDialog("游戏结束", 2000, 2000);
                     }

                     if(Game.dialogActive) {
                        return true;
                     }

                     this.scene.returnToMenu(false);
                  }

                  this.action = 0;
               }

               // Runs whether or not a revive was chosen: saving is enabled again and the fighter
               // gets 50 ticks of invincibility.
               GameScene.canSave = true;
               MenuCanvas.setFrameStyle(0);
               this.invincibleTicks = 50;
               this.state = 0;
            } else if(MenuCanvas.reviveFlag) {
               this.state = 0;
               // A revive through the banner restores a third of max HP: 300 gives 100. Otherwise
               // HP and SP are refilled and, if no skill is active, a type-8 skill effect with
               // base damage 3333 is started.
               if(this.shieldUsed) {
                  this.hp = this.maxHp / 3;
               } else {
                  this.hp = this.maxHp;
                  this.currentSp = this.maxSp;
                  if(GameScene.activeSkill == null) {
                     this.resetAction(true);
                     GameScene.activeSkill = new SkillEffect(this.scene, this);
                     GameScene.activeSkill.load(8);
                     GameScene.activeSkill.setBaseDamage(3333);
                     this.scene.addEffect(GameScene.activeSkill);
                  }
               }
            }
         } else {
            // Non-kind-0 fighters stay in state 1 for 10 ticks, then move to state 2.
            ++this.stateTimer;
            if(this.stateTimer > 10) {
               this.state = 2;
               this.stateTimer = 0;
            }
         }

         return true;
      } else if(this.state == 3) {
         ++this.stateTimer;
         // reviveDelay is static, so it applies to every fighter. The 70x80 box sits centred above
         // the home point and must lie off screen (GameScene.isAreaOffScreen).
         if(this.kind != 3 && this.stateTimer > reviveDelay && GameScene.isAreaOffScreen(this.homeX - 35, this.homeY - 80, 70, 80)) {
            this.respawn();
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Puts the fighter back at its home point with full HP and idle action in state 0.
    */
   public void respawn() {
      this.hp = this.maxHp;
      this.posX = this.homeX;
      this.posY = this.homeY;
      this.resetAction(true);
      this.state = 0;
      this.stateTimer = 0;
   }

   /**
    * Walks one pixel per tick in the facing direction with the matching action. It has no end
    * condition of its own.
    */
   private void dash() {
      switch(this.direction) {
      case 0:
         this.playAction(36);
         this.scene.moveActor(this, 0, -1, false);
         break;
      case 1:
         this.playAction(34);
         this.scene.moveActor(this, 0, 1, false);
         break;
      case 2:
         this.playAction(35);
         this.scene.moveActor(this, -1, 0, false);
         break;
      case 3:
         this.playAction(37);
         this.scene.moveActor(this, 1, 0, false);
      }

   }

   /**
    * Keeps the fighter unhittable while the cast effect runs. After frame 7 the body becomes
    * visible again, and when the effect finishes the fighter returns to idle.
    */
   private void castSkill() {
      this.invincibleTicks = 1;
      if(this.castEffect != null) {
         this.castEffect.update();
         if(this.castEffect.isFinished()) {
            this.resetAction(true);
            this.castEffect = null;
         } else if(this.castEffect.getFrame() > 7 && this.sprite != null) {
            this.frozen = false;
            this.sprite.visible = true;
         }
      }

   }

   /**
    * Pushes the fighter back against its facing direction with distances 6, 4, 3, 2, 0, 0 per
    * frame. Kind 3 does not move or change action here.
    */
   private void die() {
      if(this.kind != 3) {
         int[] steps = new int[]{6, 4, 3, 2, 0, 0};
         int frame = this.sprite.getFrame();
         // Frames past the table reuse the last entry: frame 7 becomes 5, which moves 0.
         if(frame >= steps.length) {
            frame = 5;
         }

         if(this.direction == 1) {
            // Kind 0 uses action 36 in every direction; enemies use one action per direction.
            this.playAction(this.kind == 0?36:16);
            this.scene.moveActor(this, 0, -steps[frame], true);
         } else if(this.direction == 0) {
            this.playAction(this.kind == 0?36:18);
            this.scene.moveActor(this, 0, steps[frame], true);
         } else if(this.direction == 2) {
            this.playAction(this.kind == 0?36:17);
            this.scene.moveActor(this, steps[frame], 0, true);
         } else if(this.direction == 3) {
            this.playAction(this.kind == 0?36:19);
            this.scene.moveActor(this, -steps[frame], 0, true);
         }
      }

      // Non-kind-0 fighters drop rewards as they enter state 1. Kind 0 clears reviveFlag and
      // shieldUsed so the revive choice in updateRespawn starts fresh.
      if(this.sprite.isFinished()) {
         this.stateTimer = 0;
         if(this.kind != 0) {
            this.state = 1;
            this.dropRewards();
         } else {
            MenuCanvas.reviveFlag = false;
            this.shieldUsed = false;
            if(GameScene.canSave) {
               MenuCanvas.openNoteAt(10, -1);
            }

            this.state = 1;
         }
      }

   }

   /**
    * Credits exp, then rolls item, money, weapon and armour drops, each placed near the fighter.
    * Each roll is compared against chance times Enemy.itemRate times rewardMultiplier out of 1000.
    */
   public void dropRewards() {
      if(rewardMultiplier == 0) {
         return;
      }

      if(this.exp != 0) {
         int gained = this.exp;
         // exp 30 with expMultiple 2 and multiplier 1 adds 60. The exp is added even at the level
         // cap; only the message depends on the player's level.
         GameScene.player.addExp(gained * Enemy.expMultiple * rewardMultiplier);
         if(GameScene.player.level < maxLevel) {
            GameScene.addMessage((new StringBuffer()).append("获得经验:").append(gained * Enemy.expMultiple * rewardMultiplier).toString());
         }
      }

      // Kind 3 gives exp only.
      if(this.kind == 3) {
         return;
      }

      new Enemy();
      Collision.random(1000);
      if(this.dropIds != null) {
         for(int i = 0; i < this.dropIds.length; ++i) {
            // A chance of 50 with itemRate 2 and multiplier 1 passes on rolls below 100, about one
            // time in ten.
            if(Collision.random(1000) < this.itemChances[i] * Enemy.itemRate * rewardMultiplier) {
               Enemy item = Enemy.createItem(4, this.dropIds[i]);
               item.setPosition(this.posX, this.posY);
               item.mode = 2;
               // Items scatter up to 8 pixels sideways and 6 to 10 pixels down from the fighter.
               item.targetX = (short)(this.posX - Collision.randomBetween(-8, 8));
               item.targetY = (short)(this.posY + Collision.randomBetween(6, 10));
               // A target on an unwalkable tile is replaced by the fighter's own position.
               if(!GameScene.isWalkable(item.targetX, item.targetY)) {
                  item.targetX = this.posX;
                  item.targetY = this.posY;
               }

               GameScene.addDrop(item);
            }
         }
      }

      // While repetitionOn is set, only exp and the listed drops are given.
      if(GameScene.repetitionOn) {
         return;
      }

      if(Collision.random(1000) < this.moneyChance * Enemy.itemRate * rewardMultiplier) {
         int total = this.dropMoney * Enemy.moneyMultiple * rewardMultiplier;
         // split into drops of at most 100 each
         int perDrop = total > 100 ? 100 : total;
         // A total of 250 gives perDrop 100 and count 2, so 200 is dropped and the remaining 50 is
         // not. A total of 80 gives one drop of 80.
         int count = total / perDrop;

         for(int i = 0; i < count; ++i) {
            Enemy item = Enemy.createItem(6, perDrop);
            item.setPosition(this.posX, this.posY);
            item.mode = 2;
            item.targetX = (short)(this.posX + Collision.randomBetween(-10, 10));
            item.targetY = (short)(this.posY + Collision.randomBetween(-8, 8));
            if(!GameScene.isWalkable(item.targetX, item.targetY)) {
               item.targetX = this.posX;
               item.targetY = this.posY;
            }

            GameScene.addDrop(item);
         }
      }

      // Weapon and armour each use a fresh roll, and only when a drop id is set.
      int roll = Collision.random(1000);
      if(this.dropWeapon != 0 && roll < this.weaponChance * Enemy.itemRate * rewardMultiplier) {
         Enemy item = Enemy.createItem(0, this.dropWeapon);
         item.setPosition(this.posX, this.posY);
         item.mode = 3;
         item.targetX = (short)(this.posX - Collision.randomBetween(4, 12));
         item.targetY = (short)(this.posY + Collision.randomBetween(10, 14));
         if(!GameScene.isWalkable(item.targetX, item.targetY)) {
            item.targetX = this.posX;
            item.targetY = this.posY;
         }

         GameScene.addDrop(item);
      }

      roll = Collision.random(1000);
      if(this.dropArmour != 0 && roll < this.armourChance * Enemy.itemRate * rewardMultiplier) {
         Enemy item = Enemy.createItem(1, this.dropArmour);
         item.setPosition(this.posX, this.posY);
         item.mode = 3;
         item.targetX = (short)(this.posX + Collision.randomBetween(0, 6));
         item.targetY = (short)(this.posY + Collision.randomBetween(2, 8));
         if(!GameScene.isWalkable(item.targetX, item.targetY)) {
            item.targetX = this.posX;
            item.targetY = this.posY;
         }

         GameScene.addDrop(item);
      }

   }

   /**
    * Draws the fighter at screen position x, y. Only state 0 and the even ticks of state 1 are
    * drawn.
    */
   public void render(int x, int y) {
      if(this.state == 1) {
         // blink while dying
         if(this.stateTimer % 2 == 1) {
            return;
         }
      } else if(this.state != 0) {
         return;
      }

      // Sets the idle sword offsets again at draw time.
      if(this.kind == 0 && this.action == 0) {
         switch(this.direction) {
         case 1:
         case 2:
            this.frameOffsets[1] = -1;
            break;
         case 3:
            this.frameOffsets[0] = -1;
         }
      }

      // While frozen (during a cast), the body and its overlays are hidden, but the cast effect
      // below is still drawn.
      if(!this.frozen) {
         super.render(x, y);
         if(this.swords != null) {
            for(int i = 0; i < 2; ++i) {
               // In flipped (flying) form, offsetY is passed to the sword draw.
               if(this.flipped) {
                  this.swords[i].draw(x, y + this.offsetX, this.offsetY + this.frameOffsets[i]);
               } else {
                  this.swords[i].draw(x, y + this.offsetX, y + this.frameOffsets[i]);
               }
            }
         }

         if(!this.upgrading && this.effectSprite != null) {
            if(this.flipped) {
               this.effectSprite.draw(x, y, this.frameOffsets[2] + this.offsetY);
            } else {
               this.effectSprite.draw(x, y, y + this.frameOffsets[2]);
            }
         }
      }

      if(this.castEffect != null) {
         this.castEffect.draw(x, y);
      }

      // The combo, skill and critical effects advance their animation here, once per render, not
      // in update.
      if(this.comboEffect != null) {
         this.comboEffect.update();
         if(this.flipped) {
            if(this.direction == 0) {
               this.comboEffect.draw(x, y, this.offsetY - 1);
            } else {
               this.comboEffect.draw(x, y, this.offsetY);
            }
         } else {
            this.comboEffect.draw(x, y);
         }
      }

      if(this.skillEffect != null) {
         this.skillEffect.update();
         if(this.flipped) {
            this.skillEffect.draw(x, y, this.offsetY);
         } else {
            this.skillEffect.draw(x, y);
         }
      }

      // Drawn half the sprite height above the feet and dropped when finished.
      if(this.critEffect != null) {
         this.critEffect.update();
         this.critEffect.draw(x, y - this.sprite.getHeight() * 1 / 2, y);
         if(this.critEffect.isFinished()) {
            this.critEffect = null;
         }
      }

      // The alert marker shows only in state 0, two pixels above bodyHeight.
      if(this.state == 0 && this.alertEffect != null) {
         this.alertEffect.update();
         this.alertEffect.draw(x, y - this.bodyHeight - 2, y);
      }

      if(this.upgradeEffect != null) {
         // Leaving action 7 early drops the effect and still restores controlEnabled and canAttack.
         if(this.action != 7) {
            this.upgradeEffect = null;
            GameScene.controlEnabled = true;
            GameScene.canAttack = true;
            return;
         }

         // Clearing the flag here stops update from restarting the effect while it plays.
         this.levelUpFlag = false;
         this.upgradeEffect.update();
         // The return on finishing skips renderPopups for this frame.
         if(this.upgradeEffect.isFinished()) {
            this.resetAction(true);
            this.upgradeEffect = null;
            GameScene.controlEnabled = true;
            GameScene.canAttack = true;
            return;
         }

         // effectOffset rises by 4 per render on frames 3 to 6 and falls by 4 after frame 6.
         if(this.upgradeEffect.getFrame() > 6) {
            this.effectOffset -= 4;
         } else if(this.upgradeEffect.getFrame() >= 3) {
            this.effectOffset += 4;
            if(!this.elite) {
               ;
            }
         }

         // Elite fighters draw the effect three pixels lower than the others.
         int drawY = y - 1;
         if(this.elite) {
            drawY = y + 2;
         }

         this.upgradeEffect.draw(x, drawY);
      }

      this.renderPopups(x, y);
   }

   // popup data: {x, y, vertical speed, age, unused, horizontal speed, critical flag}
   private void renderPopups(int x, int y) {
      // Advances and draws each floating number, then removes popups whose age has reached 6. When
      // none are left, both vectors are set to null.
      if(this.popupTexts != null) {
         if(this.popupTexts.size() != 0) {
            // Iterating from the end keeps the indexes of unvisited entries valid when one is
            // removed.
            for(int i = this.popupTexts.size() - 1; i >= 0; --i) {
               short[] data = (short[])this.popupData.elementAt(i);
               if(data[3] < 6) {
                  String text = (String)this.popupTexts.elementAt(i);
                  // A value of 0 draws a sprite instead of text. Its vertical speed grows by 1 per
                  // tick, so from -12 it ends after 12 ticks.
                  if(text.equals("0")) {
                     ResourceLoader.drawSprite(114, data[0] - GameScene.camera.getX(), data[1] - GameScene.camera.getY(), 33);
                     data[1] = (short)(data[1] + data[2]);
                     ++data[2];
                     if(data[2] == 0) {
                        data[3] = 6;
                     }
                  } else {
                     // Critical popups use the larger fonts, and each font switches once the rise
                     // slows.
                     int font = data[6] == 1 ? 5 : 3;
                     data[0] = (short)(data[0] + data[5]);
                     data[1] = (short)(data[1] + data[2]);
                     data[2] = (short)(data[2] + 2);
                     // Speed starts at -12 and gains 2 per tick: -10, -8, -6, -4, then -2 starts
                     // the age count. Six ticks later the age reaches 6 and the popup is removed.
                     if(data[2] >= -3) {
                        font = data[6] == 1 ? 6 : 4;
                        ++data[3];
                     }

                     if(data[6] == 1) {
                        // Centres the text using 18 pixels per character for critical hits and 14
                        // otherwise, converted to screen coordinates with the camera.
                        int textX = data[0] - (text.length() * 18 >> 1) - GameScene.camera.getX();
                        Collision.drawText(font, text, textX, data[1] - GameScene.camera.getY(), 17, 22, 2000);
                     } else {
                        int textX = data[0] - (text.length() * 14 >> 1) - GameScene.camera.getX();
                        Collision.drawText(font, text, textX, data[1] - GameScene.camera.getY(), 14, 18, 2000);
                     }
                  }

                  this.popupData.setElementAt(data, i);
               } else {
                  this.popupTexts.removeElementAt(i);
                  this.popupData.removeElementAt(i);
               }
            }
         } else {
            this.popupTexts = null;
            this.popupData = null;
         }
      }

   }

   /**
    * Plays the hurt reaction in one of three ways: guard knockback, charged knockback, or the
    * plain hurt animation. When the sprite finishes it leads to die if HP is 0 or less, or back to
    * idle.
    */
   private void hurt() {
      if(this.guarding) {
         if(this.critEffect == null) {
            this.critEffect = ResourceLoader.loadSprite("/gdg.sprite", "gdg");
         }

         // On the first tick the sprite layer is set to 3.
         if(this.animStep == 0) {
            this.sprite.layer = 3;
         }

         // animStep is raised before it is used, so the guard knockback reads moveSteps[1] to
         // moveSteps[5] and then stays at 5.
         if(this.animStep < 5) {
            ++this.animStep;
         }

         // Knockback runs against the facing direction: facing 1 moves toward negative y.
         if(this.direction == 1) {
            this.sprite.setAction(20);
            this.scene.moveActor(this, 0, -this.moveSteps[this.animStep], true);
         } else if(this.direction == 0) {
            this.sprite.setAction(22);
            this.scene.moveActor(this, 0, this.moveSteps[this.animStep], true);
         } else if(this.direction == 2) {
            this.sprite.setAction(21);
            this.scene.moveActor(this, this.moveSteps[this.animStep], 0, true);
         } else if(this.direction == 3) {
            this.sprite.setAction(23);
            this.scene.moveActor(this, -this.moveSteps[this.animStep], 0, true);
         }
      } else if(this.charging) {
         this.playAction((new byte[]{18, 16, 17, 19})[this.direction]);
         byte[] offsets = new byte[]{-40, -20, 0, 10, 20, 30, -20, -12, 12, 20, -12, -6, 12, 6, 0, 0, 0};
         this.moveSteps = new byte[]{15, 8, 0, 10, 6, 4, 5, 3, 2, 2, 3, 2, 2, 2, 0, 0, 0};
         this.offsetX += offsets[this.animStep];
         if(this.direction == 1) {
            this.scene.moveActor(this, 0, -this.moveSteps[this.animStep], true);
         } else if(this.direction == 0) {
            this.scene.moveActor(this, 0, this.moveSteps[this.animStep], true);
         } else if(this.direction == 2) {
            this.scene.moveActor(this, this.moveSteps[this.animStep], 0, true);
         } else if(this.direction == 3) {
            this.scene.moveActor(this, -this.moveSteps[this.animStep], 0, true);
         }

         ++this.animStep;
         // Until animStep reaches 16 the method returns before the finish check, so a charged
         // knockback lasts at least 16 ticks, then holds the last index.
         if(this.animStep < offsets.length - 1) {
            return;
         }

         this.animStep = (byte)(offsets.length - 1);
      } else if(this.kind != 0 || !this.elite) {
         if(this.direction == 1) {
            this.playAction(this.kind == 0?32:12);
            // The sprite frame indexes moveSteps, so it must stay below the array's length.
            this.scene.moveActor(this, 0, -this.moveSteps[this.sprite.getFrame()], true);
         } else if(this.direction == 0) {
            this.playAction(this.kind == 0?34:14);
            this.scene.moveActor(this, 0, this.moveSteps[this.sprite.getFrame()], true);
         } else if(this.direction == 2) {
            this.playAction(this.kind == 0?33:13);
            this.scene.moveActor(this, this.moveSteps[this.sprite.getFrame()], 0, true);
         } else if(this.direction == 3) {
            this.playAction(this.kind == 0?35:15);
            this.scene.moveActor(this, -this.moveSteps[this.sprite.getFrame()], 0, true);
         }
      }

      if(this.sprite.isFinished()) {
         this.animStep = 0;
         this.guarding = false;
         this.charging = false;
         if(this.hp <= 0) {
            this.action = 5;
         } else {
            this.resetAction(true);
         }
      }

   }

   /**
    * Arms the charged knockback for the next hurt, starting from the first table entry.
    */
   public void startCharge() {
      this.charging = true;
      this.chargeCount = 0;
      this.animStep = 0;
   }

   /**
    * Plays the attack action for the facing direction. Kind 0 adds combo lunges, screen shake and
    * chaining, and elite kind 0 also launches a flying slash.
    */
   private void attack() {
      int form = this.elite ? 1 : 0;
      byte[][] comboActions = new byte[][]{{22, 12, 17, 27}, {14, 8, 11, 17}};
      byte[] attackActions = new byte[]{10, 8, 9, 11};
      // Kind 0 adds comboIndex to a per-form, per-direction base: non-elite facing 3 at comboIndex
      // 2 plays action 29. Other kinds use one action per direction.
      this.playAction(this.kind == 0?comboActions[form][this.direction] + this.comboIndex:attackActions[this.direction]);

      // Only combo step 3 of a non-elite lunges forward (15, 10 and 7 pixels on the first frames);
      // steps 0 to 2 creep one pixel, and the others stay still.
      if(this.kind == 0) {
         if(this.elite) {
            this.moveSteps = new byte[6];
         } else if(this.comboIndex < 3) {
            this.moveSteps = new byte[]{0, 1, 1, 0, 0, 0};
         } else if(this.comboIndex == 3) {
            this.moveSteps = new byte[]{15, 10, 7, 0, 0, 0};
         } else {
            this.moveSteps = new byte[6];
         }

         // Frames past the six-entry table read the last entry.
         byte step = (byte)(this.sprite.getFrame() < this.moveSteps.length ? this.sprite.getFrame() : 5);

         if(this.direction == 1) {
            this.scene.moveActor(this, 0, this.moveSteps[step], false);
         } else if(this.direction == 0) {
            this.scene.moveActor(this, 0, -this.moveSteps[step], false);
         } else if(this.direction == 2) {
            this.scene.moveActor(this, -this.moveSteps[step], 0, false);
         } else if(this.direction == 3) {
            this.scene.moveActor(this, this.moveSteps[step], 0, false);
         }
      }

      if(this.kind == 0) {
         // The shake and corner flash fire on frame 4 of combo step 4.
         if(this.comboIndex == 4 && this.sprite.getFrame() == 4) {
            GameScene.setShake(1, 4, 2);
            this.scene.setCornerFlash(true, 1);
         }
      } else if(this.kind != 1 && this.kind != 2 || this.waitTicks / this.spawnRadius == 0) {
         ;
      }

      if(this.sprite.isFinished()) {
         this.comboEffect = null;
         // The combo continues only when animStep has reached 2 or a bonus is pending; otherwise
         // it returns to idle and resets the combo.
         if(this.kind == 0 && (this.animStep >= 2 || this.comboBonus != 0)) {
            // With comboMax 4 and no bonus, comboIndex runs 0, 1, 2, 3, 0; a bonus of 1 makes the
            // modulus 5, so step 4 is reached once.
            this.comboIndex = (byte)((this.comboIndex + 1) % (this.comboMax + this.comboBonus));
            this.comboBonus = 0;
            this.animStep = 0;
            this.playAction(comboActions[form][this.direction] + this.comboIndex);
            // The finishing effect loads at step 4, or at step 2 for elite; its action is chosen
            // per facing direction.
            if(this.comboIndex == 4 || this.elite && this.comboIndex == 2) {
               this.comboEffect = ResourceLoader.loadSprite((new StringBuffer()).append("/gjtx").append(form).toString(), (new StringBuffer()).append("/gjtx").append(form).toString());
               if(this.elite) {
                  this.scene.launchFlySlash(this);
               }

               if(this.direction == 1) {
                  this.comboEffect.setAction(0);
               } else if(this.direction == 0) {
                  this.comboEffect.setAction(2);
               } else if(this.direction == 2) {
                  this.comboEffect.setAction(1);
               } else if(this.direction == 3) {
                  this.comboEffect.setAction(3);
               }
            }
         } else {
            this.resetAction(true);
            this.comboIndex = 0;
            this.animStep = 0;
         }
      }

      // Sword offsets for the new combo step, applied after update's reset.
      switch(this.direction) {
      case 0:
         if(this.comboIndex == 3) {
            this.frameOffsets[0] = -1;
            this.frameOffsets[1] = -2;
         } else if(this.comboIndex == 4) {
            this.frameOffsets[1] = -1;
            this.frameOffsets[2] = -1;
         }
         break;
      case 1:
         if(this.comboIndex == 3) {
            this.frameOffsets[0] = -1;
         }
         break;
      case 2:
         if(this.comboIndex == 1) {
            this.frameOffsets[0] = -1;
         }
         break;
      case 3:
         if(this.comboIndex == 0 && this.sprite.getFrame() >= 3) {
            this.frameOffsets[0] = 1;
         }
      }

   }

   /**
    * Stores the skill id that slash reads and loads the skill effect sprite. setDepth(2001) is
    * also applied.
    */
   public void startSkill(int skill) {
      this.skillId = (byte)skill;
      this.skillEffect = ResourceLoader.loadSprite("skillxl", "skillxl");
      this.setDepth(2001);
   }

   /**
    * Runs a slash, or a skill while skillEffect is set, keeping the fighter unhittable. Kind 3
    * skips it entirely.
    */
   private void slash() {
      if(this.kind == 3) {
         return;
      }

      if(this.kind == 0) {
         int form = this.elite ? 1 : 0;
         byte[][] comboActions = new byte[][]{{22, 12, 17, 27}, {14, 8, 11, 17}};
         // Elite fighters replay step 1 in place of step 2.
         if(this.elite && this.animStep == 2) {
            this.animStep = 1;
         }

         this.playAction(comboActions[form][this.direction] + this.animStep);
         // Skill 1 shows action 1 on the body; skill 2 shows action 0 for elite and the sprite's
         // last action otherwise. When the effect finishes it is dropped and the flipped flag is
         // cleared.
         if(this.skillEffect != null) {
            if(this.skillId == 1) {
               this.updateAction(1);
            } else if(this.skillId == 2) {
               if(this.elite) {
                  this.updateAction(0);
               } else {
                  this.updateAction(this.sprite.getActionCount() - 1);
               }
            }

            if(this.skillEffect.isFinished()) {
               this.skillEffect = null;
               this.flipped = false;
               if(this.skillId == 2) {
                  this.updateAction(this.sprite.getActionCount() - 1);
                  this.sprite.isFinished();
                  this.sprite.update();
               }
            }
         }

         // Turns requested while locked move the fighter one step per tick during the slash.
         if(this.pendingMove) {
            switch(this.direction) {
            case 0:
               this.scene.moveActor(this, 0, -this.stepY, false);
               break;
            case 1:
               this.scene.moveActor(this, 0, this.stepY, false);
               break;
            case 2:
               this.scene.moveActor(this, -this.stepX, 0, false);
               break;
            case 3:
               this.scene.moveActor(this, this.stepX, 0, false);
            }
         }
      } else if(this.direction == 1) {
         this.playAction(8);
      } else if(this.direction == 0) {
         this.playAction(10);
      } else if(this.direction == 2) {
         this.playAction(9);
      } else if(this.direction == 3) {
         this.playAction(11);
      }

      this.invincibleTicks = 1;
      this.hittable = false;
      // The slash ends only once the animation is done and the fighter is no longer locked. A
      // non-additive active skill is then added to the scene.
      if(this.sprite.isFinished() && !this.locked) {
         this.pendingMove = false;
         this.resetAction(true);
         if(GameScene.activeSkill != null && !GameScene.activeSkill.additive) {
            this.effectAlive = GameScene.activeSkill.alive;
            this.scene.addEffect(GameScene.activeSkill);
         }
      }

   }

   /**
    * Creates the two-slot array on first use. slot must be 0 or 1.
    */
   public void setWeapon(int slot, Effect weapon) {
      if(this.swords == null) {
         this.swords = new Effect[2];
      }

      this.swords[slot] = weapon;
   }

   public void setEffect(Effect effect) {
      this.effectSprite = effect;
   }

   /**
    * Checks reach along the axis across the facing direction. Facing along y compares x distance,
    * with width 20 on both giving a reach of 20. Facing along x compares body centres, with posY
    * as the bottom edge. Elite fighters get 20 extra.
    */
   public boolean inRange(Actor other) {
      if(this.direction < 2) {
         return Math.abs(other.posX - this.posX) <= this.width / 2 + other.width / 2 + (this.elite?20:0);
      } else {
         int selfCenter = this.posY - this.height / 2;
         int otherCenter = other.posY - other.height / 2;
         return Math.abs(otherCenter - selfCenter) <= this.height / 2 + other.height / 2 + (this.elite?20:0);
      }
   }

   /**
    * Returns the direction from this fighter toward other: along y when they overlap in x, along x
    * when their centres overlap in y. Otherwise it returns the opposite of other's facing, since
    * XOR with 1 swaps 0 with 1 and 2 with 3.
    */
   public int hitDirection(Actor other) {
      if(Math.abs(other.posX - this.posX) <= this.width + other.width / 2) {
         if(other.posY > this.posY) {
            return 1;
         }

         return 0;
      } else if(Math.abs(other.posY - other.height / 2 - (this.posY - this.height / 2)) <= this.height + other.height / 2) {
         if(other.posX > this.posX) {
            return 3;
         }

         return 2;
      } else {
         return other.direction ^ 1;
      }
   }

   /**
    * Measures y from the body centre, half the height above posY.
    */
   public boolean isOutOfRange(int targetX, int targetY, int rangeX, int rangeY) {
      return Math.abs(targetX - this.posX) > rangeX || Math.abs(targetY - (this.posY - this.height / 2)) > rangeY;
   }

   /**
    * Clamps to the range 0 to maxHp, then lifts the result to minHp. With minHp 1, a lethal hit
    * leaves 1 HP.
    */
   public void addHp(int amount) {
      this.hp += amount;
      if(this.hp < 0) {
         this.hp = 0;
      } else if(this.hp > this.maxHp) {
         this.hp = this.maxHp;
      }

      this.hp = Math.max(this.minHp, this.hp);
   }

   public void setHp(int value) {
      this.hp = value;
   }

   /**
    * Clamps SP to the range 0 to maxSp.
    */
   public void addSp(int amount) {
      this.currentSp += amount;
      if(this.currentSp < 0) {
         this.currentSp = 0;
      } else if(this.currentSp > this.maxSp) {
         this.currentSp = this.maxSp;
      }

   }

   /**
    * Keeps the HP ratio: max 100 and HP 50 raised by 20 gives 120 * 50 * 100 / 10000 = 60. The old
    * max must not be 0.
    */
   public void addMaxHp(int amount) {
      int oldMax = this.maxHp;
      this.maxHp += amount;
      this.hp = this.maxHp * this.hp * 100 / (oldMax * 100);
   }

   /**
    * Same ratio rule as addMaxHp, applied to SP.
    */
   public void addMaxSp(int amount) {
      short oldMax = this.maxSp;
      this.maxSp += amount;
      this.currentSp = (short)(this.maxSp * this.currentSp * 100 / (oldMax * 100));
   }

   /**
    * Loads stats from record 1 of the actor database: max HP from column 1, attack from 2, agility
    * from 3, defense from 4, bonus points from 5 and max SP from 6. Collision.isSuper replaces HP,
    * SP and attack with fixed values.
    */
   public void loadActor() {
      this.team = 3;
      this.id = 1;
      this.level = 1;
      this.exp = 0;
      this.bonusPoints = 0;
      this.attributePoints = 0;
      this.vitality = 0;
      this.agilityPoints = 0;
      ResourceDb actorDb = ResourceLoader.openDb("/gamedb/actor.db");
      String[] record = Collision.readRecord(actorDb, (new StringBuffer()).append("").append(this.id).toString());
      actorDb.close();
      this.maxHp = Integer.parseInt(record[1]);
      this.hp = this.maxHp;
      this.maxSp = (short)Integer.parseInt(record[6]);
      this.currentSp = this.maxSp;
      this.attackPower = (short)Integer.parseInt(record[2]);
      this.attackBonus = this.attackPower;
      this.agility = (short)Integer.parseInt(record[3]);
      this.defense = (short)Integer.parseInt(record[4]);
      this.bonusPoints = (short)Integer.parseInt(record[5]);
      if(Collision.isSuper) {
         this.maxHp = 2000;
         this.hp = this.maxHp;
         this.maxSp = 1000;
         this.currentSp = this.maxSp;
         this.attackPower = 500;
      }

   }

   public void addExp(int amount) {
      this.exp += amount;
      // Caps stored exp at (maxLevel + 1)^2 * 10, more than expNeeded of every level below
      // maxLevel. With 99 that is 100 * 100 * 10 = 100000, whatever the multipliers.
      this.exp = Math.min(this.exp, (maxLevel + 1) * (maxLevel + 1) * 10);
      this.checkLevelUp();
   }

   /**
    * Exp needed for the next level: level 1 needs 40, level 2 needs 90.
    */
   public int expNeeded() {
      return (this.level + 1) * (this.level + 1) * 10;
   }

   /**
    * levelLimit 0 means no limit other than maxLevel.
    */
   public void checkLevelUp() {
      // Exp must strictly exceed the need, and the need is paid from exp. At level 1, exp 50 gives
      // level 2 with 10 left, which is below 90, so the recursion stops. Each recursive call
      // handles one further level-up.
      if(this.level < maxLevel && (this.level < levelLimit || levelLimit == 0)) {
         int needed = this.expNeeded();
         if(this.exp > needed) {
            this.exp -= needed;
            this.levelUp();
            this.checkLevelUp();
            this.levelUpFlag = true;
         }

      }
   }

   /**
    * Raises the level by one and refills HP and SP. At level 15, attack grows by 15 / 10 + 1 = 2
    * and max HP by 4 + 1 = 5; agility rises by 1 (5 more max SP) and 3 attribute points and a
    * skill point are granted.
    */
   public void levelUp() {
      if(this.level >= maxLevel) {
         return;
      }

      ++this.force;
      this.attackPower = (short)(this.attackPower + this.level / 10 + 1);
      this.attackBonus = (short)(this.attackBonus + this.level / 10 + 1);
      ++this.vitality;
      this.maxHp += 4 + this.level / 10;
      this.addAgility(1);
      this.attributePoints += 3;
      ++this.skillPoints;
      ++this.level;
      this.hp = this.maxHp;
      this.currentSp = this.maxSp;
   }

   /**
    * Adds the amount to force, attack power and attack bonus alike.
    */
   public void addForce(int amount) {
      this.force = (short)(this.force + amount);
      this.attackPower = (short)(this.attackPower + amount);
      this.attackBonus = (short)(this.attackBonus + amount);
   }

   /**
    * Grants a bonus point each time vitality crosses a multiple of 3: vitality 2 plus 1 gives (2 +
    * 1) / 3 = 1. Each point adds 4 max HP, and HP keeps its ratio.
    */
   public void addVitality(int amount) {
      this.bonusPoints = (short)(this.bonusPoints + (this.vitality % 3 + amount) / 3);
      int oldMax = this.maxHp;
      this.maxHp += 4 * amount;
      this.hp = (short)(this.maxHp * this.hp * 100 / (oldMax * 100));
      this.vitality = (short)(this.vitality + amount);
   }

   /**
    * Same rule on agilityPoints, with 5 max SP per point and SP keeping its ratio.
    */
   public void addAgility(int amount) {
      this.bonusPoints = (short)(this.bonusPoints + (this.agilityPoints % 3 + amount) / 3);
      short oldMax = this.maxSp;
      this.maxSp += amount * 5;
      this.currentSp = (short)(this.maxSp * this.currentSp * 100 / (oldMax * 100));
      this.agilityPoints = (short)(this.agilityPoints + amount);
   }

   public void levelUpTo(int targetLevel) {
      // The count comes from the starting level. Level 3 to 6 runs three level-ups, none at or
      // past maxLevel.
      for(int i = this.level; i < targetLevel; ++i) {
         if(this.level < maxLevel) {
            this.levelUp();
         }
      }

   }

   /**
    * Queues a floating number for the absolute value. Positive values rise straight up; other
    * values drift at a random horizontal speed of 2, 0 or -2. A critical hit rises faster, uses
    * the larger font and also starts the critical effect.
    */
   public void addPopup(int value, boolean critical) {
      if(this.popupTexts == null) {
         this.popupTexts = new Vector();
         this.popupData = new Vector();
      }

      short[] driftSpeeds = new short[]{2, 0, -2};
      if(value > 0) {
         driftSpeeds = new short[]{0};
      }

      this.popupTexts.addElement((new StringBuffer()).append("").append(Math.abs(value)).toString());
      // The start height depends on the sprite's height, capped at 85: a 60-pixel sprite starts 75
      // above posY, a 120-pixel one starts 100 above.
      int rise = Math.min(this.sprite.getHeight(), 85) + 15;
      short[] data = new short[]{this.posX, (short)(this.posY - rise), (short)(critical?-14:-12), 0, 14, driftSpeeds[Collision.random(driftSpeeds.length)], (short)(critical?1:0)};
      this.popupData.addElement(data);
      if(critical) {
         this.critEffect = ResourceLoader.loadSprite("baoji", "baoji");
      }

   }

   /**
    * Begins action 6, which castSkill runs. The body stays hidden and frozen until the cast effect
    * passes frame 7.
    */
   public void startCast() {
      this.resetAction(true);
      this.action = 6;
      this.castEffect = ResourceLoader.loadSprite("/cxdh.sprite", "/cxdh.png");
      this.frozen = true;
      if(this.sprite != null) {
         this.sprite.visible = false;
      }

   }

   /**
    * -1 leaves the current alert unchanged.
    */
   public void setAlert(int type) {
      if(type != -1) {
         this.alertType = (byte)type;
         this.alertEffect = ResourceLoader.loadSprite("/djts.sprite", "/djts.png");
      }

   }

   /**
    * update watches this effect and switches to the flying form when it finishes.
    */
   public void startUpgrade() {
      this.upgrading = true;
      this.skillEffect = ResourceLoader.loadSprite("shengji", "shengji");
   }

   /**
    * The flying form hides the swords, draws with flipped and offsetY 1500, and shortens the combo
    * to 3. The ground form reloads both swords from the equipped items, restores the effect sprite
    * and allows a combo of 4. Both set bodyHeight from the new sprite, 30 lower when flying.
    */
   public void setForm(boolean flying) {
      if(flying) {
         this.sprite = ResourceLoader.loadSprite("/fly.sprite", "/fly.png");
         if(this.swords != null) {
            for(int i = 0; i < this.swords.length; ++i) {
               this.swords[i].visible = false;
            }
         }

         this.effectSprite = ResourceLoader.loadSprite("/flyeffect.sprite", "/flyeffect.png");
         this.flipped = true;
         this.offsetY = 1500;
         this.comboMax = 3;
         this.bodyHeight = (short)(this.sprite.getHeight() - 30);
      } else {
         this.flipped = false;
         this.offsetY = 0;
         this.sprite = ResourceLoader.loadSprite("/actor1.sprite", "/actor1.png", Collision.spriteFlags);
         this.swords = null;
         if(this.swords == null) {
            this.swords = new Effect[2];

            for(int i = 0; i < this.swords.length; ++i) {
               // Without an equipped item, the slot loads the default sword path for its index.
               String iconName = "sword1";
               String path = (new StringBuffer()).append("/sword").append(i).toString();
               if(Enemy.equipped[i] != null) {
                  iconName = Enemy.equipped[i].iconName;
                  // Items with an id of 10 or more add the icon's last character. Icon "abc2" in
                  // slot 1 loads "/sword21".
                  if(Enemy.equipped[i].itemId >= 10) {
                     path = (new StringBuffer()).append("/sword").append(iconName.charAt(iconName.length() - 1)).append(i).toString();
                  }
               }

               this.setWeapon(i, ResourceLoader.loadSprite(path, iconName));
            }
         } else {
            for(int i = 0; i < this.swords.length; ++i) {
               this.swords[i].visible = true;
            }
         }

         this.setEffect(ResourceLoader.loadSprite("/effect.sprite", "effect", Collision.spriteFlags));
         this.comboMax = 4;
         this.bodyHeight = (short)this.sprite.getHeight();
      }

   }

   /**
    * After the base move, the overlays take the fighter's new layer so they draw at the same
    * depth.
    */
   public void moveTo(int layer, int sx, int sy, int x, int y, DataReader reader) {
      super.moveTo(layer, sx, sy, x, y, reader);
      if(this.swords != null) {
         for(int i = 0; i < 2; ++i) {
            if(this.swords[i] != null) {
               this.swords[i].layer = this.layer;
            }
         }
      }

      if(this.effectSprite != null) {
         this.effectSprite.layer = this.layer;
      }

   }

   /**
    * When flagA is set, the overlays take the current frame value as their action.
    */
   public void updateEffects() {
      super.updateEffects();
      if(this.flagA) {
         if(this.swords != null) {
            for(int i = 0; i < 2; ++i) {
               if(this.swords[i] != null) {
                  this.swords[i].setAction(this.frame);
               }
            }
         }

         if(this.effectSprite != null) {
            this.effectSprite.setAction(this.frame);
         }
      }

   }

   /**
    * While locked, only the facing changes and pendingMove is set for slash. During attack or
    * slash the call is ignored; otherwise the fighter turns and starts moving.
    */
   public void setDirection(int newDirection) {
      if(this.locked) {
         this.direction = (byte)newDirection;
         this.pendingMove = true;
      } else if(this.action != 2 && this.action != 3) {
         this.direction = (byte)newDirection;
         // A stored double move is used once. It starts action 9 (doubleMove) with doubleTapTicks 2; the
         // normal path is action 1 with doubleTapTicks 3.
         if(!this.elite && this.canDoubleMove && !this.blocked) {
            this.canDoubleMove = false;
            this.doubleTapTicks = 2;
            this.changeAction(9);
         } else {
            this.doubleTapTicks = 3;
            this.changeAction(1);
         }

      }
   }
}
