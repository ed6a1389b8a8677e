/*
 * Loads a skill's data record, builds its animated effect sprites and runs them tick by tick until
 * every effect is gone, then hands control back to the game. A caller uses load, which reads
 * fields in a fixed order through the shared static record cursor. load then has configure parse
 * the option string and create the effects, and has spawn place them. After that, update delays,
 * moves, animates and removes the effects each tick, and render draws them with their overlays
 * relative to the camera. removeEffect is where full-screen skills deal their damage, and the
 * skill finishes once every effect slot is null.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class SkillEffect
{
    /**
     * Sprite resource paths picked by the spx and effspx options; each entry is passed to
     * loadSprite twice, once with .sprite appended and once as it stands.
     */
    public static String[] spriteNames;
    
    static
    {
        SkillEffect.spriteNames = new String[] { "/skill0", "/gjtx1", "/skill5", "/map/dl4", "/boss2xue", "/gjtx0", "/skill6", "effect" };
    }
    
    public static Effect skillTbSprite;
    public static byte prerequisiteLevel;
    public static byte maxLevel;
    public boolean active;
    private byte targetKind;
    private GameScene scene;
    public byte skillId;
    public String skillName;
    /**
     * Zero-based index into damages and costs; setLevel stores level minus one, so level 1 reads
     * entry 0.
     */
    private byte level;
    private short[] damages;
    private short[] costs;
    public String description;
    public byte type;
    private String options;
    public Actor[] effects;
    /**
     * Frame numbers for the chosen direction after repeats are expanded; phase indexes into it for
     * most types.
     */
    private byte[] frames;
    /**
     * Per-effect stage counter whose meaning depends on type: fall then landing for 25, sequence
     * steps for 31, position in frames for the rest.
     */
    private byte[] phase;
    /**
     * Per-effect count of ticks to stay hidden before moving and animating; update lowers it by
     * one each tick.
     */
    private byte[] delays;
    public byte count;
    private byte speed;
    private byte spread;
    private short lifeTime;
    /**
     * Ticks since load, counted in update and compared against lifeTime.
     */
    private byte tick;
    public byte state;
    public boolean additive;
    public boolean alive;
    public short drawLayer;
    public boolean fullScreen;
    public byte xLevel;
    public Npc2 hero;
    private short[] angles;
    private short radius;
    private Effect[] overlays;
    public byte[] overlayFrames;
    private byte tremble;
    public byte rate;
    public short power;
    public static ResourceDb skillDb;
    /**
     * Shared cursor into the current record; loadRecord resets it and nextIndex advances it, so
     * fields must be read in record order.
     */
    static byte index;
    /**
     * Option key/value strings, present only from configure to the end of spawn; after that
     * attrInt and attrString return their defaults.
     */
    Hashtable attributes;
    /**
     * Extra sprites drawn over the first four effects of a type 31 skill, filled in as each effect
     * reaches phase 6.
     */
    Effect[] actorSprites;
    
    static {
        SkillEffect.skillTbSprite = ResourceLoader.loadSprite("/skill_tb.sprite", "/skill_tb.png");
        SkillEffect.prerequisiteLevel = 4;
        SkillEffect.maxLevel = 9;
        SkillEffect.skillDb = null;
        SkillEffect.index = 0;
    }
    
    public SkillEffect(final GameScene scene, final Npc2 hero) {
        this.count = 1;
        this.alive = true;
        this.tremble = 0;
        this.scene = scene;
        this.hero = hero;
    }
    
    public void setLevel(final int level) {
        this.level = (byte)(level - 1);
    }
    
    public void setBaseDamage(final int damage) {
        // Writes the entry for level 1 only, and needs damages already filled by load.
        this.damages[0] = (short)damage;
    }
    
    /**
     * Example: atk 50 and level damage 20 give 10 + 20 minus random(5), because (20 + 5) / 5 = 5.
     */
    public int computeDamage() {
        return this.hero.attackPower / 5 + this.damages[this.level] - Collision.random((this.damages[this.level] + 5) / 5);
    }
    
    public int getCost() {
        return this.costs[this.level];
    }
    
    /**
     * Reads the record keyed by the skill id in decimal, opening the skill database once and
     * keeping it in skillDb for later calls.
     */
    public static String[] loadRecord(final int skillId) {
        SkillEffect.index = 0;
        if (SkillEffect.skillDb == null) {
            SkillEffect.skillDb = ResourceLoader.openDb("/gamedb/skill.db");
        }
        return Collision.readRecord(SkillEffect.skillDb, new StringBuffer().append("").append(skillId).toString());
    }
    
    public int nextIndex() {
        // Returns the current field position and then moves on, so each call consumes one field.
        return SkillEffect.index++;
    }
    
    public void load(final int skillId) {
        this.active = true;
        this.skillId = (byte)skillId;
        final String[] record = loadRecord(skillId);
        // Skips field 0; the fields after it are name, target kind, damages, costs, description,
        // type, frame lists, options, power and rate.
        this.nextIndex();
        this.skillName = record[this.nextIndex()];
        this.targetKind = (byte)Integer.parseInt(record[this.nextIndex()]);
        // Comma lists with one value per level, e.g. "10,20,30" gives level 2 a damage of 20.
        this.damages = Collision.toShorts(Collision.split(record[this.nextIndex()], ','));
        this.costs = Collision.toShorts(Collision.split(record[this.nextIndex()], ','));
        this.description = record[this.nextIndex()];
        this.type = (byte)Integer.parseInt(record[this.nextIndex()]);
        final String[] lists = Collision.split(record[this.nextIndex()], '|');
        // Frame lists are split by '|' and picked by hero direction; with 4 lists and direction 2,
        // list 2 is used, and a single list serves every direction.
        final String[] entries = Collision.split(lists[(lists.length == 1) ? 0 : (this.hero.direction % lists.length)], ',');
        this.frames = new byte[0];
        // each entry is either a frame number or "frame*repeat"
        for (int i = 0; i < entries.length; ++i) {
            // For entries "3*2,5" the result is 3, 3, 5; the array grows by one element per frame.
            final int star = entries[i].indexOf("*");
            if (star != -1) {
                final int frame = Integer.parseInt(entries[i].substring(0, star));
                for (int repeat = Integer.parseInt(entries[i].substring(star + 1, entries[i].length())), n = 0; n < repeat; ++n) {
                    final byte[] grown = new byte[this.frames.length + 1];
                    System.arraycopy(this.frames, 0, grown, 0, this.frames.length);
                    grown[grown.length - 1] = (byte)frame;
                    this.frames = grown;
                }
            }
            else {
                final byte[] grown = new byte[this.frames.length + 1];
                System.arraycopy(this.frames, 0, grown, 0, this.frames.length);
                grown[grown.length - 1] = (byte)Integer.parseInt(entries[i]);
                this.frames = grown;
            }
        }
        this.options = record[this.nextIndex()];
        // configure must run before spawn, since spawn places the effects configure creates and
        // then drops the option table.
        this.configure(this.type, this.options);
        this.spawn(this.type, -1);
        // Power and rate follow the options field, so they are set only after the effects are
        // built and placed.
        this.power = (short)Integer.parseInt(record[this.nextIndex()]);
        this.rate = (byte)Integer.parseInt(record[this.nextIndex()]);
    }
    
    public void configure(final int type, final String options) {
        // Options are comma-separated key=value pairs; pairs without '=' are skipped and only the
        // key is trimmed.
        this.attributes = new Hashtable();
        final String[] pairs = Collision.split(options, ',');
        for (int i = 0; i < pairs.length; ++i) {
            final int equals = pairs[i].indexOf("=");
            if (equals != -1) {
                final String key = pairs[i].substring(0, equals).trim();
                this.attributes.put(key, pairs[i].substring(equals + 1, pairs[i].length()));
            }
        }
        // Missing options fall back to defaults: sprite 0, one effect, plain draw, alive, and no
        // overlay when effspx is -1.
        final int spriteIndex = this.attrInt("spx", 0);
        this.count = (byte)this.attrInt("num", 1);
        this.drawLayer = (short)this.attrInt("t", 0);
        this.speed = (byte)this.attrInt("s", 0);
        this.tremble = (byte)this.attrInt("tre", 0);
        this.spread = (byte)this.attrInt("d", 0);
        this.lifeTime = (short)this.attrInt("time", 0);
        this.radius = (short)this.attrInt("r", 0);
        this.additive = (this.attrInt("add", 0) == 1);
        this.alive = (this.attrInt("alive", 1) == 1);
        final byte overlayIndex = (byte)this.attrInt("effspx", -1);
        this.fullScreen = (this.attrInt("full", 0) == 1);
        this.xLevel = (byte)this.attrInt("xl", 0);
        this.state = 0;
        // Types 28 and 29 raise the effect count to the number of living on-screen enemies not of
        // kind 5, so the num option acts as a minimum.
        if (this.type == 28 || this.type == 29) {
            int targets = 0;
            if (GameScene.enemiesShown) {
                for (int size = GameScene.enemies.size(), j = 0; j < size; ++j) {
                    final Fighter fighter = (Fighter)GameScene.enemies.elementAt(j);
                    if (fighter != null && fighter.state == 0 && fighter.kind != 5 && !GameScene.isOffScreen(fighter)) {
                        ++targets;
                    }
                }
            }
            if (targets > this.count) {
                this.count = (byte)targets;
            }
        }
        // Overlay frame numbers come from option ea separated by dots, since commas already
        // separate options, e.g. ea=2.3 gives 2 and 3.
        if (overlayIndex != -1) {
            this.overlays = new Effect[this.count];
            final String[] frameNumbers = Collision.split(this.attrString("ea", ""), '.');
            this.overlayFrames = new byte[frameNumbers.length];
            for (int k = 0; k < frameNumbers.length; ++k) {
                this.overlayFrames[k] = (byte)Integer.parseInt(frameNumbers[k]);
            }
        }
        System.out.println(new StringBuffer().append("spxNum    ").append(this.count).toString());
        // Each effect gets a new actor on team 7 and a sprite from its own loadSprite call.
        this.effects = new Actor[this.count];
        for (int l = 0; l < this.count; ++l) {
            (this.effects[l] = new Actor(this.scene)).team = 7;
            this.effects[l].sprite = ResourceLoader.loadSprite(new StringBuffer().append(SkillEffect.spriteNames[spriteIndex]).append(".sprite").toString(), SkillEffect.spriteNames[spriteIndex]);
            if (overlayIndex != -1) {
                this.overlays[l] = ResourceLoader.loadSprite(new StringBuffer().append(SkillEffect.spriteNames[overlayIndex]).append(".sprite").toString(), SkillEffect.spriteNames[overlayIndex]);
            }
            // Type 25 starts the first six effects on frames[1] and the rest on frames[0], with
            // matching overlay frames, so frames needs at least two entries.
            if (this.type == 25) {
                final int frameIndex = (l < 6) ? 1 : 0;
                this.effects[l].setFrame(this.frames[frameIndex]);
                if (overlayIndex != -1) {
                    this.overlays[l].setFrame(this.overlayFrames[frameIndex]);
                }
            }
            else if (this.type == 19) {
                // Type 19 picks a random frame from index 1 up, but effects 1, 6, 11 and so on (l
                // % 5 == 1) use frames[0].
                int frameIndex = Collision.randomBetween(1, this.frames.length - 1);
                if (l % 5 == 1) {
                    frameIndex = 0;
                }
                this.effects[l].setFrame(this.frames[frameIndex]);
                if (overlayIndex != -1) {
                    this.overlays[l].setFrame(this.overlayFrames[0]);
                }
            }
            else if (this.type == 31) {
                // Type 31 gives each effect its own frame, so frames needs at least count entries;
                // only the first four overlays get their own frame, and all start hidden.
                this.effects[l].setFrame(this.frames[l]);
                if (overlayIndex != -1) {
                    if (l < 4) {
                        this.overlays[l].setFrame(this.overlayFrames[l]);
                    }
                    this.overlays[l].visible = false;
                }
            }
            else {
                this.effects[l].setFrame(this.frames[0]);
                if (overlayIndex != -1) {
                    this.overlays[l].setFrame(this.overlayFrames[0]);
                    this.overlays[l].visible = false;
                }
            }
            // Effects start hidden and still; update shows each one once its delay runs out.
            this.effects[l].sprite.visible = false;
            this.effects[l].velX = 0;
            this.effects[l].velY = 0;
        }
        // phase and delays start at zero for every effect; spawn may add to the delays.
        this.phase = new byte[this.count];
        this.delays = new byte[this.count];
    }
    
    /**
     * respawnIndex < 0 positions every effect and adds start delays. respawnIndex >= 0 repositions
     * only that one effect, with no new delay.
     */
    public void spawn(final int type, final int respawnIndex) {
        // Only types 11, 1, 25, 21, 19, 28, 29 and 31 are placed here; any other type leaves the
        // effects as configure made them.
        switch (type) {
            case 11: {
                // Type 11 sits on the hero and draws on layer hero y minus 1, and update keeps it
                // there each tick.
                this.effects[0].setPosition(this.hero.posX, this.hero.posY);
                this.state = 2;
                this.drawLayer = (short)(this.hero.posY - 1);
                break;
            }
            case 1: {
                // Type 1 uses only effects[0]: direction 0 puts it 40 above the hero, 1 puts it 36
                // below, 2 puts it 40 left and any other direction 40 right, each of the last two
                // raised by 24.
                if (this.hero.direction < 2) {
                    this.effects[0].setPosition(this.hero.posX, this.hero.posY + ((this.hero.direction == 0) ? -40 : 36));
                    break;
                }
                this.effects[0].setPosition(this.hero.posX + ((this.hero.direction == 2) ? -40 : 40), this.hero.posY - 24);
                break;
            }
            case 25: {
                // Type 25 lays effects out on a grid cols wide; with cols 3 and a 240 pixel screen
                // each cell is 80 wide, so effect 4 lands in column 1 at shiftX + 120, give or
                // take up to 40.
                final int cols = Collision.gridCols(this.count);
                final int cellW = Game.screenWidth / cols;
                final int cellH = Game.screenHeight / cols;
                // A nonzero spread shifts the grid sideways by spread thirds of the screen width,
                // e.g. spread 1 on a 240 pixel screen moves it 80 left, and the sideways speed
                // below takes the sign of spread.
                final int shiftX = -this.spread * Game.screenWidth * 1 / 3;
                for (int i = (respawnIndex < 0) ? 0 : respawnIndex; i < this.count; ++i) {
                    if (respawnIndex < 0 || respawnIndex == i) {
                        final int x = shiftX + cellW / 2 + i % cols * cellW + Collision.randomBetween(-cellW / 2, cellW / 2);
                        this.effects[i].targetX = (short)(x + GameScene.camera.getX());
                        final int y = cellH / 2 + cellH * (i / cols) + Collision.randomBetween(-cellH / 3, cellH / 3);
                        this.effects[i].targetY = (short)(y + GameScene.camera.getY());
                        // Effects start half a screen above their target; update lets them fall
                        // until posY reaches targetY.
                        this.effects[i].setPosition(this.effects[i].targetX, this.effects[i].targetY - Game.screenHeight / 2);
                        if (this.spread != 0) {
                            // Velocities are cut to bytes, so a speed that pushes the sum past
                            // 127 wraps to a negative value.
                            this.effects[i].velX = (byte)(this.spread * (Collision.random(20) + this.speed) / 2);
                        }
                        this.effects[i].velY = (byte)(Collision.random(15) + this.speed);
                        if (this.overlays != null) {
                            this.overlays[i].visible = false;
                        }
                        // A respawn handles only its own slot and adds no delay; the first spawn
                        // staggers effect i by (i % 3 + 1) times a random 1 to 6, added to the
                        // zero set in configure.
                        if (respawnIndex >= 0) {
                            break;
                        }
                        this.delays[i] += (byte)((i % 3 + 1) * Collision.randomBetween(1, 6));
                    }
                }
                break;
            }
            case 21: {
                // Type 21 places rings of 8 spokes at 45 degree steps around the hero, count / 8
                // rings, each 25 further out and delayed one tick more than the last.
                final int spokes = 8;
                final int ringStep = 25;
                int first = 0;
                final int rings = this.count / spokes;
                this.angles = new short[spokes];
                for (int j = 0; j < spokes; ++j) {
                    this.angles[j] = (short)(j * (360 / spokes));
                }
                for (int k = 0; k < rings; ++k) {
                    for (int l = 0; l < spokes; ++l) {
                        // The angle goes to sin and cos in thousandths of a turn, e.g. 90 degrees
                        // becomes 250, and the result is scaled by radius / 1000.
                        final int dx = Collision.sin(1000 * this.angles[l] / 360) * this.radius / 1000;
                        final int dy = Collision.cos(1000 * this.angles[l] / 360) * this.radius / 1000;
                        this.effects[l + first].setPosition(this.hero.posX + dx, this.hero.posY + dy);
                        this.delays[l + first] = (byte)(k * 1);
                    }
                    // radius is a field, so it keeps its grown value after spawn.
                    this.radius += ringStep;
                    first += spokes;
                }
                break;
            }
            case 19: {
                // Type 19 uses a grid starting 40 pixels in from the left and top, with one jitter
                // of -40 to 40 added to both x and y, so each effect shifts diagonally off its
                // cell.
                final int cols = Collision.gridCols(this.count);
                final int cellW = Game.screenWidth / cols;
                final int cellH = (Game.screenHeight - 40) / cols;
                for (int i = (respawnIndex < 0) ? 0 : respawnIndex; i < this.count; ++i) {
                    if (respawnIndex < 0 || respawnIndex == i) {
                        final int jitter = Collision.randomBetween(-40, 40);
                        final int x = 40 + cellW * (i % cols) + jitter + GameScene.camera.getX();
                        final int y = 40 + cellH * (i / cols) + jitter;
                        this.effects[i].setPosition(x, y + GameScene.camera.getY());
                        if (this.overlays != null) {
                            this.overlays[i].visible = true;
                        }
                        if (respawnIndex >= 0) {
                            break;
                        }
                        // With this.type 19, as load passes it, the factor is i % 5, so effects 0,
                        // 5, 10 and so on appear at once and the rest wait up to 4 times the
                        // random value.
                        this.delays[i] += (byte)(((this.type == 19) ? (i % 5) : 1) * Collision.randomBetween(1, 5));
                    }
                }
                break;
            }
            case 28:
            case 29: {
                final int cols = Collision.gridCols(this.count);
                final int cellW = Game.screenWidth / cols;
                final int cellH = Game.screenHeight / 3;
                final int[] xs = new int[this.count];
                final int[] ys = new int[this.count];
                int placed = 0;
                // Types 28 and 29 put effects on living on-screen enemies first, one pixel below
                // each enemy's y and no more than count; the rest fill a grid whose rows are a
                // third of the screen tall.
                if (GameScene.enemiesShown) {
                    for (int j = 0; j < GameScene.enemies.size(); ++j) {
                        final Fighter fighter = (Fighter)GameScene.enemies.elementAt(j);
                        if (fighter != null && fighter.state == 0 && fighter.kind != 5 && !GameScene.isOffScreen(fighter)) {
                            xs[placed] = fighter.posX;
                            ys[placed] = fighter.posY + 1;
                            if (++placed >= this.count) {
                                break;
                            }
                        }
                    }
                }
                for (int i = 0; i < this.count; ++i) {
                    if (i >= placed) {
                        xs[i] = 50 + i % cols * cellW + Collision.randomBetween(-30, 30) + GameScene.camera.getX();
                        ys[i] = Game.screenHeight / 3 / 2 + cellH * (i / cols) + Collision.randomBetween(-20, 20) + GameScene.camera.getY();
                    }
                    this.effects[i].setPosition(xs[i], ys[i]);
                    if (this.type == 28) {
                        // Type 28 staggers effect i by i times a random value, while type 29 shows
                        // all its effects at once.
                        this.delays[i] += (byte)(i * Collision.random(4));
                    }
                    if (this.overlays != null) {
                        this.overlays[i].visible = true;
                    }
                }
                break;
            }
            case 31: {
                for (int i = 0; i < this.count; ++i) {
                    // Type 31 starts every effect on the hero; the first four move at speed along
                    // positive y, negative x, negative y and positive x after a 4 tick delay,
                    // while the others stay still.
                    this.effects[i].setPosition(this.hero.posX, this.hero.posY);
                    if (i < 4) {
                        if (i == 0) {
                            this.effects[i].velY = this.speed;
                        }
                        else if (i == 1) {
                            this.effects[i].velX = (byte)(-this.speed);
                        }
                        else if (i == 2) {
                            this.effects[i].velY = (byte)(-this.speed);
                        }
                        else if (i == 3) {
                            this.effects[i].velX = this.speed;
                        }
                        this.delays[i] = 4;
                    }
                }
                break;
            }
        }
        if (this.attributes != null) {
            this.attributes.clear();
            this.attributes = null;
        }
    }
    
    public void update() {
        if (!this.active) {
            return;
        }
        // tick rises once per call before any effect work, so the first call sees tick 1, the only
        // tick on which type 28 flashes.
        ++this.tick;
        switch (this.type) {
            case 11: {
                if (this.effects[0] != null) {
                    this.effects[0].setPosition(this.hero.posX, this.hero.posY);
                }
                this.drawLayer = (short)(this.hero.posY - 1);
                break;
            }
            case 21: {
                // Type 21 calls setCornerFlash on even ticks, and type 29 below shakes on every
                // third tick.
                if (this.tick % 2 == 0) {
                    this.scene.setCornerFlash(true, 0);
                    break;
                }
                break;
            }
            case 28: {
                if (this.tick == 1) {
                    GameScene.startFlash(1, 16777215);
                    break;
                }
                break;
            }
            case 29: {
                if (this.tick % 3 == 0) {
                    GameScene.setShake(1, 2, 1);
                    break;
                }
                break;
            }
        }
        // Counts removed effects. The skill ends only when every effect has been removed.
        int removed = 0;
        for (int i = 0; i < this.count; ++i) {
            if (this.effects[i] == null) {
                ++removed;
            }
            else {
                // A delayed effect stays hidden and neither moves nor animates until its delay
                // reaches zero.
                if (this.delays[i] != 0) {
                    --this.delays[i];
                    this.effects[i].sprite.visible = false;
                }
                else {
                    this.effects[i].update();
                    this.effects[i].sprite.visible = true;
                    // Velocity is applied after the actor's own update, once per tick.
                    this.effects[i].posX += this.effects[i].velX;
                    this.effects[i].posY += this.effects[i].velY;
                    if (this.type == 25) {
                        // For type 25, phase 0 is the fall; landing shakes the screen, steps to
                        // the next sprite frame, shows the overlay and stops the effect.
                        if (this.phase[i] == 0) {
                            if (this.effects[i].posY >= this.effects[i].targetY) {
                                GameScene.setShake(1, 2, 1);
                                ++this.phase[i];
                                if (this.type == 25) {
                                    this.effects[i].setFrame(this.effects[i].getFrame() + 1);
                                }
                                else {
                                    this.effects[i].setFrame(this.frames[this.phase[i]]);
                                }
                                if (this.overlays != null) {
                                    this.overlays[i].visible = true;
                                }
                                this.effects[i].velX = 0;
                                this.effects[i].velY = 0;
                            }
                        }
                        else if (this.effects[i].sprite.isFinished()) {
                            if (this.tick > this.lifeTime) {
                                this.removeEffect(i);
                            }
                            else {
                                --this.phase[i];
                                if (this.type == 25) {
                                    final int frameIndex = (Collision.random(3) < 1) ? 0 : 1;
                                    this.effects[i].setFrame(this.frames[frameIndex]);
                                    this.overlays[i].setFrame(this.overlayFrames[frameIndex]);
                                }
                                else {
                                    this.effects[i].setFrame(this.frames[this.phase[i]]);
                                }
                                this.spawn(this.type, i);
                            }
                        }
                    }
                    else if (this.type == 31) {
                        // Once one of the first four reaches phase 6, its phase rises every tick:
                        // a flash on the tick it is 6, and a shake when it is 9.
                        if (i < 4 && this.phase[i] >= 6) {
                            if (this.phase[i] == 6) {
                                GameScene.startFlash(1, 16777215);
                            }
                            else if (this.phase[i] == 9) {
                                GameScene.setShake(1, 2, 2);
                            }
                            ++this.phase[i];
                        }
                        if (this.effects[i].sprite.isFinished()) {
                            // Effect 4 is removed as soon as its animation finishes.
                            if (i == 4) {
                                this.removeEffect(i);
                            }
                            else {
                                // For the first four, each finished animation is one step: at
                                // phase 3 the effect jumps 400 pixels against its direction of
                                // travel, and at phase 6 it is set 25 pixels from the hero with a
                                // new frame, stopped and given an actor sprite.
                                ++this.phase[i];
                                if (this.phase[i] == 3) {
                                    if (i == 0) {
                                        this.effects[i].posY -= 400;
                                    }
                                    else if (i == 1) {
                                        this.effects[i].posX += 400;
                                    }
                                    else if (i == 2) {
                                        this.effects[i].posY += 400;
                                    }
                                    else if (i == 3) {
                                        this.effects[i].posX -= 400;
                                    }
                                }
                                else if (this.phase[i] == 6) {
                                    if (i % 2 == 0) {
                                        this.effects[i].setPosition(this.hero.posX, this.hero.posY + 25 * ((i == 0) ? 1 : -1));
                                    }
                                    else if (i % 2 == 1) {
                                        this.effects[i].setPosition(this.hero.posX + 25 * ((i == 1) ? -1 : 1), this.hero.posY);
                                    }
                                    this.effects[i].setFrame(this.frames[5 + i]);
                                    this.effects[i].velX = 0;
                                    this.effects[i].velY = 0;
                                    this.overlays[i].visible = true;
                                    if (this.actorSprites == null) {
                                        this.actorSprites = new Effect[4];
                                    }
                                    // A sprite is loaded per slot; render draws it at that
                                    // effect's sprite position.
                                    this.actorSprites[i] = ResourceLoader.loadSprite("/actor1.sprite", "/actor1.png");
                                    this.actorSprites[i].setFrame(this.frames[5 + i]);
                                }
                                else if (this.actorSprites != null) {
                                    this.removeEffect(i);
                                }
                            }
                        }
                    }
                    else {
                        if (this.type == 21) {
                            // Type 21 shakes each tick while an effect is still in phase 0.
                            if (this.phase[i] == 0) {
                                GameScene.setShake(1, 2, 1);
                            }
                        }
                        else if (this.type == 19) {
                            // Type 19 plays one animation per effect, then shakes and removes it,
                            // skipping the frame sequence below.
                            if (this.effects[i].sprite.isFinished()) {
                                GameScene.setShake(1, 2, 1);
                                this.removeEffect(i);
                            }
                            continue;
                        }
                        if (this.effects[i].sprite.isFinished()) {
                            // Other types step through frames each time an animation finishes;
                            // after the last frame the effect is removed when lifeTime is 0 or has
                            // passed, and otherwise loops from frames[0]. With frames 3, 3, 5 and
                            // lifeTime 0 it plays three animations and then goes.
                            if (++this.phase[i] < this.frames.length) {
                                this.effects[i].setFrame(this.frames[this.phase[i]]);
                            }
                            else if (this.lifeTime == 0 || this.tick > this.lifeTime) {
                                this.removeEffect(i);
                            }
                            else {
                                this.phase[i] = 0;
                                this.effects[i].setFrame(this.frames[0]);
                            }
                        }
                    }
                }
            }
        }
        System.out.println(new StringBuffer().append("-- skill num ").append(removed).toString());
        // Once all slots are null, the hero is flagged finished, a type 11 skill unlocks the hero,
        // and dim, shake, attacks and player control are restored.
        if (removed < this.count) {
            return;
        }
        this.hero.skillFinished = true;
        if (this.type == 11) {
            this.hero.locked = false;
        }
        GameScene.setDim(false, 0, false);
        GameScene.setShake(0, 2, 0);
        GameScene.setAllowAttacks(true);
        GameScene.controlEnabled = true;
        // With active false, later update and render calls return at once.
        this.active = false;
    }
    
    public void render(final Graphics graphics) {
        if (!this.active) {
            return;
        }
        for (int i = 0; i < this.count; ++i) {
            if (this.effects[i] != null) {
                // A drawLayer of 0 means a plain draw. Positions are world coordinates shifted by the
                // camera.
                if (this.drawLayer == 0) {
                    this.effects[i].render(this.effects[i].posX - GameScene.camera.getX(), this.effects[i].posY - GameScene.camera.getY());
                }
                else {
                    this.effects[i].drawOnLayer(this.effects[i].posX - GameScene.camera.getX(), this.effects[i].posY - GameScene.camera.getY(), this.drawLayer);
                }
                // Overlays advance one step per render call rather than per update, and draw at
                // the effect sprite's own x and y rather than the camera-shifted position.
                if (this.overlays != null && this.overlays[i] != null && this.overlays[i].visible) {
                    this.overlays[i].update();
                    this.overlays[i].draw(this.effects[i].sprite.getX(), this.effects[i].sprite.getY(), 2000);
                }
            }
        }
        if (this.actorSprites != null) {
            for (int j = 0; j < this.actorSprites.length; ++j) {
                // Actor sprites follow the effect in the same slot and stop drawing once
                // removeEffect nulls that slot.
                if (this.actorSprites[j] != null && this.effects[j] != null) {
                    this.actorSprites[j].update();
                    this.actorSprites[j].draw(this.effects[j].sprite.getX(), this.effects[j].sprite.getY(), 2000);
                }
            }
        }
    }
    
    /**
     * Returns the option parsed as an int, or defaultValue when the table is gone or the key is
     * absent; a non-numeric value makes Integer.parseInt throw.
     */
    public int attrInt(final String key, final int defaultValue) {
        if (this.attributes != null) {
            final String value = (String)this.attributes.get(key);
            if (value != null) {
                return Integer.parseInt(value);
            }
        }
        return defaultValue;
    }
    
    /**
     * Same lookup as attrInt, returning the raw string.
     */
    public String attrString(final String key, final String defaultValue) {
        if (this.attributes != null) {
            final String value = (String)this.attributes.get(key);
            if (value != null) {
                return value;
            }
        }
        return defaultValue;
    }
    
    /**
     * Checks the slot for null first, so removing an effect twice does nothing; the number of null
     * slots is what ends the skill in update.
     */
    public void removeEffect(final int slot) {
        if (this.effects[slot] != null) {
            if (this.overlays != null) {
                this.overlays[slot] = null;
            }
            if (this.actorSprites != null) {
                this.overlays[slot] = null;
            }
            // A full-screen skill deals its damage on each removal, so with 5 effects each
            // eligible enemy is hit up to 5 times, once as each effect goes.
            if (this.fullScreen && GameScene.enemiesShown) {
                for (int size = GameScene.enemies.size(), i = 0; i < size; ++i) {
                    final Fighter fighter = (Fighter)GameScene.enemies.elementAt(i);
                    // With target kind 5, enemies that isOffScreen reports can also be hit, and a
                    // second hit drains the full maxHp.
                    if (fighter != null && fighter.state == 0 && fighter.kind != 5 && fighter.canTarget && (!GameScene.isOffScreen(fighter) || this.targetKind == 5) && fighter.hittable) {
                        this.scene.applySkillDamage(this, fighter);
                        this.scene.addExplosion(fighter, 1);
                        if (this.targetKind == 5) {
                            ++fighter.hitCount;
                            if (fighter.hitCount > 1) {
                                fighter.addHp(-fighter.maxHp);
                            }
                        }
                    }
                }
            }
            // Clearing the sprite and the slot makes render skip this effect and update count it
            // as removed.
            this.effects[slot].sprite = null;
            this.effects[slot] = null;
        }
    }
}
