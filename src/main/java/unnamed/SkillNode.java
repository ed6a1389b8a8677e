package unnamed;

/**
 * One node of the skill tree (MenuCanvas.skillNodes), read from its /gamedb/skill.db record.
 * Columns 11-18 beyond the SkillEffect ones: required level, icon frame, passive type, passive
 * amount per level, looping, period, watched counter, threshold.
 */
public class SkillNode {
    public int id;
    public int index;
    public String skillName;
    public String description;
    public byte level;
    public short requiredLevel;
    public int iconFrame;
    public SkillNode[] prerequisites;
    /** Passive nodes: type > 0 and amountPerLevel > 0; looping ones fire every period ticks. */
    public byte type;
    public byte amountPerLevel;
    public boolean looping;
    public int phase;
    public short period;
    public byte watchedCounter;
    public short threshold;
    private Effect effect;

    public void init(int id, int gridIndex) {
        String[] rec = SkillEffect.loadRecord(id);
        this.id = id;
        this.index = gridIndex;
        skillName = rec[1];
        description = rec[5];
        requiredLevel = (short) Integer.parseInt(rec[11]);
        iconFrame = Integer.parseInt(rec[12]);
        type = (byte) Integer.parseInt(rec[13]);
        amountPerLevel = (byte) Integer.parseInt(rec[14]);
        looping = Integer.parseInt(rec[15]) == 1;
        period = (short) Integer.parseInt(rec[16]);
        watchedCounter = (byte) Integer.parseInt(rec[17]);
        threshold = (short) Integer.parseInt(rec[18]);
    }

    public void setPrerequisites(SkillNode[] children) {
        this.prerequisites = children;
    }

    public String describe() {
        return new StringBuffer().append(skillName).append(" \u7b49\u7ea7").append(level).append("/").append(SkillEffect.maxLevel)
                .append("/n").append(description).append("/n\u5b66\u4e60\u7b49\u7ea7").append(requiredLevel).toString();
    }

    /** A learned passive restores amountPerLevel * level hp (type 1), mp (type 2) or both (3, 4). */
    public void trigger(Fighter f, boolean announce) {
        if (level == 0) {
            return;
        }
        int amount = amountPerLevel * level;
        if (type != 2) {
            f.hp = Math.min(f.maxHp, f.hp + amount);
        }
        if (type >= 2) {
            f.currentSp = (short) Math.min(f.maxSp, f.currentSp + amount);
        }
        effect = ResourceLoader.loadSprite(SkillEffect.spriteNames[6], SkillEffect.spriteNames[6]);
        if (announce) {
            GameScene.addMessage(skillName);
        }
    }

    /** The passive's effect while it plays, at the player's screen position. */
    public void draw(int x, int y) {
        if (effect != null) {
            effect.update();
            effect.draw(x, y, 2000);
            if (effect.isFinished()) {
                effect = null;
            }
        }
    }
}
