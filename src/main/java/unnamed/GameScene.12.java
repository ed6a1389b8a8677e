package unnamed;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene extends BaseScene implements Listener, Drawable {

    public static Camera camera;

    private static byte sceneFlag;

    private static Vector bulletList = new Vector();

    private static Vector arrows = new Vector();

    private static Vector tempList = new Vector();

    public static Vector animList = new Vector();

    private static Pose activeNpc;
    public static Pose bgmPlayer;
    public static Pose onExit;

    private static Vector blockList = new Vector();

    private static byte levelIndex;

    private static short[] blockBounds = null;

    public static String[] musicFiles = new String[]{"/music/dj.wav", "/music/zj.wav"};
    static boolean loaded = false;
    boolean sceneReady;

    boolean paused2;

    public static boolean active = true;

    public static boolean running = true;

    public static boolean dirty2;

    public static boolean enemyDisabled = false;

    public static boolean eventPending = false;

    public static boolean continuanceActive = false;

    boolean gameOver;

    public static String defaultTitle = "找回失落的记忆";
    public static String helpText = "找回失落的记忆看见刻录机找回失落的记忆使得撒娇的";
    private static byte toast = (byte) 0;

    public static boolean canFire = true;

    public static boolean allowAttacks = true;
    public static boolean endActive = false;
    public static boolean canSave = true;
    public static boolean canLoad = false;
    public static boolean killScreen = false;
    private static byte fightCount = (byte) -1;
    public static boolean burstDone = false;
    public static Image backgroundImage;
    public static boolean canAttack = true;
    public static String[] labels2 = new String[]{"", "", "", ""};
    public static byte[] boxLabels = new byte[100];
    public static short[] labels = new short[200];
    public static short[] dropIds = new short[30];
    public static short[][] particlePositions;
    public static byte[] particleSpeeds;
    public static short[] particleStates;
    public static byte particleSpeedBase = (byte) 10;
    public static byte windDir = (byte) -1;
    public static Random random = new Random();
    public static boolean cacheLoaded = false;
    public static short[] cacheA = null;
    public static short[] cacheB = null;
    public static byte[] cacheC = null;
    public static boolean drawDotFlag = false;
    public static short[] starX;
    public static byte[] starDrift;
    public static short[] starY;
    public static short[] starBaseY;
    public static byte[] starSpeeds;
    public static short[] starColors;
    public static short starGrid = (short) 3;
    public short curtainY;
    public short curtainSpan;
    public short curtainBase;
    public short curtainStep;
    public boolean curtainActive;
    public short curtainCount;
    short[] ringOffsets;
    public static byte mistLevel;
    Effect kissSprite;
    public boolean kissActive;
    short[] kissHeights;
    byte kissIndex;
    byte kissWait;
    boolean bossActive;
    boolean bossLoop;
    Actor bossTarget;
    Effect bossSprite3;
    Effect[] bossParts;
    byte bossStep;
    short[] bossXs;
    short[] bossYs;
    byte[] bossDelays;
    byte bossCount = (byte) 8;
    public static boolean coconutsActive;
    public static Effect coconutImage;
    public static byte[] coconutFrames;
    public static short[] coconutX;
    public static short[] coconutY;
    public static byte[] coconutSpeeds;
    public static byte[] coconutDelays;
    public static byte[] coconutTimers;
    public static byte coconutCount = (byte) 8;


    /**
     * Writes the label state as a short count followed by the entries, then the two strings.
     * loadState reads the same order, so any change here must be mirrored there.
     */
    private static void saveState(Button store) {
        try {
            // Each count goes out through writeShort, so an array longer than a short can hold
            // would not read back with the same length.
            int count = labels.length;
            store.writeShort(count);
            for (int i = 0; i < count; i++) {
                store.writeShort(labels[i]);
            }

            count = boxLabels.length;
            store.writeShort(count);
            for (int i = 0; i < count; i++) {
                store.writeByte(boxLabels[i]);
            }

            store.writeString(defaultTitle);
            store.writeString(helpText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each array is rebuilt at the length stored in the record, not the current length, so a
     * record from a build with different sizes still loads completely.
     */
    private static void loadState(Button store) {
        try {
            int count;
            count = store.readShort();
            labels = new short[count];
            for (int i = 0; i < count; i++) {
                labels[i] = (short) store.readShort();
            }
            count = store.readShort();
            boxLabels = new byte[count];
            for (int i = 0; i < count; i++) {
                boxLabels[i] = (byte) store.readByte();
            }
            defaultTitle = store.readString();
            helpText = store.readString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Replaces record "rms1" as a whole: the store is deleted first, then dropIds and labels2 are
     * rewritten from scratch.
     */
    public static void saveLabelRecord() {
        Button rms = new Button();
        Button.deleteStore("rms1");
        rms.open("rms1", 6);
        try {
            // No length is written, so loadLabelRecord has to be called with arrays of the same
            // lengths as when the record was saved.
            int count = dropIds.length;
            for (int i = 0; i < count; i++) {
                rms.writeShort(dropIds[i]);
            }

            for (int i = 0; i < labels2.length; i++) {
                rms.writeString(labels2[i]);
            }
            rms.close();
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing when "rms1" cannot be opened, so the defaults stay in place on first run.
     */
    public static void loadLabelRecord() {
        Button store = new Button();
        if (store.open("rms1", 1)) {
            try {
                // Reuses the current length of dropIds, because the record holds no count.
                int count = dropIds.length;
                dropIds = new short[count];
                for (int i = 0; i < count; i++) {
                    dropIds[i] = (short) store.readShort();
                }
                for (int i = 0; i < labels2.length; i++) {
                    labels2[i] = store.readString();
                }
                store.close();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Clears only the in-scene labels; dropIds and labels2 live in the separate "rms1" record and
     * keep their values.
     */
    public static void resetBoxes() {
        boxLabels = new byte[100];
        labels = new short[200];
    }

    /**
     * Only the upper bound is checked, so callers must pass a non-negative index. An index that is
     * too large reports a message and returns -1.
     */
    public static int getLabel(int index) {
        if (index >= labels.length) {
            Game.addMessage("getLabel wrong:" + index + " >=" + labels.length);
            return -1;
        }
        return labels[index];
    }

    public static void setLabel(int index, int value) {
        if (index >= labels.length) {
            Game.addMessage("setLabel wrong:" + index + " >=" + labels.length);
            return;
        }
        labels[index] = (short) value;
    }

    public static int getSaveLabel(int index) {
        if (index >= dropIds.length) {
            Game.addMessage("getSaveLabel wrong:" + index + " >=" + dropIds.length);
            return -1;
        }
        return dropIds[index];
    }

    public static void setSaveLabel(int index, int value) {
        if (index >= dropIds.length) {
            Game.addMessage("setSaveLabel wrong:" + index + " >=" + dropIds.length);
            return;
        }
        dropIds[index] = (short) value;
    }

    /**
     * Unlike getLabel, an out-of-range index here yields 0, not -1.
     */
    public static int getBoxLabel(int index) {
        if (index >= boxLabels.length) {
            Game.addMessage("getBoxLabel wrong:" + index + " >=" + boxLabels.length);
            return 0;
        }
        return boxLabels[index];
    }

    public static void setBoxLabel(int index, int state) {
        if (index >= boxLabels.length) {
            Game.addMessage("openBox wrong:" + index + " >=" + boxLabels.length);
            return;
        }
        boxLabels[index] = (byte) state;
    }

    /**
     * 处理标签相关的脚本命令
     *
     * @return 命令已处理时返回true，否则返回false
     */
    private boolean handleCommand(Pose pose, String command) {
        if (command.equals("getBoxLabel")) {
            int index = pose.popInt();
            pose.pushInt(getBoxLabel(index));
        } else if (command.equals("getLabel")) {
            int index = pose.popInt();
            pose.pushInt(getLabel(index));

            System.out.println("-----getLabel------  " + index + " " + getLabel(index));
        } else if (command.equals("setLabel")) {
            // The value is popped before the index, so a script pushes the index first and the
            // value second.
            int v = pose.popInt();
            int index = pose.popInt();
            setLabel(index, v);

            System.out.println("-----setLabel------  " + index + " " + v);
        } else if (command.equals("getSaveLabel")) {
            int index = pose.popInt();
            pose.pushInt(getSaveLabel(index));
        } else if (command.equals("setSaveLabel")) {
            int v = pose.popInt();
            int index = pose.popInt();
            setSaveLabel(index, v);

            // Every setSaveLabel rewrites the whole "rms1" record at once, so the change is saved
            // immediately.
            saveLabelRecord();
        } else if (command.equals("setBoxLabel")) {
            int v = pose.popInt();
            int index = pose.popInt();
            setBoxLabel(index, v);
        } else {
            return false;
        }
        return true;
    }


    /**
     * x lands in [-viewWidth, 2*viewWidth) so wind can carry drops onto the screen from either
     * side. y is in (-viewHeight, 0], above the view. The speed is particleSpeedBase plus 0..9,
     * which is 10..19 at the default base.
     */
    private static void resetParticle(int i) {
        particlePositions[i][0] = (short) ((Math.abs(random.nextInt()) % (viewWidth * 3)) - viewWidth);
        particlePositions[i][1] = (short) (-Math.abs(random.nextInt()) % viewHeight);
        particleSpeeds[i] = (byte) ((Math.abs(random.nextInt()) % 10) + particleSpeedBase);
        // A state of zero or more is the distance fallen so far. A negative state marks a splash.
        particleStates[i] = (byte) 0;
    }


    public static void initParticles() {
        particlePositions = new short[150][2];
        particleSpeeds = new byte[150];
        particleStates = new short[150];

        for (int i = 0; i < 150; i++) {
            resetParticle(i);
        }
    }

    public static void updateParticles() {
        for (int i = 0; i < 150; i++) {
            if (particleStates[i] >= 0) {
                // Falling drops are kept in screen coordinates. They move with the view until they
                // land.
                particlePositions[i][1] += particleSpeeds[i];
                if (windDir != 0) {
                    // The sideways step is half the speed, using integer division: speed 15 with
                    // windDir -1 moves -15/2 = -7 px.
                    particlePositions[i][0] += ((windDir * particleSpeeds[i]) / 2);
                }
                particleStates[i] += particleSpeeds[i];
                // After falling more than one view height, the drop turns into a splash. Its
                // position is changed to world coordinates by adding the camera, so the splash
                // stays in place while the view scrolls.
                if (particleStates[i] > viewHeight) {
                    particleStates[i] = -1;
                    particlePositions[i][1] += camera.getY();
                    particlePositions[i][0] += camera.getX();
                }
            } else {
                // A splash lives through states -1 and -2 and is respawned when the state reaches
                // -3, so it is drawn for two frames.
                particleStates[i] = (short) (particleStates[i] - 1);
                if (particleStates[i] < -2) {
                    resetParticle(i);
                }
            }
        }
    }

    public static void idle() {
    }

    public static void clearCache() {
        cacheA = null;
        cacheB = null;
        cacheC = null;
        cacheLoaded = false;
    }

    public static void drawStars() {
        int i;
        short[] colors = new short[]{57, 59, 61};
        // The arrays are created only when starX is null, so clearStars must null starX to force a
        // fresh layout.
        if (starX == null) {
            starX = new short[(starGrid * starGrid)];
            starY = new short[(starGrid * starGrid)];
            starBaseY = new short[(starGrid * starGrid)];
            starColors = new short[(starGrid * starGrid)];
            starSpeeds = new byte[(starGrid * starGrid)];
            starDrift = new byte[(starGrid * starGrid)];
            // Stars start on a starGrid by starGrid grid, so 9 stars at the default of 3, each
            // jittered around its cell.
            int xStep = Game.screenWidth / starGrid;
            int yStep = Game.screenHeight / starGrid;
            for (i = 0; i < starX.length; i++) {
                starDrift[i] = (byte) (MathUtil.randomBetween(8, 12) * (MathUtil.randomBetween(-2, 2) > 0 ? -1 : 1));
                starX[i] = (short) (((i % starGrid) * xStep) + MathUtil.randomBetween(-5, 5));
                starY[i] = (short) (((i / starGrid) * yStep) + MathUtil.randomBetween(-20, 20) + 100);
                // starBaseY is 100..150 px above the start; once a star rises past it, the star
                // respawns.
                starBaseY[i] = (short) (starY[i] - MathUtil.randomBetween(100, 150));
                starColors[i] = (short) colors[MathUtil.randomBelow(3)];
                starSpeeds[i] = (byte) MathUtil.randomBetween(1, 3);
            }
        }
        for (i = 0; i < starX.length; i++) {
            byte sign = starDrift[i];
            // starDrift counts steps left in the current direction. At zero the sign flips and a
            // new count of 8..12 begins, so stars sway left and right.
            if (starDrift[i] > 0) {
                starX[i] = (short) (starX[i] + MathUtil.randomBetween(1, 2));
                starDrift[i] = (byte) (starDrift[i] - 1);
            } else if (starDrift[i] < 0) {
                starX[i] = (short) (starX[i] - MathUtil.randomBetween(1, 2));
                starDrift[i] = (byte) (starDrift[i] + 1);
            }
            if (starDrift[i] == 0) {
                starDrift[i] = (byte) ((sign > 0 ? -1 : 1) * MathUtil.randomBetween(8, 12));
            }
            starY[i] = (short) (starY[i] - starSpeeds[i]);
            // Within 60 px of the top of its rise, a star uses the image id one below its colour
            // id.
            ResourceLoader.drawImage(starColors[i] + ((int) (starY[i] <= starBaseY[i] + 60 ? -1 : 0)), (int) starX[i], (int) starY[i], 0);
            if (starY[i] % 5 == 0) {
                starColors[i] = (short) colors[MathUtil.randomBelow(3)];
            }
            if (starY[i] < starBaseY[i]) {
                int yStep = Game.screenHeight / starGrid;
                starY[i] = (short) (((i / starGrid) * yStep) + MathUtil.randomBetween(-20, 20) + 100);
                starBaseY[i] = (short) (starY[i] - MathUtil.randomBetween(100, 150));
            }
        }
    }

    public void clearStars() {
        starX = null;
        starY = null;
        starColors = null;
        starSpeeds = null;
        starBaseY = null;
        drawDotFlag = false;
    }

    public static void drawParticles(Graphics g) {
        int i;
        // Particles are created on first draw, so calling drawParticles is enough to start the
        // rain.
        if (particlePositions == null) {
            initParticles();
        }
        int j;
        for (i = 0; i < 150; i++) {
            if (particleStates[i] >= 0) {
                // The area test uses world coordinates, so the camera is added to the
                // screen-relative drop position.
                if (!isAreaFree(particlePositions[i][0] + camera.getX(), particlePositions[i][1] + camera.getY(), 10, 10)) {
                    for (j = 0; j < 3; j++) {
                        // The three segments fade per step: 0xCCCCCC, 0xAAAAAA, then 0x888888.
                        g.setColor(13421772 - (2236962 * j));
                        g.drawLine(particlePositions[i][0] + (j * windDir), (int) (particlePositions[i][1] + (2 * j)), particlePositions[i][0] + ((j + 1) * windDir), (int) (particlePositions[i][1] + (2 * (j + 1))));
                    }
                }
            } else if (!isAreaFree(particlePositions[i][0], particlePositions[i][1], 10, 10)) {
                // Splash positions are already in world coordinates, so the camera is subtracted
                // to draw them. The state -1 or -2 sets the size: a 2x1 ring, then a 4x2 ring.
                byte lifetime = (byte) particleStates[i];
                g.setColor(8947848);
                g.drawArc(((particlePositions[i][0] + lifetime) - camera.getX()), (((particlePositions[i][1] + 5) + lifetime) - camera.getY()), -lifetime * 2, -lifetime, 0, 360);
            }
        }
        // Movement runs after drawing, so each frame shows the positions from the previous update.
        updateParticles();
    }

    public void initCurtain() {
        curtainActive = true;
        curtainBase = (short) 67;
        curtainY = (short) 67;
        curtainStep = (short) 1;
        curtainSpan = (short) 40;
        curtainCount = (short) 0;
    }

    public void drawCurtain(Graphics g) {
        ResourceLoader.fillRect((byte) 8, 0, 0, Game.screenWidth, Game.screenHeight, true, 0, -1728053248, 2000);
        // baseOffset shrinks as curtainStep grows, keeping the opening centred. At step 1 it is
        // 53; at the clamp value 106 it is 0.
        int baseOffset = 53 - (curtainStep >> 1);
        ResourceLoader.drawRegion(14, Game.screenWidth / 2, curtainY + baseOffset, 0, baseOffset, 240, curtainSpan, 17);
        ResourceLoader.fillRect((byte) 1, 0, curtainBase + baseOffset, Game.screenWidth, 1, true, 0, 16777215, 2000);
        ResourceLoader.fillRect((byte) 1, 0, (curtainBase + 1) + baseOffset, Game.screenWidth, 20, true, 0, 0, 2000);
        ResourceLoader.fillRect((byte) 1, 0, ((curtainBase + 40) + curtainStep) + baseOffset, Game.screenWidth, 1, true, 0, 16777215, 2000);
        ResourceLoader.fillRect((byte) 1, 0, (curtainBase + 20) + curtainStep + baseOffset, Game.screenWidth, 20, true, 0, 0, 2000);
        // The step grows 1, 21, 41 … 101, then 121 is clamped to 106, so the band is fully open
        // after six frames.
        curtainStep += 20;
        curtainSpan += 20;
        if (curtainStep > 106) {
            curtainStep = (short) 106;
            curtainSpan = (short) 128;
            // curtainCount only advances once the band is fully open.
            curtainCount = (short) (curtainCount + 1);
        }
        // From count 10 the image slides down 1 px a frame. Past 30 it stops, and the corner
        // pieces are drawn on odd counts only, so they blink. Past 33 the effect ends and its
        // images are released.
        if (curtainCount >= 10) {
            if (curtainCount > 30) {
                ResourceLoader.drawImage(15, Game.screenWidth / 2, curtainY + 15, 17);
                if (curtainCount % 2 == 1) {
                    ResourceLoader.drawRegionTransformed(16, 0, (int) curtainBase, 0, 0, 108, 70, 20, 2, 2000);
                    ResourceLoader.drawRegion(16, Game.screenWidth, (int) curtainBase, 0, 0, 108, 70, 24);
                    ResourceLoader.drawRegionTransformed(16, 0, ((int) curtainBase) + curtainStep + 40, 0, 0, 108, 70, 36, 3, 2000);
                    ResourceLoader.drawRegionTransformed(16, Game.screenWidth, ((int) curtainBase) + curtainStep + 40, 0, 0, 108, 70, 40, 1, 2000);
                }
                if (curtainCount > 33) {
                    curtainActive = false;
                    if (bgmPlayer != null) {
                        bgmPlayer.resume(true);
                        bgmPlayer = null;
                    }
                    releaseSnapshot();
                    ResourceLoader.releaseImage(14);
                    ResourceLoader.releaseImage(15);
                }
                return;
            }
            curtainY = (short) (curtainY + 1);
        }
    }

    public void drawRing() {
        if (ringOffsets == null) {
            ringOffsets = new short[4];
        }
        // mistLevel picks the frame image, counting from image 115.
        int frameId = 115 + mistLevel;
        ResourceLoader.getImageWidth(frameId);
        int frameHeight = ResourceLoader.getImageHeight(frameId);
        int i;
        for (i = 0; i < 3; i++) {
            ResourceLoader.drawImage(frameId, Game.screenWidth + 4, -ringOffsets[0] + (i * frameHeight), 24);
            ResourceLoader.drawImageTransformed(frameId, -4, (Game.screenHeight + ringOffsets[2]) - (i * frameHeight), 36, 2, 2000);
            ResourceLoader.drawImageTransformed(frameId, Game.screenWidth + 4, (Game.screenHeight + ringOffsets[0]) - (i * frameHeight), 40, 1, 2000);
            ResourceLoader.drawImageTransformed(frameId, -4, -ringOffsets[2] + (i * frameHeight), 20, 3, 2000);
        }
        for (i = 0; i < 3; i++) {
            ResourceLoader.drawImageTransformed(frameId, (Game.screenWidth + ringOffsets[1]) - (frameHeight * i), -4, 24, 6, 2000);
            ResourceLoader.drawImageTransformed(frameId, -ringOffsets[3] + (frameHeight * i), Game.screenHeight + 4, 36, 5, 2000);
            ResourceLoader.drawImageTransformed(frameId, -ringOffsets[1] + (frameHeight * i), -4, 20, 7, 2000);
            ResourceLoader.drawImageTransformed(frameId, (Game.screenWidth + ringOffsets[3]) - (frameHeight * i), Game.screenHeight + 4, 40, 4, 2000);
        }
        // All four offsets advance 1 px per frame and wrap at one frame height, so three tiles per
        // edge scroll without a gap.
        for (i = 0; i < ringOffsets.length; i++) {
            ringOffsets[i] = (short) (ringOffsets[i] + 1);
            if (ringOffsets[i] >= frameHeight) {
                ringOffsets[i] = (short) 0;
            }
        }
    }

    public void initKiss() {
        kissActive = true;
        // Shares curtainBase and curtainStep with the curtain effect, so the two should not run at
        // the same time.
        curtainBase = (short) 67;
        curtainStep = (short) 1;
        kissWait = (byte) 0;
        kissHeights = new short[4];
    }

    public void drawKiss(Graphics g) {
        if (kissSprite == null) {
            kissSprite = ResourceLoader.loadEffect("kiss", "kiss");
        }
        Game.drawAlphaImage(g, backgroundImage, 0, 0, 150);
        int amplitude = 53 - (curtainStep >> 1);
        ResourceLoader.fillRect((byte) 1, 0, curtainBase + amplitude, Game.screenWidth, 1, true, 0, 16777215, 2000);
        ResourceLoader.fillRect((byte) 1, 0, (curtainBase + 1) + amplitude, Game.screenWidth, curtainStep + 40, true, 0, 0, 2000);
        ResourceLoader.fillRect((byte) 1, 0, ((curtainBase + 40) + curtainStep) + amplitude, Game.screenWidth, 1, true, 0, 16777215, 2000);
        ResourceLoader.setClip(0, ((curtainBase + amplitude) + 19), Game.screenWidth, curtainStep + 2);
        kissSprite.draw(Game.screenWidth >> 1, 194, 2000);
        ResourceLoader.resetClip();
        // Same opening as the curtain: clamped at 106 after six frames. The kiss sprite only
        // advances after that.
        curtainStep += 20;
        if (curtainStep > 106) {
            curtainStep = (short) 106;
            ResourceLoader.setClip(0, curtainBase, Game.screenWidth, curtainStep + 40);
            drawStars();
            ResourceLoader.resetClip();
            if (kissSprite.isFinished()) {
                int i;
                for (i = 0; i < kissHeights.length; i++) {
                    ResourceLoader.drawRegion(47 + i, 78 - (24 * i), curtainBase + 8, 0, 0, ResourceLoader.getImageWidth(47 + i), kissHeights[i], 0);
                }
                // Reveals images 47 and on one at a time, 2 px of height per frame. After the last
                // one, it waits 21 frames, then resumes the music and ends.
                if (kissHeights[kissIndex] < ResourceLoader.getImageHeight(47 + kissIndex)) {
                    kissHeights[kissIndex] += 2;
                    return;
                } else if (kissIndex < kissHeights.length - 1) {
                    kissIndex = (byte) (kissIndex + 1);
                    return;
                } else {
                    kissWait = (byte) (kissWait + 1);
                    if (kissWait > 20) {
                        if (bgmPlayer != null) {
                            bgmPlayer.resume(true);
                            bgmPlayer = null;
                        }
                        kissActive = false;
                        kissSprite = null;
                        releaseSnapshot();
                        return;
                    }
                    return;
                }
            }
            kissSprite.update();
        }
    }

    public void startBoss(Actor target, boolean loop) {
        bossActive = true;
        bossLoop = loop;
        bossStep = (byte) 0;
        bossTarget = target;
        bossSprite3 = ResourceLoader.loadEffect("bossxs", "bossxs");
        // Replaces the default count of 8 with 20 parts.
        bossCount = (byte) 20;
        bossParts = new Effect[bossCount];
        bossDelays = new byte[bossCount];
        short[] baseX = new short[]{(short) 120, (short) 100, (short) -120, (short) -100};
        short[] baseY = new short[]{(short) -80, (short) -120, (short) -80, (short) -120};
        bossXs = new short[bossCount];
        bossYs = new short[bossCount];
        for (int i = 0; i < bossCount; i++) {
            int offsetX = MathUtil.randomBelow(5);
            int offsetY = MathUtil.randomBetween(15, 25);
            bossParts[i] = ResourceLoader.loadEffect("bossxs", "bossxs");
            // Parts with i % 4 below 2 are offset right and the rest left, matching the signs in
            // baseX.
            bossParts[i].setPosition((bossTarget.x - camera.getX()) + (i % 4 < 2 ? offsetX : -offsetX), (bossTarget.y - camera.getY()) - (MathUtil.randomBelow(3) * offsetY));
            // Divides by 8 in 8-bit fixed point, and the arithmetic shift rounds down. For
            // example, 120 gives 15, but -103 gives -13 where plain -103/8 would give -12.
            bossXs[i] = (short) (((baseX[i % 4] + MathUtil.randomBetween(-20, 20)) << 8) / 8 >> 8);
            bossYs[i] = (short) (((baseY[i % 4] + MathUtil.randomBetween(0, 60)) << 8) / 8 >> 8);
            // Only the last three parts (17..19 of 20) take the longer delay: i = 17 waits 15 plus
            // randomBelow(3). Other parts start in groups of four, 3 frames apart.
            if (i > bossCount - 4) {
                bossDelays[i] = (byte) ((((i / 4) * 3) + 3) + MathUtil.randomBelow(3));
            } else {
                bossDelays[i] = (byte) (((i % 2) + ((i / 4) * 3)) + MathUtil.randomBelow(3));
            }
        }
    }

    public void stopBoss() {
        bossActive = false;
        bossSprite3 = null;
        bossTarget = null;
    }

    public void updateBoss() {
        // The main sprite plays until bossStep reaches 4, and each finished cycle hides the
        // target. Action 1 repeats until bossStep passes 2. Action 2 shows the target again only
        // when looping.
        if (bossStep < 4 && bossSprite3 != null) {
            bossSprite3.update();
            bossSprite3.moveTo(bossTarget.x - camera.getX(), bossTarget.y - camera.getY());
            if (bossSprite3.isFinished()) {
                bossStep = (byte) (bossStep + 1);
                bossTarget.hidden = true;
                if (bossSprite3.getAction() == 1) {
                    if (bossStep > 2) {
                        bossSprite3.setAction(2);
                    }
                } else if (bossSprite3.getAction() == 2) {
                    if (bossLoop) {
                        bossTarget.hidden = false;
                    }
                } else {
                    bossSprite3.setAction(bossSprite3.getAction() + 1);
                }
            }
        }
        if (bossStep > 0) {
            int ended = 0;
            for (int i = 0; i < bossCount; i++) {
                byte delay = bossDelays[i];
                bossDelays[i] = (byte) (delay - 1);
                // The test uses the delay from before the decrement. A part moves while that value
                // is in 0..-18, so for 19 frames. It counts as ended once the value is -20 or
                // lower.
                if (delay <= 0 && bossDelays[i] > -20) {
                    if (bossParts[i] != null) {
                        bossParts[i].setAction((i % 4) + 3);
                        bossParts[i].update();
                        bossParts[i].setLayer(2000);
                        bossParts[i].setSpeed(bossXs[i], bossYs[i]);
                    }
                } else if (bossDelays[i] < -20) {
                    ended++;
                }
            }
            // The effect ends once all but one part have ended.
            if (ended >= bossCount - 1) {
                if (bgmPlayer != null) {
                    bgmPlayer.resume(true);
                    bgmPlayer = null;
                }
                stopBoss();
            }
        }
    }

    public void initCoconuts() {
        coconutsActive = true;
        coconutImage = ResourceLoader.loadEffect("yezi", "yezi");
        coconutFrames = new byte[coconutCount];
        coconutX = new short[coconutCount];
        coconutY = new short[coconutCount];
        coconutSpeeds = new byte[coconutCount];
        coconutDelays = new byte[coconutCount];
        coconutTimers = new byte[coconutCount];
        for (int i = 0; i < coconutCount; i++) {
            // Spawn points are in world coordinates: from the middle of the screen to 20 px past
            // the right edge, and no lower than the top third.
            coconutX[i] = (short) (camera.viewX + MathUtil.randomBetween(Game.screenWidth >> 1, Game.screenWidth + 20));
            coconutY[i] = (short) (camera.viewY + MathUtil.randomBetween(-10, Game.screenHeight / 3));
            coconutSpeeds[i] = (byte) MathUtil.randomBetween(4, 6);
            // The delay grows with the index, so coconuts enter one after another instead of
            // together.
            coconutDelays[i] = (byte) (i * MathUtil.randomBetween(2, 8));
        }
    }

    public void stopCoconuts() {
        coconutsActive = false;
        coconutImage = null;
        coconutFrames = null;
        coconutX = null;
        coconutY = null;
        coconutSpeeds = null;
        coconutDelays = null;
        coconutTimers = null;
    }

    public void updateCoconuts() {
        for (int i = 0; i < coconutCount; i++) {
            if (coconutDelays[i] <= 0) {
                coconutImage.setAction(coconutFrames[i]);
                coconutImage.draw(coconutX[i] - camera.viewX, coconutY[i] - camera.viewY, 2000);
                coconutTimers[i]++;
                if (coconutFrames[i] < 2) {
                    coconutX[i] = (short) (coconutX[i] - 2);
                } else {
                    coconutX[i] = (short) (coconutX[i] - 3);
                }
                coconutY[i] += coconutSpeeds[i];
                // The frame advances when the timer hits 4, 14, 24 and 34. The fourth step reaches
                // frame 4 and respawns the coconut, so each fall lasts 34 frames.
                if (coconutTimers[i] % 10 == 4) {
                    coconutFrames[i] = (byte) (coconutFrames[i] + 1);
                }
                if (coconutFrames[i] >= 4) {
                    coconutFrames[i] = (byte) 0;
                    coconutX[i] = (short) (camera.viewX + MathUtil.randomBetween(Game.screenWidth >> 1, Game.screenWidth + 20));
                    coconutY[i] = (short) (camera.viewY + MathUtil.randomBetween(-10, Game.screenHeight / 3));
                    coconutDelays[i] = (byte) (i * MathUtil.randomBetween(2, 8));
                    coconutTimers[i] = (byte) 0;
                }
            } else {
                coconutDelays[i]--;
            }
        }
    }
}
