package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 游戏界面画面
 */

public class GameScene extends BaseCanvas implements Damageable, Callback{
	public static Camera camera;								//游戏当前地图摄像机
	public static byte DEFAULT_SPEED=10;
	public static Fighter player;								//英雄角色
	public static Vector actorList=new Vector();		//地图上的所有角色
	private static Vector effectList=new Vector();
	public static Vector enemies=new Vector();			//地图上目前所有的怪物
	private static Vector bulletList=new Vector();		//地图上目前所有的投射物
	private static Vector effects=new Vector();
	private static Vector arrows=new Vector();
	private static Vector tempList=new Vector();
	public static Vector animList=new Vector();		//需要显示动画的列表
	public static byte gameState;
	private static DataReader activeNpc;
	public static DataReader onExit;
	public static boolean busy;
	public static boolean animating=true;
	public static boolean paused;
	public static boolean dirty;
	public static boolean ready;
	public static boolean loaded;
	private static Vector blockList=new Vector();
	private static byte lastMode;
	private static short[] blockBounds=null;
	
	static String touchScript="/npc/touch.s";
	
	static short minX,minY,maxX,maxY;									//地图边界
	static short boundLeft,boundTop,boundRight,boundBottom;

	public static boolean autoHeal;
	public static boolean canKeyOne=true;
	public static boolean optionsPaused;

	public static boolean canKeyKill = true;
	public static short killCount;
	public static boolean shopFree;

	static boolean numberMode;
	
	boolean paused2;

	public static SkillEffect activeEffects;					//正在播放的技能
	public static boolean autoSave=true;
	public static boolean active=true;
	
	public static boolean dirty2;	

	public static boolean enemyDisabled = false;
	public static boolean eventPending;
	public static boolean continuanceActive;
	public static Vector continuanceRects;
	boolean gameOver;
	public static short[][] dropItemIds=new short[2][0];//掉落物品编号
	public static short[][] dropChances=new short[2][0];//掉落物品几率
	private static byte fightStatus=0;//战斗状态
	public static short bossSpawnCount;
	public static short camY;
	public static short remainingRounds =0;	//剩下多少轮
	public static byte layerIndex;
	public static boolean canFire=true;//角色是否可以发射
	public static boolean allowAttacks=true;//角色是否可以攻击
	public static short anchorX;
	public static short anchorY=0;
	public static short countTarget=-1;
	public static Fighter cursorSprite;
	public static short endDuration;
	public static boolean endActive;
	public static short hudX=0;
	public static short hudY=0;
	private static String eventLog="";
	private static byte fightCount=-1;
	static Vector cache=null;
	public static short fireX=0;
	public static short fireY=0;
	public static short curMp=0;
	public static short fireHeight=0;
	public static byte bonusOffset=0;
	public static byte attackCount;
	public byte attackDelay=15;
	public static byte kills;
	public byte mode;
	static byte hintIndex;
	public static boolean resetRequested;
	static Effect skillIcon;
	public static boolean specialFlag;
	private boolean hasFired;
	public static byte[] bufferA=new byte[4];
	public static byte[] bufferB=new byte[4];
	static Enemy[] particles=new Enemy[4];
	public static boolean snapshotReady;
	public static Image screenFade;
	public static boolean autoWalk;
	public static DataReader fadeDialog;
	boolean flagY;
	public boolean hintVisible2;
	public static Button currentMap2=null;
	public static String levelName;
	public static boolean battleFlag;
	public static boolean escapeMode;
	private boolean drawStarFlag;
	public static short[][] particlePositions;
	public static byte[] particleSpeeds;
	public static short[] particleStates;
	public static boolean cacheLoaded;
	public static boolean mistFlag;
	public static byte mistLevel;
	public boolean kissActive;
	public static boolean coconutsActive;

	private void updateMonsterAttack(Fighter ene) {
		if (ene.state!=0 && ene.state!=1) {
			if (ene.state==3) {
				// In state 3 the enemy moves 3 pixels per frame toward the player along one axis,
				// x first, and only when more than 50 pixels away on that axis.
				ene.setAction(16);
				// 四方向追踪
				if(ene.posX-player.posX<=-50){
					nudge(ene,3,0,false);
				}else if(ene.posX-player.posX>50){
					nudge(ene,-3,0,false);
				}else if(ene.posY-player.posY<=-50){
					nudge(ene,0,3,false);
				}else if(ene.posY-player.posY>50){
					nudge(ene,0,-3,false);
				}
				// Every third frame of state 3 fires two skills and shakes the screen. stunTime
				// above 50 ends the state after 51 frames.
				if((ene.stunTime)%3==0){
					spawnSkill(ene,80+Collision.random(4));
					spawnSkill(ene,84+Collision.random(4));
					setShake(1,4,2);
				}
				ene.stunTime++;
				if(ene.stunTime>50){
					ene.stunTime=0;
					ene.refresh(true);
				}
			} else if (ene.state!=2 && ene.state==5) {
				busy=true;
			}
		} else {
			// In states 0 and 1, stunTime times the attack cooldown and speed counts frames. The
			// enemy steers toward the player only after 20 frames since speed was last reset.
			ene.stunTime++;
			// The special attack needs the player inside the 200-pixel box, a full attackDelay,
			// and more than 4 normal attacks or kills. attackCount and kills are static, so all
			// enemies share them, and both are reset here.
			if (!ene.isOutOfRange(player.posX, player.posY, 200, 200)
					&& ene.stunTime >= attackDelay && (attackCount > 4 || kills > 4)) {
				ene.setState(3);
				ene.stunTime = 0;
				ene.speed = 0;
				attackCount = 0;
				kills = 0;
				return;
			}
			if(isTargetInRange(ene)){
				ene.setState(2);
				ene.stunTime=0;
				ene.speed=0;
				attackCount++;
			}else if(ene.speed>20){
				steerTowardTarget(ene,player.posX,player.posY, 14);	
			}
			ene.speed++;
		}
	}
	
	private void updateMonsterIdle(Fighter ene) {
		if (ene.state!=0 && ene.state!=1) {
			if (ene.state==3) {
				ene.setAction(16);
				// State 3 ends only once bulletList is empty.
				if(bulletList.size()==0){
					ene.finished=true;
					ene.refresh(true);
				}
			} else if (ene.state!=2 && ene.state==5) {
				busy=true;
			}
		} else {
			ene.stunTime++;
			// Same trigger as in updateMonsterAttack, but more than one normal attack is enough.
			if (!ene.isOutOfRange(player.posX, player.posY, 200, 200)
					&& ene.stunTime >= attackDelay && (attackCount > 1 || kills > 4)) {
				ene.setState(3);
				spawnSkill(ene,90);
				spawnSkill(ene,91);
				ene.stunTime = 0;
				ene.speed = 0;
				attackCount = 0;
				kills = 0;
				return;
			}
			if(isTargetInRange(ene)){
				ene.setState(2);
				ene.stunTime=0;
				ene.speed=0;
				attackCount++;
			}else if(ene.speed>20){
				steerTowardTarget(ene,player.posX,player.posY, 14);	
			}
			ene.speed++;
		}
	}
	
	private void resetMonsterTargets(Fighter ene) {
		cache=null;
		bulletList.removeAllElements();
		effects.removeAllElements();
		player.refresh(true);
	}
	
	//判断目标是否在可以攻击的范围内 条件——必须在同直线上一定区域内，并且必须在角色朝向的方向上
	private boolean isTargetInRange(Fighter ene) {
		// A hit needs the player on the same row (x within hitWidth, vertical midpoints within
		// height/2+2) or in the same column. Facing turns toward the player even when stunTime is
		// below Fighter.gauge and false is returned.
		if (Math.abs(player.posX-ene.posX) < ene.hitWidth
		&& Math.abs(player.posY-player.height/2-(ene.posY-ene.height/2)) <(ene.height/2+2)) {
			// Direction 3 when the enemy's x is less than or equal to the player's, 2 when
			// greater. For columns, less or equal posY gives 1, greater gives 0.
			if(ene.posX-player.posX<=0){
				ene.direction=3;
			}else if(ene.posX-player.posX>0){
				ene.direction=2;
			}
			if (ene.stunTime>=Fighter.gauge) {
				return true;
			}
		} else if(Math.abs(player.posY-player.height/2-(ene.posY-ene.height/2))<ene.hitHeight
		&& Math.abs(player.posX-ene.posX)<(ene.width/2+2)){
			if(ene.posY-player.posY<=0){
				ene.direction=1;
			}else if(ene.posY-player.posY>0){
				ene.direction=0;
			}
			if (ene.stunTime>=Fighter.gauge) {
				return true;
			}
		}
		return false;
	}
	//所有游戏过场都在这里实现
	public void paintSkills(Graphics g) {
		// The step counter advances once per frame in modes 1 and 2, and not while the midlet is
		// paused.
		if(!BeginMidlet.paused){
			switch (mode) {
			case 1:
				handleResetState();
				loadStep++;
				break;
			case 2:
				handleLoadState();
				loadStep++;
				break;
			default:
				break;
			}
		}
		// Once the counter passes 11 it is held at 11, so the bar stays full. Teardown runs then
		// only if load step 11 set resetRequested; handleResetState sets it to false.
		if (loadStep==1) {
			hintIndex = (byte)((hintIndex+1)%hints.length);
		} else if (loadStep>=12) {
			loadStep=11;
			if (resetRequested) {
				Renderer.reset();
				Renderer.clear();
				Enemy.resetAll();
				Fighter.enemyDb=null;
				if (onExit!=null) {
					onExit.dispose(true);
					onExit=null;
				}
				isClear=1;
			}
		}
		drawSkillBar(loadStep);
	}
	
	public static void drawSkillBar(int c) {
		Collision.drawText(hints[hintIndex], 20, GameCanvas.screenHeight/2-GameCanvas.font.stringWidth(hints[hintIndex])*10/GameCanvas.screenWidth-10, GameCanvas.screenWidth-40, 20, 0xffffff);
		int x=13;
		int y=GameCanvas.screenHeight-14;
		int w=GameCanvas.screenWidth-62;
		// The bar fills from the right in 11 steps. With a 240-pixel screen, w is 178 and
		// fillWidth is 16, so at c=11 the clip is 176 wide and w%11 pixels stay unfilled.
		int fillWidth=w/11;
		Renderer.setClip(x+18+w-fillWidth*c,y-14,fillWidth*c,10);
		// This equals w/42. Tiles 0..w/42 overrun w (178 gives 5 tiles, 210 pixels), and the clip
		// trims them.
		int numFilledFullCell=w/42+1-1;
		for (int i=numFilledFullCell;i>=0 ;i--) {
			Renderer.drawRegion(44,x+18+42*i, y-14, 7,0, 42, 9,0,0, 2000);
		}
		Renderer.resetClip();
		// The end cap follows the fill edge but never goes left of x+16.
		Renderer.drawRegion(44,Math.max(x+11+w-fillWidth*c, x+16),y-14,0,0,7,9,0,0,2000);
		Renderer.drawRect((byte) 1,x+19,y-16,w,1,true,0,0xffbdbe,2000);
		Renderer.drawRect((byte) 1,x+19,y-15,w,1,true,0,0x1c1c1c,2000);
		Renderer.drawRect((byte) 1,x+19,y-5,w,1,true,0,0x1c1c1c,2000);
		Renderer.drawRect((byte) 1,x+19,y-4,w,1,true,0,0xffbdbe,2000);
		Renderer.drawImage(43, x, y, 36);
		Renderer.drawTransformed(43, GameCanvas.screenWidth-x, y, 40, 2, 2000);
		if (skillIcon==null) {
			skillIcon=Renderer.loadEffect("skill1", "skill1");
		}
		skillIcon.update();
		skillIcon.draw(x+12,y-14,2000);
		skillIcon.draw(GameCanvas.screenWidth-x-12, y-14, 2000);
	}
	/**
	 * Each call handles one value of loadStep, and steps 1, 5, 7 and 10 read currentMap2 in
	 * sequence, so the reads must keep exactly this order and count. Steps without a case do
	 * nothing, and an IOException only prints a trace and leaves that step half done.
	 */
	private void handleLoadState() {
		try {
			switch (loadStep) {
			case 1:
				onExit=null;
				Renderer.releaseAll();
				Collision.reset();
				if (!eventPending) {
					MenuCanvas.resetState();
				}
				resetFlags();
				resetGame();
				GameCanvas.stopMusic(false);
				if (camera!=null) {
					camera.release();
					camera.current=null;
					camera=null;	
				}
				setShake(0, 2, 0);
				remainingRounds=0;
				autoSave=currentMap2.readBoolean();
				levelName=currentMap2.readUTF();
				// There are two drop tables. Each is a byte count followed by that many id/chance
				// short pairs.
				for (int i = 0; i < dropItemIds.length; i++) {
					dropItemIds[i]=new short[currentMap2.readByte()];
					dropChances[i]=new short[dropItemIds[i].length];
					for (int j = 0; j < dropItemIds[i].length; j++) {
						dropItemIds[i][j]=currentMap2.readShort();
						dropChances[i][j]=currentMap2.readShort();
					}
				}
				loadMap(currentMap2.readUTF());
				break;
			case 3:
				camera=new Camera();
				camera.setScene(this);
				camera.load(levelName);
				camera.loadStep(0);
				camera.loadStep(1);
				break;
			case 4:
				camera.loadStep(2);
				break;
			case 5:
				camera.loadStep(3);
				camera.loadStep(4);
				camera.setViewSize(GameCanvas.screenWidth,GameCanvas.screenHeight);
				minX=currentMap2.readShort();
				minY=currentMap2.readShort();
				maxX=currentMap2.readShort();
				maxY=currentMap2.readShort();
				break;
			case 7:
				if (player==null) {
					createPlayer();
				}
				player.setPosition(currentMap2.readShort(),currentMap2.readShort());
				player.direction=currentMap2.readByte();
				player.altMode=currentMap2.readBoolean();
				player.setAction(4);
				if (!eventPending) {
					loadPlayer(currentMap2);
				}else{
					player.eventValue=currentMap2.readShort();
				}
				player.refresh(true);
				loadActors(currentMap2);
				break;
			case 9:
				loadMapState(currentMap2);
				break;
			case 10:
				busy=true;
				setState(1);
				focusActor((Actor) player);
				optionsPaused=currentMap2.readBoolean();
				active=currentMap2.readBoolean();
				animating=currentMap2.readBoolean();
				MenuCanvas.menuEnabled=currentMap2.readBoolean();
				rebuildSprites(active);
				if (!eventPending) {
					for (int i = 0; i < bufferA.length; i++) {
						bufferA[i]=currentMap2.readByte();
						bufferB[i]=currentMap2.readByte();
					}
					paused=currentMap2.readBoolean();
					dirty=currentMap2.readBoolean();
					ready=currentMap2.readBoolean();
					loaded=currentMap2.readBoolean();
					enemyDisabled=currentMap2.readBoolean();
					if (enemyDisabled) {
					}
					loadInventory(currentMap2);
				}
				// Slots are rebuilt from bufferA and bufferB on every load. When eventPending is
				// set those arrays are not reread, so the slots kept from the previous map are the
				// ones rebuilt.
				for (int i = 0; i < bufferA.length; i++) {
					particles[i]=null;
					switch (bufferA[i]) {
					case 1:
						particles[i] = Enemy.items[4][bufferB[i]];
						break;
					default:
						break;
					}
				}

				setMusicLevel(player.altMode,false);

				MapInfo.caption=currentMap2.readUTF();
				canFire=currentMap2.readBoolean();
				allowAttacks=currentMap2.readBoolean();
				continuanceActive=currentMap2.readBoolean();
				if(continuanceActive){
					continuanceRects=new Vector();
					// Each rectangle is four shorts. The count and the rectangles are present only
					// when the flag above is true.
					byte count=currentMap2.readByte();
					for (int i = 0; i < count; i++) {
						short[] is={currentMap2.readShort(),currentMap2.readShort(),currentMap2.readShort(),currentMap2.readShort()};
						continuanceRects.addElement(is);
					}
				}
				lastMode=currentMap2.readByte();
				camera.setMode(lastMode);
				GameCanvas.playMusic(currentMap2.readUTF(),-1);
				if(currentMap2.readBoolean()){
					setFightState(endDuration);
				}else{
					setFightState(0);
				}
				// The short read here only decides whether setupLayer runs; its arguments come
				// from the current fields.
				if(currentMap2.readShort()>0){
					setupLayer(bossSpawnCount,camY,layerIndex);
				}

				hudX=currentMap2.readShort();
				hudY=currentMap2.readShort();

				eventLog=currentMap2.readUTF();
				fightCount=currentMap2.readByte();

				// The read order is anchorX, countTarget, anchorY, not the field order; keep it.
				anchorX=currentMap2.readShort();
				countTarget=currentMap2.readShort();
				anchorY=currentMap2.readShort();
				// anchorX is a percentage of maxHp: maxHp 400 with anchorX 25 gives hp 100. A
				// positive anchorY is a sprite id in enemies, a negative one is a negated tower
				// type, and 0 skips this.
				if(anchorX>=0&&anchorY!=0){
					if(anchorY>0){
						cursorSprite=(Fighter) findSpriteById(anchorY, enemies);
					}else{
						cursorSprite=findTowerByType(-anchorY);
					}
					if(cursorSprite!=null){
						cursorSprite.hp=(short) (cursorSprite.maxHp*anchorX/100);
					}
				}
				// currentMap2 is closed only when eventPending was false on entry here. The flag
				// itself is then replaced by the value read next.
				if (!eventPending) {
					eventPending=currentMap2.readBoolean();
					canKeyOne = currentMap2.readBoolean();
					canKeyKill= currentMap2.readBoolean();
					shopFree=currentMap2.readBoolean();
										
					bonusOffset=currentMap2.readByte();
					fireX=currentMap2.readShort();
					fireY=currentMap2.readShort();
					curMp=currentMap2.readShort();
					fireHeight=currentMap2.readShort();
					if (bonusOffset>0) {
						addExplosion(null, 10);
					}
					escapeMode=currentMap2.readBoolean();
					autoHeal=currentMap2.readBoolean();
					mistFlag=currentMap2.readBoolean();	
					mistLevel=currentMap2.readByte();
					specialFlag=currentMap2.readBoolean();
					
					coconutsActive=currentMap2.readBoolean();
					if (coconutsActive) {
						initCoconuts();
					}
					MenuCanvas.sceneText=currentMap2.readUTF();
					boundLeft=currentMap2.readShort();
					boundTop=currentMap2.readShort();
					boundRight=currentMap2.readShort();
					boundBottom=currentMap2.readShort();
					killCount=currentMap2.readShort();
					currentMap2.close();
				}
				Renderer.loadImage(114);
				Renderer.loadImage(223);
				Renderer.loadImage(Renderer.currentImageId());
				break;
			case 11:
				resetRequested=true;
				break;
			default:
				break;
			}
		} catch (IOException e) {e.printStackTrace();}
	}
	private void handleResetState() {
		switch (loadStep) {
		case 1:
			Renderer.releaseAll();
			resetFlags();
			resetRequested=false;
			if (!gameOver) {
				eventPending=false;
				Button.open("event");
			}
			player.finished=true;
			busy=false;
			gameState=0;
			gameOver=false;
			resetGame();
			GameCanvas.stopMusic(false);
			if (camera!=null) {
				camera.release();
				camera.current=null;
				camera=null;	
			}
			// Runs after the camera and scene data are dropped, so the following steps allocate
			// into freed memory.
			System.gc();
			break;
		case 2:	
			Renderer.unloadImage(37);
			Renderer.unloadImage(118);
			lastMode=0;
			setShake(0, 2, 0);
			remainingRounds=0;
			endActive=false;
			active=true;
			animating=true;
			MenuCanvas.menuEnabled=true;
			break;
		case 3:
			camera=new Camera();
			camera.setScene(this);
			camera.load(levelName);
			camera.loadStep(0);
			break;
		case 4:
			camera.loadStep(1);
			camera.loadStep(2);
			break;
		case 5:
			camera.loadStep(3);
			camera.loadStep(4);
			camera.setViewSize(GameCanvas.screenWidth,GameCanvas.screenHeight);
			canFire=true;
			// After a reset the movement bounds cover the whole camera map.
			minX=0;
			minY=0;
			maxX=camera.width;
			maxY=camera.height;
			
			if (onExit!=null) {
				onExit.dispose(true);
				onExit=null;
			}
			break;
		case 10:
			if (camera!=null) {
				camera.setMode(lastMode);
			}
			Renderer.loadImage(114);
			Renderer.loadImage(223);
			Renderer.loadImage(Renderer.currentImageId());
			rebuildSprites(active);
			break;
		default:
			break;
		}
	}
	private void resetFlags() {
		specialFlag=false;
		flagY=false;
		battleFlag=false;
		hasFired=false;
		drawStarFlag=false;
		hintVisible2=false;
		escapeMode=false;
		mistFlag=false;
		setQuake(!true, 0, false);
		resetFade();
		releaseSnapshot();
		clearCache();
		clearStars();
		stopCoconuts();
		particlePositions=null;
		particleSpeeds=null;
		particleStates=null;
	}
	
	public static void addEffect(Enemy ex) {
		ex.attach();
		animList.addElement(ex);
		// dirty2 marks that animList changed.
		dirty2=true;
	}
	
	public  void removeEffect(Enemy ex) {
		ex.detach();
		animList.removeElement(ex);
		dirty2=true;
	}
	
	public static void setItemSlot(int k,int type,int code) {
		// An entry may occupy only one slot: a slot already holding the same type and code is
		// cleared first. Only type 1 resolves to an item object; other types keep just the code.
		for (int i = 0; i < bufferA.length; i++) {
			if(bufferA[i]==type&&bufferB[i]==code){
				clearItemSlot(i);
				break;
			}
		}
		bufferA[k]=(byte) type;
		bufferB[k]=(byte) code;
		switch (bufferA[k]) {
		case 1:
			particles[k] = Enemy.items[4][code];
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only bufferA is reset. bufferB keeps its old code, but type 0 makes it ignored.
	 */
	public static void clearItemSlot(int k) {
		bufferA[k]=0;
		particles[k]=null;
	}
	private static void drawItemSlot(int k,int x,int y){
		switch (bufferA[k]) {
		case 1:
			if (particles[k]!=null) {
				particles[k].drawAt(x, y-2);
			}
			break;
		case  2:
			if (MenuCanvas.skillSlots[bufferB[k]] != null) {
				SkillEffect.skillTbSprite.active = 166;
				SkillEffect.skillTbSprite.setAction(MenuCanvas.skillSlots[bufferB[k]].icon);
				SkillEffect.skillTbSprite.draw(x,y,2000);
			}
			break;
		default:
			break;
		}
	}
	
	public void useItemSlot(int i) {
		switch (bufferA[i]) {
		case 1:
			if (particles[i]!=null) {
				if (Enemy.useItem(player,particles[i])) {	//成功使用药片
					// Removes one from the matching stack and frees the slot when the count
					// reaches 0.
					for (int k = 0; k < Enemy.items[4].length; k++) {
						if(Enemy.items[k] != null&&Enemy.items[4][k]==particles[i]){
							Enemy.removeItem(4, k, 1);
							if (particles[i].count<=0) {
								clearItemSlot(i);
							}
							return;
						}
					}
					return;
				}
				// Reached only when Enemy.useItem refuses the item.
				GameCanvas.addDialog("\u8be5\u573a\u666f\u4e0d\u80fd\u4f7f\u7528\u836f\u54c1", 2000, 500);
			}
			break;
		case 2:
			// No skill may start while animating is false, while the player is in state 3, or
			// while activeEffects still holds a skill.
			if (!animating) {
				return;
			}
			SkillEntry sp = MenuCanvas.skillSlots[bufferB[i]];
			if (sp != null && player.state != 3&&activeEffects==null) {
				SkillEffect mf = new SkillEffect(this, player);
				mf.load(sp.name);
				mf.setLevel(sp.level);
				System.out.println("----------   " + sp.name);
				// The MP check applies only when Collision.useMp is set and autoHeal is off. The
				// dialog is queued only if the queue is empty, so repeated presses don't stack
				// messages.
				if (player.currentSp<mf.getCost()&&Collision.useMp&&!autoHeal) {
					if (GameCanvas.dialogQueue.size()==0) {
						GameCanvas.addDialog("\u9b54\u6cd5\u503c\u4e0d\u591f", 2000, 500);
					}
					break;
				}
				activeEffects=mf;
				player.setState(3);
				player.animStep = activeEffects.state;
				if (activeEffects.additive) {
					if (activeEffects.type==11) {
						player.superReady=true;
					}
					addEffect(activeEffects);
				}
				if (activeEffects.xLevel>0) {
					player.startSkill(activeEffects.xLevel);
					setQuake(true, -1728053248, false);
					setObjectsVisible(false);
					busy=false;
				}
				player.cooldown=5;
				player.ready=false;
				// The cost is deducted after the skill has already started.
				if (Collision.useMp) {
					//MP减少
					player.addSp(-mf.getCost());
				}
			}
			break;
		default:
			break;
		}
	}
	public static void createSnapshot() {
		
		// The cache is cleared before allocating the full-screen image. The red fill remains
		// wherever the scene paints nothing.
		GameCanvas.clearImageCache();
		screenFade = null;
		screenFade = Image.createImage(GameCanvas.screenWidth,GameCanvas.screenHeight);
		Graphics gc = screenFade.getGraphics();
		gc.setColor(0xff0000);
		gc.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.mapScene.paint(gc);
		Renderer.paint(gc);
		snapshotReady=true;
	}
	public static void releaseSnapshot() {
		autoWalk=false;
		GameCanvas.clearImageCache();
		screenFade = null;
		snapshotReady = false;
		if (fadeDialog != null) {
			fadeDialog.dispose(true);
			fadeDialog = null;
		}
	}
}
