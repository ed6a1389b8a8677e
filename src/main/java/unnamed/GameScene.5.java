package unnamed;
import java.util.Vector;

public class GameScene
  extends BaseScene
  implements Damageable, Callback
{
  public static byte DEFAULT_SPEED = 10;
  public static Fighter player;
  public static Vector actorList = new Vector();
  private static Vector effectList = new Vector();
  public static Vector enemies = new Vector();
  private static Vector bulletList = new Vector();
  private static Vector effects = new Vector();
  private static Vector tempList = new Vector();
  private static DataReader activeNpc;
  private static Vector blockList = new Vector();
  private static short[] blockBounds = null;
  public static SkillEffect activeEffects;
  public static short currentNpcId;
  public static boolean autoSave = true;
  public static boolean active = true;
  public static boolean dirty2 = false;
  public static boolean enemyDisabled = false;
  public static short[][] dropItemIds = new short[2][0];
  public static short[][] dropChances = new short[2][0];
  public static String defaultTitle = "找回失落的记忆";
  public static String helpText = "找回失落的记忆看见刻录机找回失落的记忆使得撒娇的";
  public static short camY;
  public static short flashTimer;
  public static short remainingRounds;
  public static byte layerIndex;
  public static short anchorX; public static short anchorY = 0;
  public static short countTarget = -1;
  public static Fighter cursorSprite;
  public static short endTimer; public static short endDuration; public static boolean endActive = false;
  private static String eventLog = "";
  private static byte fightCount = -1;
  
  public static boolean fadeOut = false;
  public static boolean cacheLoaded = false;
  
  /**
   * Handles the enemy script commands. Arguments are read from the reader in the exact order the
   * script stores them, often y before x, so reordering any read shifts all later values.
   */
  private boolean handleEnemyCommand(DataReader data, String command)
  {
    if (command.equals("addEnemy"))
    {
      if (enemyDisabled) {
        return true;
      }
      boolean attacked = data.readBoolean();
      int type = data.readInt();
      int state = data.readInt();
      int dir = data.readInt();
      int y = data.readInt();
      int x = data.readInt();
      
      this.spawnMonster(x, y, dir, state, type, attacked);
    }
    else if (command.equals("setEnemyID"))
    {
      int type = data.readInt();
      int num = data.readInt();
      


      // Both tables have exactly two rows, so type must be 0 or 1. Each row is replaced, not
      // extended, so a repeated call drops the earlier entries.
      dropChances[type] = new short[num];
      dropItemIds[type] = new short[num];
      // Fills from the last slot down, and each pair is read as chance then item id. With num = 3,
      // the first pair read lands at index 2.
      for (int i = this.dropItemIds[type].length - 1; i >= 0; i--)
      {
        dropChances[type][i] = ((short)data.readInt());
        dropItemIds[type][i] = ((short)data.readInt());
      }
      
    }
    else if (command.equals("addMoreEnemy"))
    {
      if (enemyDisabled) {
        return true;
      }
      boolean attacked = data.readBoolean();
      int x1 = data.readInt();
      int x2 = data.readInt();
      int num = data.readInt();
      
      for (int i = 0; i < num; i++)
      {
        int type = data.readInt();
        int dir = data.readInt();
        int y = data.readInt();
        
        this.spawnMonster(x2, x1, y, dir, type, attacked);
      }
    }
    else if (command.equals("removeEnemy"))
    {
      int id = data.readInt();
      int size = enemies.size();
      // Walks backwards so removing an element does not shift an unvisited one into the current
      // index. Every enemy with a matching id is removed, not just the first.
      for (int i = size - 1; i >= 0; i--)
      {
        Actor s = (Actor)enemies.elementAt(i);
        if (s.id == id) {
          removeActor(s);
        }
      }
    }
    else if (command.equals("setEnemyCartoon"))
    {
      boolean dir = data.readBoolean();
      int y = data.readInt();
      int x = data.readInt();
      int speedY = data.readInt();
      int speedX = data.readInt();
      int type = data.readInt();
      
      // With the flag off, moveTo receives null instead of the reader.
      if (!dir) {
        data = null;
      }
      for (int i = enemies.size() - 1; i >= 0; i--)
      {
        Fighter npc = (Fighter)enemies.elementAt(i);
        // Applies to every enemy whose shotCount matches, not to a single id.
        if (npc.shotCount == type) {
          npc.moveTo(10, speedX, speedY, x, y, data);
        }
      }
      
    }
    else if (command.equals("setEnemyAction"))
    {
      int action = data.readInt();
      int id = data.readInt();
      Fighter s = (Fighter)findSpriteById(id, enemies);
      if (s == null) {
        Game.addMessage("setEnemyAction wrong:" + id);
      } else {
        s.playAction(action);
        s.setState(0);
      }
    }
    else if (command.equals("setEnemyRoute"))
    {
      int type = data.readInt();
      boolean attacked = data.readBoolean();
      String path = data.readString();
      int id = data.readInt();
      Fighter npc = findTowerByType(id);
      if (npc == null) {
        Game.addMessage("setEnemyRoute wrong:" + id);
      } else {
        npc.setRoute(data, path, type, attacked, true);
      }
    } else if (command.equals("setEnemySpeed"))
    {
      int speedY = data.readInt();
      int speedX = data.readInt();
      int id = data.readInt();
      Fighter npc = findTowerByType(id);
      if (npc == null) {
        Game.addMessage("setNpcSpeed id wrong:" + id);
      } else {
        npc.speedX = ((byte)speedX);
        npc.speedY = ((byte)speedY);
      }
    } else if (command.equals("setEnemyDir"))
    {
      int dir = data.readInt();
      int id = data.readInt();
      Fighter s = findTowerByType(id);
      if (s == null) {
        Game.addMessage("setEnemyDir wrong:" + id);
      } else {
        s.direction = ((byte)dir);
        s.refreshSprite(true);
      }
    } else if (command.equals("setMissionEnemy"))
    {
      int type = data.readInt();
      int id = data.readInt();
      Fighter npc = findTowerByType(id);
      if (npc == null) {
        Game.addMessage("setEnemy wrong:" + id);
      } else {
        npc.setAlert(type);
      }
    }
    else if (command.equals("setRevivalEnemy"))
    {
      int type = data.readInt();
      int id = data.readInt();
      Fighter npc = findTowerByType(id);
      if (npc == null) {
        Game.addMessage("setEnemy wrong:" + id);
      } else {
        npc.canMove = ((byte)type);
      }
    } else if (command.equals("EnemyPlaySkill"))
    {
      int skillId = data.readInt();
      int enemyId = data.readInt();
      Fighter npc = (Fighter)findSpriteById(enemyId, enemies);
      if (npc == null) {
        Game.addMessage("enemyVector id null:" + enemyId);
      } else {
        npc.setState(3);
        activeEffects = new SkillEffect(this, npc);
        activeEffects.load(skillId);
        addEffect(activeEffects);
      }
    } else if (command.equals("setEnemyAi"))
    {
      int type = data.readInt();
      int size = enemies.size();
      for (int i = size - 1; i >= 0; i--) {
        ((Fighter)enemies.elementAt(i)).subLevel = ((byte)type);
      }
    }
    else if (command.equals("setEnemySite"))
    {
      int y = data.readInt();
      int x = data.readInt();
      int id = data.readInt();
      Fighter npc = findTowerByType(id);
      if (npc == null) {
        Game.addMessage("setEnemy wrong:" + id);
      } else {
        // Tile to pixel: x is centred in its 16-pixel tile and y is placed on the tile's bottom
        // edge. Tile (3, 2) becomes (56, 48).
        npc.setPosition(x * 16 + 8, (y + 1) * 16);
      }
    } else if (command.equals("setEnemyLook"))
    {
      int id = data.readInt();
      int y = data.readInt();
      int x = data.readInt();
      this.updateMonsterSprite(x, y, id);
    } else if (command.equals("closeEnemyLook"))
    {
      int id = data.readInt();
      Fighter npc = findTowerByType(id);
      if (npc == null) {
        Game.addMessage("setEnemy wrong:" + id);
      } else {
        npc.setLook(null, 0, -1);
      }
    } else if (command.equals("isHaveEnemy"))
    {
      int id = data.readInt();
      Fighter npc = findTowerByType(id);
      if (npc == null)
      {
        data.setResult(false);
        Game.addMessage("setEnemy wrong:" + id);
      }
      else {
        data.setResult(true);
      }
    } else if (command.equals("hideEnemy"))
    {
      active = false;
      dirty2 = true;
    } else if (command.equals("showEnemy"))
    {
      active = true;
      dirty2 = true;
    }
    else if (command.equals("showMapEnemy")) {
      autoSave = data.readBoolean();
      this.refreshObjects();
    }
    else if (command.equals("getEnemyHp")) {
      eventLog = data.text;
      // fightCount starts at -1, so the first counted command makes it 0. Being a byte, it wraps
      // past 127.
      fightCount = ((byte)(fightCount + 1));
      anchorX = ((short)data.readInt());
      anchorY = ((short)data.readInt());
      // The sign of the id picks the lookup. A positive value is an id searched in enemies; zero
      // or negative is negated and passed to findTowerByType.
      if (anchorY > 0) {
        cursorSprite = (Fighter)findSpriteById(anchorY, enemies);
      } else {
        cursorSprite = findTowerByType(-anchorY);
      }
      if (cursorSprite != null) {
        // Multiplies before dividing so small percentages survive integer division. With maxHp 200
        // and anchorX 25, minHp is 50.
        cursorSprite.minHp = ((short)(cursorSprite.maxHp * anchorX / 100));
      }
    }
    else if (command.equals("getNowEnemyHp"))
    {
      short id = (short)data.readInt();
      Fighter target = null;
      if (id > 0) {
        target = (Fighter)findSpriteById(id, enemies);
      } else {
        target = findTowerByType(-id);
      }
      if (target == null) {
        Game.addMessage("enemyVector id null:" + id);
      } else {
        // Integer percentage, truncated toward zero. With hp 30 and maxHp 120, the result is 25.
        data.setResult(target.hp * 100 / target.maxHp);
      }
    }
    else if (command.equals("getNowEnemyNum"))
    {
      data.setResult(enemies.size());
    }
    else if (command.equals("getEnemyNum"))
    {
      eventLog = data.text;
      fightCount = ((byte)(fightCount + 1));
      countTarget = ((short)data.readInt());
      anchorY = ((short)data.readInt());
      // Negative targets are clamped to zero.
      if (countTarget < 0) {
        countTarget = 0;
      }
    }
    else if (command.equals("minusEnemyHp"))
    {
      int p = data.readInt();
      // A value of exactly 100 empties the list instead of subtracting hp, and the sprites are
      // rebuilt from what remains.
      if (p == 100)
      {
        enemies.removeAllElements();
        rebuildSprites(active);
      }
      else {
        int size = enemies.size();
        for (int i = 0; i < size; i++) {
          Fighter target = (Fighter)enemies.elementAt(i);
          if ((target != null) && (!isClear(target))) {
            // Removes p percent of each fighter's own maxHp, truncated. With maxHp 150 and p 20,
            // that is 30. Fighters for which isClear holds are left untouched.
            target.addHp(-target.maxHp * p / 100);
          }
        }
      }
    }
    else if (command.equals("addEnemyHp"))
    {
      int p = data.readInt();
      int enemyId = data.readInt();
      Fighter target = (Fighter)findSpriteById(enemyId, enemies);
      if (target == null) {
        Game.addMessage("enemyVector id null:" + enemyId);
      } else {
        target.addHp(target.maxHp * p / 100);
      }
      
    } else if (command.equals("addEnemyAttack"))
    {
      int p = data.readInt();
      int enemyId = data.readInt();
      Fighter target = (Fighter)findSpriteById(enemyId, enemies);
      if (target == null) {
        Game.addMessage("enemyVector id null:" + enemyId);
      } else {
        // Grows by p percent of the current attack, so repeated calls compound. With attack 45 and
        // p 10, the new value is 49.
        target.attack += target.attack * p / 100;
      }
      
    } else if (command.equals("setEnemyInv"))
    {
      int enemyId = data.readInt();
      Fighter target = (Fighter)findSpriteById(enemyId, enemies);
      if (target == null) {
        Game.addMessage("enemyVector id null:" + enemyId);
      } else {
        target.hasEffect = data.readBoolean();
      }
      
    }
    else if (command.equals("clearEnemy"))
    {
      int kind = data.readInt();
      // Kind 0 clears every enemy. Any other kind removes only matching fighters, walking
      // backwards for the same index-shift reason as above.
      if (kind == 0) {
        enemies.removeAllElements(); } else {
        for (int i = enemies.size() - 1; i >= 0; i--) {
          if (((Fighter)enemies.elementAt(i)).kind == kind) {
            enemies.removeElementAt(i);
          }
        }
        // Kind 2 also discards every bullet.
        if (kind == 2) {
          bulletList.removeAllElements();
        }
      }
      // Set on every clearEnemy path, including when nothing matched.
      dirty2 = true;
    }
    else if (command.equals("setEnemyMoveTo"))
    {
      int y = data.readInt();
      int x = data.readInt();
      int id = data.readInt();
      Fighter npc = findTowerByType(id);
      if (npc == null) {
        Game.addMessage("Enemy wrong:" + id);
      } else {
        npc.moveTo(40, x, y, data);
      }
    }
    else if (command.equals("setEnemyInjure"))
    {
      int id = data.readInt();
      Fighter enemy = findTowerByType(id);
      if (enemy == null) {
        Game.addMessage("Enemy wrong:" + id);
      } else {
        enemy.setState(4);
        enemy.startCharge();
      }
    } else {
      // Unknown commands return false so the caller can offer them to another handler. Every
      // handled command returns true.
      return false;
    }
    return true;
  }
  
  private boolean handleNpcCommand(DataReader data, String command)
  {
    if (command.equals("addNpc")) {
      int y = data.readInt();
      int x = data.readInt();
      int frame = data.readInt();
      String resX = data.readString();
      String resY = data.readString();
      String name = data.readString();
      int id = data.readInt();
      spawnNpc(id, frame * 16 + 8, (x + 1) * 16, resX, name, resY, y);
    }
    
    if (command.equals("addTSNpc")) {
      int y = data.readInt();
      int x = data.readInt();
      int frame = data.readInt();
      int id = data.readInt();
      String resX = data.readString();
      String resY = data.readString();
      String name = data.readString();
      int npcId = data.readInt();
      Npc2 npc = new Npc2(this);
      npc.id = ((short)npcId);
      npc.setPosition(id, frame);
      npc.setName(resX);
      npc.sprite = ResourceLoader.loadSprite(name, resY, 
        Collision.defaultFlags);
      short[] m = npc.sprite.getSize();
      if (m != null)
      {
        // Collision takes the sprite's size entries 2 and 3, and only when getSize returns an
        // array.
        npc.collisionW = m[2];
        npc.collisionH = m[3];
      }
      npc.playAction(x);
      // Layout is switched on only when the value read first differs from frame.
      if (y != frame) {
        npc.layoutOn = true;
        npc.layoutIndex = ((short)y);
      }
      addTopSprite(npc);
    }
    else if (command.equals("removeNpc"))
    {
      int id = data.readInt();
      Actor s = findSpriteById(id, actorList);
      if (s != null) {
        removeTower(s);
      }
    } else if (command.equals("getNpcId"))
    {
      data.setResult(currentNpcId);
    }
    else if (command.equals("setNpcAction"))
    {
      int action = data.readInt();
      int id = data.readInt();
      Npc2 s = (Npc2)findSpriteById(id, actorList);
      if (s == null) {
        Game.addMessage("setNpcAction wrong:" + id);
      } else {
        s.playAction(action);
        s.setState(0);
      }
    }
    else if (command.equals("setNpcCartoon"))
    {
      boolean camY = data.readBoolean();
      int y = data.readInt();
      int x = data.readInt();
      int speedY = data.readInt();
      int speedX = data.readInt();
      int id = data.readInt();
      Npc2 s = (Npc2)findSpriteById(id, actorList);
      if (s == null) {
        Game.addMessage("setNpcCartoon wrong:" + id);
      } else {
        if (!camY) {
          data = null;
        }
        s.moveTo(10, speedX, speedY, x, y, data);
      }
    }
    else if (command.equals("setNpcRoute"))
    {
      int y = data.readInt();
      boolean camY = data.readBoolean();
      String point = data.readString();
      int id = data.readInt();
      Npc2 s = (Npc2)findSpriteById(id, actorList);
      if (s == null) {
        Game.addMessage("setNpcRoute wrong:" + id);
      } else {
        s.setRoute(data, point, y, camY, true);
      }
    }
    else if (command.equals("setNpcAthwartR"))
    {
      int y = data.readInt();
      boolean camY = data.readBoolean();
      String miss = data.readString();
      int id = data.readInt();
      Npc2 s = (Npc2)findSpriteById(id, actorList);
      if (s == null) {
        Game.addMessage("setNpcRoute wrong:" + id);
      } else {
        s.setRoute(data, miss, y, camY, false);
      }
    }
    else if (command.equals("addNpcSaunter"))
    {
      int n = data.readInt();
      byte[] points = new byte[n];
      for (int i = 0; i < n; i++)
        points[i] = ((byte)data.readInt());
      int y = data.readInt();
      String miss = data.readString();
      int id = data.readInt();
      Npc2 s = (Npc2)findSpriteById(id, actorList);
      if (s == null) {
        Game.addMessage("setNpcSaunter wrong:" + id);
      } else {
        s.setSaunter(miss, y, points);
      }
    }
    else if (command.equals("addNpcEffect"))
    {
      int y = data.readInt();
      int x = data.readInt();
      Npc2 s;
      // An id of 0 targets the player rather than an entry in actorList.
      if (x == 0) {
        s = player;
      } else
        s = (Npc2)findSpriteById(x, actorList);
      if (s != null)
        addNpcEffect(s, y);
    }
    else if (command.equals("setNpcCue"))
    {
      boolean y = data.readBoolean();
      int x = data.readInt();
      int id = data.readInt();
      Npc2 npc = (Npc2)findSpriteById(id, actorList);
      if (npc != null) {
        // True removes the bubble. False attaches the loaded sprite pair with x as the second
        // argument.
        if (y) { npc.setBubble(null, 0);
        } else {
          npc.setBubble(ResourceLoader.loadSprite("/tanhao.sprite", 
            "/tanhao.png"), x);
        }
      }
    } else if (command.equals("NpcPlaySkill"))
    {
      int skillId = data.readInt();
      int npcId = data.readInt();
      Npc2 npc = (Npc2)findSpriteById(npcId, actorList);
      if (npc == null) {
        Game.addMessage("normalNpcVector id null:" + npcId);
      } else {
        activeEffects = new SkillEffect(this, npc);
        activeEffects.load(skillId);
        addEffect(activeEffects);
      }
    } else if (command.equals("setNpcSite"))
    {
      int y = data.readInt();
      int x = data.readInt();
      int id = data.readInt();
      Npc2 npc = (Npc2)findSpriteById(id, actorList);
      if (npc != null) {
        // Same tile-to-pixel rule as setEnemySite: centred horizontally, bottom edge vertically.
        npc.setPosition(x * 16 + 8, (y + 1) * 16);
      }
    }
    else if (command.equals("setNpcPixelSite"))
    {
      int y = data.readInt();
      int x = data.readInt();
      int dir = data.readInt();
      int id = data.readInt();
      Npc2 npc = (Npc2)findSpriteById(id, actorList);
      if (npc != null) {
        // Unlike setNpcSite, these values are raw pixels with no tile conversion.
        npc.setPosition(dir, x);
        npc.direction = ((byte)y);
        npc.refreshSprite(true);
      }
      
    }
    else if (command.equals("setNpcSiteDir"))
    {
      int y = data.readInt();
      int x = data.readInt();
      int dir = data.readInt();
      int id = data.readInt();
      Npc2 npc = (Npc2)findSpriteById(id, actorList);
      if (npc != null) {
        npc.setPosition(dir * 16 + 8, (x + 1) * 16);
        npc.direction = ((byte)y);
        npc.refreshSprite(true);
      }
      
    }
    else if (command.equals("setNpcAlive"))
    {
      boolean isAlive = data.readBoolean();
      int npcId = data.readInt();
      Npc2 npc = (Npc2)findSpriteById(npcId, actorList);
      if (npc != null) {
        npc.alive = isAlive;
      }
    }
    else if (command.equals("setNpcLook"))
    {
      int y = data.readInt();
      int x = data.readInt();
      int id = data.readInt();
      this.updateTowerSprite(id, x, y);
    }
    else if (command.equals("closeNpcLook"))
    {
      int id = data.readInt();
      Npc2 npc = (Npc2)findSpriteById(id, actorList);
      if (npc == null) {
        Game.addMessage("closeNpcLook id wrong:" + id);
      } else {
        npc.setLook(null, 0, -1);
      }
    }
    else if (command.equals("setNpcFlash"))
    {
      boolean isPlay = data.readBoolean();
      int y = data.readInt();
      int id = data.readInt();
      Npc2 s = (Npc2)findSpriteById(id, actorList);
      if (s == null) {
        Game.addMessage("setNpcAction wrong:" + id);
      } else {
        s.flash(y, isPlay);
      }
    }
    else if (command.equals("setNpcSpeed"))
    {
      int speedY = data.readInt();
      int speedX = data.readInt();
      int id = data.readInt();
      Npc2 npc = (Npc2)findSpriteById(id, actorList);
      if (npc == null) {
        Game.addMessage("setNpcSpeed id wrong:" + id);
      } else {
        npc.speedX = ((byte)speedX);
        npc.speedY = ((byte)speedY);
      }
    }
    else if (command.equals("setNpcDir"))
    {
      int dir = data.readInt();
      int id = data.readInt();
      Npc2 npc = (Npc2)findSpriteById(id, actorList);
      if (npc == null) {
        Game.addMessage("setNpcDir wrong:" + id);
      } else {
        npc.direction = ((byte)dir);
        npc.refreshSprite(true);
      }
    }
    else if (command.equals("setNpcLayout"))
    {
      int type = data.readInt();
      int npcId = data.readInt();
      Npc2 s = (Npc2)findSpriteById(npcId, actorList);
      if (s != null) {
        // -1 turns layout off. Any other value becomes the layout index.
        if (type == -1) {
          s.layoutOn = false;
        } else {
          s.layoutOn = true;
          s.layoutIndex = ((short)type);
        }
      }
    } else {
      // setNpcCollision is the last recognised command. Anything else is reported as unhandled.
      if (!command.equals("setNpcCollision")) {
        return false;
      }
      int height = data.readInt();
      int width = data.readInt();
      int npcId = data.readInt();
      Npc2 npc = (Npc2)findSpriteById(npcId, actorList);
      if (npc != null) {
        npc.collisionW = ((short)width);
        npc.collisionH = ((short)height);
      }
    }
    return true;
  }
  
  private boolean handleMissionCommand(DataReader data, String command)
  {
    // helpText is read before defaultTitle, and both replace the current values.
    if (command.equals("addMission"))
    {
      helpText = data.readString();
      defaultTitle = data.readString();
    }
    else {
      return false;
    }
    return true;
  }
  
  /**
   * Zero stops the timed state. Any other value starts it with that duration. The timer restarts
   * from 0 either way.
   */
  private void setFightState(int duration)
  {
    if (duration == 0)
    {
      endDuration = 0;
      endActive = false;
      endTimer = 0;
    } else {
      endDuration = ((short)duration);
      endActive = true;
      endTimer = 0;
    }
  }
  
  private void spawnNpc(int id, int tileX, int tileY, String name1, String name2, String sheet, int type)
  {
    Npc2 npc = new Npc2(this);
    npc.id = ((short)id);
    npc.tileX = ((short)tileX);
    npc.tileY = ((short)tileY);
    npc.setPosition(npc.tileX, npc.tileY);
    npc.setName(name1);
    npc.sprite = ResourceLoader.loadSprite(name2, sheet, 
      Collision.defaultFlags);
    // The low two bits of type give the facing. Types below 4 only set that facing. Types 4 and up
    // also play type as an action, so type 6 faces 2 and plays action 6.
    npc.direction = ((byte)(type % 4));
    if (type < 4) {
      npc.refreshSprite(true);
    } else {
      npc.playAction(type);
      npc.setState(0);
    }
    // A fixed collision box that does not depend on the sprite's own size.
    npc.collisionW = 20;
    npc.collisionH = 10;
    addTopSprite(npc);
  }
  
  private void setupLayer(int y, int y2, int x)
  {
    // The flash timer restarts before the shake begins.
    flashTimer = 0;
    setShake(1, 2, y);
    remainingRounds = ((short)y2);
    // camY starts equal to the remaining round count.
    camY = remainingRounds;
    layerIndex = ((byte)x);
  }
}
