package unnamed;
import java.util.Vector;

public class GameScene extends BaseCanvas implements Damageable, Callback {
   public static GameMap camera;
   public static byte DEFAULT_SPEED = 10;
   public static Fighter player;
   private static Vector effectList = new Vector();
   private static Vector bulletList = new Vector();
   private static Vector effects = new Vector();
   private static Vector tempList = new Vector();
   private static DataReader activeNpc;
   public static boolean busy;
   private static Vector blockList = new Vector();
   static String touchScript = "/npc/touch.s";
   public static boolean active = true;
   public static boolean dirty;
   public static boolean burstDone;
   public static short fireX = 0;
   public static short fireY = 0;
   public static short curMp = 0;
   public static short fireHeight = 0;
   public static byte bonusOffset = 0;
   public static Effect bossSprite;
   String[] skillSpriteNames = new String[]{"enemyskill"};
   public static byte hitboxSize = 64;
   public static byte attackCooldown = 0;
   public static boolean aiEnabled = true;
   public static byte attackCount;
   public byte attackDelay = 15;
   public static byte bossAiLevel;
   public static byte kills;
   static Effect[] npcs;
   public byte[] mask;
   static Effect bossSprite2;
   static Effect summonSprite;
   public static boolean canAttack = true;
   public static boolean cacheLoaded;

   public void spawnSkill(Fighter fighter, int skillId) {
      switch(skillId) {
      case 0:
      case 1:
      case 3: {
         Actor bullet = new Actor(this);
         bullet.frameDelay = 30;
         this.setupProjectile(bullet, fighter, skillId, 0);
         int dx = player.posX - bullet.posX;
         int dy = player.posY - bullet.posY;
         // The bullet flies along the dominant axis only, at 5 per step. For example, dx = 30 and
         // dy = -10 give velocityX 5 and velocityY 0. Ties go vertical.
         if (Math.abs(dx) > Math.abs(dy)) {
            bullet.velocityX = (byte)(dx > 0 ? 5 : -5);
            bullet.velocityY = 0;
         } else {
            bullet.velocityX = 0;
            bullet.velocityY = (byte)(dy > 0 ? 5 : -5);
         }

         bulletList.addElement(bullet);
         break;
      }
      case 2:
      case 4: {
         Actor bullet = new Actor(this);
         bullet.skillId = (short)skillId;
         bullet.setPosition(player.posX, player.posY);
         if (skillId == 2) {
            bullet.sprite = ResourceLoader.loadEffect(SkillEffect.spriteNames[3] + ".sprite", SkillEffect.spriteNames[3]);
            bullet.sprite.setAction(6);
         } else {
            bullet.sprite = ResourceLoader.loadEffect(SkillEffect.spriteNames[0] + ".sprite", SkillEffect.spriteNames[0]);
            bullet.sprite.setAction(28);
         }

         bullet.width = 10;
         bullet.height = 10;
         bullet.setDuration(0);
         bullet.attackPower = fighter.attackPower;
         bullet.attackBonus = fighter.attackBonus;
         bullet.attackLevel = fighter.attackLevel;
         bulletList.addElement(bullet);
         break;
      }
      case 10: {
         bossSprite = ResourceLoader.loadEffect(SkillEffect.spriteNames[3] + ".sprite", SkillEffect.spriteNames[3]);
         bossSprite.setAction(10);
         int count = 30;

         for(int i = 0; i < count; ++i) {
            Actor bullet = new Actor(this);
            bullet.skillId = (short)skillId;
            // Each bullet is placed at least 12 pixels past fireX and fireY. The random offset is
            // bounded by curMp - 12 horizontally and fireHeight - 12 vertically.
            bullet.setPosition(fireX + 12 + Collision.random(curMp - 12), fireY + 12 + Collision.random(fireHeight - 12));
            bullet.sprite = ResourceLoader.loadEffect(SkillEffect.spriteNames[3] + ".sprite", SkillEffect.spriteNames[3]);
            bullet.sprite.setAction(6);
            bullet.sprite.playMode = 2;
            bullet.visible = false;
            // The base delay repeats every ten bullets, so bullets i, i+10 and i+20 share it.
            // Bullet 23 gets 3 * 5 = 15 plus the random part.
            bullet.startDelay = (short)((byte)(i % 10 * 5 + Collision.random(10)));
            bullet.width = 10;
            bullet.height = 10;
            bullet.attackPower = (short)(bonusOffset + player.bonusPoints);
            bullet.persistent = true;
            bullet.lifetime = 0;
            bulletList.addElement(bullet);
         }
         break;
      }
      case 60: {
         Actor bullet = new Actor(this);
         bullet.skillId = (short)skillId;
         bullet.setPosition(fighter.posX, fighter.posY);
         bullet.sprite = ResourceLoader.loadEffect("boss2lei.sprite", "boss2lei");
         bullet.sprite.setAction(1);
         bullet.persistent = true;
         bullet.lifetime = 2000;
         bullet.frameDelay = 80;
         bullet.attackPower = fighter.attackPower;
         bullet.attackBonus = fighter.attackBonus;
         bullet.attackLevel = fighter.attackLevel;
         bulletList.addElement(bullet);
         break;
      }
      case 70: {
         Actor bullet = new Actor(this);
         bullet.skillId = (short)skillId;
         bullet.setPosition(player.posX, camera.getViewY() + 10);
         bullet.sprite = ResourceLoader.loadEffect("boss3zhu.sprite", "/npcpic/b3.png");
         bullet.sprite.setAction(2);
         bullet.state = 2;
         bullet.setDuration(2000);
         bullet.attackPower = fighter.attackPower;
         bullet.hitCount = 10;
         bulletList.addElement(bullet);
         // A separate copy of the pillar sprite, positioned on the player rather than following
         // the bullet.
         bossSprite2 = ResourceLoader.copyEffect(bullet.sprite);
         bossSprite2.setPosition(player.posX, player.posY);
         break;
      }
      case 71: {
         // Re-arms the one-shot grid blast of skill 72.
         burstDone = false;
         int count = 5;
         short[] angles = new short[count];

         // pillars spread evenly on a circle around the top middle of the view
         for(int i = 0; i < count; ++i) {
            angles[i] = (short)(i * (360 / count));
            // The angle is passed in thousandths of a turn and the result is divided by 1000,
            // giving a radius of 90. The second pillar, at 72 degrees, passes 200.
            int offsetX = Collision.cos(1000 * angles[i] / 360) * 90 / 1000;
            int offsetY = Collision.sin(1000 * angles[i] / 360) * 90 / 1000;
            Actor bullet = new Actor(this);
            bullet.skillId = (short)skillId;
            bullet.sprite = ResourceLoader.loadEffect("boss3zhu.sprite", "/npcpic/b3.png");
            bullet.setPosition(camera.getViewX() + (Game.screenWidth >> 1) + offsetX, camera.getViewY() + offsetY);
            bullet.sprite.setAction(2);
            bullet.state = 2;
            bullet.velocityY = 70;
            bullet.attackPower = (short)(player.bonusPoints + Collision.randomRange(100, 300));
            bulletList.addElement(bullet);
         }

         bossSprite2 = ResourceLoader.loadEffect("boss3zhu.sprite", "/npcpic/b3.png");
         bossSprite2.setAction(3);
         break;
      }
      case 72:
         // Skill 72 lays its grid once. burstDone stays true until skill 71 clears it, so repeated
         // 72 calls spawn nothing.
         if (!burstDone) {
            burstDone = true;
            int count = 16;
            int cellWidth = Game.screenWidth / 4;
            int cellHeight = Game.screenHeight / 4;

            // one blast per cell of a 4x4 grid over the screen
            for(int i = 0; i < count; ++i) {
               int jitter = Collision.randomRange(-40, 40);
               // The same jitter shifts x and y together, so each blast moves along a diagonal. On
               // a 240-pixel-wide screen cellWidth is 60, and blast 5 (column 1, row 1) sits at x
               // = 120 + jitter plus the view offset.
               int x = 60 + cellWidth * (i % 4) + jitter + camera.getViewX();
               int y = 60 + cellHeight * (i / 4) + jitter + camera.getViewY();
               Actor bullet = new Actor(this);
               bullet.skillId = (short)skillId;
               bullet.setDuration(2000);
               bullet.setPosition(x, y);
               bullet.sprite = ResourceLoader.loadEffect("gjtx0.sprite", "gjtx0");
               bullet.sprite.setAction(4);
               bulletList.addElement(bullet);
            }
         }
         break;
      case 90: {
         int count = 4;

         for(int i = 0; i < count; ++i) {
            Actor bullet = new Actor(this);
            bullet.skillId = (short)skillId;
            bullet.sprite = ResourceLoader.loadEffect("boss5dao.sprite", "/boss5dao.png");
            bullet.sprite.setFrame(Collision.random(bullet.sprite.getFrameCount()));
            bullet.setPosition(fighter.posX, fighter.posY - 45);
            bullet.setOrigin(fighter.posX, fighter.posY - 45);
            bullet.setDuration(2000);
            bullet.attackPower = fighter.attackPower;
            bulletList.addElement(bullet);
         }
         break;
      }
      case 91: {
         int cellWidth = Game.screenWidth / 4;
         int cellHeight = Game.screenHeight / 4;

         for(int i = 0; i < 2; ++i) {
            int jitter = Collision.randomRange(-40, 40);
            // Cells are drawn independently, so both blasts can land in the same cell.
            int cell = Collision.random(16);
            int x = 60 + cellWidth * (cell % 4) + jitter + camera.getViewX();
            int y = 60 + cellHeight * (cell / 4) + jitter + camera.getViewY();
            Actor bullet = new Actor(this);
            bullet.skillId = (short)skillId;
            bullet.setPosition(x, y);
            bullet.setDuration(2000);
            bullet.sprite = ResourceLoader.loadEffect("gjtx1.sprite", "gjtx1");
            bullet.sprite.setAction(4);
            bullet.visible = false;
            bullet.frameDelay += Collision.randomRange(0, 4);
            bulletList.addElement(bullet);
         }
         break;
      }
      default:
         break;
      }

      // Ids 80 to 89 match no case above and are handled here, after the switch.
      if (skillId >= 80 && skillId < 90) {
         Actor bullet = new Actor(this);
         bullet.skillId = (short)skillId;
         bullet.setPosition(fighter.posX, fighter.posY - 25);
         bullet.sprite = ResourceLoader.loadEffect("boss4f.sprite", "boss4f.png");
         bullet.attackPower = fighter.attackPower;
         bullet.attackBonus = fighter.attackBonus;
         bullet.attackLevel = fighter.attackLevel;
         bulletList.addElement(bullet);
      }

      // Set even when skillId matched nothing and no bullet was added.
      dirty = true;
   }

   /**
    * skillId must be a valid index into skillSpriteNames. The projectile starts 20 pixels above
    * the fighter and takes the fighter's facing and attack stats.
    */
   private void setupProjectile(Actor bullet, Fighter fighter, int skillId, int action) {
      bullet.setPosition(fighter.posX, fighter.posY - 20);
      bullet.sprite = ResourceLoader.loadEffect(this.skillSpriteNames[skillId], this.skillSpriteNames[skillId]);
      bullet.sprite.setAction(action);
      bullet.direction = fighter.direction;
      bullet.skillId = (short)skillId;
      bullet.setDuration(2000);
      bullet.attackPower = fighter.attackPower;
      bullet.attackBonus = fighter.attackBonus;
      bullet.attackLevel = fighter.attackLevel;
   }

   public void addEffect(SkillEffect effect) {
      if (effect != null) {
         effects.addElement(effect);
         dirty = true;
      }

   }

   public void updateChase(Fighter fighter, Npc2 target, int level, int targetX, int targetY) {
      if (fighter.state == 4) {
         // Raises the wait only when it is below this level's floor. Level 2 draws from
         // randomRange(10, 15).
         if (fighter.waitTicks < level * 4 + 2) {
            fighter.waitTicks = (byte)Collision.randomRange(level * 4 + 2, level * 5 + 5);
         }

      } else if (fighter.state == 5) {
         ;
      } else {
         if (level != 0) {
            // A hidden target is lost unless the fighter is hidden too. Losing the target hands
            // control to updateContact.
            if (target.hidden && !fighter.hidden || fighter.isOutOfRange(target.posX, target.posY, fighter.sightRangeX, fighter.sightRangeY)) {
               this.updateContact(fighter);
               return;
            }

            ++fighter.waitTicks;
            fighter.idleTicks = 0;
            if (this.isTargetInRange(fighter)) {
               fighter.setState(2);
               fighter.waitTicks = 0;
               fighter.moveTicks = 0;
            } else if (fighter.moveTicks > 20) {
               this.steerTowardTarget(fighter, targetX, targetY, 15 + fighter.subLevel);
            }

            ++fighter.moveTicks;
         }

      }
   }

   private void steerTowardTarget(Fighter fighter, int targetX, int targetY, int turnDelay) {
      // Steering gives up once moveTicks passes 100.
      if (fighter.moveTicks > 100) {
         fighter.moveTicks = 0;
         fighter.endAction(false);
      } else {
         fighter.waitTicks = Fighter.gauge;
         if (fighter.state != 1) {
            fighter.setState(1);
            fighter.steering = true;
         } else if (!fighter.steering) {
            fighter.moveTicks = 0;
            fighter.endAction(false);
            return;
         }

         // horizontal moves go first when the vertical gap outweighs the horizontal one or is already within reach
         boolean horizontal = false;
         // The axis is chosen from the gap to the player, while the dead zones below measure
         // against targetX and targetY.
         if (Math.abs(fighter.posY - player.posY) - fighter.height > Math.abs(fighter.posX - player.posX) - fighter.width || Math.abs(fighter.posY - player.posY) < fighter.height) {
            horizontal = true;
         }

         // Each side has a dead zone of width/2 - 2. For a width of 20, horizontal movement stops
         // within 8 pixels of targetX. Direction 3 means the target lies at a larger x, and 2 at a
         // smaller one.
         if (horizontal && fighter.posX - targetX <= -fighter.width / 2 + 2) {
            fighter.direction = 3;
         } else if (horizontal && fighter.posX - targetX > fighter.width / 2 - 2) {
            fighter.direction = 2;
         } else if (fighter.posY - targetY <= -fighter.height / 2 + 2) {
            fighter.direction = 1;
         } else if (fighter.posY - targetY > fighter.height / 2 - 2) {
            fighter.direction = 0;
         } else {
            fighter.endAction(false);
         }

         // A change of direction is deferred. The old direction is kept, the new one waits in
         // pendingDirection, and moveTicks jumps to turnDelay. With updateChase's threshold of 20
         // and a turn delay of 15, steering resumes about six calls later. A turnDelay of 0 turns
         // at once.
         if (turnDelay != 0 && fighter.direction != fighter.pendingDirection) {
            byte previous = fighter.pendingDirection;
            fighter.pendingDirection = fighter.direction;
            fighter.direction = previous;
            fighter.moveTicks = (short)turnDelay;
            fighter.endAction(false);
         }

      }
   }

   public void updateContact(Fighter fighter) {
      fighter.moveTicks = 0;
      ++fighter.idleTicks;
      fighter.waitTicks = Fighter.gauge;
      // This is a point test against a hitboxSize square centred on home. With 64, the fighter
      // counts as home within 32 pixels on each axis.
      if (Collision.intersects(fighter.posX, fighter.posY, 1, 1, fighter.homeX - hitboxSize / 2, fighter.homeY - hitboxSize / 2, hitboxSize, hitboxSize)) {
         if (fighter.state != 1 && fighter.idleTicks >= 20) {
            // Half the time the wander is skipped. idleTicks is not reset, so it retries on the
            // next call.
            if (Collision.randomRange(0, 100) > 50) {
               return;
            }

            fighter.idleTicks = 0;
            // attackCooldown is static, so the new value is shared by every fighter passing
            // through updateContact.
            attackCooldown = (byte)Collision.randomRange(6, 10);
            fighter.setDirection(Collision.randomRange(0, 3));
         } else if (fighter.idleTicks >= attackCooldown || !fighter.steering) {
            fighter.endAction(false);
         }
      } else if (fighter.idleTicks >= 10) {
         fighter.walkTo(1, fighter.homeX, fighter.homeY, null);
      }

   }

   public void updateEnemyAi(Fighter fighter, int level) {
      if (fighter.state == 4) {
         if (level == 1) {
            fighter.moveTicks = 0;
            fighter.waitTicks = 0;
         } else {
            fighter.waitTicks = (byte)Collision.randomRange(level * 3 + 2, level * 4 + 5);
         }

      } else if (fighter.state == 2) {
         // The skill comes from the fighter's tier and is released on frame 2 of the attack
         // animation.
         if (fighter.sprite.getFrame() == 2) {
            this.spawnSkill(fighter, fighter.tier);
         }

      } else if (fighter.state == 5) {
         ;
      } else {
         // Fighters at levels 0 and 10 never approach or attack here.
         if (level != 0 && level != 10) {
            if (player.hidden && !fighter.hidden || fighter.isOutOfRange(player.posX, player.posY, fighter.sightRangeX, fighter.sightRangeY)) {
               fighter.charging = false;
               this.updateContact(fighter);
               return;
            }

            // Each reach check waits until waitTicks reaches Fighter.gauge.
            if (fighter.waitTicks < Fighter.gauge) {
               ++fighter.waitTicks;
               return;
            }

            boolean inReach = false;
            // Vertical gaps compare body centres, posY - height/2, not feet.
            if (Math.abs(player.posX - fighter.posX) < fighter.attackRangeX && Math.abs(player.posY - player.height / 2 - (fighter.posY - fighter.height / 2)) < fighter.height) {
               if (fighter.posX - player.posX <= 0) {
                  fighter.direction = 3;
               } else if (fighter.posX - player.posX > 0) {
                  fighter.direction = 2;
               }

               inReach = true;
            } else if (Math.abs(player.posY - player.height / 2 - (fighter.posY - fighter.height / 2)) < fighter.attackRangeY && Math.abs(player.posX - fighter.posX) < fighter.width) {
               if (fighter.posY - player.posY <= 0) {
                  fighter.direction = 1;
               } else if (fighter.posY - player.posY > 0) {
                  fighter.direction = 0;
               }

               inReach = true;
            }

            if (inReach) {
               fighter.waitTicks = 0;
               fighter.moveTicks = 0;
               // Near the player, the fighter may turn away instead of attacking. The threshold
               // grows by 30 per level.
               if (!fighter.isOutOfRange(player.posX, player.posY, 50, 50) && Collision.random(100) < 30 * level) {
                  fighter.waitTicks = 20;
                  // XOR 1 swaps 0 with 1 and 2 with 3, reversing the direction on the same axis.
                  fighter.setDirection(fighter.direction ^ 1);
                  return;
               }

               // Only fighters above level 2 keep charging.
               if (level > 2) {
                  fighter.charging = true;
               }

               fighter.setState(2);
            } else if (fighter.moveTicks > 10) {
               this.steerTowardTarget(fighter, player.posX, player.posY, 0);
            } else {
               ++fighter.moveTicks;
            }

         }
      }
   }

   public void updateAiState(Fighter fighter, int aiType) {
      if (!aiEnabled) {
         return;
      }

      switch(aiType) {
      case 1:
         this.updateOrbitAttack(fighter);
         break;
      case 2:
         this.updateCharge(fighter);
         break;
      case 3:
         this.updateSummon(fighter);
         break;
      case 4:
         this.updateMonsterAttack(fighter);
         break;
      case 5:
         this.updateMonsterIdle(fighter);
         break;
      default:
         break;
      }

   }

   /**
    * Clears the shared boss counters and cached effects.
    */
   private static void resetState() {
      bossAiLevel = 0;
      aiEnabled = true;
      kills = 0;
      attackCount = 0;
      npcs = null;
      bossSprite2 = null;
   }

   private void updateOrbitAttack(Fighter fighter) {
      if (fighter.state != 0 && fighter.state != 1) {
         if (fighter.state == 3) {
            // The effects are built once per special attack and cleared at its end, so the next
            // special gets fresh delays.
            if (npcs == null) {
               npcs = new Effect[5];
               this.mask = new byte[5];

               for(int i = 0; i < npcs.length; ++i) {
                  npcs[i] = ResourceLoader.loadEffect("gjtx0", "gjtx0");
                  // Each effect gets its own random start delay, counted down once per call below.
                  this.mask[i] = (byte)Collision.random(3);
                  npcs[i].setAction(4);
               }
            }

            // five effects ringed around the fighter, each starting after its own delay
            for(int i = 0; i < 5; ++i) {
               if (this.mask[i] <= 0) {
                  int offsetX = Collision.cos(1000 * i * 72 / 360) * 50 / 1000;
                  int offsetY = Collision.sin(1000 * i * 72 / 360) * 50 / 1000;
                  npcs[i].update();
                  npcs[i].drawLayered(fighter.posX + offsetX - camera.scrollX, fighter.posY + offsetY - camera.scrollY, fighter.posY + 1);
               } else {
                  --this.mask[i];
               }
            }

            fighter.playAction(16);
            // Closes in on the player by 3 pixels per call, one axis at a time, until within 50
            // pixels.
            if (fighter.posX - player.posX <= -50) {
               this.moveFighter(fighter, 3, 0, false);
            } else if (fighter.posX - player.posX > 50) {
               this.moveFighter(fighter, -3, 0, false);
            } else if (fighter.posY - player.posY <= -50) {
               this.moveFighter(fighter, 0, 3, false);
            } else if (fighter.posY - player.posY > 50) {
               this.moveFighter(fighter, 0, -3, false);
            }

            ++fighter.waitTicks;
            // The special lasts 50 calls, then the fighter returns to normal attacks.
            if (fighter.waitTicks > 50) {
               fighter.waitTicks = 0;
               fighter.phase = 0;
               fighter.endAction(true);
               npcs = null;
            }
         } else if (fighter.state != 2 && fighter.state == 5) {
            busy = true;
         }

      } else {
         // While charging is set, the fighter attacks even when the player is out of range.
         if (fighter.isOutOfRange(player.posX, player.posY, fighter.attackRangeX, fighter.attackRangeY) && !fighter.charging) {
            if (fighter.moveTicks > 10) {
               this.steerTowardTarget(fighter, player.posX, player.posY, 8);
               if (!fighter.steering) {
                  fighter.charging = true;
               }
            } else {
               ++fighter.moveTicks;
            }

         } else {
            if (fighter.waitTicks < this.attackDelay) {
               ++fighter.waitTicks;
            } else {
               // After more than five attacks or ten kills, the next turn becomes the state 3
               // special instead of an attack.
               if (attackCount > 5 || kills > 10) {
                  fighter.waitTicks = 0;
                  fighter.moveTicks = 0;
                  fighter.cooldown = 50;
                  fighter.setState(3);
                  attackCount = 0;
                  kills = 0;
                  return;
               }

               boolean attack = true;
               int dx = fighter.posX - player.posX;
               int dy = fighter.posY - player.posY;
               int facing;
               if (Math.abs(dx) >= Math.abs(dy)) {
                  if (dx > 0) {
                     facing = 2;
                  } else {
                     facing = 3;
                  }
               } else if (dy > 0) {
                  facing = 0;
               } else {
                  facing = 1;
               }

               // Within 50 pixels, random(100) below 10 turns the fighter away from the player
               // instead of attacking.
               if (!fighter.isOutOfRange(player.posX, player.posY, 50, 50) && Collision.random(100) < 10) {
                  fighter.waitTicks = 20;
                  fighter.setDirection(facing ^ 1);
                  attack = false;
               }

               if (attack) {
                  fighter.waitTicks = 0;
                  fighter.moveTicks = 0;
                  fighter.direction = (byte)facing;
                  fighter.cooldown = 5;
                  fighter.phase = 0;
                  fighter.setState(2);
                  fighter.charging = false;
                  ++attackCount;
               }
            }

         }
      }
   }

   private void updateCharge(Fighter fighter) {
      if (fighter.state != 0 && fighter.state != 1) {
         if (fighter.state == 3) {
            fighter.playAction(16);
            ++fighter.idleTicks;
            if (fighter.idleTicks > 20) {
               fighter.endAction(true);
            }
         } else if (fighter.state != 2 && fighter.state == 5) {
            busy = true;
         }
      } else {
         ++fighter.waitTicks;
         // The special fires skill 60 and then holds state 3 until idleTicks passes 20.
         if (fighter.waitTicks >= this.attackDelay && (attackCount > 3 || kills > 5)) {
            fighter.waitTicks = 0;
            fighter.moveTicks = 0;
            fighter.idleTicks = 0;
            this.spawnSkill(fighter, 60);
            fighter.setState(3);
            attackCount = 0;
            kills = 0;
            return;
         }

         if (this.isTargetInRange(fighter)) {
            fighter.setState(2);
            fighter.waitTicks = 0;
            fighter.moveTicks = 0;
            ++attackCount;
            // When random(10) is below 7, the cooldown is set one above baseCooldown.
            if (Collision.random(10) < 7) {
               fighter.cooldown = fighter.baseCooldown + 1;
            }
         } else if (fighter.moveTicks > 20) {
            this.steerTowardTarget(fighter, player.posX, player.posY, 14);
         }

         ++fighter.moveTicks;
      }

   }

   private void updateSummon(Fighter fighter) {
      if (fighter.state != 0 && fighter.state != 1) {
         if (fighter.state == 3) {
            if (fighter.phase == 0) {
               fighter.visible = false;
               if (summonSprite == null) {
                  summonSprite = ResourceLoader.loadEffect("npcxs", "npcxs");
                  summonSprite.setAction(2);
               }

               summonSprite.update();
               summonSprite.drawAt(fighter.posX - camera.getViewX(), fighter.posY - camera.getViewY());
               // When the summon animation ends, the fighter moves to phase 1 and drops the skill
               // 70 pillar.
               if (summonSprite.isFinished()) {
                  summonSprite = null;
                  fighter.phase = 1;
                  this.spawnSkill(fighter, 70);
               }
            } else if (fighter.phase == 1 && bulletList.size() == 0) {
               fighter.visible = true;
               fighter.endAction(true);
            }
         } else if (fighter.state == 2) {
            if (fighter.sprite.getFrame() > 3 && npcs == null) {
               npcs = new Effect[2];
               this.mask = new byte[2];

               for(int i = 0; i < npcs.length; ++i) {
                  npcs[i] = ResourceLoader.loadEffect("gjtx0", "gjtx0");
                  // The second effect starts one call after the first.
                  this.mask[i] = (byte)i;
                  npcs[i].setAction(4);
                  // Effects are placed on the facing side of the fighter, the second 45 pixels
                  // further along.
                  switch(fighter.direction) {
                  case 0:
                     npcs[i].setPosition(fighter.posX + 45 * i, fighter.posY - 70 + Collision.randomRange(-20, 20));
                     break;
                  case 1:
                     npcs[i].setPosition(fighter.posX - 40 + 45 * i, fighter.posY + 50 + Collision.randomRange(-20, 20));
                     break;
                  case 2:
                     npcs[i].setPosition(fighter.posX - 60 - 45 * i, fighter.posY + Collision.randomRange(-25, 25));
                     break;
                  case 3:
                     npcs[i].setPosition(fighter.posX + 60 + 45 * i, fighter.posY + Collision.randomRange(-25, 25));
                     break;
                  default:
                     break;
                  }
               }
            }
         } else if (fighter.state == 5) {
            busy = true;
         }
      } else {
         ++fighter.waitTicks;
         boolean forceAttack = false;
         // Operator precedence makes this (waitTicks >= attackDelay && attackCount > 6) || kills >
         // 10, so more than ten kills triggers it even before attackDelay has passed.
         if (fighter.waitTicks >= this.attackDelay && attackCount > 6 || kills > 10) {
            if (Collision.random(10) < 3) {
               fighter.waitTicks = 0;
               fighter.moveTicks = 0;
               fighter.setState(3);
               attackCount = 0;
               kills = 0;
               fighter.phase = 0;
               return;
            }

            forceAttack = true;
         }

         if (this.isTargetInRange(fighter) || forceAttack) {
            fighter.setState(2);
            fighter.waitTicks = 0;
            fighter.moveTicks = 0;
            ++attackCount;
            // Clearing npcs lets the frame check above build a fresh pair for this attack. npcs is
            // static and is also used by updateOrbitAttack.
            npcs = null;
         } else if (fighter.moveTicks > 20) {
            this.steerTowardTarget(fighter, player.posX, player.posY, 14);
         }

         ++fighter.moveTicks;
      }

      // Runs on every call regardless of state, so the effects keep playing after the attack ends.
      if (npcs != null) {
         for(int i = 0; i < 2; ++i) {
            if (npcs[i] != null) {
               if (this.mask[i] <= 0) {
                  npcs[i].update();
                  npcs[i].draw(npcs[i].getX() - camera.scrollX, npcs[i].getY() - camera.scrollY, false);
                  if (npcs[i].isFinished()) {
                     npcs[i] = null;
                  }
               } else {
                  --this.mask[i];
               }
            }
         }
      }

   }
}
