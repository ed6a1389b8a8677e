package unnamed;
import java.util.Vector;

public class GameScene extends BaseCanvas implements Damageable, Callback {
    public static GameMap camera;

    public static byte dropRate = 10;
    public static Fighter player;
    private static Vector npcs = new Vector();
    public static Vector enemies = new Vector();
    private static Vector actors = new Vector();
    private static Vector effects = new Vector();
    private static Vector tempList = new Vector();
    public static byte gameState;
    private static short counter;
    private static Vector blockList = new Vector();

    Effect collisionMap;

    public static SkillEffect activeEffects;

    public static boolean active = true;

    public static boolean needsRefresh;
    public static boolean running = true;
    public static boolean allowAttacks = true;

    private Vector actions = new Vector();
    public Npc2 focusedSprite;
    public DataReader cursorItem;
    static Vector cache = null;
    public static short respawnTimer = 0;
    public static byte spawnMode = 0;
    public static Effect landingEffect;
    public static short[][] spawnPoints = new short[4][2];
    public static byte kills;
    static Effect trackingEffect;
    private boolean wasHit;
    static Fighter lastTarget;
    static byte targetTimer;
    static int[] eventQueue;
    short missCount;
    public static boolean enabled = true;
    public static boolean toggled;

    private void updateSprites() {
        if (active && running) {
            int j = 0;
            if (player != null) {
                // j counts only enemies that act while allowAttacks is set, and is clamped to 3.
                // This keeps it inside the 4 rows of spawnPoints.
                for (int i = enemies.size() - 1; i >= 0; i--) {
                    Fighter fighter = (Fighter) enemies.elementAt(i);
                    if (fighter == null)
                        continue;
                    // When gameState is 0, no enemy attacks or is attacked. Kind 7 is handled
                    // entirely by updateShooter and skips everything below.
                    if (gameState != 0) {
                        if (fighter.kind == 7) {
                            updateShooter(fighter, i);
                            continue;
                        }
                        if (fighter.kind == 3 && allowAttacks) {
                            updateAiState(fighter, fighter.subLevel);
                        }
                    }
                    if (!fighter.activated)
                        continue;
                    if (fighter.stage == 2) {
                        setMusic(fighter.mode);
                        if (fighter.kind == 3)
                            resetMonsterTargets(fighter);
                        if (fighter.animDuration == 0) {
                            actions.addElement(fighter);
                            needsRefresh = true;
                        } else {
                            // A nonzero animDuration moves the fighter to stage 3, so the stage-2
                            // branch runs no further for it.
                            fighter.stage = 3;
                        }
                        continue;
                    }
                    if (gameState != 0 && fighter.stage == 0 && fighter.state != 5 && fighter.state != 6
                            && !isClear(fighter)) {
                        if (fighter.hittable) {
                            if ((player.AiState(fighter) || player.attackMode == 2)
                                    && (fighter.kind != 6 && fighter.kind != 6 || player.locked)) {
                                if (player.effectSprite != null && Collision.hitTest(player.effectSprite, fighter.sprite, 1, 0)) {
                                    applyDamage(player, fighter);
                                    addExplosion((Actor) fighter, 1);
                                } else if (collisionMap != null) {
                                    // bounds holds the x and y offsets of the hit box from the
                                    // fighter's position, followed by its width and height.
                                    short[] bounds = fighter.sprite.getBounds();
                                    if (bounds != null && collisionMap.collidesRect(0, fighter.x + bounds[0], fighter.y + bounds[1], bounds[2], bounds[3])) {
                                        applyDamage(player, fighter);
                                        addExplosion((Actor) fighter, 1);
                                    }
                                }
                            }
                            // A fighter killed by this frame's hit does not attack or move this
                            // frame.
                            if (fighter.hp <= 0)
                                continue;
                        }
                        if ((fighter.state == 2 || fighter.state == 3) && player.hittable
                                && (fighter.kind == 3 || fighter.AiState(player))) {
                            if (Collision.hitTest(fighter.sprite, player.sprite, 1, 0)) {
                                applyDamage(fighter, player);
                                addExplosion((Actor) player, 1);
                            } else if (this.focusedSprite != null && Collision.hitTest(fighter.sprite, this.focusedSprite.sprite, 1, 0)) {
                                this.focusedSprite.health -= fighter.attack;
                                addExplosion(this.focusedSprite, 1);
                                if (this.focusedSprite.health <= 0) {
                                    this.cursorItem.openScene("main");
                                    this.focusedSprite = null;
                                }
                            }
                        }
                        if (allowAttacks) {
                            Npc2 targetSprite = player;
                            if (this.focusedSprite != null)
                                targetSprite = this.focusedSprite;
                            // Kinds 1 and 5 chase the focused sprite, or the player when there is
                            // none. Kinds 2 and 6 use updateEnemyAi, and other kinds do not move
                            // here.
                            if (fighter.kind != 1 && fighter.kind != 5) {
                                if (fighter.kind == 2 || fighter.kind == 6) {
                                    updateEnemyAi(fighter, fighter.subLevel);
                                }
                            } else {
                                updateChase(fighter, targetSprite, fighter.subLevel, spawnPoints[j][0], spawnPoints[j][1]);
                            }
                            j++;
                            j = Math.min(3, j);
                        }
                    }
                }
            }
            if (spawnMode > 0 && respawnTimer > 0) {
                respawnTimer--;
                if (respawnTimer == 0)
                    addExplosion(null, 10);
            }
            // Iterates backwards because dead or landed actors are removed by index inside the
            // loop. Lower indices stay valid after removeElementAt(k).
            for (int k = actors.size() - 1; k >= 0; k--) {
                Actor actor = (Actor) actors.elementAt(k);
                switch (actor.mode) {
                    case 0:
                        if (actor.state == 2) {
                            if (actor.sprite.isFinished())
                                actor.life = -1;
                            break;
                        }
                        if (actor.life == 0 || actor.state == 1) {
                            actor.state = 2;
                            actor.SetAction(1);
                        } else {
                            actor.life--;
                            actor.x += actor.dx;
                            actor.y += actor.dy;
                        }
                        break;
                    case 1:
                    case 3:
                        actor.life--;
                        actor.x += actor.dx;
                        actor.y += actor.dy;
                        break;
                    case 2:
                        if (actor.sprite.isFinished()) {
                            actor.sprite.setFrame(0);
                            actor.mode = 5;
                            actor.flipped = false;
                        }
                        break;
                    case 4:
                        if (actor.sprite.isFinished()) {
                            actor.sprite.setFrame(29);
                            actor.mode = 5;
                            actor.flipped = false;
                        }
                        break;
                    case 5:
                        if (actor.sprite.isFinished())
                            actor.life = -1;
                        break;
                    case 10:
                        // Mode 10 waits for timer, then repositions 120 px above its current spot
                        // and drops as mode 11. The continue skips the removal check and contact
                        // damage while it waits.
                        if (actor.timer > 0) {
                            actor.timer--;
                            break;
                        }
                        actor.activated = true;
                        if (actor.sprite.isFinished()) {
                            actor.SetAction(7);
                            actor.setTarget(actor.x, actor.y);
                            actor.setPosition(actor.x, actor.y - 120);
                            actor.mode = 11;
                            actor.flipped = false;
                        }
                        continue;
                    case 11:
                        // Drop down from above until the landing point is reached
                        if (actor.y < actor.targetY) {
                            actor.y += 15;
                            landingEffect.drawAt(actor.targetX - camera.scrollX, actor.targetY - camera.scrollY, 1);
                            continue;
                        }
                        actor.SetAction(8);
                        if (actor.sprite.isFinished()) {
                            actor.sprite = null;
                            actors.removeElementAt(k);
                            needsRefresh = true;
                            // Arms the respawn countdown once 5 or fewer actors remain, unless a
                            // countdown is already running.
                            if (actors.size() <= 5) {
                                if (respawnTimer == 0)
                                    respawnTimer = 10;
                            }
                            continue;
                        }
                        break;

                    case 60:
                        if (actor.state == 1) {
                            actor.timer++;
                            if (actor.timer > 15) {
                                actor.state = 0;
                                actor.timer = 0;
                            }
                        }
                        actor.life--;
                        // Follows the player 1 px per frame on each axis, with a 30 px dead zone.
                        if (actor.x - player.x <= -30) {
                            actor.x++;
                        } else if (actor.x - player.x > 30) {
                            actor.x--;
                        }
                        if (actor.y - player.y <= -30) {
                            actor.y++;
                            break;
                        }
                        if (actor.y - player.y > 30) {
                            actor.y--;
                            break;
                        }
                        break;
                    case 61:
                        if (actor.timer > 0) {
                            actor.timer--;
                        } else {
                            actor.activated = true;
                        }
                        if (actor.sprite.isFinished())
                            actor.life--;
                        break;
                    case 70:
                        if (trackingEffect != null) {
                            int effectX = trackingEffect.getX();
                            int effectY = trackingEffect.getY();
                            // The draw position is in screen space (world minus view); the world
                            // position is set again right after.
                            trackingEffect.setDrawPosition(effectX - camera.getViewX(), effectY - camera.getViewY());
                            trackingEffect.setPosition(effectX, effectY);
                            actor.timer++;
                            if (actor.state != 2 && actor.state != 4) {
                                if (actor.state == 3) {
                                    if (actor.y < trackingEffect.getY()) {
                                        int l = trackingEffect.getY() - actor.y;
                                        l >>= 1;
                                        // Falls half the remaining distance per frame, but never
                                        // less than 30. At 100 px above the marker it moves 50; at
                                        // 40 px it moves 30, overshoots, and lands on the next
                                        // frame.
                                        actor.y += Math.max(l, 30);
                                        break;
                                    }
                                    if (actor.y >= trackingEffect.getY()) {
                                        setShake(1, 4, 2);
                                        trackingEffect.setFrame(3);
                                        actor.state = 0;
                                        actor.timer = 0;
                                        break;
                                    }
                                    if (actor.y >= trackingEffect.getY() - 50)
                                        trackingEffect.setFrame(1);
                                    break;
                                }
                                if (actor.state != 0 && actor.state != 1) {
                                    if (actor.state == 5) {
                                        if (actor.y < 0) {
                                            actor.state = 3;
                                            actor.x = player.x;
                                            trackingEffect.setPosition(player.x, player.y);
                                            // dodge counts completed rounds here. After the fifth
                                            // round every actor is cleared and the tracking marker
                                            // is dropped.
                                            actor.dodge++;
                                            if (actor.dodge >= 5) {
                                                actors.removeAllElements();
                                                trackingEffect = null;
                                                addExplosion(null, 71);
                                            }
                                            break;
                                        }
                                        actor.y -= 50;
                                    }
                                    break;
                                }
                                // States 0 and 1 come after a landing. They start the rise (state
                                // 5) with a 10-frame aim window for the next round.
                                actor.state = 5;
                                actor.limit = 10;
                                trackingEffect.setFrame(0);
                                break;
                            }
                            // States 2 and 4 are the aiming phase. While timer is under limit, the
                            // marker snaps to the player's position every frame and the actor
                            // follows in x. For the next 5 frames the marker stays still. After
                            // that the strike falls (state 3).
                            if (actor.timer < actor.limit) {
                                int dy = player.y - trackingEffect.getY();
                                int dx = player.x - trackingEffect.getX();
                                if (trackingEffect.getY() != player.y)
                                    trackingEffect.move(0, dy);
                                if (trackingEffect.getX() != player.x) {
                                    trackingEffect.move(dx, 0);
                                    actor.x += dx;
                                }
                                if (actor.state == 2)
                                    actor.y = (short) (camera.getViewY() + 20);
                            } else if (actor.timer > actor.limit + 5) {
                                actor.state = 3;
                                actor.timer = 0;
                            }
                            actor.x = (short) trackingEffect.getX();
                        }
                        break;
                    case 71:
                        actor.timer++;
                        if (actor.state == 2) {
                            if (actor.timer < 5) {
                                actor.dy -= 10;
                                actor.y += actor.dy;
                                break;
                            }
                            actor.state = 0;
                            actor.timer = 0;
                            setShake(1, 4, 2);
                            addExplosion(null, 72);
                            break;
                        }
                        if (actor.state == 0 || actor.state == 1) {
                            if (actor.timer >= 5) {
                                actor.state = 3;
                                break;
                            }
                            ResourceLoader.placeLayer(16, Game.screenWidth, 0, 24);
                            ResourceLoader.spawnEffect(16, 0, 0, 20, 2, 2000);
                            ResourceLoader.spawnEffect(16, 0, Game.screenHeight, 36, 3, 2000);
                            ResourceLoader.spawnEffect(16, Game.screenWidth, Game.screenHeight, 40, 1, 2000);
                            break;
                        }
                        if (actor.state != 3)
                            break;
                        actor.y -= 30;
                        if (actor.timer > 14)
                            actor.life = -1;
                        break;
                    case 72:
                        if (actor.sprite.isFinished())
                            actor.life = -1;
                        break;
                    case 90: {
                        // Spiral around the target point
                        int angle = k * 90 + actor.dx;
                        // angle * 1000 / 360 turns degrees into Collision.sin's argument scale; 90
                        // degrees gives 250. The product with the radius dy is divided by 1000.
                        int offsetX = (Collision.sin(angle * 1000 / 360)) * actor.dy / 1000;
                        int offsetY = (Collision.cos(angle * 1000 / 360)) * actor.dy / 1000;
                        actor.setPosition(actor.targetX + offsetX, actor.targetY + offsetY);
                        actor.dx -= 10;
                        // The radius grows by 5 during frames 1 to 20 and holds during frames 21
                        // to 25. It shrinks by 5 during frames 26 to 42, and the actor is removed
                        // after frame 42.
                        actor.timer++;
                        if (actor.timer > 42) {
                            actor.life = -1;
                            break;
                        }
                        if (actor.timer > 25) {
                            actor.dy -= 5;
                            break;
                        }
                        if (actor.timer > 20) {
                            break;
                        }
                        actor.dy += 5;
                        break;
                    }
                    case 91:
                        actor.timer++;
                        if (actor.life > 0) {
                            actor.life--;
                        } else {
                            actor.activated = true;
                        }
                        if (actor.sprite.isFinished()) {
                            if (actor.timer > 30) {
                                actor.life = -1;
                                break;
                            }
                            // Each time the animation ends, the actor jumps to a random cell of a
                            // 4x4 screen grid, with the same jitter on both axes. For example, on
                            // a 240x320 screen cell 6 is column 2, row 1, giving x = 60 + 120 +
                            // jitter. The view offset turns that into world coordinates.
                            int cellWidth = Game.screenWidth / 4;
                            int cellHeight = Game.screenHeight / 4;
                            int jitter = Collision.random(-40, 40);
                            int cell = Collision.nextInt(16);
                            actor.setPosition(60 + cellWidth * (cell % 4) + jitter + camera.getViewX(), 60 + cellHeight * (cell / 4) + jitter + camera.getViewY());
                        }
                        break;
                    default:
                        break;
                }
                if (actor.mode >= 80 && actor.mode < 90) {
                    // Move in one of eight directions
                    int l = actor.mode - 80;
                    int stepX = (Collision.sin(l * 45 * 1000 / 360)) * 10 / 1000;
                    int stepY = (Collision.cos(l * 45 * 1000 / 360)) * 10 / 1000;
                    actor.x += stepX;
                    actor.y += stepY;
                    if (actor.sprite.isFinished())
                        actor.life = -1;
                }
                if (actor.life < 0) {
                    actor.sprite = null;
                    actors.removeElementAt(k);
                    needsRefresh = true;
                    continue;
                }
                // Contact damage applies only in state 0. Setting state 1 makes each actor hit
                // once until its mode logic resets the state, as mode 60 does after 16 frames.
                if (player.hittable && actor.state == 0 && actor.sprite != null) {
                    if (actor.sprite.collides(player.sprite)) {
                        applyDamage(actor, player);
                        addExplosion((Actor) player, 1);
                        actor.state = 1;
                    }
                }
            }

        }
    }

    /**
     * Runs once per frame for a kind-7 fighter. An npc's timer works as a cooldown: a collision
     * counts only when the timer is 0 or below, sets it to 1, and ends this call. Otherwise the
     * timer drops every frame and may go negative.
     */
    private void updateShooter(Fighter shooter, int i) {
        for (int j = npcs.size() - 1; j >= 0; j--) {
            Npc npc1 = (Npc) npcs.elementAt(j);
            if (npc1 == null)
                continue;
            if (npc1.timer <= 0 && npc1.sprite.collides(shooter.sprite)) {
                actions.addElement(shooter);
                addEffect(npc1);
                eventQueue = Collision.pushInt(eventQueue, 10);
                npc1.timer = 1;
                needsRefresh = true;
                return;
            }
            npc1.timer--;
        }
        // For the first three calls the shooter is only reset to the top edge at x = 30 + subLevel
        // * 90, with a target near (120, 255). After that it descends 6 px per frame and, for
        // subLevels 0 and 2, slides 4 px per frame toward targetX.
        if (shooter.defeatedCount > 2) {
            // subLevel 0 uses npc 2; other subLevels use npc subLevel - 1, so at least three npcs
            // are expected.
            Npc npc1 = (Npc) npcs.elementAt(shooter.subLevel == 0 ? 2 : shooter.subLevel - 1);
            if (npc1.phase != 1) {
                npc1.SetAction(1);
                npc1.frames = 2;
                npc1.phase = 1;
            }

            int j = 4;
            int k = 6;
            shooter.activated = true;
            if (shooter.y < shooter.targetY) {
                shooter.SetAction(4);
                moveActor(shooter, 0, k, false);
            } else {
                switch (shooter.subLevel) {
                    case 0:
                        if (shooter.x < shooter.targetX) {
                            shooter.SetAction(7);
                            moveActor(shooter, j, 0, false);
                            break;
                        }
                        shooter.SetAction(4);
                        moveActor(shooter, 0, k, false);
                        break;
                    case 1:
                        shooter.SetAction(4);
                        moveActor(shooter, 0, k, false);
                        break;

                    case 2:
                        if (shooter.x > shooter.targetX) {
                            shooter.SetAction(5);
                            moveActor(shooter, -j, 0, false);
                            break;
                        }
                        shooter.SetAction(4);
                        moveActor(shooter, 0, k, false);
                        break;
                    default:
                        break;
                }
                // Once the shooter has reached targetY, each frame it stays undefeated costs the
                // player 10 hp. The player goes to state 5 when hp reaches 0.
                if (!shooter.defeated) {
                    player.addHp(-10);
                    if (player.hp <= 0)
                        player.state = 5;
                    actions.addElement(shooter);
                    setShake(1, 4, 2);
                    needsRefresh = true;
                }
            }
        } else {
            shooter.setTarget(120 + Collision.random(-20, 20), 255 + Collision.random(-5, 10));

            shooter.setPosition(30 + shooter.subLevel * 90, 0);
            shooter.defeatedCount++;
        }
    }


    /**
     * Advances skill effects and cached sprite effects, and resolves skill hits in both
     * directions.
     */
    private void updateEffects() {
        if (activeEffects != null && !activeEffects.active) {
            if (activeEffects.hero.faction != 1 && activeEffects.hero.state == 3) {
                activeEffects.hero.setEffect(true);
            }
            activeEffects = null;
        }

        for (int k = effects.size() - 1; k >= 0; k--) {
            SkillEffect skilleffect = (SkillEffect) effects.elementAt(k);
            if (skilleffect == null) {
                effects.removeElementAt(k);
                continue;
            }
            // When the tracked active effect ends, its hero gets setEffect(true) if it is outside
            // faction 1 and in state 3.
            if (!skilleffect.active) {
                effects.removeElementAt(k);
                if (skilleffect == activeEffects) {
                    if (skilleffect.hero.faction != 1 && activeEffects.hero.state == 3) {
                        activeEffects.hero.setEffect(true);
                    }
                    activeEffects = null;
                }
            } else if (skilleffect.hero != null) {
                if (skilleffect.hero.equals(player)) {
                    for (int l = 0; l < skilleffect.effects.length; l++) {
                        Actor actor = skilleffect.effects[l];
                        if (actor == null)
                            continue;
                        if (!isClear(actor)) {
                            for (int j = 0; j < enemies.size(); j++) {
                                Fighter fighter = (Fighter) enemies.elementAt(j);
                                if (fighter.stage == 0 && fighter.state != 5 && fighter.state != 6 && fighter.activated
                                        && !isClear(fighter) && fighter.hittable && actor.sprite.collides(fighter.sprite)) {
                                    applyGroupDamage(skilleffect, fighter);
                                    addExplosion((Actor) fighter, 1);
                                    // Each piece of a player skill damages at most one enemy per
                                    // frame.
                                    break;
                                }
                            }

                        }
                    }

                } else if (skilleffect.hero.faction == 5) {
                    for (int i1 = 0; i1 < skilleffect.effects.length; i1++) {
                        Actor actor = skilleffect.effects[i1];
                        if (actor == null)
                            continue;
                        if (!isClear(actor))
                            if (player.hittable)
                                if (actor.sprite.collidesRect(0, player.x - player.width / 2 - camera.getViewX(), player.y - player.height - camera.getViewY(), player.width, player.height)) {
                                    applyGroupDamage(skilleffect, player);
                                    addExplosion((Actor) player, 1);
                                }
                    }

                }
            }
            skilleffect.update();
        }

        if (cache != null) {
            for (int j = cache.size() - 1; j >= 0; j--) {
                Effect effect = (Effect) cache.elementAt(j);
                effect.update();
                if (effect.isFinished()) {
                    cache.removeElementAt(j);
                }
            }

        }
    }

    /**
     * Adds the effect at frame 1 to the shared cache, which updateEffects advances and removes
     * once it finishes.
     */
    public void addBossEffect(Actor actor) {
        if (cache == null)
            cache = new Vector();
        Effect effect = ResourceLoader.loadEffect("/boss2xue.sprite", "boss2xue");
        effect.setFrame(1);
        effect.setPosition(actor.x, actor.y);
        cache.addElement(effect);
    }

    /**
     * Uses frame 0 or 1 at random and places it half the sprite height above the actor's y. It
     * needs a non-null actor with a sprite.
     */
    public void addExplosion(Actor actor, int layer) {
        if (cache == null)
            cache = new Vector();
        Effect effect = ResourceLoader.loadEffect("/xgg.sprite", "xgg");
        effect.setFrame(Collision.nextInt(2));
        effect.layer = (byte) layer;
        effect.setPosition(actor.x, actor.y - actor.sprite.getHeight() * 1 / 2);
        cache.addElement(effect);
    }

    /**
     * For player attacks, the combo and the last-target tracking update before the invincible and
     * evade checks. Other attackers only act while Collision.damageEnabled is set.
     */
    private void applyDamage(Actor attacker, Fighter fighter) {
        boolean flag = false;
        if (attacker.equals(player)) {
            flag = true;
            lastTarget = fighter;
            targetTimer = 0;
            addCombo();
        } else if (!Collision.damageEnabled)
            return;
        if (fighter.invincible)
            return;
        // Evaded: show a zero popup and stop
        if (Collision.nextInt(1000) < fighter.evadeChance && Collision.nextInt(1000) >= attacker.dodge) {
            fighter.addPopup(0, false);
            return;
        }
        // The target cannot be hit again until hittable is set back.
        fighter.hittable = false;
        // Rolls a base value between the attacker's attack and limit. A player hit is scaled by (1
        // + extraStat), then the target's bonusPoints are subtracted and the sign flipped, so the
        // result is negative hp. The short cast keeps it in 16 bits. For example, roll 30 with
        // extraStat 1 gives 60; with bonusPoints 70 that is 10, which is not negative, so it is
        // clamped to -1.
        int i = Collision.random(attacker.attack, attacker.limit);
        if (flag)
            i = i + i * player.extraStat;
        int damage = (short) -(i - fighter.bonusPoints);
        // Every landed hit costs at least 1 hp, however high the target's bonusPoints are.
        if (damage >= 0)
            damage = -1;
        int roll = Collision.nextInt(1000);
        boolean flag1 = false;
        if (roll < attacker.critChance) {
            // A critical hit adds a fifth of the damage: -50 becomes -60. Integer division
            // truncates toward zero, so hits of 1 to 4 gain nothing from a crit.
            damage += damage / 5;
            flag1 = true;
            if (flag)
                setShake(1, 2, 2);
        }
        // A player with a nonzero dropRate takes nothing from this hit. The attacker loses damage
        // * dropRate hp instead: -12 with dropRate 2 costs the attacker 24.
        if (fighter.equals(player) && fighter.dropRate != 0) {
            ((Fighter) attacker).addHp(damage * fighter.dropRate);
            ((Fighter) attacker).addPopup(damage * fighter.dropRate, false);

            return;
        }

        // Walking targets lose no hp, although their knockback still runs.
        if (!fighter.walking) {
            if (flag) {
                if (player.bonusStat != 0) {
                    // With a nonzero bonusStat, the player regains -damage * bonusStat hp for each
                    // hit.
                    player.addHp(-damage * player.bonusStat);
                    player.addPopup(-damage * player.bonusStat, false);
                }
            } else {
                missCount++;
            }
            fighter.addHp(damage);
            fighter.addPopup(damage, flag1);
        }
        if (flag) {
            if (player.attackMode == 3) {
                player.attackPhase = 1;
            }


            if (fighter.kind == 3) {
                kills++;
                if (fighter.state == 0 || fighter.state == 1) {
                    // facing ^ 1 turns the target toward the attacker; this assumes facings 0 and
                    // 1.
                    fighter.facing = (byte) (attacker.facing ^ 0x1);
                    fighter.setAnim(4);
                }
            } else {
                if (player.attackMode == 2) {
                    fighter.hurtState = 1;
                } else {
                    fighter.hurtState = 3;
                }
                fighter.facing = (byte) (attacker.facing ^ 0x1);
                fighter.setAnim(4);
                if (!fighter.walking) {

                    if (player.attackMode == 2) {

                        fighter.facing = (byte) fighter.hitDirection(attacker);
                        fighter.moveSteps = new byte[]{3, 2, 2, 2, 0, 0};
                    } else if (player.attackMode == 3) {
                        fighter.startCharge();
                    } else if (!fighter.charging) {
                        fighter.moveSteps = new byte[]{2, 1, 0, 0, 0, 0, 0};
                    }
                } else {
                    fighter.animStep = 0;
                    fighter.moveSteps = new byte[]{2, 2, 2, 0, 0, 0, 0};
                }
            }
        } else {
            fighter.hurtState = 8;
            wasHit = true;

            // Locked targets take no knockback and animate only once their hp is 0 or below.
            if (!fighter.locked) {
                fighter.moveSteps = new byte[]{4, 3, 2, 0, 0, 0, 0};
                fighter.facing = (byte) fighter.hitDirection(attacker);
                fighter.setAnim(4);
            } else {
                fighter.hurtState = 10;
                if (!(fighter.hp > 0)) {
                    fighter.setAnim(4);
                }
            }
        }
    }

    /**
     * Unlike applyDamage, this path has no evade roll, crit or combo. The damage still loses the
     * target's bonusPoints and is clamped to at least 1.
     */
    public void applyGroupDamage(SkillEffect skill, Fighter fighter) {
        boolean flag = false;
        if (fighter.equals(player)) {
            if (!Collision.damageEnabled)
                return;
        } else {
            lastTarget = fighter;
            targetTimer = 0;
            flag = true;
        }
        if (fighter.invincible)
            return;
        if (fighter.kind == 3) {
            kills++;
            if (fighter.state == 0 || fighter.state == 1) {
                fighter.setAnim(4);
            }
        } else {
            wasHit = true;
            if (!fighter.locked && flag) {
                // Only type-21 skills start a charge, and only on unlocked enemies.
                if (skill.type == 21) {
                    fighter.startCharge();
                }
            }
            fighter.setAnim(4);
        }
        fighter.hurtState = 3;
        fighter.hittable = false;

        int baseDamage = skill.computeDamage();

        short damage = (short) -(baseDamage - fighter.bonusPoints);
        if (damage >= 0)
            damage = -1;
        fighter.addHp(damage);
        fighter.addPopup(damage, false);
    }

}
