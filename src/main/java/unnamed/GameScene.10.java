package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene extends BaseCanvas implements Damageable, Callback
{
    public static GameMap camera;
    public static byte DEFAULT_SPEED = 10;
    private static byte phase;
    public static Actor[] sprites;
    public static Fighter player;
    public static Vector actorList = new Vector();
    private static Vector bulletList = new Vector();
    public static Vector enemies = new Vector();
    private static Vector effectList = new Vector();
    private static Vector layerList = new Vector();
    private static Vector backActors = new Vector();
    private static Vector tempList = new Vector();
    public static Vector effects = new Vector();
    private static DataReader activeNpc;
    public static DataReader pendingDialog;
    public static DataReader scriptReader;
    public static boolean canFire = true;
    private static Vector pendingList = new Vector();
    Effect collisionMap;
    public byte direction;
    public byte effectFrame;
    public static boolean canKeyOne = true;
    public static boolean canKeyKill = true;
    public static boolean canFly;
    public static boolean canFly2;
    public static boolean canSkill = true;
    public static short killCount;
    static short offsetX;
    static short offsetY;
    static boolean releaseFlag;
    static Vector numberCodes;
    boolean[] flags;
    boolean pauseFlag;
    boolean lockFlag;
    public static Vector messages = new Vector();
    public static byte messageTimer;
    static boolean waiting;
    public static boolean active = true;
    public static boolean dirty2;
    boolean busy;
    public static int frameCount = 0;
    public static short remainingRounds;
    public static boolean allowInput = true;
    public static boolean allowPause = true;
    public static short targetIndex = -1;
    public static boolean inputEnabled = true;
    public static boolean frozen;
    private Vector actions = new Vector();
    private static byte selection = -1;
    static Vector arrows = null;
    public static boolean drawSunFlag;
    boolean hintVisible;
    private boolean hasFired;
    private byte hintTimer2;
    static Fighter attacker;
    static byte attackPhase;
    public static boolean inTransition;
    public static Image backgroundImage;
    public static boolean autoWalk;
    public static boolean fadeOut;
    public static DataReader fadeDialog;
    public static boolean actorsHidden;
    public static boolean titleScreen;
    static String nextScene;
    static boolean bossMode;
    static byte spawnInterval;
    static byte spawnsLeft;
    static int[] hitHistory;
    public static boolean dimOn;
    public static int overlayColor;
    public static boolean musicPlaying;
    boolean deathScreen;
    public static int deathTimer;
    boolean fadeInverted;
    String fightLevel;
    String[] levelList;
    String[] fightInfo;
    byte levelIndex;
    boolean bossLoop;
    short comboCount;
    short combo;
    byte comboShakeX;
    byte comboShakeStep;
    byte comboTimer = 50;
    public static Effect splashSprite;
    static String[] keyLabels = {"*", "#", "1", "3", "7", "9"};
    short messageWidth;
    short messageHeight;
    public static boolean blackScreenClosing;
    public static boolean blackScreenActive;
    public static short blackScreenTimer;
    public static short blackScreenStart = 3;
    public static short blackScreenEnd = 50;
    public static boolean canAttack = true;
    public static boolean flashActive;
    public static int flashDuration;
    public static int flashColor = 0;
    public static String mapTitle = "\u5730\u56fe";
    public static short titleWidth;
    public static short titleHeight;
    public static byte titleFrames;
    public static boolean titleShown;
    private boolean drawStarFlag;
    public static boolean cacheLoaded;
    public static boolean drawDotFlag;
    public boolean curtainActive;
    public static boolean mistFlag;
    public boolean kissActive;
    boolean bossActive;
    boolean menuLocked;
    public static boolean coconutsActive;

    public void renderFrame(Graphics g)
    {
        // A transition draws nothing but its own effect and returns before the scene is drawn.
        if (inTransition)
        {
            if (kissActive)
            {
                drawKiss(g);
            }
            else if (autoWalk)
            {
                if (fadeOut)
                {
                    // When fadeImage returns false the fade is over and the snapshot is released.
                    if (!Game.fadeImage(g, backgroundImage, 0, 0, 0x11, false))
                    {
                        releaseSnapshot();
                    }
                }
                else
                {
                    if (!Game.fadeImage(g, backgroundImage, 0, 0, 0x11, true))
                    {
                        releaseSnapshot();
                    }
                }
            }
            else if (deathScreen)
            {
                drawFade(g);
            }
            return;
        }
        else if (titleScreen)
        {
            // 绘制开屏画面
            ResourceLoader.fillRect((byte) 1, 0, 0, Game.screenWidth, Game.screenHeight, true, 0, 0, 0x1);
            if (!actorsHidden)
            {
                // Every element of actorList is cast to Npc2 here, so on the title screen it may
                // hold only Npc2 objects or null.
                for (int i = actorList.size() - 1; i >= 0; i--)
                {
                    Npc2 actor = (Npc2) actorList.elementAt(i);
                    if (actor != null && actor.visible)
                    {
                        actor.update();
                        actor.render(actor.posX - camera.viewX, actor.posY - camera.viewY);
                    }
                }
            }
            player.update();
            player.render(player.posX - camera.viewX, player.posY - camera.viewY);
            return;
        }
        else
        {
            if (camera != null)
            {
                camera.render(g);
                drawTitle(Game.screenWidth / 2, 0x50);
                if (dimOn)
                {
                    updateQuake();
                }
            }
            // Draw order sets layering: map, back sprites, drops, skill slots, scenery and
            // effects, then HUD and overlays on top.
            drawBullets(g);
            drawEffects(g);
            drawSprites(g);
            drawActors(g);
            if (remainingRounds > 0)
            {
            }
            if (bossMode)
            {
                drawScoreHud();
            }
            drawHud(g);
            if (canAttack)
            {
                paintShake(g, 0, 0);
                // On-screen key hints are hidden while the player stands within 30 px of the
                // bottom edge.
                if (!SelectScene.selectDone && player.posY - camera.viewY < Game.screenHeight - 30)
                {
                    drawKeyButtons(g);
                    ResourceLoader.drawFrame(62, 0, Game.screenHeight, 36);
                    ResourceLoader.drawFrameTransformed(62, Game.screenWidth, Game.screenHeight, 40, 2, 2000);
                    ResourceLoader.drawRegion(63, 0, Game.screenHeight - 19, 0, 0, 26, 14, 0);
                    ResourceLoader.drawRegion(63, Game.screenWidth - 26, Game.screenHeight - 19, 0, 14, 26, 14, 0);
                    ResourceLoader.drawFrame(155, Game.screenWidth >> 1, Game.screenHeight - 1, 33);
                }
            }
            if (attacker != null)
            {
                ResourceLoader.drawFrame(22, Game.screenWidth - 60, 13, 0);
                // The attacker's bar scales hp to 53 px; it is shown for 21 frames or until that
                // attacker dies.
                ResourceLoader.drawRegion(21, Game.screenWidth - 59, 14, 0, 0, attacker.hp * 53 / attacker.maxHp, 3, 0);
                attackPhase++;
                if (attackPhase > 20 || attacker.hp <= 0)
                {
                    attackPhase = 0;
                    attacker = null;
                }
            }
            updateCombo();
            tickIdle();
            drawMessage(g, Game.screenWidth / 2, Game.screenHeight - 30);
            // The codes are anchored at the stored offset (40 px lower) when releaseFlag is set,
            // otherwise above the player.
            if (releaseFlag)
            {
                drawNumberCodes(offsetX - camera.getX(),
                                offsetY + 40 - camera.getY());
            }
            else
            {
                drawNumberCodes(player.posX - camera.getX(),
                                player.posY - camera.getY());
            }
            drawHint();
            drawFlash();
            drawSlide(g);
            flushRemovals();
            return;
        }
    }

    private void drawSprites(Graphics g)
    {
        for (int i = 0; i < Panel.skillSlots.length; i++)
        {
            if (Panel.skillSlots[i] != null)
            {
                // Skill slot effects follow the player's screen position.
                Panel.skillSlots[i].draw(player.posX - camera.viewX, player.posY - camera.viewY);
            }
        }
    }

    private void startTransition(String nextScene, int maxCount, int interval)
    {
        this.bossMode = true;
        this.spawnInterval = (byte) interval;
        this.spawnsLeft = (byte) maxCount;
        // An empty array, not null, so the score HUD loop can run at once; endTransition sets it
        // back to null, and the HUD is only drawn while bossMode is set.
        this.hitHistory = new int[0];
        this.nextScene = nextScene;
        this.inputEnabled = false;
    }

    private static void endTransition()
    {
        bossMode = false;
        hitHistory = null;
    }

    private void updateSpawning()
    {
        player.update();
        if (spawnInterval > 2)
        {
            // While above 2, the spawn interval shrinks by 2 every 20 frames, so spawns speed up
            // over time.
            if (frameCount % 20 == 1)
            {
                spawnInterval -= 2;
            }
        }
        if (spawnsLeft > 0)
        {
            if (frameCount % spawnInterval == 1)
            {
                Fighter enemy = new Fighter(this);
                enemy.loadEnemy(1);
                enemy.kind = 7;
                // Cycles the sub level through 0, 1 and 2 as the remaining count falls.
                enemy.subLevel = (byte) (spawnsLeft % 3);
                enemy.visible = false;
                enemy.setFlying(true);
                addBackSprite(enemy);
                spawnsLeft--;
                System.out.println("---------   " + spawnsLeft);
            }
        }
        else if (enemies.size() == 0)
        {
            endTransition();
            ResourceLoader.loadScript(nextScene).start("main");
        }
    }

    private void drawScoreHud()
    {
        // Background
        ResourceLoader.drawFrame(177, 0, Game.screenHeight, 36);
        ResourceLoader.drawRegion(221, 45, Game.screenHeight - 17, 0, 0, 15, 15, 20);

        // HP Bar
        ResourceLoader.fillRect((byte) 1, 60, Game.screenHeight - 9, 48, 5, false, 20, 0xFFFFFD, 2000);
        // Bar width scales to 48 px, e.g. hp 50 of 100 gives 24 px; maxHp must not be 0.
        ResourceLoader.drawRegion(37, 60, Game.screenHeight - 8, 0, 0, player.hp * 48 / player.maxHp, 3, 20);
        Collision.drawString(0, "" + player.hp + "/" + player.maxHp, 60, Game.screenHeight - 13, 2000);

        // Money Hud
        ResourceLoader.drawFrame(186, Game.screenWidth, Game.screenHeight, 40);
        // Each entry is the vertical offset of a rising "100"; it drops 2 per frame and, at 0 or
        // below, is removed and credited to Enemy.money. Iterating backwards keeps indices valid
        // as the array shrinks.
        for (int j = hitHistory.length - 1; j >= 0; j--)
        {
            Collision.drawText(3, "100", Game.screenWidth - 56, Game.screenHeight - 40 + hitHistory[j], 14, 18, 2000);
            if (hitHistory[j] > 0)
            {
                hitHistory[j] -= 2;
            }
            else
            {
                hitHistory = Collision.removeAt(hitHistory, j);
                Enemy.money += 100;
            }
        }
        Collision.drawStringRight(0, "" + Enemy.money, Game.screenWidth - 23, Game.screenHeight - 10, 2000);
    }

    public static void setQuake(boolean condition, int color, boolean bool)
    {
        dimOn = condition;
        overlayColor = color;
        musicPlaying = bool;
    }

    public static void updateQuake()
    {
        ResourceLoader.fillRect((byte) 8, 0, 0, Game.screenWidth, Game.screenHeight, true, 0, overlayColor, 1900);
        if (musicPlaying)
        {
            // Only ramps when musicPlaying is set; otherwise the overlay keeps the colour given to
            // setQuake.
            int alpha = (overlayColor & 0xFF000000) >>> 24;
            if (alpha > 75)
            {
                if (fadeDialog != null)
                {
                    fadeDialog.finish(true);
                    fadeDialog = null;
                }
            }
            else
            {
                // Alpha lives in the top byte; >>> 24 avoids sign extension. It rises 5 per frame
                // until it passes 75 (from 0, 16 frames reach 80), then the waiting dialog is
                // finished once and cleared.
                overlayColor = (alpha + 5) << 24 | (overlayColor & 0xFFFFFF);
            }
        }
    }

    public void drawFade(Graphics g)
    {
        int limit = 1500;
        // deathTimer grows 75 per frame and is capped at 1500 for drawing, so a fade from 0 takes
        // 21 frames; fadeInverted runs the same ramp backwards.
        int alpha = Math.min(limit, deathTimer);
        ResourceLoader.drawImage(g, backgroundImage, 0, 0, 0, 0, Game.screenWidth, Game.screenHeight, fadeInverted ? limit - alpha : alpha);
        deathTimer += 75;
        // Finishes the pending dialog, clears the fade state and drops the snapshot in one step,
        // so this runs once per fade.
        if (deathTimer > limit)
        {
            if (pendingDialog != null)
            {
                pendingDialog.finish(true);
                pendingDialog = null;
            }
            resetFade();
            releaseSnapshot();
        }
    }

    public void resetFade()
    {
        deathScreen = false;
        deathTimer = 0;
        ResourceLoader.pendingImage = null;
    }

    private void drawHud(Graphics g)
    {
        if (drawStarFlag)
        {
            drawParticles(g);
        }
        if (cacheLoaded)
        {
            idle();
        }
        if (drawDotFlag)
        {
            drawStars();
        }
        if (drawSunFlag)
        {
            ResourceLoader.drawFrame(168, Game.screenWidth, 0, 24);
        }
        if (mistFlag)
        {
            drawRing();
        }
        if (curtainActive)
        {
            drawCurtain(g);
        }
        if (bossActive)
        {
            updateBoss();
        }
        if (bossLoop)
        {
            drawMenu();
        }
        if (coconutsActive)
        {
            updateCoconuts();
        }
    }

    public void drawMenu()
    {
        int y = 0x3c;
        Game.drawBox(-1, y, Game.screenWidth + 2, 28);
        // Box height 20 + 9 + 4 + 108 = 141 px.
        Game.drawBox(50, y + 35, Game.screenWidth - 100, 20 + 9 + 4 + 108);
        ResourceLoader.drawText(fightLevel, Game.screenWidth >> 1, y + 4, 0x11, 0xFFFFFF, 2000);
        for (int i = 0; i < levelList.length; i++)
        {
            int color = 0xFFFFFF;
            // Rows are 23 px apart from y + 45; fightInfo is indexed by levelIndex, so it needs as
            // many entries as levelList.
            int py = (i * 23 + y) + 45;
            if (levelIndex == i)
            {
                ResourceLoader.fillRect((byte) 1, 51, py, Game.screenWidth - 102, 20, true, 0, 0x553b2a, 2000);
                ResourceLoader.drawFrameTransformed(216, 0x38, py + 2, 0, 2, 2000);
            }
            ResourceLoader.drawText(levelList[i], Game.screenWidth >> 1, py, 0x11, color, 2000);
        }
        Panel.setCurrent(null);
        if (fightInfo != null)
        {
            Panel.drawBox(-1, Game.screenHeight - 25, Game.screenWidth + 2, Game.fontHeight + 2, 0xFFFFFD);
            Panel.drawText(fightInfo[levelIndex], 10, Game.screenHeight - 24, Game.screenWidth - 20);
        }
    }

    public void addCombo()
    {
        // comboTimer starts at 50 and drops one per drawn frame, so a hit more than 20 frames
        // after the last one starts a new combo from 1.
        if (comboTimer < 30)
        {
            combo = 0;
        }
        combo++;
        comboShakeX = 90;
        comboShakeStep = 40;
        comboTimer = 50;
        comboCount++;
    }

    private void updateCombo()
    {
        if (combo > 0 && comboTimer > 0)
        {
            comboTimer--;
            ResourceLoader.drawFrame(52, Game.screenWidth - 2, 27, 24);
            char[] digits = (combo + "").toCharArray();
            int len = digits.length;
            int digit = 0;
            int offsetYH = 0;
            for (int i = len - 1; i >= 0; i--)
            {
                byte offset = 0;
                // The last digit slides in from the right
                if (i == len - 1)
                {
                    // With X=90 and step 40 the last digit is offset 90, 50, 20, then 0, the step
                    // shrinking by 10 each frame but never below 10.
                    if (comboShakeX > 0)
                    {
                        offset = comboShakeX;
                        comboShakeX -= comboShakeStep;
                        if (comboShakeStep > 10)
                        {
                            comboShakeStep -= 10;
                        }
                    }
                    else
                    {
                        comboShakeX = 0;
                    }
                }
                // Turns the ASCII digit into its value; digits are placed right to left, 22 px
                // apart.
                int v = digits[i] - 48;
                digit++;
                Collision.drawDigit(51, v, Game.screenWidth - 42 - digit * 22 + offset, 37, 22, 20, 2000);
            }
        }
    }

    public void setHint(boolean menu, int timer)
    {
        hintVisible = menu;
        // The timer is stored as a byte: values above 127 wrap negative and the hint then shows
        // for a single frame.
        hintTimer2 = (byte) timer;
    }

    private void drawHint()
    {
        if (hasFired)
        {
        }
        if (hintVisible)
        {
            ResourceLoader.drawFrame(16, Game.screenWidth, 0, 24);
            ResourceLoader.drawFrameTransformed(16, 0, 0, 20, 2, 2000);
            ResourceLoader.drawFrameTransformed(16, 0, Game.screenHeight, 36, 3, 2000);
            ResourceLoader.drawFrameTransformed(16, Game.screenWidth, Game.screenHeight, 40, 1, 2000);
            // Counts down once per drawn frame; the hint hides once it drops below 0.
            hintTimer2 -= 1;
            if (hintTimer2 < 0)
            {
                hintTimer2 = 0;
                hintVisible = false;
            }
        }
    }

    private synchronized void flushRemovals()
    {
        int size = actions.size();
        if (dirty2 || size > 0)
        {
            for (int i = size - 1; i >= 0; i--)
            {
                enemies.removeElement(actions.elementAt(i));
                actions.removeElementAt(i);
            }
            // Sprites are rebuilt whenever something was removed or dirty2 was set, even with an
            // empty removal list.
            rebuildSprites(active);
            dirty2 = false;
        }
    }

    private void drawEffects(Graphics g)
    {
        for (int i = effects.size() - 1; i >= 0; i--)
        {
            ((Enemy) effects.elementAt(i)).drawDrop();
        }
    }

    private void drawTitle(int cx, int cy)
    {
        if (titleShown && EffectScene.active)
        {
            boolean flag = true;
            titleWidth = (short) (Game.screenWidth + 8);
            // The box grows by a quarter of the font height per frame until it is fontHeight + 4
            // tall; the title text appears only after that and stays 21 frames.
            if (titleHeight < Game.fontHeight + 4)
            {
                titleHeight += (Game.fontHeight + 2) / 4;
                flag = false;
            }
            if (titleHeight > 0)
            {
                Game.drawBox(cx - (titleWidth / 2), cy - (titleHeight / 2), titleWidth, titleHeight);
            }
            if (flag)
            {
                titleFrames++;
                if (titleFrames > 20)
                {
                    titleShown = false;
                }
                ResourceLoader.drawText(mapTitle, cx, cy - (Game.fontHeight / 2),
                                        0x11, 0xFFFFFF, 2000);
            }
        }
    }

    private void tickIdle()
    {
    }

    private void buildNumberCodes(String code)
    {
        if (numberCodes == null)
        {
            numberCodes = new Vector();
        }
        numberCodes.removeAllElements();
        int len = code.length();
        // Maps each keypad character to its key bit mask
        for (int idx = 0; idx < len; idx++)
        {
            String key = code.substring(idx, idx + 1);
            if (key.equals("2"))
            {
                numberCodes.addElement(new Integer(0x2008));
            }
            else if (key.equals("4"))
            {
                numberCodes.addElement(new Integer(0x8020));
            }
            else if (key.equals("6"))
            {
                numberCodes.addElement(new Integer(0x10080));
            }
            else if (key.equals("8"))
            {
                numberCodes.addElement(new Integer(0x4200));
            }
            else if (key.equals("5"))
            {
                numberCodes.addElement(new Integer(0x20040));
            }
            else if (key.equals("*"))
            {
                numberCodes.addElement(new Integer(0x800));
            }
            else if (key.equals("#"))
            {
                numberCodes.addElement(new Integer(0x1000));
            }
            else if (key.equals("7"))
            {
                numberCodes.addElement(new Integer(256));
            }
            else if (key.equals("9"))
            {
                numberCodes.addElement(new Integer(1024));
            }
            else if (key.equals("0"))
            {
                numberCodes.addElement(new Integer(2));
            }
            else if (key.equals("1"))
            {
                numberCodes.addElement(new Integer(4));
            }
            else if (key.equals("3"))
            {
                numberCodes.addElement(new Integer(16));
            }
        }
        // Rebuilt with every new code, so all entries start unflagged.
        flags = new boolean[numberCodes.size()];
    }

    private void drawNumberCodes(int cx, int cy)
    {
        if (numberCodes != null)
        {
            for (int i = numberCodes.size() - 1; i >= 0; i--)
            {
                // Entries whose flag is set are skipped; flags is sized in buildNumberCodes to
                // match numberCodes index for index.
                if (flags[i])
                {
                    continue;
                }
                int code = ((Integer) numberCodes.elementAt(i)).intValue();
                if (!releaseFlag)
                {
                    switch (code)
                    {
                        case 0x2008:
                            // frameCount % 4 > 1 flips a 1 px jitter every two frames.
                            ResourceLoader.drawRegionTransformed(45, cx, cy - 45 + ((frameCount % 4) > 1 ? 1 : -1), 0, 0, 22, 22, 33, 0, 2000);
                            break;

                        case 0x10080:
                            ResourceLoader.drawRegionTransformed(45, cx + 35 + ((frameCount % 4) > 1 ? -1 : 1), cy - 27, 66, 0, 22, 22, 17, 0, 2000);
                            break;

                        case 0x20040:
                            // The sprite is loaded on first use and kept in a static field for
                            // later frames.
                            if (splashSprite == null)
                            {
                                splashSprite = ResourceLoader.loadSprite("/ann.sprite", "/ann.png");
                            }
                            splashSprite.setFrame(0);
                            splashSprite.update();
                            splashSprite.draw(cx, cy + 20, 2000);
                            break;
                        case 0x8020:
                            ResourceLoader.drawRegionTransformed(45, cx - 35 + ((frameCount % 4) > 1 ? 1 : -1), cy - 27, 22, 0, 22, 22, 17, 0, 2000);
                            break;

                        case 0x4200:
                            ResourceLoader.drawRegionTransformed(45, cx, cy + 5 + ((frameCount % 4) > 1 ? -1 : 1), 44, 0, 22, 22, 17, 0, 2000);
                            break;
                    }
                }
                // Codes 2 to 4096 always get a keypad badge; the larger direction codes get one
                // only when releaseFlag is set. Codes without a case, including 2 for key "0",
                // keep the label "0".
                if ((code >= 2 && code <= 4096) || releaseFlag)
                {
                    String str = "0";
                    switch (code)
                    {
                        case 4:
                            str = "1";
                            break;

                        case 16:
                            str = "3";
                            break;

                        case 256:
                            str = "7";
                            break;

                        case 0x2008:
                            str = "2";
                            break;

                        case 1024:
                            str = "9";
                            break;

                        case 2048:
                            str = "*";
                            break;

                        case 4096:
                            str = "#";
                            break;
                    }
                    // Frame 205 shows for 5 of every 7 frames, 206 for the other 2, giving a
                    // blink.
                    if ((frameCount % 7) > 1)
                    {
                        ResourceLoader.drawFrame(205, cx, cy - 40, 33);
                    }
                    else
                    {
                        ResourceLoader.drawFrame(206, cx, cy - 40, 33);
                    }
                    Collision.drawText(7, str, cx - 5, cy - 55, 10, 12, 2000);
                }
            }
        }
    }

    public static void startFlash(int duration, int color)
    {
        flashActive = true;
        // Resets the shared frameCount, which also shifts every other timer and blink driven by
        // it.
        frameCount = 0;
        flashDuration = duration;
        flashColor = color;
    }

    private void drawFlash()
    {
        if (flashActive)
        {
            // Flashes on even frames only; a duration of 0 never ends the flash here.
            if (frameCount % 2 == 0)
            {
                ResourceLoader.fillRect((byte) 1, 0, 0, Game.screenWidth, Game.screenHeight, true, 20, flashColor, 2000);
            }
            if (flashDuration != 0 && frameCount > flashDuration)
            {
                flashActive = false;
                flashDuration = 0;
            }
        }
    }

    private void drawSlide(Graphics g)
    {
        // Black bars at the top and bottom that grow or shrink
        if (blackScreenActive)
        {
            if (blackScreenClosing)
            {
                // Closing grows both bars by blackScreenStart per frame until they reach
                // blackScreenEnd (from 0 with steps of 3, 17 frames reach 51), then finishes the
                // dialog once.
                if (blackScreenTimer < blackScreenEnd)
                {
                    blackScreenTimer += blackScreenStart;
                }
                else if (pendingDialog != null)
                {
                    pendingDialog.finish(true);
                    pendingDialog = null;
                }
            }
            else if (blackScreenEnd > 1)
            {
                // Opening lowers blackScreenEnd itself along with the bar height, so a later close
                // only grows up to whatever value it holds then.
                blackScreenEnd -= blackScreenStart;
                blackScreenTimer -= blackScreenStart;
            }
            else if (pendingDialog != null)
            {
                pendingDialog.finish(true);
                pendingDialog = null;
            }
            // Both bars share one height: top bar from y=0, bottom bar ending at the screen edge.
            ResourceLoader.fillRect((byte) 1, 0, 0, Game.screenWidth, blackScreenTimer, true, 20, 0, 2000);
            ResourceLoader.fillRect((byte) 1, 0, Game.screenHeight - blackScreenTimer, Game.screenWidth, blackScreenTimer, true, 20, 0, 2000);
        }
    }

    public static void drawKeyButtons(Graphics g)
    {
        for (int i = 0; i < keyPositions.length; i++)
        {
            if (i < 2)
            {
                int disabled = 0;
                // Key 1 is greyed when neither fly flag is set or either key flag is cleared; key
                // 0 when skills or firing are blocked.
                if (i == 1 && (!canFly && !canFly2 || !canKeyOne || !canKeyKill))
                {
                    disabled = 1;
                }
                if (i == 0 && (!canSkill || !canFire))
                {
                    disabled = 1;
                }
                // The strip holds 19 px cells: key i uses cell 2i when enabled and 2i+1 when
                // greyed.
                ResourceLoader.drawRegion(19, keyPositions[i][0], keyPositions[i][1], 19 * (i * 2 + disabled), 0, 19, 19, 0);
                // keyLabels has six entries, so keyPositions must not have more rows than that.
                Collision.drawTextRight(0, keyLabels[i], keyPositions[i][0] + 20, keyPositions[i][1], 7, 9, 2000);
                if (i == 0)
                {
                    Collision.drawTextRight(8, "" + killCount, keyPositions[i][0] + 19, keyPositions[i][1] + 12, 5,
                                            7, 2000);
                }
            }
            else
            {
                ResourceLoader.drawFrame(205, keyPositions[i][0], keyPositions[i][1], 0);
                drawKeyIcon(i - 2, 10 + keyPositions[i][0], keyPositions[i][1] + 18);
                Collision.drawTextRight(0, keyLabels[i], keyPositions[i][0] + 20, keyPositions[i][1], 7, 9, 2000);
            }
        }
    }

    private void drawActors(Graphics g)
    {
        int size = layerList.size();
        for (int i = 0; i < size; i++)
        {
            ((Scenery) layerList.elementAt(i)).paint(g);
        }
        if (arrows != null)
        {
            for (int i = arrows.size() - 1; i >= 0; i--)
            {
                Effect arrow = (Effect) arrows.elementAt(i);
                int x = arrow.getX();
                int y = arrow.getY();
                arrow.draw(x - camera.getX(), y - camera.getY(), 2000);
                // Puts back the world coordinates read before drawing, so the stored position
                // stays in world space whatever draw does with it.
                arrow.setPosition(x, y);
            }
        }
        if (collisionMap != null)
        {
            effectFrame++;
            // Frames 1-4 use the direction's first image, later frames direction + 4; the effect
            // moves 15 px per frame (0 up, 1 down, 2 left, otherwise right) and is dropped after 9
            // frames.
            collisionMap.setFrame(direction + (effectFrame < 5 ? 0 : 4));
            int step = 15;
            if (direction < 2)
            {
                collisionMap.move(0, direction == 0 ? -step : step);
            }
            else
            {
                collisionMap.move(direction == 2 ? -step : step, 0);
            }
            collisionMap.paint(collisionMap.getX() - camera.viewX, collisionMap.getY() - camera.viewY, false);
            if (effectFrame > 8)
            {
                collisionMap = null;
            }
        }
    }

    private void drawMessage(Graphics g, int cx, int cy)
    {
        int size = messages.size();
        if (size > 0)
        {
            String text = (String) messages.elementAt(0);
            // The panel grows 30 px wide and 6 px high per frame before the text shows.
            if (messageHeight < Game.fontHeight + 4)
            {
                messageWidth += 30;
                messageHeight += 6;
                Panel.drawPanel(cx - (messageWidth >> 1), cy - (messageHeight >> 1), messageWidth, messageHeight);
            }
            else
            {
                Panel.drawPanel(cx - (messageWidth >> 1), cy - (messageHeight >> 1), messageWidth, messageHeight);
                ResourceLoader.drawText(text, cx, cy - (Game.fontHeight >> 1), 0x11, 0xFFFF00, 2000);
                messageTimer--;
                // messageTimer counts down from 0; the last queued message stays 21 frames,
                // earlier ones 11 so a backlog clears faster.
                if (messageTimer < -(size == 1 ? 20 : 10))
                {
                    messages.removeElementAt(0);
                    messageWidth = 0;
                    messageHeight = 0;
                    messageTimer = 0;
                }
            }
        }
    }

    private void drawBullets(Graphics g)
    {
        if (sprites != null)
        {
            int length = sprites.length;
            for (int i = 0; i < length; i++)
            {
                if (sprites[i] != null && sprites[i].visible)
                {
                    sprites[i].render(sprites[i].posX - camera.getX(), sprites[i].posY - camera.getY());
                }
            }
        }
        int size = backActors.size();
        for (int i = 0; i < size; i++)
        {
            Actor actor = (Actor) backActors.elementAt(i);
            actor.render(actor.posX - camera.getX(), actor.posY - camera.getY());
        }
    }
}
