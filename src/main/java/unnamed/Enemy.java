package unnamed;

/**
 * An item: one row of a /gamedb item table (type 0 weapon, 1-3 armour, 4 consumable, 5 gem,
 * 6 money), with its refine level, stack count and gem sockets. Lying on the map it is a pickup,
 * so it is an Actor. The statics are the player's bag: one row of capacity slots per type, the 5
 * equipped slots ([0],[1] weapons, [2..4] types 1..3) and the money.
 */
public class Enemy extends Actor {
    public static Enemy[][] inventory = new Enemy[6][24];
    public static Enemy[] equipped = new Enemy[5];
    public static int money;
    public static int maxMoney = 9999999;
    /** Slots per row; grows by 6 per expandStorage row. baseCapacity is the size a bag starts with. */
    public static int capacity = 24;
    public static int baseCapacity = 24;
    public static int initSlots = 24;
    /** Item data of a save: rowLength slots per row are written, typeRows type rows. */
    public static byte rowLength = 24;
    public static int slotCount;
    public static int typeRows = 6;
    public static boolean canUse = true;
    public static boolean equipMax;
    public static boolean autoRevert;
    public static short expMultiple = 1;
    public static short moneyMultiple = 1;
    public static short itemRate = 1;
    public static int fuseCost = 5000;
    public static int upgradeCost = 200;
    public static int inlayCost = 300;
    private static ResourceDb weapons;
    private static ResourceDb physics;
    private static ResourceDb recoveries;
    private static ResourceDb gemDb;
    private static Effect icons;

    public byte type;
    public byte itemId;
    public String name = "";
    public String iconName = "sword1";
    public byte level;
    public short count = 1;
    public byte[] gems = new byte[2];
    public boolean worn;
    public boolean broken;
    public short requiredLevel;
    public int buyPrice;
    public int sellPrice;
    public short hpBonus, mpBonus, attackBonus, defenseBonus, hitBonus, dodgeBonus;
    private short[] baseStats = new short[6];
    private short[] gemStats = new short[6];
    private short iconFrame;
    private String description = "";
    private int ticks;
    public byte mode;
    public int bounceStep;
    public int bounceOffset;

    public Enemy() {
        super(Game.mapScene);
    }

    public static ResourceDb weaponDb() {
        if (weapons == null) {
            weapons = ResourceLoader.openDb("/gamedb/weapon.db");
        }
        return weapons;
    }

    public static ResourceDb physicDb() {
        if (physics == null) {
            physics = ResourceLoader.openDb("/gamedb/physic.db");
        }
        return physics;
    }

    public static ResourceDb recoveryDb() {
        if (recoveries == null) {
            recoveries = ResourceLoader.openDb("/gamedb/recovery.db");
        }
        return recoveries;
    }

    private static ResourceDb gemDb() {
        if (gemDb == null) {
            gemDb = ResourceLoader.openDb("/gamedb/gem.db");
        }
        return gemDb;
    }

    public static void resetDatabases() {
        weapons = null;
        physics = null;
        recoveries = null;
        gemDb = null;
    }

    /** A new game's bag: empty rows of capacity slots, nothing worn, no money. */
    public static void reset() {
        inventory = new Enemy[typeRows][capacity];
        rowLength = (byte) capacity;
        equipped = new Enemy[5];
        money = 0;
    }

    /**
     * Builds an item from its table row. Item table columns: 0 id, 1 name, 2 level (armour: row
     * type 1-3), 3 row type (armour: level), 4 image name, 5 icon frame, 6 buy price, 7 sell price,
     * 8-13 hp, mp, attack, defense, hit, dodge, 14 description. Type 6 is money, id the amount.
     */
    public static Enemy createItem(int type, int id) {
        Enemy item = new Enemy();
        item.type = (byte) type;
        item.itemId = (byte) id;
        if (type == 6) {
            item.count = (short) id;
            item.name = id + "\u91d1";
            item.iconFrame = 15;
            return item;
        }
        ResourceDb db = type == 0 ? weaponDb() : type <= 3 ? physicDb() : type == 4 ? recoveryDb() : gemDb();
        String[] rec = db.getRecord("" + id);
        if (rec == null) {
            return item;
        }
        item.name = rec[1];
        item.requiredLevel = (short) Integer.parseInt(rec[type >= 1 && type <= 3 ? 3 : 2]);
        item.iconName = rec[4];
        item.iconFrame = (short) Integer.parseInt(rec[5]);
        item.buyPrice = Integer.parseInt(rec[6]);
        item.sellPrice = Integer.parseInt(rec[7]);
        for (int i = 0; i < 6; i++) {
            item.baseStats[i] = (short) Integer.parseInt(rec[8 + i]);
        }
        item.description = rec[14];
        item.level = (byte) (type <= 3 ? 1 : 0);
        item.applyLevel(item.level - 1);
        return item;
    }

    public static Enemy createLeveledItem(int type, int id, int level) {
        Enemy item = createItem(type, id);
        setRefineLevel(item, level);
        return item;
    }

    /** Sets a refine level (1-9) and the stats that go with it. */
    public static void setRefineLevel(Enemy item, int level) {
        if (item.type <= 3) {
            item.level = (byte) level;
            item.applyLevel(level - 1);
        }
    }

    /** Puts gem into socket of item; a gem id of 0 empties the socket. */
    public static void insertGem(Enemy item, int socket, Enemy gem) {
        boolean worn = item.worn;
        if (worn) {
            item.applyTo(GameScene.player, -1);
        }
        item.gems[socket] = gem.itemId;
        for (int i = 0; i < 6; i++) {
            item.gemStats[i] = 0;
        }
        for (int s = 0; s < item.gems.length; s++) {
            if (item.gems[s] != 0) {
                Enemy g = s == socket ? gem : createItem(5, item.gems[s]);
                for (int i = 0; i < 6; i++) {
                    item.gemStats[i] += g.baseStats[i];
                }
            }
        }
        item.applyLevel(item.level - 1);
        if (worn) {
            item.applyTo(GameScene.player, 1);
        }
    }

    public static void addMoney(int amount) {
        money += amount;
        if (money > maxMoney) {
            money = maxMoney;
        }
        if (money < 0) {
            money = 0;
        }
    }

    private static boolean stacks(int type) {
        return type == 4 || type == 5;
    }

    /** Puts item in its row (money goes to the purse); false when the row has no room. */
    public static boolean addItem(Enemy item, int n) {
        if (item.type == 6) {
            addMoney(item.count * n);
            return true;
        }
        Enemy[] row = inventory[item.type];
        if (stacks(item.type)) {
            for (int i = 0; i < row.length; i++) {
                if (row[i] != null && row[i].itemId == item.itemId && row[i] != item && row[i].count + n <= 99) {
                    row[i].count += n;
                    return true;
                }
            }
        }
        for (int i = 0; i < capacity && i < row.length; i++) {
            if (row[i] == null) {
                item.count = (short) (stacks(item.type) ? n : 1);
                row[i] = item;
                return true;
            }
        }
        return false;
    }

    /** Adds one copy of template (a shop or script item). */
    public static boolean addCopy(Enemy template) {
        Enemy copy = createLeveledItem(template.type, template.itemId, template.level);
        for (int s = 0; s < template.gems.length; s++) {
            insertGem(copy, s, createItem(5, template.gems[s]));
        }
        return addItem(copy, 1);
    }

    public static void removeItem(int row, int index, int n) {
        Enemy item = inventory[row][index];
        if (item == null) {
            return;
        }
        item.count -= n;
        if (item.count <= 0) {
            inventory[row][index] = null;
        }
    }

    public static void removeByType(int type, int id, int n) {
        for (int i = 0; i < inventory[type].length && n > 0; i++) {
            Enemy item = inventory[type][i];
            if (item != null && item.itemId == id && !item.worn) {
                int take = Math.min(n, item.count);
                removeItem(type, i, take);
                n -= take;
            }
        }
    }

    public static int countItems(int type, int id) {
        int total = 0;
        for (int i = 0; i < inventory[type].length; i++) {
            if (inventory[type][i] != null && inventory[type][i].itemId == id) {
                total += inventory[type][i].count;
            }
        }
        return total;
    }

    public static boolean isRowFull(int row) {
        for (int i = 0; i < capacity && i < inventory[row].length; i++) {
            if (inventory[row][i] == null) {
                return false;
            }
        }
        return true;
    }

    public static boolean isFull() {
        for (int r = 0; r < inventory.length; r++) {
            if (isRowFull(r)) {
                return true;
            }
        }
        return false;
    }

    public static void expandStorage(int rows) {
        capacity += rows * 6;
        compact();
    }

    /**
     * Moves every row's items to the front and makes each row capacity long. Quick slots keep
     * pointing at the same consumables.
     */
    public static void compact() {
        rowLength = (byte) capacity;
        for (int r = 0; r < inventory.length; r++) {
            Enemy[] row = new Enemy[Math.max(capacity, inventory[r].length)];
            int k = 0;
            for (int i = 0; i < inventory[r].length; i++) {
                if (inventory[r][i] != null) {
                    row[k] = inventory[r][i];
                    for (int q = 0; r == 4 && q < GameScene.quickSlotItems.length; q++) {
                        if (GameScene.quickSlotItems[q] == row[k]) {
                            GameScene.quickSlotCodes[q] = (byte) k;
                        }
                    }
                    k++;
                }
            }
            inventory[r] = row;
        }
    }

    /** The weapon ids of an element set: the artifact 10 + set is fused from them. */
    private static boolean inSet(int id, int set) {
        return id % 10 == set && id != 10 + set;
    }

    /** 0 a weapon of the set is missing, 1 one is below level 9, 2 the set can be fused. */
    public static int checkSet(int set) {
        String[] ids = weaponDb().getColumn(0);
        int result = 2;
        for (int i = 0; i < ids.length; i++) {
            int id = Integer.parseInt(ids[i]);
            if (!inSet(id, set)) {
                continue;
            }
            int best = -1;
            for (int k = 0; k < inventory[0].length; k++) {
                if (inventory[0][k] != null && inventory[0][k].itemId == id) {
                    best = Math.max(best, inventory[0][k].level);
                }
            }
            if (best < 0) {
                return 0;
            }
            if (best < 9) {
                result = 1;
            }
        }
        return result;
    }

    /** Removes one level-9 weapon of each id of the set (unequipping it first). */
    public static void removeSet(int set) {
        String[] ids = weaponDb().getColumn(0);
        for (int i = 0; i < ids.length; i++) {
            int id = Integer.parseInt(ids[i]);
            if (!inSet(id, set)) {
                continue;
            }
            for (int k = 0; k < inventory[0].length; k++) {
                Enemy item = inventory[0][k];
                if (item != null && item.itemId == id && item.level >= 9) {
                    for (int s = 0; s < equipped.length; s++) {
                        if (equipped[s] == item) {
                            setEquip(GameScene.player, s, null);
                        }
                    }
                    inventory[0][k] = null;
                    break;
                }
            }
        }
    }

    /** Drinks a consumable; false when this scene allows none. */
    public static boolean useItem(Fighter f, Enemy item) {
        if (!canUse) {
            return false;
        }
        f.hp = Math.min(f.maxHp, f.hp + item.hpBonus);
        f.currentSp = (short) Math.min(f.maxSp, f.currentSp + item.mpBonus);
        return true;
    }

    /** Wears item in slot (null takes the slot off) and moves its stats onto the fighter. */
    public static void setEquip(Fighter f, int slot, Enemy item) {
        if (equipped[slot] != null) {
            equipped[slot].worn = false;
            equipped[slot].applyTo(f, -1);
        }
        equipped[slot] = item;
        if (item != null) {
            item.worn = true;
            item.applyTo(f, 1);
        }
        if (slot < 2 && f != null) {
            String image = "sword1";
            String path = "/sword" + slot;
            if (item != null) {
                image = item.iconName;
                if (item.itemId >= 10) {
                    path = "/sword" + image.charAt(image.length() - 1) + slot;
                }
            }
            f.setWeapon(slot, ResourceLoader.loadSprite(path, image));
        }
    }

    private void applyTo(Fighter f, int sign) {
        if (f == null) {
            return;
        }
        f.maxHp += sign * hpBonus;
        f.hp = Math.min(f.hp, f.maxHp);
        f.maxSp += sign * mpBonus;
        f.currentSp = (short) Math.min(f.currentSp, f.maxSp);
        f.attackPower += sign * attackBonus;
        f.attackBonus += sign * attackBonus;
        f.bonusPoints += sign * defenseBonus;
        f.dodge += sign * hitBonus;
        f.dodgeRate += sign * dodgeBonus;
    }

    /** Stats of level index + 1: each level above 1 adds a fifth of the base, plus the gems. */
    public void applyLevel(int index) {
        short[] s = new short[6];
        for (int i = 0; i < 6; i++) {
            s[i] = (short) (baseStats[i] + baseStats[i] * Math.max(index, 0) / 5 + gemStats[i]);
        }
        hpBonus = s[0];
        mpBonus = s[1];
        attackBonus = s[2];
        defenseBonus = s[3];
        hitBonus = s[4];
        dodgeBonus = s[5];
    }

    /** One bought step from level lv to lv + 1; a worn item passes the gain to the player. */
    public void changeLevel(int lv) {
        if (worn) {
            applyLevel(lv - 1);
            applyTo(GameScene.player, -1);
            applyLevel(lv);
            applyTo(GameScene.player, 1);
        } else {
            applyLevel(lv);
        }
    }

    public void levelUp() {
        if (level < 9) {
            changeLevel(level);
            level++;
        }
    }

    public String getDescription() {
        StringBuffer sb = new StringBuffer(name);
        if (type <= 3) {
            sb.append(" +").append(level);
        } else if (count > 1) {
            sb.append(" x").append(count);
        }
        sb.append("/n").append(description);
        String[] labels = {"\u751f\u547d", "\u9b54\u6cd5", "\u653b\u51fb", "\u9632\u5fa1", "\u547d\u4e2d", "\u95ea\u907f"};
        short[] s = {hpBonus, mpBonus, attackBonus, defenseBonus, hitBonus, dodgeBonus};
        for (int i = 0; i < 6; i++) {
            if (s[i] != 0) {
                sb.append("/n").append(labels[i]).append("+").append(s[i]);
            }
        }
        if (requiredLevel > 1) {
            sb.append("/n\u9700\u8981\u7b49\u7ea7").append(requiredLevel);
        }
        return sb.toString();
    }

    public void animate() {
        ticks++;
    }

    public void draw(int x, int y, int layer) {
        if (icons == null) {
            icons = ResourceLoader.loadSprite("/item.sprite", "/item.png");
        }
        icons.setFrame(iconFrame);
        icons.draw(x, y - (ticks % 8 < 4 ? 0 : 1), layer);
    }

    public void drawIcon(int x, int y) {
        draw(x, y, 2000);
    }

    /** A pickup on the map, bobbing by bounceOffset, sorted by its foot y. */
    public void drawDrop() {
        if (visible) {
            draw(posX - GameScene.camera.getX(), posY + bounceOffset - GameScene.camera.getY(), posY);
        }
    }

    /** Called when the pickup is put on the map: it starts its bounce. */
    public void attach() {
        visible = true;
        bounceStep = 0;
    }

    public void detach() {
        visible = false;
    }
}
