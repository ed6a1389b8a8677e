package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Fights on map1 after "new game", as a player plays them: the enemy walks up and hits, FIRE
 * kills it for exp and drops, the drop is picked up, the level-up, a skill on key 1, the special
 * strike on *, flying on #, and death with the unpaid revive offer and game over, also on a
 * damage area; on map2, the bandits and the wolf that grow the player, the wolf's shot, and the
 * boss; the scripted attacks: the fire area's rain, map.smallGame's wave and skill 70's pillar
 * rounds. Then the rules they rest on: damage and defence, level thresholds, bag rows and stacks,
 * equip and unequip.
 */
public class CombatTest {
    Game game;
    Fighter player;

    @BeforeClass
    public static void host() {
        Emulator.start();
    }

    /** Each test starts as a fresh start of the game would (no player made yet). */
    @Before
    public void newGame() {
        GameScene.player = null;
        GameScene.activeSkill = null;
        GameScene.killCount = 0;
        GameScene.flyBought = false;
        Enemy.itemRate = 1;
        game = Emulator.newGame();
        player = GameScene.player;
        assertEquals(1, GameScene.enemies.size());
    }

    /** A message box left open would hold the next test's start screens. */
    @After
    public void closeMessages() throws InterruptedException {
        waitDialogs();
    }

    Fighter enemy() {
        return GameScene.enemies.isEmpty() ? null : (Fighter) GameScene.enemies.elementAt(0);
    }

    void hold(int code, int n) {
        game.keyPressed(code);
        Emulator.frames(game, n);
        game.keyReleased(code);
        Emulator.frames(game, 1);
    }

    /** From the start room down through the gap and east, to just left of the enemy (tile 22,11). */
    void walkToEnemy() {
        hold(DOWN, 20);
        hold(RIGHT, 60);
    }

    /** FIRE until the enemy is gone (at most n presses). */
    void fightEnemy(int n) {
        for (int i = 0; i < n && enemy() != null; i++) {
            Emulator.press(game, FIRE);
            Emulator.frames(game, 3);
        }
    }

    /** Waits out the timed message boxes (they close on their own after their time). */
    void waitDialogs() throws InterruptedException {
        for (int i = 0; i < 200 && Game.dialogActive; i++) {
            Emulator.frames(game, 1);
            Thread.sleep(20);
        }
    }

    /** Through map1's east door, as a player walks it; map2's start script places its enemies. */
    void enterMap2() {
        Emulator.throughEastDoor(game);
        assertEquals("map2", GameScene.levelName);
    }

    /** map2's enemy of that kind (3 the boss, 2 the wolf), or null. */
    Fighter map2Enemy(int kind) {
        for (int i = 0; i < GameScene.enemies.size(); i++) {
            Fighter foe = (Fighter) GameScene.enemies.elementAt(i);
            if (foe.kind == kind) {
                return foe;
            }
        }
        return null;
    }

    @Test
    public void map2sBanditsAndWolfGrowThePlayer() {
        enterMap2();
        assertEquals(5, GameScene.enemies.size());
        player.maxHp = player.hp = 5000;
        // FIRE from the left of each ordinary enemy in turn, until only the boss is left
        for (int i = 0; i < 300 && GameScene.enemies.size() > 1; i++) {
            Fighter foe = null;
            for (int j = 0; j < GameScene.enemies.size() && foe == null; j++) {
                Fighter next = (Fighter) GameScene.enemies.elementAt(j);
                foe = next.kind != 3 && next.hp > 0 ? next : null;
            }
            if (foe != null) {
                player.setPosition(foe.posX - 24, foe.posY);
                player.direction = 3;
                Emulator.press(game, FIRE);
            }
            Emulator.frames(game, 2);
        }
        assertEquals(1, GameScene.enemies.size());
        // 3 bandits and the wolf: 75 exp, more than the 40 that level 2 takes, and a skill point
        assertEquals(2, player.level);
        assertEquals(35, player.exp);
        assertEquals(1, player.skillPoints);
    }

    /** GameScene's bullets: enemy shots and the scripted attacks. */
    java.util.Vector bullets() {
        return (java.util.Vector) field(GameScene.class, null, "bulletList");
    }

    /** Runs frames (at most 100) until the first bullet is a shot of that skill; false if none came. */
    boolean shotOfSkill(int skill) {
        java.util.Vector bullets = bullets();
        for (int i = 0; i < 100; i++) {
            Emulator.frames(game, 1);
            if (bullets.size() > 0 && ((Actor) bullets.elementAt(0)).skillId == skill) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void map2sWolfShootsAndHits() {
        enterMap2();
        Fighter wolf = map2Enemy(2);
        player.setPosition(wolf.posX - 40, wolf.posY);
        assertTrue(shotOfSkill(0));
        Emulator.frames(game, 20);
        assertTrue(player.hp < player.maxHp);
        // a tier-3 shooter's shot is skill 3, with a sprite of its own
        wolf.tier = 3;
        bullets().removeAllElements();
        assertTrue(shotOfSkill(3));
    }

    /** map.addFire rains 30 drops on the area; when few are left, a new rain follows. */
    @Test
    public void fireAreaRainsAgainAfterItsDropsLand() {
        java.util.Vector drops = bullets();
        Emulator.script("map.addFire(5, 0, 0, 10, 10)");
        Emulator.frames(game, 1);
        assertEquals(30, drops.size());
        boolean landed = false;
        for (int i = 0; i < 400 && !(landed && drops.size() > 5); i++) {
            Emulator.frames(game, 1);
            landed |= drops.size() <= 5;
        }
        assertTrue(landed);
        // a new rain of 30, beside what is left of the first
        assertTrue(drops.size() >= 30);
    }

    /** map.smallGame's wave comes down three lanes (boxes); an odd interval still spawns it all. */
    @Test
    public void smallGameWithAnOddIntervalSpawnsItsWholeWave() {
        player.maxHp = player.hp = 100000;
        Emulator.script("map.addBox(2, 2, \"/npc/box1.s\", 3, 12)\nmap.addBox(3, 2, \"/npc/box1.s\", 5, 12)\n"
                + "map.smallGame(\"/npc/end.s\", 15, 5)");
        Emulator.frames(game, 1);
        for (int i = 0; i < 150 && GameScene.spawnsLeft != 0; i++) {
            Emulator.frames(game, 1);
        }
        assertEquals(0, GameScene.spawnsLeft);
        assertEquals(16, GameScene.enemies.size());
    }

    /** Skill 70's pillar falls five rounds, then gives way to skill 71's five pillars. */
    @Test
    public void pillarRoundsEndInFivePillars() {
        java.util.Vector bullets = bullets();
        player.maxHp = player.hp = 5000;
        // six of skill 60's balls are still about when the pillar comes
        for (int i = 0; i < 6; i++) {
            Game.mapScene.spawnSkill(enemy(), 60);
        }
        Game.mapScene.spawnSkill(enemy(), 70);
        for (int i = 0; i < 100 && ((Actor) bullets.lastElement()).skillId != 71; i++) {
            Emulator.frames(game, 1);
        }
        assertEquals(5, bullets.size());
        assertEquals(71, ((Actor) bullets.elementAt(0)).skillId);
    }

    @Test
    public void bossWaitsBeyondTheMiddleWallAndFights() {
        enterMap2();
        Fighter boss = map2Enemy(3);
        assertEquals("\u9b54\u738b", boss.name);
        // east of the middle wall (column 14), far from the door on the west wall
        assertTrue(boss.posX > 240);
        player.maxHp = player.hp = 5000;
        // the west room cleared, along row 5 through the gap in the middle wall, into the boss
        for (int i = GameScene.enemies.size() - 1; i >= 0; i--) {
            if (GameScene.enemies.elementAt(i) != boss) {
                GameScene.enemies.removeElementAt(i);
            }
        }
        hold(RIGHT, 60);
        for (int i = 0; i < 40 && (boss.hp == boss.maxHp || player.hp == 5000); i++) {
            Emulator.press(game, FIRE);
            Emulator.frames(game, 3);
        }
        assertTrue(boss.hp < boss.maxHp);
        assertTrue(player.hp < 5000);
    }

    @Test
    public void enemyWalksUpAndHits() {
        walkToEnemy();
        int startX = enemy().posX, startY = enemy().posY;
        boolean moved = false;
        for (int i = 0; i < 60 && player.hp == player.maxHp; i++) {
            Emulator.frames(game, 1);
            moved |= enemy().posX != startX || enemy().posY != startY;
        }
        assertTrue(moved);
        assertTrue(player.hp < player.maxHp);
    }

    @Test
    public void fireKillsEnemyForExpAndDropsThatArePickedUp() {
        Enemy.itemRate = 10;
        walkToEnemy();
        Fighter target = enemy();
        for (int i = 0; i < 10 && target.hp == target.maxHp; i++) {
            Emulator.press(game, FIRE);
        }
        // the damage number floats over the enemy
        assertNotNull(target.popupTexts);
        fightEnemy(30);
        assertNull(enemy());
        assertTrue(target.hp <= 0);
        assertEquals(15, player.exp);
        // drops: potion 8, potion 9 and one money pile of 20
        assertEquals(3, GameScene.groundItems.size());
        hold(RIGHT, 6);
        assertEquals(0, GameScene.groundItems.size());
        assertEquals(20, Enemy.money);
        assertEquals(1, Enemy.countItems(4, 8));
        assertEquals(1, Enemy.countItems(4, 9));
    }

    @Test
    public void killOverThresholdLevelsUpWithEffectAndPoints() {
        walkToEnemy();
        player.exp = 30;
        boolean effect = false;
        for (int i = 0; i < 40 && (enemy() != null || !effect); i++) {
            Emulator.press(game, FIRE);
            effect |= player.action == 7 && player.upgradeEffect != null;
        }
        assertTrue(effect);
        assertEquals(2, player.level);
        assertEquals(5, player.exp);
        assertEquals(3, player.attributePoints);
        assertEquals(204, player.maxHp);
    }

    @Test
    public void learntSkillOnKey1CastsAndCostsMp() throws InterruptedException {
        SkillNode node = MenuCanvas.skillNodes[0];
        node.level = 1;
        GameScene.setItemSlot(0, 2, 0);
        int sp = player.currentSp;
        Emulator.press(game, KEY1);
        assertEquals(3, player.action);
        assertNotNull(GameScene.activeSkill);
        assertEquals(sp - 5, player.currentSp);
        // not enough MP: the cast is refused with a message
        Emulator.frames(game, 60);
        waitDialogs();
        player.currentSp = 2;
        Emulator.press(game, KEY1);
        assertTrue(Game.dialogActive);
        assertEquals(2, player.currentSp);
        assertTrue(player.action != 3);
    }

    @Test
    public void specialStrikeNeedsCharges() throws InterruptedException {
        GameScene.killCount = 0;
        Emulator.press(game, STAR);
        assertTrue(Game.dialogActive);
        assertNull(GameScene.activeSkill);
        waitDialogs();
        GameScene.killCount = 1;
        Emulator.press(game, STAR);
        assertEquals(0, GameScene.killCount);
        assertEquals(3, player.action);
        assertNotNull(GameScene.activeSkill);
        // its xl option dims the screen; the strike plays out and gives control back
        Emulator.frames(game, 30);
        assertEquals(0, player.action);
        assertNull(GameScene.activeSkill);
        assertTrue(GameScene.controlEnabled);
    }

    @Test
    public void dyingOnADamageAreaShowsTheReviveOffer() {
        player.hp = 1;
        Emulator.script("map.setContinuance(4, 4, 6, 6)");
        Emulator.frames(game, 30);
        assertTrue(Game.containsLayer(Game.noteScene));
        assertEquals(10, MenuCanvas.selectedNote);
    }

    @Test
    public void poundFliesOnlyWhenBoughtAndLandsAgain() throws InterruptedException {
        GameScene.flyBought = false;
        Emulator.press(game, POUND);
        assertTrue(Game.dialogActive);
        assertFalse(player.flying);
        waitDialogs();
        GameScene.flyBought = true;
        Emulator.press(game, POUND);
        assertTrue(player.flying);
        for (int i = 0; i < 100 && player.upgrading; i++) {
            Emulator.frames(game, 1);
        }
        Emulator.frames(game, 5);
        Emulator.press(game, POUND);
        assertFalse(player.flying);
    }

    @Test
    public void deathShowsReviveOfferThenGameOver() throws InterruptedException {
        player.hp = 5;
        walkToEnemy();
        for (int i = 0; i < 100 && !Game.containsLayer(Game.noteScene); i++) {
            Emulator.frames(game, 1);
        }
        assertTrue(Game.containsLayer(Game.noteScene));
        assertEquals(10, MenuCanvas.selectedNote);
        // 确定 sends the pay SMS; the billing stand-in answers unpaid, so no revive
        Emulator.key(game, LSK);
        assertEquals(0, Game.noteScene.smsResult);
        waitDialogs();
        assertEquals(0, player.hp);
        Emulator.press(game, RSK);
        Emulator.frames(game, 30);
        assertTrue(Game.dialogActive);
        assertEquals("\u6e38\u620f\u7ed3\u675f", Game.dialogQueue.elementAt(0));
        waitDialogs();
        Emulator.frames(game, 5);
        assertTrue(layers().elementAt(0) instanceof MainMenuScreen);
        // a new game from there starts with a whole player again
        Emulator.frames(game, 30);
        Emulator.chooseNewGame(game);
        assertEquals(player.maxHp, GameScene.player.hp);
    }

    @Test
    public void damageIsAttackLessDefenceAtLeastOne() {
        walkToEnemy();
        Fighter foe = enemy();
        foe.attackPower = 10;
        foe.attackBonus = 10;
        foe.attackLevel = 0;
        player.dodgeRate = 0;
        player.bonusPoints = 4;
        int hp = player.hp;
        for (int i = 0; i < 80 && player.hp == hp; i++) {
            Emulator.frames(game, 1);
        }
        assertEquals(hp - 6, player.hp);
        player.bonusPoints = 50;
        hp = player.hp;
        for (int i = 0; i < 120 && player.hp == hp; i++) {
            Emulator.frames(game, 1);
        }
        assertEquals(hp - 1, player.hp);
    }

    @Test
    public void levelNeedsMoreThanSquareTimesTen() {
        assertEquals(40, player.expNeeded());
        player.addExp(40);
        assertEquals(1, player.level);
        player.addExp(1);
        assertEquals(2, player.level);
        assertEquals(1, player.exp);
        assertEquals(90, player.expNeeded());
        // several levels at once
        player.addExp(90 + 160);
        assertEquals(4, player.level);
        assertEquals(9, player.attributePoints);
        // high levels need more than 50000: stored exp is not capped below that
        player.level = 70;
        player.exp = 0;
        player.addExp(60000);
        assertEquals(71, player.level);
    }

    @Test
    public void bagRowsStackConsumablesAndGrow() {
        Enemy.reset();
        assertTrue(Enemy.addItem(Enemy.createItem(4, 8), 98));
        assertTrue(Enemy.addItem(Enemy.createItem(4, 8), 1));
        assertEquals(99, Enemy.inventory[4][0].count);
        assertTrue(Enemy.addItem(Enemy.createItem(4, 8), 1));
        assertEquals(1, Enemy.inventory[4][1].count);
        // weapons do not stack
        assertTrue(Enemy.addItem(Enemy.createItem(0, 1), 1));
        assertTrue(Enemy.addItem(Enemy.createItem(0, 1), 1));
        assertEquals(2, Enemy.countItems(0, 1));
        assertEquals(1, Enemy.inventory[0][1].count);
        for (int i = 2; i < Enemy.capacity; i++) {
            Enemy.addItem(Enemy.createItem(0, 2), 1);
        }
        assertTrue(Enemy.isRowFull(0));
        assertTrue(Enemy.isFull());
        assertFalse(Enemy.addItem(Enemy.createItem(0, 3), 1));
        Enemy.expandStorage(1);
        assertFalse(Enemy.isRowFull(0));
        assertTrue(Enemy.addItem(Enemy.createItem(0, 3), 1));
        Enemy.removeByType(4, 8, 100);
        assertEquals(0, Enemy.countItems(4, 8));
        // money goes to the purse
        Enemy.addItem(Enemy.createItem(6, 20), 1);
        assertEquals(20, Enemy.money);
    }

    @Test
    public void equipAddsStatsAndUnequipTakesThemOff() {
        int attack = player.attackPower, hp = player.maxHp, defense = player.bonusPoints;
        Enemy sword = Enemy.createItem(0, 1);
        Enemy.setEquip(player, 0, sword);
        assertEquals(attack + 10, player.attackPower);
        assertTrue(sword.worn);
        Enemy armour = Enemy.createLeveledItem(1, 1, 1);
        Enemy.setEquip(player, 2, armour);
        assertEquals(hp + 20, player.maxHp);
        assertEquals(defense + 5, player.bonusPoints);
        // a better sword in the same slot replaces the first one's stats
        Enemy.setEquip(player, 0, Enemy.createItem(0, 21));
        assertEquals(attack + 22, player.attackPower);
        assertFalse(sword.worn);
        Enemy.setEquip(player, 0, null);
        Enemy.setEquip(player, 2, null);
        assertEquals(attack, player.attackPower);
        assertEquals(hp, player.maxHp);
        assertEquals(defense, player.bonusPoints);
    }
}
