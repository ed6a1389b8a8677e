/*
 * Runs a full-screen game menu. It has an eight-tab strip whose pages cover stat points,
 * equipment, an item bag, a skill grid, scene text, script-driven notes, save/load/volume/help and
 * a quit list, plus pages opened directly for saving, buying, selling, forging and a region map.
 * The static menuState picks both the input handler that handleInput calls and the paint method
 * that render calls, so an enter method must build the page's panels, slot grids and cursors
 * before either runs. Each handler first serves the layers above the page in order (the choice or
 * number dialog, then the Game banner) and only then its own keys, while a cue or a pending
 * message send blocks page input entirely. requestExit sets menuState to 100, and the next render
 * marks closing and reports exitTarget to the host, while handleScript lets a script session fill
 * the note pages and start a message send whose result update hands back to that session.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Much of the page state is static and so shared by every instance. run serves the message send,
 * and handleScript answers script commands.
 */
public class MenuCanvas extends BaseCanvas implements Runnable, Callback {
   /**
    * Set by render once menuState reaches 100. While true, tick and render do nothing and
    * updateFrame skips input. enterMainMenu and resetState clear it.
    */
   public static boolean closing = false;
   /**
    * Exit code passed as the second argument of host.onSceneFinished when render sees menuState
    * 100. handleNoteBack uses 6, the save, shop and forge pages use 12, the quit banner uses 1,
    * and most other exits use 0.
    */
   public static byte exitTarget;
   /**
    * When false, the save slot pages show a cue instead of opening the save dialog; slot 2 is
    * refused whatever this holds.
    */
   public static boolean canSave = true;
   public static boolean pendingAction = false;
   /**
    * Top-left corner of the screenW by screenH area centred in the view. setScreenSize derives
    * both, and most enter methods add them to their panel and slot positions.
    */
   public static short originX;
   public static short originY;
   /**
    * Size of the logical menu area, used to centre dialogs, cues and full-width panels.
    */
   private static short screenW;
   private static short screenH;
   /**
    * Selected tab of the strip, from 0 to tabCount - 1. The matching handleMenuAction number is
    * cursor + 1, and paintBackdrop lays the tabs out around it.
    */
   private byte cursor;
   private byte tabCount = 8;
   /**
    * True while keys move along the tab strip, false once focus is inside the page. Several
    * painters draw the page's own highlight only when it is false.
    */
   private boolean stripFocused;
   /**
    * True when a page was opened from the tab strip. False when a page was opened directly, as by
    * enterSaveMenu, enterBuyPage, enterSellPage or enterForgeMode. returnToStrip and the back keys
    * behave differently on each path.
    */
   public static boolean openedFromStrip = true;
   /**
    * Page selector read by handleInput and render. 100 means an exit is pending. 101, the start
    * value, has a painter (paintNoteList) but no input handler, and values with no case do nothing
    * in either.
    */
   public static byte menuState = 101;
   public static byte saveMode = 0;
   public static Effect selectedTabSprite;
   public static Effect menuSprite;
   /**
    * Category icon sheet for the strips of the bag, shop, system and forge pages; its frame comes
    * from stripCategories, the slot index, or the slot index plus 6.
    */
   private Effect stripIcons;
   /**
    * Two flags raised while points are moved with the held keys 32800 and 65664 on the stat page;
    * they are cleared together with repeatCount once no handled key is pressed.
    */
   private boolean[] dirHeld;
   /**
    * Slot positions, one array per row of slots. Row 0 is a strip in screen coordinates on the
    * bag, system, shop and save pages, but panel-relative on the skill and stat pages. Row 1 is an
    * item grid relative to a panel. Each enter method rebuilds both, and resetState drops them.
    */
   private short[][] slotX;
   private short[][] slotY;
   /**
    * Icon frame for each shop strip slot: the category digit on the buy page, the inventory row
    * number on the sell page.
    */
   private byte[] stripCategories;
   /**
    * Rectangles of the current page's panels. Every enter method rebuilds them and shifts them by
    * originX and originY, and painters animate some entries in place, so they are working state of
    * one page.
    */
   private static short[] panelX;
   private static short[] panelY;
   private static short[] panelW;
   private static short[] panelH;
   /**
    * Offsets of the stat rows inside the stat and equipment panels; the row index decides which
    * panel the row is drawn on.
    */
   private short[] iconX;
   private short[] iconY;
   /**
    * Slide-in state. Painters step panelX or panelY by the speed toward the target, then shrink
    * the speed by 1 per frame with a floor of 2: from 22 it runs 21, 20 ... 4, 3, then 2 for good.
    */
   private short[] speedX;
   private short[] speedY;
   private short[] targetX;
   private short[] targetY;
   /**
    * On the forge level step, the item's level before any preview. Previewed levels above it set
    * the cost, and back restores it.
    */
   public byte minLevel;
   public short pendingPoints;
   /**
    * Array reused by several pages: three stat increments on the stat page, seven entries on the
    * equipment page where the last is the applyEquipPreview flag, and a five-entry reset in the
    * item grid.
    */
   public short[] pendingStats;
   /**
    * Cursor whose meaning depends on the page: the grid cell on item pages, the equipment slot,
    * the skill cell, the stat, or the system section.
    */
   private short selIndex;
   /**
    * Second cursor: the category row on item pages, the slot on save and system pages, the socket
    * or grid cell on the forge page, and the list cell on the equipment page.
    */
   private short selRow;
   /**
    * Cursor and scroll offset of the forge page's gem row; the gem under the cursor is
    * Enemy.inventory[5][gemCursor + gemOffset].
    */
   private short gemCursor;
   /**
    * Focus depth inside a page. Item pages use 0 for the category strip, 1 for the grid, 2 for the
    * description and 3 for a shop's category strip. The forge page keeps its mode in the units
    * digit and its depth in the tens, so paintForge reads subState % 10.
    */
   private byte subState;
   /**
    * Scroll position of item grids. On grid pages it is the first visible row (cells start at
    * columns * pageIndex). On the equipment list and the forge inlay strip it is an item offset
    * added straight to the cell.
    */
   private byte pageIndex = 0;
   private byte gemOffset = 0;
   /**
    * First note row shown in the list window.
    */
   private byte scrollOffset;
   /**
    * The grid has 6 columns. visibleRows is set by the shop and forge pages (2) and by the note
    * list (5).
    */
   private byte columns = 6;
   private byte visibleRows = 3;
   /**
    * Item under the cursor. The paint methods assign it each frame from the grid they draw, and
    * the handlers act on the value left by the last frame, so a cursor move reaches the handlers
    * only after a repaint.
    */
   private Enemy selectedItem;
   /**
    * Scrolling-text state. It is static, so one marquee runs at a time, and drawMarquee resets it
    * whenever a different text arrives.
    */
   private static short marqueeX;
   private static short marqueeWidth;
   private static byte marqueeDelay;
   private static String marqueeText;
   private static byte blinkTick;
   public static String helpText = "按键控制/n移动：/n方向键上、下、左、右或数字键2、4、6、8/n选定或攻击：/n确定键或数字键5/n游戏菜单：/n左软键/n系统菜单：/n右软键";
   /**
    * Tag saying what the open dialog confirms. Each handler gives it its own meaning, but 100
    * always marks the number dialog of openNumberDialog.
    */
   public static short dialogAction;
   public static boolean dialogOpen;
   /**
    * True while the dialog lists hotkeyNames instead of dialogLabels; setDialogItems clears it and
    * openNumberDialog sets it.
    */
   private static boolean numberMode;
   /**
    * Group and index captured by openNumberDialog. When the number dialog is confirmed they go to
    * GameScene.setItemSlot with the chosen row; group 1 comes from the bag, 2 from the skill grid.
    */
   private static byte hotkeyType;
   private static byte hotkeyCode;
   /**
    * Rows of the number dialog; their count sets that dialog's height.
    */
   public static String[] hotkeyNames = new String[]{"1", "3", "7", "9"};
   /**
    * Labels shown by the choice dialog. dialogItems holds indexes into this array, so {5, 1} shows
    * entries 5 and 1. Handlers act on the row position in menuCursor, not on the label.
    */
   static String[] dialogLabels = new String[]{"装备", "取消", "使用", "说明", "销毁", "存档", "读档", "新游戏", "购买", "出售", "合成", "升级", "镶嵌", "快捷键", "确定"};
   /**
    * Selected row of the open dialog. It is reused as the selected option of an open note and
    * returned by the getNoteSelect command.
    */
   public static byte menuCursor;
   /**
    * Label indexes of the open dialog, or a plain array sized to hotkeyNames in number mode.
    */
   private static int[] dialogItems;
   /**
    * Dialog box as centre x, top y, width and height.
    */
   private static short[] dialogRect = new short[4];
   private Fighter playerData;
   private static Game uiRoot;
   /**
    * Buy page goods, one array per category, each padded with nulls to whole grid rows.
    */
   private Enemy[][] shopGoods;
   /**
    * Text of the cue box. setCueText sets it and shows the box, and render draws it over every
    * page.
    */
   private static String cueText;
   public static boolean cueShowing;
   /**
    * Cleared by resetState and by handleNoteBack once it has returned to the strip.
    */
   public boolean actionDone;
   /**
    * Save deferred to the next handleInput call. That call runs it ahead of the cue check, clears
    * the flag and replaces the in-progress cue with the success cue; the slot used is selRow at
    * that moment.
    */
   private boolean saveRequested;
   public static boolean clearPending;
   /**
    * Two points near the bottom of the menu area, 156 px apart, computed by setScreenSize.
    */
   public static short[][] buttonPos;
   /**
    * Columns of the skill grid; with 15 nodes that makes 5 rows.
    */
   public byte gridCols = 3;
   /**
    * Skill grid built by loadSkillTable: 15 cells, null where a cell is empty. The index is also
    * the grid position.
    */
   public static SkillNode[] skillNodes;
   /**
    * Repeat counter for held keys. A held direction acts on the first call, waits while the count
    * runs from 2 to 9, then acts on every call from the tenth on.
    */
   public byte repeatCount;
   /**
    * Set by the blackWhite script command. The next prepare then snapshots the scene, caches a
    * gray copy and removes the map layer, which switches render to its other background branch.
    */
   boolean grayscale;
   /**
    * One row per region; each row is a grid of mapColumns[row] columns, and an empty string means
    * no cell. Lengths must match mapExits row by row: 16, 20 and 36 cells, giving 4, 4 and 6 grid
    * rows.
    */
   static String[][] mapNames = {{"", "\u6768\u4e49\u5bb6", "\u96ea\u513f\u5bb6", "", "\u9b3c\u7634\u5c71\u9876",
         "\u6e05\u98ce\u57ce\u9547", "\u6e05\u98ce\u57ce\u9547\u4e1c\u90ca", "", "\u9b3c\u7634\u5c71\u8170",
         "\u6e05\u98ce\u57ce\u9547\u5357\u90ca", "\u4ed9\u6c34\u5c71\u8170", "\u4ed9\u6c34\u5c71\u9876", "", "", "",
         "\u4ed9\u6c34\u6f6d"},
         {"\u4e07\u5996\u8c37", "", "", "", "", "\u55dc\u8840\u5730\u7262\u4e2d\u5c42", "\u6751\u957f\u5bb6",
         "\u96ea\u513f\u5bb6", "", "\u5999\u5723\u5c71\u9876", "\u55dc\u8840\u5730\u7262\u5916\u5c42",
         "\u5fd8\u5fe7\u6751", "\u5fd8\u5fe7\u6751\u4e1c", "\u5999\u5723\u5c71\u811a\u4e0b", "\u5999\u5723\u5c71",
         "\u4e07\u5996\u8c37\u5916", "\u5fd8\u5fe7\u6751\u5916", "\u906e\u9f99\u5c71\u4e0b",
         "\u906e\u9f99\u5c71\u9876", ""},
         {"\u5e94\u51e4\u9601", "\u4eac\u90fd\u5e9c\u8859\u5ba4\u5185", "\u86a9\u5c24\u708e\u6d1e\u5185\u7a74", "",
         "", "", "", "\u4eac\u90fd\u5e9c\u8859", "\u86a9\u5c24\u708e\u6d1e\u5916\u7a74",
         "\u6df1\u6e0a\u6d1e\u5916\u7a74", "\u6df1\u6e0a\u6d1e\u4e2d\u7a74", "\u6df1\u6e0a\u6d1e\u5185\u7a74", "",
         "\u4eac\u90fd\u5723\u57df", "\u7eff\u53f6\u6cbc\u6cfd", "\u5165\u9b54\u8c37", "", "", "",
         "\u8352\u91ce\u5e73\u539f", "", "", "", "", "", "\u5e7d\u51a5\u8c37\u5916", "", "", "", "", "",
         "\u5e7d\u51a5\u8c37\u5185", "", "", "", ""}};
   /**
    * Exit codes per cell, in the same order as mapNames. The decimal digits of each value pick the
    * arrows paintMap draws, and 0 draws none.
    */
   static short[][] mapExits = {{0, 2, 2, 0, 2, 24, 0, 0, 4, 4, 4, 2, 0, 0, 0, 0},
         {2, 0, 0, 0, 0, 2, 2, 2, 0, 2, 2, 24, 4, 4, 0, 4, 4, 4, 0, 0},
         {4, 2, 2, 0, 0, 0, 0, 2, 2, 24, 4, 0, 0, 24, 4, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0}};
   /**
    * Column counts of the three regions; each divides its row length in mapExits exactly.
    */
   static byte[] mapColumns = {4, 5, 6};
   /**
    * Size in pixels of one map cell; paintMap draws a 40 by 35 box at each cell's top-left.
    */
   byte cellW = 62;
   byte cellH = 54;
   /**
    * With cellW 62 and cellH 54 the box starts at 238 x 214; openMapView recomputes both from the
    * region's grid.
    */
   short mapBoxW = (short)(52 + cellW * 3);
   short mapBoxH = (short)(52 + cellH * 3);
   /**
    * Visible map area; openMapView resets it to the screen width minus 20 by the screen height
    * minus 155.
    */
   short mapViewW = (short)(Game.screenWidth - 10);
   short mapViewH = 165;
   /**
    * Map scroll offset in pixels, set by openMapView and moved 10 px per call by handleMapInput.
    */
   short scrollX = 0;
   short scrollY = 0;
   /**
    * Name of the destination map. locateMapCells stores the target it is given here, and
    * openMapView passes this value back in.
    */
   public static String targetMapName = "";
   /**
    * Cells of the current and target maps within curRegion's row, or -1 before locateMapCells
    * finds them. curRegion is the region row that holds the target. curCell keeps its old value
    * when the current map is not in the rows scanned.
    */
   static byte curCell = -1;
   static byte targetCell = -1;
   static byte curRegion = -1;
   /**
    * Player body sprite for the portrait, loaded by loadActorSprites; its palette is copied onto
    * newly equipped weapon sprites.
    */
   Effect actorSprite;
   /**
    * Shared sprite array whose size depends on the loader that ran last: 2 from loadActorSprites,
    * 4 from loadEquipSprites, 8 from the forge inlay mode. Each painter indexes it on the
    * assumption that its own loader filled it.
    */
   static Effect[] weaponSprites;
   /**
    * Corner image and border colours for drawHighlightFrame; setFrameStyle switches between the
    * two styles.
    */
   static short frameSprite = 190;
   static int[] bandColors = {4869450, 15722479, 10790564};
   /**
    * Id of the note last opened. getSelect returns it, and setNoteInfo copies it into noteState.
    */
   public static byte selectedNote = 0;
   /**
    * Note id of each noteList row, in display order.
    */
   public static byte[] optionIds;
   /**
    * -1 while the note list is shown; otherwise the id of the open note, which picks its layout
    * and its message code.
    */
   public static byte noteState = -1;
   /**
    * Where back leads from an open note: 6 returns to the list, -1 ends the script session and
    * exits, and any other value becomes menuState.
    */
   public static byte returnState = 0;
   /**
    * Script session that opened the current note. Its done flag is held false until handleNoteBack
    * finishes it.
    */
   public static DataReader noteSession;
   /**
    * Row texts shared by the note list and the quit list; showMenuItems and setNoteOption both
    * replace the contents.
    */
   static Vector noteList = new Vector();
   /**
    * Session running the message script. sendSmsNote loads it on first use, and the sendSms
    * command swaps in the calling session.
    */
   public static DataReader smsSession;
   public static boolean reviveFlag;
   /**
    * Row cursor shared by the note list, the quit list and the title page.
    */
   private static byte cursorIndex;
   /**
    * Copies bought or sold per confirm, set back to 1 whenever the trade dialog closes.
    */
   public byte quantity;
   /**
    * Four items built by loadEquipSprites for the fusion strip and the weapon preview note.
    */
   static Enemy[] sampleWeapons;
   private String smsAddress;
   private String smsPayload;
   /**
    * Script toggle; when false, paintNotePage draws nothing.
    */
   public static boolean drawNotes = true;
   /**
    * Set by openNoteAt so the next enterNoteList keeps the opened note instead of resetting to the
    * list. enterNoteList clears it again after one use.
    */
   static boolean keepState;
   /**
    * True from the sendSms command until update hands the result to the session. While smsResult
    * is still -1, handleInput ignores every key.
    */
   public static boolean smsPending;
   /**
    * Raised by the returnSend command; update then runs the main label once and lowers it.
    */
   public boolean returnSent;
   /**
    * Options and descriptions of the open note, split on '|' by setNoteInfo or updateInfo.
    */
   public String[] noteOptions;
   public String[] noteDescriptions;
   /**
    * Money digit per option, filled by setNoteInfo; readNoteMoney picks one.
    */
   public byte[] noteMoneyValues;
   /**
    * -1 while a send is pending, 1 on success, 0 on failure; update turns it into the session's
    * boolean result.
    */
   public byte smsResult = -1;
   public static Thread smsThread;

   /**
    * The static uiRoot is overwritten by each construction, so the last instance built sets it for
    * all.
    */
   public MenuCanvas(int width, int height, Game uiRoot) {
      super(width, height);
      MenuCanvas.uiRoot = uiRoot;
   }

   /**
    * Must run before any enter method, since they all add originX and originY. Example: a 240 by
    * 320 view with a 240 by 300 area gives origin (0, 10) and buttonPos (0, 290) and (156, 290).
    */
   public void setScreenSize(int w, int h) {
      screenW = (short)w;
      screenH = (short)h;
      originX = (short)((this.viewWidth - w) / 2);
      originY = (short)((this.viewHeight - h) / 2);
      buttonPos = new short[][]{{originX, (short)(originY + screenH - 20)}, {(short)(originX + 156), (short)(originY + screenH - 20)}};
   }

   /**
    * Puts the cursor on the first tab with the strip focused, leaving menuState as it was.
    * playerData is read here from GameScene.player, and the stat, equipment and skill handlers use
    * it, so this must run before them.
    */
   public void enterMainMenu() {
      this.playerData = GameScene.player;
      this.cursor = 0;
      Enemy.compact();
      this.stripFocused = true;
      this.setGameState(0);
      closing = false;
   }

   /**
    * Must run before any painter: paintBackdrop uses both tab sheets, and the bag, shop, system
    * and forge painters use stripIcons.
    */
   public void loadSprites() {
      this.stripIcons = ResourceLoader.loadSprite("/ui/wtb.sprite", "/ui/wtb.png");
      selectedTabSprite = ResourceLoader.loadSprite("/ui/menu.sprite", "/ui/menu.png");
      menuSprite = ResourceLoader.loadSprite("/ui/menu2.sprite", "/ui/menu2.png");
   }

   /**
    * Input runs only after prepare has set readyState to 1, and only while GameScene.controlEnabled holds.
    */
   public void updateFrame() {
      if (!closing && this.readyState == 1) {
         if (!GameScene.controlEnabled) {
            return;
         }

         this.handleInput();
      }

   }

   public void handleInput() {
      // While a message send is pending every key is ignored, including the one that closes a cue.
      if (smsPending && this.smsResult == -1) {
         return;
      }

      // The deferred save runs even while a cue is showing, because this check comes before the
      // cue test.
      if (this.saveRequested) {
         GameScene.saveSlot(this.selRow);
         this.saveRequested = false;
         setCueText("存档成功");
         return;
      }

      // Page input runs only with no cue and no Game dialog, and readyState 1 is the only state
      // with a handler.
      if (!cueShowing && !Game.dialogActive) {
         switch(this.readyState) {
         case 1:
            // The strip takes the keys only for pages opened from it; a page opened directly never
            // gets strip focus.
            if (this.stripFocused && openedFromStrip) {
               // The cursor wraps over 0..tabCount-1, and each move opens that page at once.
               // Actions are 1-based: going back from 0 lands on 7 and opens action 8.
               if (Game.consumeKey(32800)) {
                  --this.cursor;
                  if (this.cursor < 0) {
                     this.cursor = (byte)(this.tabCount - 1);
                  }

                  this.handleMenuAction(this.cursor + 1);
               } else if (Game.consumeKey(65664)) {
                  ++this.cursor;
                  if (this.cursor >= this.tabCount) {
                     this.cursor = 0;
                  }

                  this.handleMenuAction(this.cursor + 1);
               } else if (Game.consumeKey(524288)) {
                  this.requestExit(0);
               } else if (Game.consumeKey(148032)) {
                  this.stripFocused = false;
                  cursorIndex = 0;
                  this.subState = 0;
                  this.selIndex = 0;
                  this.selRow = 0;
               }

               return;
            }

            // Pages 12 and 13 share one handler. Any other value, including 100 and 101, falls to
            // the default and ignores keys.
            switch(menuState) {
            case 1:
               this.handleStatsInput();
               break;
            case 2:
               this.handleEquipInput();
               break;
            case 3:
               this.handleBagInput();
               break;
            case 4:
               this.handleSkillInput();
               break;
            case 5:
               this.handleTitleInput();
               break;
            case 6:
               this.handleNoteInput();
               break;
            case 7:
               this.handleSystemInput();
               break;
            case 8:
               this.handleQuitConfirm();
               break;
            case 10:
               this.handleSaveInput();
               break;
            case 12:
            case 13:
               this.handleTradeInput();
               break;
            case 14:
               this.handleForgeInput();
               break;
            case 15:
               this.handleMapInput();
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }

         return;
      }

      // With a cue up, key 393280 dismisses it; nothing reaches the page until then.
      if (cueShowing && Game.consumeKey(393280)) {
         cueShowing = false;
      }
   }

   /**
    * Uses hasKey rather than consumeKey for the four scroll keys, so scrolling repeats on every
    * call while a key is held, 10 px a step. Forward scrolling goes on while the rest of the box
    * is larger than the view, so it can pass the edge by up to 9 px: a box height of 216 with a
    * 165 view stops at 60. Scrolling back stops once the offset reaches 0 or below, so a start of
    * 26 ends at -4.
    */
   private void handleMapInput() {
      if (Game.hasKey(8200)) {
         if (this.scrollY > 0) {
            this.scrollY -= 10;
         }
      } else if (Game.hasKey(16896)) {
         if (this.mapBoxH - this.scrollY > this.mapViewH) {
            this.scrollY += 10;
         }
      } else if (Game.hasKey(32800)) {
         if (this.scrollX > 0) {
            this.scrollX -= 10;
         }
      } else if (Game.hasKey(65664)) {
         if (this.mapBoxW - this.scrollX > this.mapViewW) {
            this.scrollX += 10;
         }
      } else if (Game.consumeKey(524288) || Game.consumeKey(2)) {
         this.requestExit(0);
      }

   }

   /**
    * Three slot rows, and slot 2 is refused with a cue. Confirming an empty slot starts the
    * deferred save at once, while a used slot asks through banner 0 first. Key 8200 clamps at slot
    * 0 but key 16896 wraps from slot 2 back to 0, and back leaves with exit code 12.
    */
   private void handleSaveInput() {
      if (dialogOpen) {
         handleDialogCursor();
         if (Game.consumeKey(131136)) {
            // Row 0 of the two-row dialog {5, 1} confirms; row 1 only closes it.
            if (menuCursor == 0) {
               if (GameScene.slotCaptions[this.selRow].equals("")) {
                  setCueText("存档中...");
                  this.saveRequested = true;
               } else {
                  Game.showBanner("是否覆盖存档", 0);
               }
            }

            setDialogItems(null, 0);
         } else if (Game.consumeKey(524288)) {
            setDialogItems(null, 0);
         }
      } else if (Game.bannerActive) {
         // Either key 262144 or key 131136 accepts the banner.
         if (!Game.consumeKey(262144) && !Game.consumeKey(131136)) {
            if (Game.consumeKey(524288)) {
               Game.hideBanner(false);
            }
         } else {
            setCueText("存档中...");
            this.saveRequested = true;
            Game.hideBanner(false);
         }
      } else if (Game.consumeKey(8200)) {
         --this.selRow;
         if (this.selRow < 0) {
            this.selRow = 0;
         }
      } else if (Game.consumeKey(16896)) {
         ++this.selRow;
         if (this.selRow > 2) {
            this.selRow = 0;
         }
      } else if (!Game.consumeKey(262144) && !Game.consumeKey(131136)) {
         if (Game.consumeKey(524288)) {
            this.requestExit(12);
         }
      } else if (this.selRow == 2) {
         setCueText("此为自动存档");
      } else if (canSave) {
         setDialogItems(new int[]{5, 1}, 1);
      } else {
         setCueText("当前不可存档");
      }

   }

   /**
    * Serves the three forge modes set by enterForgeMode: 0 fuses sample weapons, 1 previews and
    * pays for item levels, 2 sets gems into an item's two sockets. subState moves from the strip
    * (0 to 2) into the item grid (11) or the socket list (12), then into the level preview (21) or
    * the gem row (22). Back steps down one level each time.
    */
   private void handleForgeInput() {
      if (dialogOpen) {
         handleDialogCursor();
         if (Game.consumeKey(131136)) {
            if (menuCursor == 0) {
               // dialogAction names the flow that opened this dialog: 0 fuses from the strip, 1
               // pays from the level preview, 2 inlays from the socket list.
               if (dialogAction == 0) {
                  if (Enemy.money >= Enemy.fuseCost) {
                     // checkSet looks at the set matching this item's last id digit. Only result 2
                     // reaches the confirm banner; 0 and 1 give refusal cues.
                     int result = Enemy.checkSet(this.selectedItem.itemId % 10);
                     if (result == 0) {
                        setCueText("此属性武器未收集全,不能合成");
                     } else if (result == 1) {
                        setCueText("此属性武器等级未升满,不能合成");
                     } else if (result == 2) {
                        Game.showBanner("合成该神器的材料合成后将销毁,是否合成", 2);
                     }
                  } else {
                     setCueText("金钱不足");
                  }
               } else if (dialogAction == 1) {
                  // The price covers every previewed level: upgradeCost 100 with level 5 over
                  // minLevel 3 costs 200.
                  int cost = Enemy.upgradeCost * (this.selectedItem.level - this.minLevel);
                  if (Enemy.money >= cost) {
                     Game.showBanner((new StringBuffer()).append("是否花费").append(cost).append("升级该装备？").toString(), 1);
                  } else {
                     setCueText("金钱不足");
                  }
               } else if (dialogAction == 2) {
                  // Confirming the inlay dialog moves focus to the gem row, starting at its first
                  // visible cell.
                  this.subState = 22;
                  this.gemCursor = 0;
               }
            }

            setDialogItems(null, 0);
         } else if (Game.consumeKey(524288)) {
            setDialogItems(null, 0);
         }
      } else if (Game.bannerActive) {
         if (!Game.consumeKey(262144) && !Game.consumeKey(131136)) {
            if (Game.consumeKey(524288)) {
               Game.hideBanner(false);
            }
         } else {
            // bannerAlign is the id given to showBanner here: 0 sets a gem, 1 pays for levels, 2
            // fuses.
            if (Game.bannerAlign == 0) {
               // The gem goes into socket selRow, and one copy leaves gem row 5 of the inventory
               // at gemCursor + gemOffset.
               Enemy.insertGem(this.selectedItem, this.selRow, Enemy.inventory[5][this.gemCursor + this.gemOffset]);
               Enemy.removeItem(5, this.gemCursor + this.gemOffset, 1);
               this.subState = 12;
               setCueText("镶嵌成功");
            } else if (Game.bannerAlign == 1) {
               byte level = this.selectedItem.level;

               // Replays each level from minLevel up to the previewed one and charges upgradeCost
               // per level; going from 3 to 5 makes two charges.
               for(int lv = this.minLevel; lv < level; ++lv) {
                  this.selectedItem.changeLevel(lv);
                  Enemy.addMoney(-Enemy.upgradeCost);
               }

               Game.addDialog((new StringBuffer()).append(this.selectedItem.name).append("提升到").append(this.selectedItem.level).append("级").toString(), 2000, 500);
               // Raising minLevel to the paid level keeps a later back key from rolling the item
               // back.
               this.minLevel = this.selectedItem.level;
            } else if (Game.bannerAlign == 2) {
               // Fusing removes the set for this digit, adds the sample item and charges fuseCost;
               // money was checked before the banner opened.
               Enemy.removeSet(this.selectedItem.itemId % 10);
               Enemy.addItem(this.selectedItem, 1);
               Enemy.addMoney(-Enemy.fuseCost);
               setCueText("神器武器合成成功");
            }

            Game.hideBanner(false);
         }
      } else if (Game.consumeKey(8200)) {
         // Key 8200 moves to socket 0 in the socket list, leaves the gem row, or moves the grid up
         // a row, leaving the grid for the strip from its top row.
         if (this.subState == 12) {
            if (this.selRow > 0) {
               --this.selRow;
            }
         } else if (this.subState == 22) {
            this.gemCursor = 0;
            this.subState = 12;
         } else if (this.subState == 11) {
            if (this.selRow < this.columns) {
               this.subState = 1;
            } else {
               this.selRow -= this.columns;
               // Stepping above the first visible row scrolls the grid back one row.
               if (this.selRow < this.pageIndex * this.columns) {
                  --this.pageIndex;
               }
            }
         }
      } else if (Game.consumeKey(16896)) {
         if (this.subState == 12) {
            if (this.selRow < 1) {
               ++this.selRow;
            }
         } else if (this.subState == 1) {
            this.subState = 11;
            this.selRow = 0;
         } else if (this.subState == 11) {
            // Moving down past the last cell jumps to the top of the next column. With capacity
            // 24, cell 20 gives 26, so the cursor lands on 26 % 6 + 1 = 3 on page 0. From the last
            // column (cell 23 gives 29, and 5 + 1 = 6) it stays on the last cell.
            this.selRow += this.columns;
            int last = Enemy.capacity - 1;
            if (this.selRow > last) {
               this.selRow = (short)(this.selRow % this.columns + 1);
               if (this.selRow > this.columns - 1) {
                  this.selRow = (short)last;
               } else {
                  this.pageIndex = 0;
               }
            } else if (this.selRow >= (this.visibleRows + this.pageIndex) * this.columns) {
               ++this.pageIndex;
            }
         }
      } else if (Game.consumeKey(32800)) {
         // Keys 32800 and 65664 move along the strip while subState is 0 to 2. In the inlay mode,
         // running past either end shifts pageIndex, which offsets the weapons shown in the strip.
         if (this.subState <= 2) {
            --this.selIndex;
            if (this.selIndex < 0) {
               if (this.subState == 2 && this.pageIndex > 0) {
                  --this.pageIndex;
               }

               this.selIndex = 0;
            }
         } else if (this.subState == 22) {
            // The gem row scrolls by gemOffset at either end instead of wrapping.
            --this.gemCursor;
            if (this.gemCursor < 0) {
               if (this.gemOffset > 0) {
                  --this.gemOffset;
               }

               this.gemCursor = 0;
            }
         } else if (this.subState == 11) {
            --this.selRow;
            if (this.selRow < 0) {
               this.selRow = 0;
            } else if (this.selRow < this.pageIndex * this.columns && this.selRow % this.columns == this.columns - 1) {
               --this.pageIndex;
            }
         } else if (this.subState == 21 && this.selectedItem.level > this.minLevel) {
            this.selectedItem.level--;
            this.selectedItem.applyLevel(this.selectedItem.level - 1);
         }
      } else if (Game.consumeKey(65664)) {
         if (this.subState <= 2) {
            ++this.selIndex;
            if (this.selIndex > this.slotX[0].length - 1) {
               if (this.subState == 2 && this.pageIndex < Enemy.capacity - 5) {
                  ++this.pageIndex;
               }

               this.selIndex = (short)(this.slotX[0].length - 1);
            }
         } else if (this.subState == 22) {
            ++this.gemCursor;
            if (this.gemCursor > this.slotX[1].length - 1) {
               if (this.gemOffset < Enemy.capacity - 5) {
                  ++this.gemOffset;
               }

               this.gemCursor = (short)(this.slotX[1].length - 1);
            }
         } else if (this.subState == 11) {
            int last = Enemy.capacity - 1;
            ++this.selRow;
            if (this.selRow > last) {
               this.selRow = (short)last;
            } else if (this.selRow >= (this.visibleRows + this.pageIndex) * this.columns && this.selRow % this.columns == 0) {
               ++this.pageIndex;
            }
         } else if (this.subState == 21 && this.selectedItem.level < 9) {
            this.selectedItem.applyLevel(this.selectedItem.level);
            this.selectedItem.level++;
         }
      } else if (Game.consumeKey(393280)) {
         // The select key opens the fuse dialog from the strip, moves from strip to grid or socket
         // list, starts a level preview (remembering the item's level), opens the inlay dialog, or
         // asks to set the hovered gem.
         if (this.subState == 0) {
            setDialogItems(new int[]{10, 1}, 0);
         } else if (this.subState == 1) {
            this.subState = 11;
            this.selRow = 0;
         } else if (this.subState == 11) {
            if (this.selectedItem != null) {
               this.subState = 21;
               this.minLevel = this.selectedItem.level;
            }
         } else if (this.subState == 2) {
            if (this.selectedItem != null) {
               this.subState = 12;
               this.selRow = 0;
            }
         } else if (this.subState == 12) {
            if (this.selectedItem != null) {
               setDialogItems(new int[]{12, 1}, 2);
            }
         } else if (this.subState == 22) {
            // Only a cell holding a gem asks, and the banner wording differs when the socket
            // already has one.
            if (Enemy.inventory[5][this.gemCursor + this.gemOffset] != null) {
               if (this.selectedItem.gems[this.selRow] == 0) {
                  Game.showBanner("是否镶嵌宝石到该装备上？", 0);
               } else {
                  Game.showBanner("位置已有宝石,是否镶嵌替换当前宝石（以前宝石将会消失）？", 0);
               }
            }
         } else if (this.subState == 21 && this.selectedItem.level > this.minLevel) {
            // A preview above minLevel opens the pay dialog with dialogAction 1.
            setDialogItems(new int[]{11, 1}, 1);
         }
      } else if (Game.consumeKey(524288)) {
         // Back from the level preview drops any unpaid levels and restores the item to minLevel.
         if (this.subState <= 2) {
            this.requestExit(12);
         } else if (this.subState == 11) {
            this.subState = 1;
         } else if (this.subState == 12) {
            this.subState = 2;
         } else if (this.subState == 22) {
            this.subState = 12;
         } else if (this.subState == 21) {
            this.subState = 11;
            if (this.selectedItem.level > this.minLevel) {
               this.selectedItem.level = this.minLevel;
               this.selectedItem.applyLevel(this.minLevel - 1);
            }
         }
      }

   }

   /**
    * Handles the three-row list from showQuitOptions. cursorIndex doubles as the banner id, so
    * the row order must stay: 0 resume, 1 banner 1 then exit target 1, 2 banner 2 then quit.
    */
   private void handleQuitConfirm() {
      if (Game.bannerActive) {
         if (!Game.consumeKey(262144) && !Game.consumeKey(131136)) {
            if (Game.consumeKey(524288)) {
               Game.hideBanner(false);
            }
         } else {
            // Banner 1 leaves with exit code 1, and banner 2 quits the application.
            if (Game.bannerAlign == 1) {
               this.requestExit(1);
            } else if (Game.bannerAlign == 2) {
               BeginMidlet.quit();
            }

            Game.hideBanner(false);
         }
      } else {
         // Up from the first row returns to the strip instead of wrapping.
         this.moveListCursor(true);
         if (!Game.consumeKey(262144) && !Game.consumeKey(131136)) {
            if (Game.consumeKey(524288)) {
               this.returnToStrip();
            }
         } else if (cursorIndex == 0) {
            this.requestExit(0);
         } else if (cursorIndex == 1) {
            Game.showBanner("是否返回主菜单？", cursorIndex);
         } else if (cursorIndex == 2) {
            Game.showBanner("是否退出游戏？", cursorIndex);
         }

      }
   }

   /**
    * Moves over the 3-column skill grid, skipping empty cells. A dialog per skill offers upgrade,
    * description and, for the first two columns, a hotkey row. subState 2 shows the description
    * box until select or back.
    */
   private void handleSkillInput() {
      if (dialogOpen) {
         handleDialogCursor();
         if (Game.consumeKey(131136)) {
            if (dialogAction == 100) {
               // Number dialog confirm: menuCursor is the hotkey row that receives this skill.
               GameScene.setItemSlot(menuCursor, hotkeyType, hotkeyCode);
            } else if (menuCursor == 0) {
               // Every node listed for this one in loadSkillTable must reach SkillEffect.prerequisiteLevel
               // first; the first one short of it is named in the cue.
               if (skillNodes[this.selIndex].prerequisites != null) {
                  for(int i = 0; i < skillNodes[this.selIndex].prerequisites.length; ++i) {
                     if (skillNodes[this.selIndex].prerequisites[i].level < SkillEffect.prerequisiteLevel) {
                        setCueText((new StringBuffer()).append(skillNodes[this.selIndex].prerequisites[i].skillName).append("需学习到").append(SkillEffect.prerequisiteLevel).append("级").toString());
                        return;
                     }
                  }
               }

               // After the prerequisites come the player level, the level cap and the free points,
               // checked in that order, each with its own cue.
               if (this.playerData.level >= skillNodes[this.selIndex].requiredLevel) {
                  if (skillNodes[this.selIndex].level == SkillEffect.maxLevel) {
                     setCueText("技能等级已满");
                  } else if (this.playerData.skillPoints > 0) {
                     Game.showBanner("是否升级技能?", 0);
                  } else {
                     setCueText("技能点数不足");
                  }
               } else {
                  setCueText("未达到该技能学习等级");
               }
            } else if (menuCursor == 1) {
               // The description row switches the page to the description box.
               this.subState = 2;
            } else if (menuCursor == 2 && dialogAction == 0) {
               if (skillNodes[this.selIndex].level > 0) {
                  // Only a learned skill can go to a hotkey. The dialog is reopened in number
                  // mode, hence the return that skips the close below.
                  this.openNumberDialog(2, this.selIndex);
               } else {
                  setCueText("还未学习该技能");
               }

               return;
            }

            setDialogItems(null, 0);
         } else if (Game.consumeKey(524288)) {
            setDialogItems(null, 0);
         }
      } else if (Game.bannerActive) {
         if (!Game.consumeKey(262144) && !Game.consumeKey(131136)) {
            if (Game.consumeKey(524288)) {
               Game.hideBanner(false);
            }
         } else {
            // Any banner accepted here is the upgrade, since this page opens no other.
            skillNodes[this.selIndex].level++;
            setCueText("技能等级提升");
            this.playerData.skillPoints--;
            Game.hideBanner(false);
         }
      } else if (Game.consumeKey(8200)) {
         // Up moves one row and keeps going over empty cells. If it reaches an empty cell in the
         // top row, the old cell stays, and up from the top row returns to the strip.
         if (this.subState == 0) {
            short prev = this.selIndex;
            this.selIndex -= this.gridCols;
            if (this.selIndex >= 0) {
               for(int idx = this.selIndex; idx >= 0 && skillNodes[idx] == null; idx -= this.gridCols) {
                  if (idx / this.gridCols == 0) {
                     this.selIndex = prev;
                     return;
                  }

                  this.selIndex -= this.gridCols;
               }
            } else {
               this.returnToStrip();
            }
         }
      } else if (Game.consumeKey(16896)) {
         // Down does the same toward the last row. From cell 6, cells 9 and 12 are both empty and
         // 12 is in the last row, so the cursor stays on 6. Past the end it steps back to the old
         // row.
         if (this.subState == 0) {
            short prev = this.selIndex;
            this.selIndex += this.gridCols;
            if (this.selIndex <= skillNodes.length - 1) {
               for(int idx = this.selIndex; idx < skillNodes.length && skillNodes[idx] == null; idx += this.gridCols) {
                  if (idx / this.gridCols == skillNodes.length / this.gridCols - 1) {
                     this.selIndex = prev;
                     return;
                  }

                  this.selIndex += this.gridCols;
               }
            } else {
               this.selIndex -= this.gridCols;
            }
         }
      } else if (Game.consumeKey(32800)) {
         // Left and right step through the cells in index order, so they wrap across rows and skip
         // empty cells: right from 11 passes empty 12 and lands on 13. If only empty cells remain
         // to the end, the cursor stays.
         if (this.subState == 0) {
            short prev = this.selIndex;
            --this.selIndex;
            if (this.selIndex >= 0) {
               for(int idx = this.selIndex; idx >= 0 && skillNodes[idx] == null; --idx) {
                  if (idx == 0) {
                     this.selIndex = prev;
                     return;
                  }

                  --this.selIndex;
               }
            } else {
               this.selIndex = 0;
            }
         }
      } else if (Game.consumeKey(65664)) {
         if (this.subState == 0) {
            short prev = this.selIndex;
            ++this.selIndex;
            if (this.selIndex <= skillNodes.length - 1) {
               for(int idx = this.selIndex; idx < skillNodes.length && skillNodes[idx] == null; ++idx) {
                  if (idx == skillNodes.length - 1) {
                     this.selIndex = prev;
                     return;
                  }

                  ++this.selIndex;
               }
            } else {
               --this.selIndex;
            }
         }
      } else if (Game.consumeKey(393280)) {
         if (this.subState == 0) {
            // Third-column skills get no hotkey row and dialogAction 1. The others get {11, 3, 13,
            // 1} with dialogAction 0, where row 2 is the hotkey.
            if (this.selIndex % this.gridCols == 2) {
               setDialogItems(new int[]{11, 3, 1}, 1);
            } else {
               setDialogItems(new int[]{11, 3, 13, 1}, 0);
            }
         } else if (this.subState == 2) {
            this.subState = 0;
         }
      } else if (Game.consumeKey(524288)) {
         if (this.subState == 2) {
            this.subState = 0;
         } else {
            this.returnToStrip();
         }
      }

   }

   /**
    * Moves over five equipment slots and, in subState 1, over a six-cell list of the inventory row
    * for that slot. Each list move clears pendingStats, so paintEquip computes a fresh preview for
    * the hovered item.
    */
   private void handleEquipInput() {
      if (dialogOpen) {
         handleDialogCursor();
         if (Game.consumeKey(131136)) {
            if (menuCursor == 0 && dialogAction == 0) {
               this.subState = 1;
               this.selRow = 0;
               this.pendingStats = new short[7];
            }

            setDialogItems(null, 0);
         } else if (Game.consumeKey(524288)) {
            setDialogItems(null, 0);
         }
      } else if (Game.consumeKey(8200)) {
         // Up from slot 0 or 1 returns to the strip. From slots 2 to 4 it goes back three and
         // clamps, so 2 and 3 go to 0 and 4 goes to 1.
         if (this.subState == 0) {
            if (this.selIndex < 2) {
               this.returnToStrip();
            } else {
               this.selIndex -= 3;
               if (this.selIndex < 0) {
                  this.selIndex = 0;
               }
            }
         }
      } else if (Game.consumeKey(16896)) {
         // Down from the top pair adds 2 plus the index, so slot 0 goes to 2 and slot 1 goes to 4.
         if (this.subState == 0 && this.selIndex < 2) {
            this.selIndex += 2 + this.selIndex;
         }
      } else if (Game.consumeKey(32800)) {
         if (this.subState == 0) {
            --this.selIndex;
            if (this.selIndex < 0) {
               this.selIndex = 0;
            }
         } else if (this.subState == 1) {
            this.pendingStats = new short[7];
            --this.selRow;
            if (this.selRow < 0) {
               // The list scrolls by one item at either end instead of wrapping, and the right end
               // allows pageIndex up to capacity - 5.
               if (this.pageIndex > 0) {
                  --this.pageIndex;
               }

               this.selRow = 0;
            }
         }
      } else if (Game.consumeKey(65664)) {
         if (this.subState == 0) {
            ++this.selIndex;
            if (this.selIndex > 4) {
               this.selIndex = 4;
            }
         } else if (this.subState == 1) {
            this.pendingStats = new short[7];
            ++this.selRow;
            if (this.selRow > 5) {
               if (this.pageIndex < Enemy.capacity - 5) {
                  ++this.pageIndex;
               }

               this.selRow = 5;
            }
         }
      } else if (Game.consumeKey(393280)) {
         if (this.subState == 0) {
            setDialogItems(new int[]{0, 1}, 0);
         } else if (this.subState == 1 && this.selectedItem != null) {
            // worn marks an item already worn.
            if (!this.selectedItem.worn) {
               // Equipping needs the player level to reach requiredLevel; on success focus returns
               // to the slots.
               if (this.selectedItem.requiredLevel <= this.playerData.level) {
                  Enemy.setEquip(this.playerData, this.selIndex, this.selectedItem);
                  this.subState = 0;
                  this.pendingStats = new short[7];
                  // For the first two slots, the portrait's weapon sprite is replaced by a copy of
                  // the new one, recoloured with the body's palette.
                  if (this.selIndex < 2) {
                     weaponSprites[this.selIndex] = ResourceLoader.copySprite(this.playerData.swords[this.selIndex]);
                     weaponSprites[this.selIndex].setPalette(this.actorSprite.getPaletteIndex());
                     weaponSprites[this.selIndex].update();
                  }
               } else {
                  setCueText("等级不足,无法装备");
               }
            } else {
               setCueText("已装备该物品");
            }
         }
      } else if (Game.consumeKey(524288)) {
         if (this.subState == 0) {
            this.returnToStrip();
         } else if (this.subState == 1) {
            this.subState = 0;
         }
      }

   }

   /**
    * Title page. handleMenuAction sets actionDone. While it is still false after resetState, the
    * page was reached another way, so back leaves the menu instead of returning to the strip.
    */
   private void handleTitleInput() {
      if (Game.consumeKey(8200)) {
         --cursorIndex;
         if (cursorIndex < 0) {
            cursorIndex = 0;
            this.returnToStrip();
         }
      } else if (!Game.consumeKey(16896)) {
         if (Game.consumeKey(524290)) {
            if (!this.actionDone) {
               this.requestExit(0);
            } else {
               this.returnToStrip();
            }
         }
      }

   }

   /**
    * Shop dialog. Action 1 is buy (menuState 12, goods from shopGoods); action 0 is sell
    * (menuState 13, from Enemy.inventory).
    */
   private void handleTradeInput() {
      if (dialogOpen) {
         handleDialogCursor();
         if (Game.consumeKey(131136)) {
            if (menuCursor == 0) {
               if (dialogAction == 1) {
                  // The full price for the quantity is checked up front, but money is taken per
                  // copy. A full bag stops the loop before the copy that fails is charged, and
                  // its cue replaces the success cue.
                  if (Enemy.money >= this.selectedItem.buyPrice * this.quantity) {
                     setCueText("购买成功,物品已经放入背包,请查收");
                     for(int i = 0; i < this.quantity; ++i) {
                        if (!Enemy.addCopy(this.selectedItem)) {
                           setCueText("物品栏已满");
                           break;
                        }

                        Enemy.addMoney(-this.selectedItem.buyPrice);
                     }
                  } else {
                     setCueText("金钱不够");
                  }
               } else if (!this.selectedItem.broken && !this.selectedItem.worn) {
                  Enemy.addMoney(this.selectedItem.sellPrice * this.quantity);

                  for(int i = 0; i < this.quantity; ++i) {
                     Enemy.removeItem(this.selRow, this.selIndex, 1);
                  }

                  // A quick slot pointing at the sold item is cleared once its count reaches 0.
                  for(int i = 0; i < GameScene.quickSlotItems.length; ++i) {
                     if (GameScene.quickSlotItems[i] == this.selectedItem) {
                        if (GameScene.quickSlotItems[i].count <= 0) {
                           GameScene.clearItemSlot(i);
                        }
                        break;
                     }
                  }

                  this.selectedItem = null;
               } else {
                  setCueText("该物品不可出售");
               }
            }

            this.quantity = 1;
            setDialogItems(null, 0);
         } else if (Game.consumeKey(524288)) {
            this.quantity = 1;
            setDialogItems(null, 0);
         }
      } else {
         this.handleItemGridInput();
      }
   }

   /**
    * Four sections on a strip: 0 saves to a slot, 1 loads a slot, 2 sets the volume, 3 scrolls the
    * help text. subState 0 is the strip and 1 is inside a section. The slot dialogs use
    * dialogAction 1 to save and 0 to load.
    */
   private void handleSystemInput() {
      if (dialogOpen) {
         handleDialogCursor();
         if (Game.consumeKey(131136)) {
            if (menuCursor == 0) {
               if (dialogAction == 0) {
                  // Loading clears Collision state first; only a successful loadSave finishes the
                  // scene, with code 0.
                  Collision.reset();
                  if (Game.mapScene.loadSave(this.selRow)) {
                     this.host.onSceneFinished(this.sceneId, 0, 0, "");
                  }
               } else if (dialogAction == 1) {
                  if (GameScene.slotCaptions[this.selRow].equals("")) {
                     setCueText("存档中...");
                     this.saveRequested = true;
                  } else {
                     Game.showBanner("是否覆盖存档", 0);
                  }
               }
            }

            setDialogItems(null, 0);
         } else if (Game.consumeKey(524288)) {
            setDialogItems(null, 0);
         }
      } else if (Game.bannerActive) {
         if (!Game.consumeKey(262144) && !Game.consumeKey(131136)) {
            if (Game.consumeKey(524288)) {
               Game.hideBanner(false);
            }
         } else {
            setCueText("存档中...");
            this.saveRequested = true;
            Game.hideBanner(false);
         }
      } else if (Game.consumeKey(8200)) {
         if (this.subState == 0) {
            this.returnToStrip();
         } else if (this.selIndex != 0 && this.selIndex != 1) {
            if (this.selIndex == 2) {
               this.subState = 0;
            } else if (this.selIndex == 3) {
               // In the help section, up scrolls the text until its first line shows, then returns
               // to the strip.
               if (Collision.scrollLine() == 0) {
                  this.subState = 0;
               } else {
                  Collision.scrollBy(1);
               }
            }
         } else {
            // In the slot sections, up from slot 0 returns to the strip, while down wraps from
            // slot 2 to 0.
            --this.selRow;
            if (this.selRow < 0) {
               this.subState = 0;
            }
         }
      } else if (Game.consumeKey(16896)) {
         if (this.subState == 0) {
            this.subState = 1;
            this.selRow = 0;
         } else if (this.selIndex != 0 && this.selIndex != 1) {
            if (this.selIndex == 3 && Collision.scrollLine() < Collision.lineCount - Collision.visibleLines()) {
               Collision.scrollBy(-1);
            }
         } else {
            ++this.selRow;
            if (this.selRow > 2) {
               this.selRow = 0;
            }
         }
      } else if (Game.consumeKey(65664)) {
         if (this.subState == 0) {
            if (this.selIndex < 3) {
               ++this.selIndex;
            }
         } else if (this.selIndex == 2 && Game.volume < 100) {
            // Volume moves in steps of 30 and snaps at the ends. Up from 0 goes 30, 60, then 90
            // becomes 100; down from 100 goes 70, 40, then 10 becomes 0.
            Game.volume += 30;
            if (Game.volume >= 90) {
               Game.volume = 100;
            }

            Game.setVolume(Game.volume);
         }
      } else if (Game.consumeKey(32800)) {
         if (this.subState == 0) {
            if (this.selIndex > 0) {
               --this.selIndex;
            }
         } else if (this.selIndex == 2 && Game.volume > 0) {
            Game.volume -= 30;
            if (Game.volume < 30) {
               Game.volume = 0;
            }

            Game.setVolume(Game.volume);
         }
      } else if (!Game.consumeKey(262144) && !Game.consumeKey(131136)) {
         if (Game.consumeKey(524288)) {
            if (this.subState == 0) {
               // Back from the strip leaves the menu when this page was opened directly.
               if (openedFromStrip) {
                  this.returnToStrip();
               } else {
                  this.requestExit(0);
               }
            } else {
               this.subState = 0;
            }
         }
      } else if (this.subState == 0) {
         this.subState = 1;
         this.selRow = 0;
      } else if (this.selIndex == 0) {
         if (this.selRow == 2) {
            setCueText("此为自动存档");
         } else if (canSave) {
            setDialogItems(new int[]{5, 1}, 1);
         } else {
            setCueText("当前不可存档");
         }
      } else if (this.selIndex == 1) {
         // Loading an empty slot only gives a cue.
         if (GameScene.slotCaptions[this.selRow].equals("")) {
            setCueText("没有存档");
         } else {
            setDialogItems(new int[]{6, 1}, 0);
         }
      }

   }

   /**
    * dialogAction carries the item kind from handleItemGridInput. Action 4 (type 4 items) has rows
    * use, describe, hotkey, destroy and cancel. Actions 0 (types up to 3) and 5 (type 5) have rows
    * describe, destroy and cancel.
    */
   private void handleBagInput() {
      if (dialogOpen) {
         handleDialogCursor();
         if (Game.consumeKey(131136)) {
            if (dialogAction == 100) {
               GameScene.setItemSlot(menuCursor, hotkeyType, hotkeyCode);
            } else if (menuCursor == 0) {
               if (dialogAction == 4) {
                  // useItem decides whether the item works here. On success one copy is removed,
                  // and a quick slot holding the item is cleared once its count reaches 0.
                  if (Enemy.useItem(this.playerData, this.selectedItem)) {
                     Enemy.removeItem(this.selectedItem.type, this.selIndex, 1);
                     for(int i = 0; i < GameScene.quickSlotItems.length; ++i) {
                        if (GameScene.quickSlotItems[i] == this.selectedItem) {
                           if (GameScene.quickSlotItems[i].count <= 0) {
                              GameScene.clearItemSlot(i);
                           }
                           break;
                        }
                     }

                     this.selectedItem = null;
                  } else {
                     setCueText("该场景不能使用药品");
                  }
               } else {
                  this.subState = 2;
               }
            } else if (menuCursor == 1) {
               if (dialogAction == 4) {
                  this.subState = 2;
               } else if (!this.selectedItem.worn && (this.selectedItem.type != 0 || this.selectedItem.itemId < 10)) {
                  Enemy.removeItem(this.selectedItem.type, this.selIndex, 1);
                  this.selectedItem = null;
               } else {
                  setCueText("该物品不可销毁");
               }
            } else if (menuCursor == 2) {
               if (dialogAction == 4) {
                  System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaa");
                  this.openNumberDialog(1, this.selIndex);
                  return;
               }
            } else if (menuCursor == 3 && dialogAction == 4) {
               // In the usable list, id 22 is refused.
               if (this.selectedItem.itemId == 22) {
                  setCueText("该物品不可销毁");
               } else {
                  Enemy.removeItem(this.selectedItem.type, this.selIndex, 1);
                  this.selectedItem = null;
               }
            }

            setDialogItems(null, 0);
         } else if (Game.consumeKey(524288)) {
            setDialogItems(null, 0);
         }
      } else {
         this.handleItemGridInput();
      }
   }

   /**
    * Stat page. pendingPoints is the uncommitted change to attributePoints, and pendingStats holds the
    * points moved into each of the three stats. paintStats shows attributePoints + pendingPoints as the
    * points left.
    */
   private void handleStatsInput() {
      if (Game.bannerActive) {
         if (!Game.consumeKey(262144) && !Game.consumeKey(131136)) {
            if (Game.consumeKey(524288)) {
               Game.hideBanner(false);
            }
         } else {
            if (Game.bannerAlign == 0) {
               // pendingPoints is zero or negative here, so adding it spends the placed points: 5
               // free points with {2, 0, 1} placed gives -3 and leaves 2.
               this.playerData.attributePoints += this.pendingPoints;
               this.playerData.addVitality(this.pendingStats[0]);
               this.playerData.addAgility(this.pendingStats[1]);
               this.playerData.addForce(this.pendingStats[2]);
               this.pendingPoints = 0;
               this.pendingStats = new short[3];
               this.subState = 0;
            } else if (Game.bannerAlign == 1) {
               this.pendingPoints = 0;
               this.pendingStats = new short[3];
               this.returnToStrip();
            }

            Game.hideBanner(false);
         }
      } else if (Game.consumeKey(8200)) {
         // Key 8200 from the stat row asks before discarding changes, then returns to the strip.
         if (this.subState == 0) {
            if (this.pendingPoints != 0) {
               Game.showBanner("是否放弃已修改属性", 1);
            } else {
               this.returnToStrip();
            }
         }
      } else if (Game.consumeKey(16896)) {
         if (this.subState == 1) {
            this.subState = 0;
         }
      } else if (Game.hasKey(32800)) {
         // Same throttle as the item grid: acts on the first call and from the tenth on while the
         // key is held.
         ++this.repeatCount;
         if (this.repeatCount != 1 && this.repeatCount < 10) {
            return;
         }

         if (this.subState == 0) {
            if (this.selIndex > 0) {
               --this.selIndex;
            }
         } else {
            // A point comes back only from a stat that has one placed.
            if (this.pendingPoints < this.playerData.attributePoints - 1 && this.pendingStats[this.selIndex] > 0) {
               ++this.pendingPoints;
               --this.pendingStats[this.selIndex];
            }

            this.dirHeld[0] = true;
         }
      } else if (Game.hasKey(65664)) {
         ++this.repeatCount;
         if (this.repeatCount != 1 && this.repeatCount < 10) {
            return;
         }

         if (this.subState == 0) {
            if (this.selIndex < this.pendingStats.length - 1) {
               ++this.selIndex;
            }
         } else {
            // Spending stops when all of attributePoints is pending, at pendingPoints == -attributePoints.
            if (this.pendingPoints > -this.playerData.attributePoints) {
               --this.pendingPoints;
               ++this.pendingStats[this.selIndex];
            }

            this.dirHeld[1] = true;
         }
      } else if (!Game.consumeKey(262144) && !Game.consumeKey(131136)) {
         if (Game.consumeKey(524288)) {
            if (this.subState == 1) {
               this.subState = 0;
            } else if (this.pendingPoints != 0) {
               Game.showBanner("是否放弃已修改属性", 1);
            } else {
               this.returnToStrip();
            }
         } else {
            for(int i = 0; i < this.dirHeld.length; ++i) {
               this.dirHeld[i] = false;
            }

            this.repeatCount = 0;
         }
      } else if (this.subState == 0) {
         // The select key starts editing, then asks for confirmation once something has changed.
         this.subState = 1;
      } else if (this.pendingPoints != 0) {
         Game.showBanner("确定这样加点吗？", 0);
      }

   }

   /**
    * Actions 1..8 are the strip tabs in order. Action 6 also sends init to the message script.
    * Every call sets actionDone, which handleTitleInput and handleNoteBack read.
    */
   private void handleMenuAction(int action) {
      switch(action) {
      case 1:
         this.enterStatsPage();
         break;
      case 2:
         this.enterEquip();
         break;
      case 3:
         this.enterBagPage();
         break;
      case 4:
         this.enterSkillMenu();
         break;
      case 5:
         this.enterTitlePage(true);
         break;
      case 6:
         this.enterNoteList(true);
         sendSmsNote("init");
         break;
      case 7:
         this.enterSystemPage(true);
         break;
      case 8:
         this.showQuitOptions();
         break;
      default:
         break;
      }

      this.actionDone = true;
   }

   /**
    * Fills noteList with the three quit rows in the order handleQuitConfirm expects, cursor on the
    * first.
    */
   private void showQuitOptions() {
      menuState = 8;
      this.showMenuItems(new String[]{"返回游戏", "返回主菜单", "退出游戏"});
   }

   /**
    * Builds three panels (the grid, the description box and the bottom text strip) and grid slots
    * 30 px apart starting 12 px in, with the third column pushed 18 px further; cell 5 sits at
    * (90, 42). loadSkillTable must have run, since the slot arrays take skillNodes.length.
    */
   public void enterSkillMenu() {
      menuState = 4;
      this.subState = 0;
      this.selIndex = 0;
      panelX = new short[]{(short)((screenW - 128) / 2), (short)((screenW - 120) / 2), -1};
      panelY = new short[]{63, 120, 234};
      panelW = new short[]{128, 120, (short)(screenW + 2)};
      panelH = new short[]{156, 86, 28};

      int i;
      for(i = 0; i < panelX.length; ++i) {
         panelX[i] += originX;
         panelY[i] += originY;
      }

      this.slotX = new short[1][];
      this.slotY = new short[1][];
      this.slotX[0] = new short[skillNodes.length];
      this.slotY[0] = new short[skillNodes.length];

      for(i = 0; i < this.slotX[0].length; ++i) {
         this.slotX[0][i] = (short)(12 + i % this.gridCols * 30);
         this.slotY[0][i] = (short)(12 + i / this.gridCols * 30);
         if (i % this.gridCols == 2) {
            this.slotX[0][i] = (short)(this.slotX[0][i] + 18);
         }
      }

   }

   /**
    * Builds the 15-cell grid from two parallel tables. In ids, 0 leaves the cell empty. In
    * parents, each entry is a comma-separated list of cell indexes whose nodes become that cell's
    * prerequisites: cell 4 lists 3 and cell 8 lists 5. All nodes exist before the second pass, so
    * a parent could sit at a higher index.
    */
   public static void loadSkillTable() {
      int[] ids = new int[]{1, 2, 9, 3, 7, 10, 4, 5, 11, 0, 6, 12, 0, 8, 0};
      String[] parents = new String[]{"", "0", "", "0", "3", "2", "", "6", "5", "", "7", "8", "", "10", ""};
      skillNodes = new SkillNode[15];

      int i;
      for(i = 0; i < skillNodes.length; ++i) {
         if (ids[i] != 0) {
            skillNodes[i] = new SkillNode();
            skillNodes[i].init(ids[i], i);
         }
      }

      for(i = 0; i < ids.length; ++i) {
         if (ids[i] != 0 && !parents[i].equals("")) {
            short[] parentIdx = Collision.toShorts(Collision.split(parents[i], ','));
            SkillNode[] required = new SkillNode[parentIdx.length];

            for(int j = 0; j < parentIdx.length; ++j) {
               required[j] = skillNodes[parentIdx[j]];
            }

            skillNodes[i].setPrerequisites(required);
         }
      }

   }

   /**
    * With noteState -1 the keys move over the note list. Inside a note, keys 8200 and 16896 cycle
    * the options, except in note 4, whose options cycle with 32800 and 65664. The select key opens
    * a note or shows the chosen option's description; key 262144 does the same, and from the
    * description it runs the send label.
    */
   private void handleNoteInput() {
      if (Game.consumeKey(8200)) {
         if (noteState == -1) {
            --cursorIndex;
            // The list scrolls back when the cursor comes within 2 rows of the top of the window.
            if (this.scrollOffset > 0 && cursorIndex - this.scrollOffset < 2) {
               --this.scrollOffset;
            }

            if (cursorIndex < 0) {
               cursorIndex = 0;
               this.returnToStrip();
            }
         } else if (this.subState == 0 && noteState != 4) {
            --menuCursor;
            if (menuCursor < 0) {
               menuCursor = (byte)(this.noteOptions.length - 1);
            }
         }
      } else if (Game.consumeKey(16896)) {
         if (noteState == -1) {
            ++cursorIndex;
            // Down scrolls once the cursor passes row 2 and rows remain below the window, and the
            // cursor stops on the last row.
            if (cursorIndex > 2 && this.scrollOffset + this.visibleRows < noteList.size()) {
               ++this.scrollOffset;
            }

            if (cursorIndex > noteList.size() - 1) {
               cursorIndex = (byte)(noteList.size() - 1);
            }
         } else if (this.subState == 0 && noteState != 4) {
            ++menuCursor;
            if (menuCursor > this.noteOptions.length - 1) {
               menuCursor = 0;
            }
         }
      } else if (Game.consumeKey(32800)) {
         if (this.subState == 0 && noteState == 4) {
            --menuCursor;
            if (menuCursor < 0) {
               menuCursor = (byte)(this.noteOptions.length - 1);
            }
         }
      } else if (Game.consumeKey(65664)) {
         if (this.subState == 0 && noteState == 4) {
            ++menuCursor;
            if (menuCursor > this.noteOptions.length - 1) {
               menuCursor = 0;
            }
         }
      } else if (Game.consumeKey(131136)) {
         if (noteState == -1) {
            // optionIds maps the row to the note id that openNoteAt opens, with the current page
            // as return state.
            selectedNote = optionIds[cursorIndex];
            openNoteAt(selectedNote, menuState);
         } else if (this.subState == 0) {
            this.subState = 1;
         }
      } else if (Game.consumeKey(524288)) {
         this.handleNoteBack();
      } else if (Game.consumeKey(262144) && noteState != -1) {
         if (this.subState == 0) {
            this.subState = 1;
         } else {
            sendSmsNote("send");
         }
      }

   }

   /**
    * Puts the item on the player's spawn point. If that is blocked, the other two points are
    * tried with up to 5 px of random offset, and the first walkable one wins. If none is walkable,
    * the last tried position is kept.
    */
   public static void dropItemNearPlayer(Enemy item) {
      int x = GameScene.playerSidePoints[GameScene.player.direction][0];
      int y = GameScene.playerSidePoints[GameScene.player.direction][1];
      if (!GameScene.isWalkable(x, y)) {
         for(int i = 0; i < 3; ++i) {
            if (i != GameScene.player.direction) {
               x = GameScene.playerSidePoints[i][0] + Collision.randomBetween(-5, 5);
               y = GameScene.playerSidePoints[i][1] + Collision.randomBetween(-5, 5);
               if (GameScene.isWalkable(x, y)) {
                  break;
               }
            }
         }
      }

      item.setPosition(x, y);
      item.posX = (short)x;
      item.posY = (short)y;
      GameScene.addDrop(item);
      GameScene.placeItem(item, false);
      // Clears the first quick slot that points at the dropped item.
      for(int i = 0; i < GameScene.quickSlotItems.length; ++i) {
         if (GameScene.quickSlotItems[i] == item) {
            GameScene.clearItemSlot(i);
            break;
         }
      }

   }

   /**
    * Back from the note list goes to the strip when a strip action opened it; otherwise it ends
    * the script session and leaves with code 6. Back inside a note steps from the description to
    * the options, then follows returnState.
    */
   private void handleNoteBack() {
      if (noteState == -1) {
         if (this.actionDone) {
            this.returnToStrip();
            this.actionDone = false;
         } else {
            if (noteSession != null) {
               noteSession.setDone(true);
               noteSession = null;
            }

            this.requestExit(6);
         }
      } else {
         System.out.println((new StringBuffer()).append("-----------   ").append(returnState).toString());
         if (this.subState == 1) {
            this.subState = 0;
         } else if (returnState == 6) {
            noteState = -1;
         } else if (returnState == -1) {
            if (noteSession != null) {
               noteSession.setDone(true);
               noteSession = null;
            }

            this.requestExit(6);
         } else {
            menuState = returnState;
         }
      }

   }

   /**
    * Pages from the strip hand focus back and reset subState and selIndex. Pages opened directly
    * only drop strip focus and keep their own state.
    */
   public void returnToStrip() {
      if (openedFromStrip) {
         this.stripFocused = true;
         this.subState = 0;
         this.selIndex = 0;
      } else {
         this.stripFocused = false;
      }

   }

   /**
    * Opens the page for action index, 1 to 8, with the tab cursor on it and focus already inside
    * the page, as if key 148032 had been pressed.
    */
   public void openMenuAt(int index) {
      this.stripFocused = false;
      this.cursor = (byte)(index - 1);
      this.handleMenuAction(index);
   }

   /**
    * Wraps over dialogItems. openNumberDialog sizes dialogItems to hotkeyNames, so this also
    * serves the number dialog.
    */
   public static void handleDialogCursor() {
      if (Game.consumeKey(8200)) {
         --menuCursor;
         if (menuCursor < 0) {
            menuCursor = (byte)(dialogItems.length - 1);
         }
      } else if (Game.consumeKey(16896)) {
         ++menuCursor;
         if (menuCursor >= dialogItems.length) {
            menuCursor = 0;
         }
      }

   }

   /**
    * Shared grid navigation for the bag (menuState 3) and the buy and sell pages (12 and 13). The
    * four direction keys use hasKey with repeatCount, so holding one repeats after a pause. The
    * bag's category strip is subState 0 and the shops' strip is subState 3; the grid is 1 and the
    * description 2.
    */
   private void handleItemGridInput() {
      int last;
      if (Game.hasKey(8200)) {
         ++this.repeatCount;
         if (this.repeatCount != 1 && this.repeatCount < 10) {
            return;
         }

         if (this.subState == 0) {
            this.returnToStrip();
         } else if (this.subState == 1) {
            // Up from the top grid row goes to the bag's strip, to the buy strip only when it has
            // more than one category, or to the sell strip.
            if (this.selIndex < this.columns) {
               if (menuState == 3) {
                  this.subState = 0;
               } else if (menuState == 12) {
                  if (this.shopGoods.length > 1) {
                     this.subState = 3;
                  }
               } else if (menuState == 13) {
                  this.subState = 3;
               }
            } else {
               this.selIndex -= this.columns;
               if (this.selIndex < this.pageIndex * this.columns) {
                  --this.pageIndex;
               }
            }

            this.pendingStats = new short[5];
         } else if (this.subState == 3) {
         }
      } else if (Game.hasKey(16896)) {
         ++this.repeatCount;
         if (this.repeatCount != 1 && this.repeatCount < 10) {
            return;
         }

         if (this.subState == 0) {
            this.subState = 1;
            this.selIndex = 0;
            this.pageIndex = 0;
         } else if (this.subState == 1) {
            short next = this.selIndex;
            next += this.columns;
            last = Enemy.capacity - 1;
            // On the buy page the bound is the category's padded length instead of the bag
            // capacity.
            if (menuState == 12) {
               last = this.shopGoods[this.selRow].length - 1;
            }

            // Past the end, the cursor jumps to the top of the next column and the grid scrolls
            // back to page 0; from the last column it stays on the last cell.
            if (next > last) {
               this.selIndex = (short)(next % this.columns + 1);
               if (this.selIndex > this.columns - 1) {
                  this.selIndex = (short)last;
               } else {
                  this.pageIndex = 0;
               }
            } else {
               this.selIndex = next;
               if (this.selIndex >= (this.visibleRows + this.pageIndex) * this.columns) {
                  ++this.pageIndex;
               }
            }
         } else if (this.subState == 3) {
            this.subState = 1;
         }
      } else if (Game.hasKey(32800)) {
         ++this.repeatCount;
         if (this.repeatCount != 1 && this.repeatCount < 10) {
            return;
         }

         if (this.subState == 0) {
            if (this.selRow > 0) {
               --this.selRow;
            }
         } else if (this.subState == 1) {
            --this.selIndex;
            if (this.selIndex < 0) {
               this.selIndex = 0;
            } else if (this.selIndex < this.pageIndex * this.columns && this.selIndex % this.columns == this.columns - 1) {
               --this.pageIndex;
            }
         } else if (this.subState == 3 && this.selRow > 0) {
            --this.selRow;
         }
      } else if (Game.hasKey(65664)) {
         ++this.repeatCount;
         if (this.repeatCount != 1 && this.repeatCount < 10) {
            return;
         }

         if (this.subState == 0) {
            // The bag strip has six categories, so selRow stops at 5.
            if (this.selRow < 5) {
               ++this.selRow;
            }
         } else if (this.subState == 1) {
            last = Enemy.capacity - 1;
            if (menuState == 12) {
               last = this.shopGoods[this.selRow].length - 1;
            }

            ++this.selIndex;
            if (this.selIndex > last) {
               this.selIndex = (short)last;
            } else if (this.selIndex >= (this.visibleRows + this.pageIndex) * this.columns && this.selIndex % this.columns == 0) {
               ++this.pageIndex;
            }
         } else if (this.subState == 3 && this.selRow < this.slotX[0].length - 1) {
            ++this.selRow;
         }
      } else if (Game.consumeKey(393280)) {
         if (this.subState == 0) {
            this.subState = 1;
            this.selIndex = 0;
            this.pageIndex = 0;
         } else if (this.subState == 1) {
            if (menuState == 3) {
               if (this.selectedItem != null) {
                  // The dialog rows and dialogAction depend on the item type; handleBagInput reads
                  // them.
                  if (this.selectedItem.type == 4) {
                     setDialogItems(new int[]{2, 3, 13, 4, 1}, 4);
                  } else if (this.selectedItem.type <= 3) {
                     setDialogItems(new int[]{3, 4, 1}, 0);
                  } else if (this.selectedItem.type == 5) {
                     setDialogItems(new int[]{3, 4, 1}, 5);
                  }
               }
            } else if (menuState == 12) {
               // Only items priced above 0 can be bought or sold.
               if (this.selectedItem != null && this.selectedItem.buyPrice > 0) {
                  setDialogItems(new int[]{8, 1}, 1);
                  this.quantity = 1;
               }
            } else if (menuState == 13 && this.selectedItem != null && this.selectedItem.sellPrice > 0) {
               setDialogItems(new int[]{9, 1}, 0);
               this.quantity = 1;
            }
         } else if (this.subState == 3) {
            this.subState = 1;
         } else if (this.subState == 2) {
            this.subState = 1;
         }
      } else if (!Game.consumeKey(524288)) {
         this.repeatCount = 0;
      } else if (menuState != 12 && menuState != 13) {
         if (this.subState == 1) {
            this.subState = 0;
         } else if (this.subState == 2) {
            this.subState = 1;
         } else {
            this.returnToStrip();
         }
      } else if (this.subState == 1) {
         this.subState = 3;
      } else {
         this.requestExit(12);
      }

   }

   /**
    * Clears per-visit state before the menu is shown again: the cue, the grids, shop goods, the
    * selection and the closing flag, and it puts openedFromStrip back to true.
    */
   public void resetState() {
      smsSession = null;
      setCueText(null);
      cueShowing = false;
      this.slotX = null;
      this.slotY = null;
      this.iconX = null;
      this.iconY = null;
      this.actionDone = false;
      closing = false;
      clearPending = false;
      this.selectedItem = null;
      this.grayscale = false;
      openedFromStrip = true;
      GameScene.resetState();
      this.shopGoods = null;
      sampleWeapons = null;
   }

   /**
    * Does not close at once; render finishes the exit on its next call.
    */
   public void requestExit(int target) {
      exitTarget = (byte)target;
      menuState = 100;
   }

   /**
    * Only the note page needs per-frame work. A returnSend request reruns the main label, and a
    * finished send is reported once to smsSession as a boolean result before the session is marked
    * done.
    */
   public void update() {
      if (closing) {
         return;
      }

      switch(menuState) {
      case 6:
         if (this.returnSent) {
            this.returnSent = false;
            sendSmsNote("main");
         }

         if (smsPending && this.smsResult != -1) {
            if (this.smsResult == 1) {
               smsSession.setBoolResult(true);
            } else {
               smsSession.setBoolResult(false);
            }

            smsSession.setDone(true);
            smsPending = false;
            smsThread = null;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Marks the canvas ready for input. With grayscale set it snapshots the scene, caches a gray
    * copy and removes the map layer, so render takes its alpha-image branch; otherwise the map
    * scene is only hidden.
    */
   public void prepare(Graphics graphics) {
      this.readyState = 1;
      if (this.grayscale) {
         GameScene.createSnapshot();
         Game.cacheGrayImage(GameScene.backgroundImage);
         Game.removeLayer(Game.mapScene);
         this.grayscale = false;
         GameScene.backgroundImage = null;
      } else {
         Game.mapScene.visible = false;
      }

   }

   /**
    * Draws the background, then the page for menuState, then the cue on top. When menuState is 100
    * it sets closing before calling the host, so later render and update calls return at once.
    */
   public void render(Graphics graphics) {
      if (closing) {
         return;
      }

      if (!Game.containsLayer(Game.mapScene)) {
         Game.drawAlphaImage(graphics, GameScene.backgroundImage, 0, 0, 150);
      } else {
         ResourceLoader.fillRect((byte)8, 0, 0, Game.screenWidth, Game.screenHeight, true, 0, -1694498816, 2000);
      }

      switch(menuState) {
      case 1:
         this.paintStats(graphics);
         break;
      case 2:
         this.paintEquip(graphics);
         break;
      case 3:
         this.paintBag(graphics);
         break;
      case 4:
         this.paintSkills(graphics);
         break;
      case 5:
         this.paintTitle(graphics);
         break;
      case 6:
         this.paintNotePage(graphics);
         break;
      case 7:
         this.paintSystemPage(graphics);
         break;
      case 8:
         this.paintExitMenu(graphics);
         break;
      case 10:
         this.paintSaveSlots(graphics);
         break;
      case 12:
      case 13:
         this.paintShop(graphics);
         break;
      case 14:
         this.paintForge(graphics);
         break;
      case 15:
         this.paintMap(graphics);
         break;
      case 101:
         this.paintNoteList(graphics);
         break;
      default:
         break;
      }

      if (cueShowing) {
         Collision.drawWrapped(cueText, originX + screenW / 2, originY + screenH / 2 - 20, screenW, screenH, 17, 16777215, false, 2001);
         Game.drawBox(originX, originY + screenH / 2 - 24, screenW, Collision.textHeight + 10);
      }

      if (menuState == 100) {
         closing = true;
         this.host.onSceneFinished(this.sceneId, exitTarget, 0, "");
      }
   }

   /**
    * Grows panel 0 toward targetX in width and targetY in height by speedX and speedY, keeping its
    * bottom on the screen edge. Rows are drawn only once the height reaches its target. Each row
    * is a 13 px slice of image 192 beside a menuSprite frame, and the row at cursor gets a
    * four-band highlight.
    */
   private void paintNoteList(Graphics graphics) {
      Game.mapScene.render(graphics);
      if (panelW[0] < this.targetX[0]) {
         panelW[0] += this.speedX[0];
      } else {
         panelW[0] = this.targetX[0];
      }

      if (panelH[0] < this.targetY[0]) {
         panelH[0] += this.speedY[0];
      } else {
         panelH[0] = this.targetY[0];
      }

      panelY[0] = (short)(screenH - panelH[0]);
      Collision.drawBar(panelX[0], panelY[0], panelW[0], panelH[0], 16777215, 2171169);
      if (panelH[0] == this.targetY[0]) {
         for(int i = 0; i < this.slotX[0].length; ++i) {
            int x = panelX[0] + this.slotX[0][i];
            int y = panelY[0] + this.slotY[0][i];
            if (i == this.cursor) {
               ResourceLoader.fillRect((byte)1, x - 17, y, 45, 1, true, 0, 5673472, 2000);
               ResourceLoader.fillRect((byte)1, x - 17, y + 1, 45, 6, true, 0, 8574227, 2000);
               ResourceLoader.fillRect((byte)1, x - 17, y + 7, 45, 6, true, 0, 5673472, 2000);
               ResourceLoader.fillRect((byte)1, x - 17, y + 12, 45, 1, true, 0, 3632154, 2000);
            }

            menuSprite.setFrame(i);
            menuSprite.draw(x - 9, y + 12, 2000);
            ResourceLoader.drawRegion(192, x, y, 0, 13 * i, 26, 13, 0);
         }
      }

   }

   /**
    * Finds the cell of currentMap and of targetMap within their region rows. Rows are scanned only
    * up to the one holding targetMap, so currentMap is searched only in those rows.
    */
   public static void locateMapCells(String currentMap, String targetMap) {
      MenuCanvas.targetMapName = targetMap;
      curRegion = -1;

      for(int i = 0; i < mapNames.length; ++i) {
         for(int j = 0; j < mapNames[i].length; ++j) {
            if (mapNames[i][j].equals(currentMap)) {
               curCell = (byte)j;
            }

            if (mapNames[i][j].equals(targetMap)) {
               targetCell = (byte)j;
               curRegion = (byte)i;
            }
         }

         if (curRegion != -1) {
            break;
         }
      }

   }

   /**
    * Map view: scroll is centred on the current cell and clamped at 0. Example: 6 columns,
    * curCell 13, view 220 x 165 gives scrollX 62 - 110, clamped to 0, and scrollY 108 - 82 = 26.
    * The box is then 372 x 324.
    */
   public void openMapView(String currentMap) {
      menuState = 15;
      openedFromStrip = false;
      this.mapViewW = (short)(Game.screenWidth - 20);
      this.mapViewH = (short)(Game.screenHeight - 155);
      panelY = new short[]{(short)(147 + originY)};
      panelX = new short[]{-1};
      panelW = new short[]{(short)(Game.screenWidth + 2)};
      panelH = new short[]{1};
      locateMapCells(currentMap, targetMapName);
      this.scrollX = (short)(curCell % mapColumns[curRegion] * this.cellW - this.mapViewW / 2);
      this.scrollY = (short)(curCell / mapColumns[curRegion] * this.cellH - this.mapViewH / 2);
      this.mapBoxW = (short)(this.cellW * mapColumns[curRegion]);
      this.mapBoxH = (short)(this.cellH * (mapExits[curRegion].length / mapColumns[curRegion]));
      this.scrollX = (short)Math.max(this.scrollX, 0);
      this.scrollY = (short)Math.max(this.scrollY, 0);
   }

   /**
    * Opens the map as a band that grows 60 px a call around panelY, from height 1 up to the view
    * height plus 30 plus one text line, and draws content only once fully open. The grid is
    * centred when narrower than the view, otherwise set 10 px in: 4 columns are 248 px, wider than
    * a 220 view, so the left edge is 10.
    */
   private void paintMap(Graphics graphics) {
      panelH[0] += 60;
      short fullH = (short)(this.mapViewH + 30 + Game.fontHeight);
      if (panelH[0] >= fullH) {
         panelH[0] = fullH;
      }

      int top = panelY[0] - (panelH[0] >> 1);
      ResourceLoader.fillRect((byte)1, panelX[0], top, panelW[0], panelH[0], true, 0, 2171169, 2000);
      ResourceLoader.fillRect((byte)1, panelX[0], top, panelW[0], panelH[0], false, 0, 16777213, 2000);
      if (panelH[0] >= fullH) {
         ResourceLoader.fillRect((byte)1, 0, top + Game.fontHeight + 10, Game.screenWidth, 1, false, 0, 16777213, 2000);
         drawMarquee(GameScene.sceneInfo, 10, top + 5, Game.screenWidth - 20);
         int left = panelX[0] + (mapColumns[curRegion] * this.cellW < this.mapViewW ? this.mapViewW - mapColumns[curRegion] * this.cellW >> 1 : 10);
         int mapTop = top + Game.fontHeight + 20;
         ResourceLoader.setClip(left, mapTop, this.mapViewW, this.mapViewH);
         for(int i = 0; i < mapNames[curRegion].length; ++i) {
            if (!mapNames[curRegion][i].equals("")) {
               int x = left + i % mapColumns[curRegion] * this.cellW - this.scrollX;
               int y = mapTop + i / mapColumns[curRegion] * this.cellH - this.scrollY;
               ResourceLoader.fillRect((byte)1, x + 1, y, 38, 35, false, 0, 6019031, 2000);
               ResourceLoader.fillRect((byte)1, x, y + 1, 40, 33, false, 0, 6019031, 2000);
               // The current cell shows one marker and the target another; a cell that is both
               // shows the current marker.
               if (i == curCell) {
                  ResourceLoader.drawSprite(227, x + 9, y + 5, 20);
               } else if (i == targetCell) {
                  ResourceLoader.drawSprite(156, x + 10, y + 5, 20);
               }

               // each digit of the tile code marks an exit: 2 = down, 4 = right
               String code = (new StringBuffer()).append("").append(mapExits[curRegion][i]).toString();
               // A value of 24 has digits 2 and 4, so that cell gets both arrows; digits other
               // than 2 and 4 draw nothing.
               int[] exits = new int[code.length()];
               for(int k = 0; k < exits.length; ++k) {
                  exits[k] = code.charAt(k) - 48;
               }

               for(int k = 0; k < exits.length; ++k) {
                  if (exits[k] == 2) {
                     ResourceLoader.drawSpriteOnLayer(178, x + 20, y + 35 + 2, 17, 0, 2000);
                  } else if (exits[k] == 4) {
                     ResourceLoader.drawSpriteOnLayer(178, x + 45, y + 13, 20, 5, 2000);
                  }
               }
            }
         }

         ResourceLoader.resetClip();
      }
   }

   /**
    * Three save slot frames, 58 px apart, starting 90 px below the origin. The page is opened
    * directly, so back leaves the menu.
    */
   public void enterSaveMenu() {
      menuState = 10;
      this.selRow = 0;
      openedFromStrip = false;
      this.slotX = new short[1][];
      this.slotY = new short[1][];
      this.slotX[0] = new short[3];
      this.slotY[0] = new short[3];

      for(int i = 0; i < this.slotX[0].length; ++i) {
         this.slotX[0][i] = (short)(originX + 54);
         this.slotY[0][i] = (short)(originY + 90 + i * 58);
      }

   }

   /**
    * The selected slot gets the highlighted frame, 2 px larger on each side, and an empty caption
    * shows a placeholder.
    */
   private void paintSaveSlots(Graphics graphics) {
      ResourceLoader.drawRegion(220, originX + 107, originY + 67, 0, 0, 29, 15, 0);
      for(int i = 0; i < this.slotX[0].length; ++i) {
         if (this.selRow == i) {
            drawHighlightFrame(this.slotX[0][i] - 2, this.slotY[0][i] - 2, 138, 56);
         } else {
            drawFrame(this.slotX[0][i], this.slotY[0][i], 134, 54);
         }

         if (GameScene.slotCaptions[i].equals("")) {
            ResourceLoader.drawString("- 空 -", originX + (screenW >> 1), this.slotY[0][i] + 12, 17, 16777215, 2000);
         } else {
            Collision.drawCenteredText(GameScene.slotCaptions[i], originX + (screenW >> 1), this.slotY[0][i] + 3, 140, 17, 16777215);
         }
      }

      paintDialogOverlay(graphics);
   }

   /**
    * Draws the forge page for mode subState % 10 and, while drawing, sets selectedItem from the
    * cell under the cursor for the input handler to use. frame picks a large weapon picture (-1
    * for none), info the text of the bottom panel, and cost the price shown with it.
    */
   private void paintForge(Graphics graphics) {
      this.paintBackdrop(graphics);
      int mode = this.subState % 10;
      for(int k = 0; k < 3; ++k) {
         Game.drawBox(panelX[k], panelY[k], panelW[k], panelH[k]);
      }

      ResourceLoader.drawSprite(184, panelX[0] + 37, panelY[0] + 9, 0);
      ResourceLoader.drawSpriteOnLayer(184, panelX[0] + 203, panelY[0] + 9, 20, 2, 2000);
      for(int k = 0; k < this.slotX[0].length; ++k) {
         int x = this.slotX[0][k] + panelX[0];
         int y = this.slotY[0][k] + panelY[0];
         if (this.selIndex == k) {
            ResourceLoader.drawSprite(206, x, y, 0);
            ResourceLoader.drawSprite(189, x - 2, y - 2, 20);
         } else {
            ResourceLoader.drawSprite(208, x, y, 0);
         }

         if (mode == 2) {
            if (this.selIndex == k) {
               // In the inlay mode the strip shows weapons from inventory row 0, offset by
               // pageIndex.
               this.selectedItem = Enemy.inventory[0][k + this.pageIndex];
            }

            if (Enemy.inventory[0][k + this.pageIndex] != null) {
               Enemy.inventory[0][k + this.pageIndex].drawIcon(x + 10, y + 17);
            }
         } else if (mode == 0) {
            if (this.selIndex == k) {
               this.selectedItem = sampleWeapons[k];
            }

            sampleWeapons[k].animate();
            sampleWeapons[k].drawIcon(x + 10, y + 17);
         } else {
            this.stripIcons.setFrame(k);
            this.stripIcons.draw(x + 10, y + 17, 2000);
         }
      }

      int frame = -1;
      String info = null;
      int cost = 0;
      if (mode == 0) {
         String[] recipes = {"/n\u6240\u9700\u5408\u6210\u6750\u6599\uff1a\u4e5d\u7ea7\u706b\u4e91\u76d6\u5929\u5251\u4e00\u628a\uff0c\u4e5d\u7ea7\u86a9\u5c24\u795e\u706b\u5251\u4e00\u628a\uff0c\u4e5d\u7ea7\u795e\u706b\u51e4\u51f0\u5251\u4e00\u628a\uff0c\u4e5d\u7ea7\u5723\u738b\u9e92\u9e9f\u5251\u4e00\u628a\u3002",
               "/n\u6240\u9700\u5408\u6210\u6750\u6599\uff1a\u4e5d\u7ea7\u78a7\u6c34\u91d1\u521a\u5251\u4e00\u628a\uff0c\u4e5d\u7ea7\u8f69\u8f95\u9752\u7af9\u5251\u4e00\u628a\uff0c\u4e5d\u7ea7\u4e5d\u5929\u6ca7\u6d77\u5251\u4e00\u628a\uff0c\u4e5d\u7ea7\u51b0\u9b44\u7384\u6b66\u5251\u4e00\u628a\u3002",
               "/n\u6240\u9700\u5408\u6210\u6750\u6599\uff1a\u4e5d\u7ea7\u9ed1\u91d1\u7384\u94c1\u5251\u4e00\u628a\uff0c\u4e5d\u7ea7\u4e5d\u5e7d\u5e7b\u706d\u5251\u4e00\u628a\uff0c\u4e5d\u7ea7\u6df7\u5929\u706d\u5730\u5251\u4e00\u628a\uff0c\u4e5d\u7ea7\u4e07\u53e4\u795e\u7f5a\u5251\u4e00\u628a\u3002",
               "/n\u6240\u9700\u5408\u6210\u6750\u6599\uff1a\u4e5d\u7ea7\u7834\u5929\u60ca\u96f7\u5251\u4e00\u628a\uff0c\u4e5d\u7ea7\u4e07\u96f7\u7834\u6653\u5251\u4e00\u628a\uff0c\u4e5d\u7ea7\u6012\u64ce\u96f7\u795e\u5251\u4e00\u628a\uff0c\u4e5d\u7ea7\u96f7\u7f5a\u706d\u5929\u5251\u4e00\u628a\u3002"};
         // Fusion recipes are indexed by the sample's last id digit less one, so ids 11 to 14 give
         // 0 to 3.
         frame = this.selIndex;
         if (this.selectedItem != null) {
            info = (new StringBuffer()).append(this.selectedItem.getDescription()).append(recipes[this.selectedItem.itemId % 10 - 1]).toString();
         }

         cost = Enemy.fuseCost;
      } else if (mode == 1) {
         // The scroll bar counts grid rows: selRow / 6 out of capacity / 6.
         this.drawScrollBar(panelX[1] + panelW[1] - 14, panelY[1], panelH[1], this.selRow / this.columns, Enemy.capacity / this.columns);
         if (this.subState == 21) {
            int x = panelX[1] + 7;
            int y = panelY[1] + 19;
            ResourceLoader.drawSprite(208, x, y, 0);
            if (this.selectedItem != null) {
               cost = Enemy.upgradeCost * (this.selectedItem.level - this.minLevel);
               info = this.selectedItem.getDescription();
               this.selectedItem.drawIcon(x + 9, y + 16);
               // Nine level pips: those below the current level are filled, and the current one is
               // marked.
               for(int lv = 0; lv < 9; ++lv) {
                  ResourceLoader.drawSprite(211, panelX[1] + 36 + lv * 12, panelY[1] + 25, 0);
                  if (lv < this.selectedItem.level) {
                     ResourceLoader.drawSprite(212, panelX[1] + 36 + lv * 12, panelY[1] + 25, 0);
                  }

                  if (this.selectedItem.level - 1 == lv) {
                     ResourceLoader.drawSprite(213, panelX[1] + 33 + lv * 12, panelY[1] + 22, 0);
                  }
               }
            }
         } else {
            // Only the visible rows are drawn: with capacity 24, 2 rows and pageIndex 1, that is
            // cells 6 to 17.
            int min = Math.min(Enemy.capacity, this.columns * this.visibleRows + this.columns * this.pageIndex);
            for(int k = this.columns * this.pageIndex; k < min; ++k) {
               int cell = k - this.columns * this.pageIndex;
               int x = panelX[1] + this.slotX[1][cell];
               int y = panelY[1] + this.slotY[1][cell];
               ResourceLoader.drawSprite(208, x, y, 0);
               if (this.subState == 11 && this.selRow == k) {
                  this.selectedItem = Enemy.inventory[this.selIndex][k];
                  if (this.selectedItem != null) {
                     info = this.selectedItem.getDescription();
                  }

                  ResourceLoader.drawSprite(206, x, y, 0);
                  ResourceLoader.drawSprite(189, x - 2, y - 2, 20);
               }

               if (Enemy.inventory[this.selIndex][k] != null) {
                  Enemy.inventory[this.selIndex][k].drawIcon(x + 9, y + 16);
               }
            }
         }
      } else if (mode == 2) {
         if (this.selectedItem != null) {
            cost = Enemy.inlayCost;
            info = this.selectedItem.getDescription();
            // The picture index is the last digit of iconName, plus 4 for ids from 10 up, matching
            // the eight sprites this mode loads: a name ending in 2 with id 12 gives 6.
            frame = this.selectedItem.iconName.charAt(this.selectedItem.iconName.length() - 1) - 48 + (this.selectedItem.itemId >= 10 ? 4 : 0);
         }

         drawBox(panelX[3], panelY[3], panelW[3], panelH[3], 16777215);
         ResourceLoader.drawSprite(184, panelX[3] + 37, panelY[3] + 9, 0);
         ResourceLoader.drawSpriteOnLayer(184, panelX[3] + 203, panelY[3] + 9, 0, 2, 2000);
         Enemy gem = null;
         for(int k = 0; k < this.slotX[1].length; ++k) {
            int x = this.slotX[1][k] + panelX[3];
            int y = this.slotY[1][k] + panelY[3];
            ResourceLoader.drawSprite(208, x, y, 0);
            if (this.subState == 22 && this.gemCursor == k) {
               ResourceLoader.drawSprite(206, x, y, 0);
               ResourceLoader.drawSprite(189, x - 2, y - 2, 20);
               gem = Enemy.inventory[5][k + this.gemOffset];
            }

            if (Enemy.inventory[5][k + this.gemOffset] != null) {
               Enemy.inventory[5][k + this.gemOffset].drawIcon(x + 10, y + 17);
            }
         }

         if (gem != null) {
            info = gem.getDescription();
         }
      }

      if (frame != -1) {
         // Shows the last frame of the chosen weapon sprite.
         weaponSprites[frame].setFrame(weaponSprites[frame].getFrameCount() - 1);
         weaponSprites[frame].update();
         weaponSprites[frame].draw(Game.screenWidth >> 1, panelY[1] + panelH[1] - 10, 2000);
         ResourceLoader.drawSprite(184, panelX[1] + 37, panelY[1] + 26, 0);
         ResourceLoader.drawSpriteOnLayer(184, panelX[1] + 133, panelY[1] + 26, 0, 2, 2000);
         if (mode == 2) {
            if (this.subState == 12 || this.subState == 22) {
               ResourceLoader.drawSprite(210, panelX[1] + 70, panelY[1] + 14 + 11 * this.selRow, 17);
            }

            // One pip per socket, filled when a gem is set; the marker sits on socket selRow.
            for(int g = 0; g < this.selectedItem.gems.length; ++g) {
               if (this.selectedItem.gems[g] > 0) {
                  ResourceLoader.drawSprite(212, Game.screenWidth >> 1, panelY[1] + panelH[1] - 48 + 11 * g, 17);
               } else {
                  ResourceLoader.drawSprite(211, Game.screenWidth >> 1, panelY[1] + panelH[1] - 48 + 11 * g, 17);
               }
            }
         }
      }

      if (info != null) {
         Collision.drawText(info, panelX[2] + 4, panelY[2] + 4, panelW[2] - 8, panelH[2] - 8 - Game.fontHeight, 0, 13631388);
         ResourceLoader.drawString((new StringBuffer()).append("花费").append(cost).append("金").toString(), panelX[2] + panelW[2] - 2, panelY[2] + panelH[2] - 2, 40, 16773205, 2000);
      }

      ResourceLoader.drawSprite(186, panelX[2] + 68, panelY[2] + panelH[2] + 1, 0);
      Collision.drawNumber(0, (new StringBuffer()).append("").append(Enemy.money).toString(), panelX[2] + 68 + 74, panelY[2] + panelH[2] + 7, 2000);
      paintDialogOverlay(graphics);
   }

   private void paintExitMenu(Graphics graphics) {
      this.paintBackdrop(graphics);
      this.paintMenuList(graphics);
   }

   /**
    * Draws every skill cell with a learned or unlearned icon sheet, its level, and an arrow toward
    * each prerequisite: up when it shares the column, left or right otherwise. The bottom strip
    * scrolls the description of the selected skill.
    */
   private void paintSkills(Graphics graphics) {
      this.paintBackdrop(graphics);
      drawBox(panelX[0], panelY[0], panelW[0], panelH[0], 16777213);
      ResourceLoader.drawRegion(186, panelX[0] + 50, panelY[0] + panelH[0], 0, 5, 78, 11, 0);
      Collision.drawNumber(0, (new StringBuffer()).append("").append(this.playerData.skillPoints).toString(), panelX[0] + 126, panelY[0] + panelH[0] + 1, 2000);
      for(int i = 0; i < skillNodes.length; ++i) {
         if (skillNodes[i] != null) {
            int x = panelX[0] + this.slotX[0][i];
            int y = panelY[0] + this.slotY[0][i];
            if (skillNodes[i].level == 0) {
               SkillEffect.skillTbSprite.imageId = 167;
            } else {
               SkillEffect.skillTbSprite.imageId = 166;
            }

            SkillEffect.skillTbSprite.setFrame(skillNodes[i].iconFrame);
            SkillEffect.skillTbSprite.draw(x + 9, y + 18, 2000);
            if (!this.stripFocused && this.selIndex == i) {
               ResourceLoader.drawSprite(189, x - 2, y - 2, 20);
            } else {
               ResourceLoader.drawSprite(188, x, y, 20);
            }

            if (skillNodes[i].level > 0) {
               Collision.drawSmallNumber(0, (new StringBuffer()).append("").append(skillNodes[i].level).toString(), x + 20, y + 15, 2000);
            }

            if (skillNodes[i].prerequisites != null) {
               for(int c = 0; c < skillNodes[i].prerequisites.length; ++c) {
                  if (skillNodes[i].prerequisites[c] != null) {
                     int childCol = skillNodes[i].prerequisites[c].index % this.gridCols;
                     int col = i % this.gridCols;
                     if (childCol == col) {
                        ResourceLoader.drawSpriteOnLayer(185, x + 9, y - 2, 33, 5, 2000);
                     } else if (childCol < col) {
                        ResourceLoader.drawSprite(185, x - 2, y + 7, 24);
                     } else {
                        ResourceLoader.drawSpriteOnLayer(185, x + 21, y + 7, 20, 2, 2000);
                     }
                  }
               }
            }
         }
      }

      if (this.subState == 2) {
         drawBox(panelX[1], panelY[1], panelW[1], panelH[1], 16777213);
         Collision.drawText(skillNodes[this.selIndex].describe(), panelX[1] + 2, panelY[1] + 2, panelW[1] - 4, panelH[1] - 4, 0, 16777215);
      }

      drawBox(panelX[2], panelY[2], panelW[2], panelH[2], 16777213);
      drawMarquee(skillNodes[this.selIndex].describe(), panelX[2] + 5, panelY[2] + 2, panelW[2] - 10);
      paintDialogOverlay(graphics);
      GameScene.drawKeyButtons(graphics);
   }

   /**
    * Lists the buy goods or, on the sell page, the inventory. selectedItem is cleared and set
    * again only when the cursor cell is drawn, so it stays null while the shop strip has focus.
    */
   private void paintShop(Graphics graphics) {
      this.paintBackdrop(graphics);
      Enemy[][] lists = this.shopGoods;
      if (menuState == 12) {
         lists = this.shopGoods;
      } else if (menuState == 13) {
         lists = Enemy.inventory;
      }

      drawBox(originX - 1, originY + 69, screenW + 2, 28, 16777215);
      // The strip's two arrows spread 13 px per category on each side.
      ResourceLoader.drawSprite(184, originX + 103 - lists.length * 13, originY + 78, 0);
      ResourceLoader.drawSpriteOnLayer(184, originX + 140 + lists.length * 13, originY + 78, 0, 2, 2000);
      for(int i = 0; i < this.slotX[0].length; ++i) {
         if (this.selRow == i) {
            ResourceLoader.drawSprite(206, this.slotX[0][i], this.slotY[0][i], 0);
            ResourceLoader.drawSprite(189, this.slotX[0][i] - 2, this.slotY[0][i] - 2, 20);
         } else {
            ResourceLoader.drawSprite(205, this.slotX[0][i], this.slotY[0][i], 0);
         }

         this.stripIcons.setFrame(this.stripCategories[i]);
         this.stripIcons.draw(this.slotX[0][i] + 10, this.slotY[0][i] + 17, 2000);
      }

      for(int i = 0; i < 2; ++i) {
         drawBox(panelX[i], panelY[i], panelW[i], panelH[i], 16777213);
      }

      this.drawScrollBar(panelX[0] + panelW[0] - 14, panelY[0], panelH[0], this.selIndex / this.columns, lists[this.selRow].length / this.columns);
      ResourceLoader.drawSprite(186, panelX[1] + 68, panelY[1] + panelH[1] + 1, 0);
      Collision.drawNumber(0, (new StringBuffer()).append("").append(Enemy.money).toString(), panelX[1] + 68 + 74, panelY[1] + panelH[1] + 7, 2000);
      this.selectedItem = null;
      int min = Math.min(lists[this.selRow].length, this.columns * this.visibleRows + this.columns * this.pageIndex);
      for(int i = this.columns * this.pageIndex; i < min; ++i) {
         int cell = i - this.columns * this.pageIndex;
         short x = (short)(panelX[0] + this.slotX[1][cell]);
         short y = (short)(panelY[0] + this.slotY[1][cell]);
         ResourceLoader.drawSprite(208, x, y, 0);
         if (this.subState == 1 && this.selIndex == i) {
            this.selectedItem = lists[this.selRow][i];
            ResourceLoader.drawSprite(206, x, y, 0);
            ResourceLoader.drawSprite(189, x - 2, y - 2, 20);
         }

         if (lists[this.selRow][i] != null) {
            lists[this.selRow][i].drawIcon(x + 9, y + 16);
         }
      }

      if (this.selectedItem != null) {
         Collision.drawText(this.selectedItem.getDescription(), panelX[1] + 4, panelY[1] + 4, panelW[1] - 8, panelH[1] - 8 - Game.fontHeight, 0, 13631388);
         if (menuState == 12) {
            ResourceLoader.drawString((new StringBuffer()).append("价值").append(this.selectedItem.buyPrice).append("金").toString(), panelX[1] + panelW[1] - 2, panelY[1] + panelH[1] - 2, 40, 16773205, 2000);
         } else if (menuState == 13) {
            ResourceLoader.drawString((new StringBuffer()).append("价值").append(this.selectedItem.sellPrice).append("金").toString(), panelX[1] + panelW[1] - 2, panelY[1] + panelH[1] - 2, 40, 16773205, 2000);
         }
      }

      paintDialogOverlay(graphics);
   }

   // pendingStats[6] marks whether the preview of the hovered item has already been applied
   private void applyEquipPreview(int slot, Enemy item) {
      // Deltas are the hovered item's bonuses minus those of the item in that slot: attack 5 worn
      // against 8 hovered shows +3. The flag lets the sum be added once per hover, and the
      // handler's fresh pendingStats re-arms it.
      if (item != null) {
         if (this.pendingStats[6] == 0) {
            if (Enemy.equipped[slot] != null) {
               this.pendingStats[0] -= Enemy.equipped[slot].hpBonus;
               this.pendingStats[1] -= Enemy.equipped[slot].mpBonus;
               this.pendingStats[2] -= Enemy.equipped[slot].attackBonus;
               this.pendingStats[3] -= Enemy.equipped[slot].defenseBonus;
               this.pendingStats[4] -= Enemy.equipped[slot].hitBonus;
               this.pendingStats[5] -= Enemy.equipped[slot].dodgeBonus;
            }

            this.pendingStats[0] += item.hpBonus;
            this.pendingStats[1] += item.mpBonus;
            this.pendingStats[2] += item.attackBonus;
            this.pendingStats[3] += item.defenseBonus;
            this.pendingStats[4] += item.hitBonus;
            this.pendingStats[5] += item.dodgeBonus;
            this.pendingStats[6] = 1;
         }
      } else if (this.pendingStats[6] != 0) {
         for(int i = 0; i < this.pendingStats.length; ++i) {
            this.pendingStats[i] = 0;
         }
      }

   }

   /**
    * Text at least width - 10 wide waits 10 calls, then scrolls 1 px left per call and restarts at
    * width + 5 once it is more than its own width plus 5 to the left. Shorter text is centred on
    * the screen middle rather than on x.
    */
   public static void drawMarquee(String text, int x, int y, int width) {
      if (text != null) {
         if (!text.equals(marqueeText)) {
            marqueeX = 0;
            marqueeText = text;
            marqueeWidth = (short)Game.font.stringWidth(text);
            if (marqueeWidth >= width - 10) {
               marqueeDelay = 10;
            } else {
               marqueeDelay = -1;
            }
         }

         if (marqueeDelay >= 0) {
            if (marqueeDelay > 0) {
               --marqueeDelay;
            } else {
               --marqueeX;
            }

            if (marqueeX < -marqueeWidth - 5) {
               marqueeX = (short)(width + 5);
            }

            ResourceLoader.drawStringClipped(text, x + marqueeX, y, x, y, width, 20, 20, 13631388, 2000);
         } else {
            ResourceLoader.drawStringClipped(text, Game.screenWidth >> 1, y, x, y, width, 22, 17, 13631388, 2000);
         }
      }

   }

   /**
    * The four section icons use strip frames 6 to 9, and each section title is a 15 px slice of
    * image 220. Sections 0 and 1 show the same three slot frames, 2 the volume and 3 the scrolling
    * help text.
    */
   private void paintSystemPage(Graphics graphics) {
      this.paintBackdrop(graphics);
      drawBox(originX - 1, originY + 69, screenW + 2, 28, 16777215);
      ResourceLoader.drawSprite(184, originX + 37, originY + 78, 0);
      ResourceLoader.drawSpriteOnLayer(184, originX + 203, originY + 78, 0, 2, 2000);
      for(int i = 0; i < this.slotX[0].length; ++i) {
         if (!this.stripFocused && this.subState == 0 && this.selIndex == i) {
            ResourceLoader.drawSprite(206, this.slotX[0][i], this.slotY[0][i], 0);
            ResourceLoader.drawSprite(189, this.slotX[0][i] - 2, this.slotY[0][i] - 2, 20);
         } else {
            ResourceLoader.drawSprite(205, this.slotX[0][i], this.slotY[0][i], 0);
         }

         this.stripIcons.setFrame(i + 6);
         this.stripIcons.draw(this.slotX[0][i] + 10, this.slotY[0][i] + 17, 2000);
      }

      ResourceLoader.drawRegion(220, originX + 107, originY + 102, 0, 15 * this.selIndex, 29, 15, 0);
      if (this.selIndex != 0 && this.selIndex != 1) {
         if (this.selIndex == 2) {
            drawVolume(Game.screenWidth >> 1, 150, this.subState == 1);
         } else if (this.selIndex == 3) {
            drawBox(panelX[0], panelY[0], panelW[0], panelH[0], 16777215);
            Collision.drawWrapped(helpText, panelX[0] + 5, panelY[0] + 5, 115, 135, 0, 16777215, false, 2000);
            this.drawScrollBar(panelX[0] + panelW[0] - 14, panelY[0], panelH[0], Collision.scrollLine(), Collision.lineCount - Collision.visibleLines() + 1);
         }
      } else {
         for(int i = 0; i < this.slotX[1].length; ++i) {
            if (this.subState == 1 && this.selRow == i) {
               drawHighlightFrame(this.slotX[1][i] - 2, this.slotY[1][i] - 2, 138, 50);
            } else {
               drawFrame(this.slotX[1][i], this.slotY[1][i], 134, 48);
            }

            if (GameScene.slotCaptions[i].equals("")) {
               ResourceLoader.drawString("- 空 -", originX + (screenW >> 1), this.slotY[1][i] + 12, 17, 16777215, 2000);
            } else {
               Collision.drawCenteredText(GameScene.slotCaptions[i], originX + (screenW >> 1), this.slotY[1][i] + 3, 140, 17, 16777215);
            }
         }
      }

      paintDialogOverlay(graphics);
      Game.paintBanner(graphics);
   }

   /**
    * While active, the arrows shift 1 px every third tick. The level image is picked by volume /
    * 30, so 100 gives slice 3 at offset 60.
    */
   public static void drawVolume(int x, int y, boolean active) {
      if (active && Game.tickCount % 3 == 0) {
         ++blinkTick;
      }

      ResourceLoader.drawSprite(216, x - 43 + (blinkTick % 2 == 0 ? 1 : -1), y + 2, 0);
      ResourceLoader.drawSpriteOnLayer(216, x + 43 + (blinkTick % 2 == 0 ? -1 : 1), y + 2, 24, 2, 2000);
      ResourceLoader.drawRegion(217, x, y, 0, Game.volume / 30 * 20, 20, 20, 17);
   }

   /**
    * Category 4 also shows the player's HP and SP bars scaled to 55 px; 30 of 60 HP gives 27. The
    * grid panel slides left from x 240 to 33, and selectedItem is set from the cursor cell while
    * subState is 1 or more.
    */
   private void paintBag(Graphics graphics) {
      this.paintBackdrop(graphics);
      if (this.selRow == 4) {
         ResourceLoader.drawRegionOnLayer(221, 59, 15, 0, 15, 15, 15, 0, 0, 2000);
         ResourceLoader.drawRegionOnLayer(221, 66, 4, 0, 0, 15, 15, 0, 0, 2000);
         ResourceLoader.drawRegionOnLayer(37, 81, 14, 0, 0, this.playerData.hp * 55 / this.playerData.maxHp, 3, 20, 0, 2000);
         ResourceLoader.drawRegionOnLayer(118, 74, 28, 0, 0, this.playerData.currentSp * 55 / this.playerData.maxSp, 3, 20, 0, 2000);
         Collision.drawSmallNumber(0, (new StringBuffer()).append("").append(this.playerData.hp).append("/").append(this.playerData.maxHp).toString(), 82, 6, 2000);
         Collision.drawSmallNumber(0, (new StringBuffer()).append("").append(this.playerData.currentSp).append("/").append(this.playerData.maxSp).toString(), 75, 19, 2000);
         GameScene.drawKeyButtons(graphics);
      }

      drawBox(originX - 1, originY + 69, screenW + 2, 28, 16777215);
      ResourceLoader.drawSprite(184, originX + 37, originY + 78, 0);
      ResourceLoader.drawSpriteOnLayer(184, originX + 203, originY + 78, 0, 2, 2000);
      for(int i = 0; i < this.slotX[0].length; ++i) {
         if (!this.stripFocused && this.selRow == i) {
            ResourceLoader.drawSprite(206, this.slotX[0][i], this.slotY[0][i], 0);
            ResourceLoader.drawSprite(189, this.slotX[0][i] - 2, this.slotY[0][i] - 2, 20);
         } else {
            ResourceLoader.drawSprite(205, this.slotX[0][i], this.slotY[0][i], 0);
         }

         this.stripIcons.setFrame(i);
         this.stripIcons.draw(this.slotX[0][i] + 10, this.slotY[0][i] + 17, 2000);
      }

      panelX[0] -= this.speedX[0];
      if (panelX[0] <= this.targetX[0]) {
         panelX[0] = this.targetX[0];
      }

      this.speedX[0] = (short)(this.speedX[0] < 4 ? 2 : this.speedX[0] - 1);
      this.speedY[0] = (short)(this.speedY[0] < 4 ? 2 : this.speedY[0] - 1);
      drawBox(panelX[0], panelY[0], panelW[0], panelH[0], 16777213);
      ResourceLoader.drawSprite(186, panelX[0] + 80, panelY[0] + panelH[0] + 2, 0);
      Collision.drawNumber(0, (new StringBuffer()).append("").append(Enemy.money).toString(), panelX[0] + 154, panelY[0] + panelH[0] + 8, 2000);
      this.drawScrollBar(panelX[0] + panelW[0] - 14, panelY[0], panelH[0], this.selIndex / this.columns, Enemy.capacity / this.columns);
      int min = Math.min(Enemy.capacity, this.columns * this.visibleRows + this.columns * this.pageIndex);
      for(int i = this.columns * this.pageIndex; i < min; ++i) {
         int cell = i - this.columns * this.pageIndex;
         short x = (short)(panelX[0] + this.slotX[1][cell]);
         short y = (short)(panelY[0] + this.slotY[1][cell]);
         ResourceLoader.drawSprite(208, x, y, 0);
         if (this.subState >= 1 && this.selIndex == i) {
            this.selectedItem = Enemy.inventory[this.selRow][i];
            ResourceLoader.drawSprite(206, x, y, 0);
            ResourceLoader.drawSprite(189, x - 2, y - 2, 20);
         }

         if (Enemy.inventory[this.selRow][i] != null) {
            Enemy.inventory[this.selRow][i].drawIcon(x + 9, y + 16);
         }
      }

      if (this.subState == 2 && this.selectedItem != null) {
         Game.drawBox(originX + 39, originY + 140, 149, 50);
         Collision.drawText(this.selectedItem.getDescription(), originX + 43, originY + 142, 140, 46, 0, 16777215);
      }

      drawBox(panelX[1], panelY[1], panelW[1], panelH[1], 16777213);
      if (this.selectedItem != null) {
         drawMarquee(this.selectedItem.getDescription(), panelX[1] + 5, panelY[1] + 3, panelW[1] - 10);
      }

      paintDialogOverlay(graphics);
   }

   /**
    * Each frame slides panel 0 right, panel 1 left and panel 2 up into place, then draws the three
    * stats as base plus placed points. subState 1 adds the editing box for the selected stat.
    */
   private void paintStats(Graphics graphics) {
      this.paintBackdrop(graphics);
      this.drawPortrait();
      for(int k = 0; k < 3; ++k) {
         switch(k) {
         case 0:
            panelX[k] += this.speedX[k];
            if (panelX[k] > this.targetX[k]) {
               panelX[k] = this.targetX[k];
            }
            break;
         case 1:
            panelX[k] -= this.speedX[k];
            if (panelX[k] <= this.targetX[k]) {
               panelX[k] = this.targetX[k];
            }
            break;
         case 2:
            panelY[k] -= this.speedY[k];
            if (panelY[k] < this.targetY[k]) {
               panelY[k] = this.targetY[k];
            }
            break;
         default:
            break;
         }

         this.speedX[k] = (short)(this.speedX[k] < 4 ? 2 : this.speedX[k] - 1);
         this.speedY[k] = (short)(this.speedY[k] < 4 ? 2 : this.speedY[k] - 1);
         drawBox(panelX[k], panelY[k], panelW[k], panelH[k], 16777213);
      }

      ResourceLoader.drawSprite(187, panelX[0] + panelW[0], panelY[0] + 74, 0);
      ResourceLoader.drawSpriteOnLayer(187, panelX[1] - 7, panelY[1] + 6, 0, 3, 2000);
      ResourceLoader.drawRegion(186, panelX[2] + 35, panelY[2] + panelH[2], 0, 5, 78, 11, 0);
      Collision.drawNumber(0, (new StringBuffer()).append("").append(this.playerData.attributePoints + this.pendingPoints).toString(), panelX[2] + 112, panelY[2] + panelH[2] + 1, 2000);
      this.drawStatDetails();
      int[] base = {this.playerData.vitality, this.playerData.agilityPoints, this.playerData.force};
      for(int k = 0; k < this.slotX[0].length; ++k) {
         int x = panelX[2] + this.slotX[0][k];
         int y = panelY[2] + this.slotY[0][k];
         if (!this.stripFocused && this.selIndex == k) {
            ResourceLoader.drawSprite(189, x + 2, y + 17, 0);
         } else {
            ResourceLoader.drawSprite(188, x + 4, y + 19, 0);
         }

         ResourceLoader.drawSprite(182, x + 6, y + 21, 0);
         Collision.drawNumber(0, (new StringBuffer()).append("").append(base[k] + this.pendingStats[k]).toString(), x + 22, y + 28, 2000);
         ResourceLoader.drawRegionOnLayer(219, x, y, 0, 15 * k, 28, 15, 20, 0, 2000);
      }

      if (this.subState == 1) {
         drawBox(panelX[3], panelY[3], panelW[3], panelH[3], 16777213);
         ResourceLoader.drawRegionOnLayer(219, panelX[3] + 26, panelY[3] + 6, 0, 15 * this.selIndex, 28, 15, 20, 0, 2000);
         int x = 113 + originX;
         int y = 164 + originY;
         ResourceLoader.drawSprite(189, x, y, 0);
         Collision.drawNumber(0, (new StringBuffer()).append("").append(base[this.selIndex] + this.pendingStats[this.selIndex]).toString(), x + 19, y + 8, 2000);
         ResourceLoader.drawSpriteOnLayer(184, x + 40, y + 7, 20, 2, 2000);
         ResourceLoader.drawSprite(184, x - 22, y + 7, 0);
         ResourceLoader.drawRegion(183, x - 14, y + 7, 0, 0, 10, 10, 0);
         ResourceLoader.drawRegion(183, x + 25, y + 7, 10, 0, 10, 10, 0);
      }
   }

   /**
    * Previews the effect of placed points. Attack grows by the placed force, and bonus[1] adds one
    * for every 3 counted from each stat's remainder: vitality 7 (remainder 1) with 2 placed adds
    * 1. The HP and SP bars are drawn against a maximum raised by 4 per placed vitality and 5 per
    * placed agility.
    */
   private void drawStatDetails() {
      int[] base = {this.playerData.attackPower, this.playerData.bonusPoints, this.playerData.dodge, this.playerData.dodgeRate};
      short[] bonus = {this.pendingStats[2], (short)((this.playerData.vitality % 3 + this.pendingStats[0]) / 3 + (this.playerData.agilityPoints % 3 + this.pendingStats[1]) / 3), 0, 0, this.pendingStats[0], this.pendingStats[1], 0};
      for(int k = 0; k < this.iconX.length; ++k) {
         if (k < 4) {
            int x = panelX[0] + this.iconX[k];
            int y = panelY[0] + this.iconY[k];
            ResourceLoader.drawRegion(218, x, y, 0, 15 * k, 29, 15, 20);
            ResourceLoader.fillRect((byte)1, x + 31, y + 1, 31, 12, false, 20, 10790563, 2000);
            ResourceLoader.fillRect((byte)1, x + 32, y + 1, 1, 12, false, 20, 10790563, 2000);
            Collision.drawNumber(bonus[k] == 0 ? 0 : 1, (new StringBuffer()).append("").append(base[k] + bonus[k]).toString(), x + 62, y + 3, 2000);
            if (bonus[k] > 0) {
               ResourceLoader.drawRegionOnLayer(201, x + 61, y, 0, 0, 9, 11, 0, 0, 2000);
            }
         } else {
            int x = panelX[1] + this.iconX[k];
            int y = panelY[1] + this.iconY[k];
            ResourceLoader.drawRegion(221, x, y, 0, 15 * (k - 4), 15, 15, 20);
            ResourceLoader.fillRect((byte)1, x + 15, y + 8, 48, 5, false, 20, 16777213, 2000);
            if (bonus[k] > 0) {
               ResourceLoader.drawRegionOnLayer(201, x + 59, y, 0, 0, 9, 11, 0, 0, 2000);
            }
         }
      }

      short[] extra = {(short)(this.pendingStats[0] * 4), (short)(this.pendingStats[1] * 5)};
      int hpX = panelX[1] + this.iconX[4] + 15;
      int hpY = panelY[1] + this.iconY[4] + 4;
      ResourceLoader.drawRegion(37, hpX, hpY + 5, 0, 0, this.playerData.hp * 48 / (this.playerData.maxHp + extra[0]), 3, 20);
      Collision.drawSmallNumber(0, (new StringBuffer()).append("").append(this.playerData.hp).toString(), hpX, hpY - 4, 2000);
      int mpX = panelX[1] + this.iconX[5] + 15;
      int mpY = panelY[1] + this.iconY[5] + 4;
      ResourceLoader.drawRegion(118, mpX, mpY + 5, 0, 0, this.playerData.currentSp * 48 / (this.playerData.maxSp + extra[1]), 3, 20);
      Collision.drawSmallNumber(0, (new StringBuffer()).append("").append(this.playerData.currentSp).toString(), mpX, mpY - 4, 2000);
      int expX = panelX[1] + this.iconX[6] + 15;
      int expY = panelY[1] + this.iconY[6] + 4;
      ResourceLoader.drawRegion(24, expX, expY + 5, 0, 0, this.playerData.exp * 48 / this.playerData.expNeeded(), 4, 20);
      Collision.drawSmallNumber(0, (new StringBuffer()).append("").append(this.playerData.exp).toString(), expX, expY - 4, 2000);
   }

   /**
    * Panel 2 is drawn with panel 3 added as growth, so the description strip under the list opens
    * 2 px a frame up to 20. Rows 0 to 2 use panel 0 and rows 3 to 5 panel 1; the two bars come
    * first, then four numbers styled by the sign of their preview delta. It sets selectedItem from
    * the slot or list cell under the cursor, then applies the preview.
    */
   private void paintEquip(Graphics graphics) {
      this.paintBackdrop(graphics);
      this.drawPortrait();
      for(int k = 0; k < 3; ++k) {
         switch(k) {
         case 0:
            panelX[k] += this.speedX[k];
            if (panelX[k] > this.targetX[k]) {
               panelX[k] = this.targetX[k];
            }
            break;
         case 1:
            panelX[k] -= this.speedX[k];
            if (panelX[k] <= this.targetX[k]) {
               panelX[k] = this.targetX[k];
            }
            break;
         case 2:
            panelY[k] -= this.speedY[k];
            if (panelY[k] < this.targetY[k]) {
               panelY[k] = this.targetY[k];
            }
            break;
         default:
            break;
         }

         this.speedX[k] = (short)(this.speedX[k] < 4 ? 2 : this.speedX[k] - 1);
         this.speedY[k] = (short)(this.speedY[k] < 4 ? 2 : this.speedY[k] - 1);
         if (k == 2) {
            drawBox(panelX[k] + panelX[3], panelY[k] + panelY[3], panelW[k] + panelW[3], panelH[k] + panelH[3], 16777213);
         } else {
            drawBox(panelX[k], panelY[k], panelW[k], panelH[k], 16777213);
         }
      }

      int[] base = {this.playerData.hp, this.playerData.currentSp, this.playerData.attackPower, this.playerData.bonusPoints, this.playerData.dodge, this.playerData.dodgeRate};
      for(int k = 0; k < this.iconX.length; ++k) {
         int x = panelX[k / 3] + this.iconX[k];
         int y = panelY[k / 3] + this.iconY[k];
         if (k < 2) {
            ResourceLoader.drawRegion(221, x, y, 0, 15 * k, 15, 15, 20);
            ResourceLoader.fillRect((byte)1, x + 15, y + 8, 46, 5, false, 20, 16777213, 2000);
         } else {
            ResourceLoader.drawRegion(218, x, y, 0, 15 * (k - 2), 29, 15, 20);
            ResourceLoader.fillRect((byte)1, x + 31, y + 2, 31, 12, false, 20, 10790563, 2000);
            ResourceLoader.fillRect((byte)1, x + 32, y + 2, 1, 12, false, 20, 10790563, 2000);
            Collision.drawNumber(this.pendingStats[k] < 0 ? 2 : (this.pendingStats[k] == 0 ? 0 : 1), (new StringBuffer()).append("").append(base[k] + this.pendingStats[k]).toString(), x + 62, y + 5, 2000);
         }

         if (this.pendingStats[k] < 0) {
            ResourceLoader.drawRegionOnLayer(201, x + 60, y, 9, 0, 9, 11, 0, 0, 2000);
         } else if (this.pendingStats[k] > 0) {
            ResourceLoader.drawRegionOnLayer(201, x + 60, y, 0, 0, 9, 11, 0, 0, 2000);
         }
      }

      short[] gain = {this.pendingStats[0], this.pendingStats[1]};
      int hpX = panelX[0] + this.iconX[0] + 15;
      int hpY = panelY[0] + this.iconY[0] + 4;
      ResourceLoader.drawRegion(37, hpX, hpY + 5, 0, 0, Math.min(this.playerData.hp, this.playerData.maxHp) * 46 / (this.playerData.maxHp + gain[0]), 3, 20);
      Collision.drawSmallNumber(0, (new StringBuffer()).append("").append(this.playerData.hp).toString(), hpX, hpY - 4, 2000);
      int mpX = panelX[0] + this.iconX[1] + 15;
      int mpY = panelY[0] + this.iconY[1] + 4;
      ResourceLoader.drawRegion(118, mpX, mpY + 5, 0, 0, this.playerData.currentSp * 46 / (this.playerData.maxSp + gain[1]), 3, 20);
      Collision.drawSmallNumber(0, (new StringBuffer()).append("").append(Math.min(this.playerData.currentSp, this.playerData.maxSp)).toString(), mpX, mpY - 4, 2000);
      for(int k = 0; k < this.slotX[0].length; ++k) {
         short x = this.slotX[0][k];
         short y = this.slotY[0][k];
         if (!this.stripFocused && this.selIndex == k) {
            ResourceLoader.drawSprite(206, x, y, 0);
            ResourceLoader.drawSprite(189, x - 2, y - 2, 20);
            this.selectedItem = Enemy.equipped[k];
         } else {
            ResourceLoader.drawSprite(205, x, y, 0);
         }

         if (Enemy.equipped[k] != null) {
            Collision.drawTextRight(8, (new StringBuffer()).append("").append(Enemy.equipped[k].level).toString(), x + 20, y, 5, 7, 2000);
            Enemy.equipped[k].draw(x + 10, y + 17, 2000);
         }
      }

      ResourceLoader.drawSprite(184, panelX[2] + 38, panelY[2] + 10, 0);
      ResourceLoader.drawSpriteOnLayer(184, panelX[2] + 204, panelY[2] + 10, 0, 2, 2000);
      // Slots 0 and 1 both list inventory row 0, and slot n from 2 on lists row n - 1.
      byte row = (byte)(this.selIndex < 1 ? 0 : this.selIndex - 1);
      for(int k = 0; k < this.slotX[1].length; ++k) {
         int x = panelX[2] + this.slotX[1][k];
         int y = panelY[2] + this.slotY[1][k];
         ResourceLoader.drawSprite(208, x, y, 0);
         if (this.subState == 1 && this.selRow == k) {
            ResourceLoader.drawSprite(206, x, y, 0);
            ResourceLoader.drawSprite(189, x - 2, y - 2, 20);
            this.selectedItem = Enemy.inventory[row][k + this.pageIndex];
         }

         if (Enemy.inventory[row][k + this.pageIndex] != null) {
            Enemy.inventory[row][k + this.pageIndex].drawIcon(x + 10, y + 17);
         }
      }

      if (this.subState == 1 && this.selectedItem != null) {
         if (panelH[3] < 20) {
            panelH[3] += 2;
         } else {
            drawMarquee(this.selectedItem.getDescription(), panelX[2] + 5, panelY[2] + panelH[3] + 5, panelW[2] - 10);
         }
      } else {
         panelY[3] = 0;
         panelH[3] = 0;
      }

      this.applyEquipPreview(this.selIndex, this.selectedItem);
      paintDialogOverlay(graphics);
   }

   /**
    * Draws the second weapon, the body and the first weapon at the same point in that order, so
    * the first weapon ends up on top.
    */
   private void drawPortrait() {
      ResourceLoader.drawSprite(195, originX + 89, originY + 70, 0);
      drawBox(originX + 95, originY + 92, 60, 75, 10592671);
      ResourceLoader.drawSprite(191, originX + 109, originY + 150, 0);
      Collision.drawText(7, (new StringBuffer()).append("").append(this.playerData.level).toString(), originX + 146 + (this.playerData.level < 10 ? 5 : 0), originY + 167, 10, 12, 2000);
      int x = originX + 117;
      int y = originY + 155;
      weaponSprites[1].update();
      weaponSprites[1].draw(x, y, 2000);
      this.actorSprite.update();
      this.actorSprite.draw(x, y, 2000);
      weaponSprites[0].update();
      weaponSprites[0].draw(x, y, 2000);
   }

   /**
    * A translucent fill under an outline in the given colour.
    */
   public static void drawBox(int x, int y, int w, int h, int color) {
      ResourceLoader.fillRect((byte)8, x, y, w, h, true, 0, -1728053248, 2000);
      ResourceLoader.fillRect((byte)1, x, y, w, h, false, 0, color, 2000);
   }

   /**
    * Leaves the corner pixels out of the border and sets one pixel inside each corner, which
    * rounds the corners.
    */
   public static void drawFrame(int x, int y, int w, int h) {
      ResourceLoader.fillRect((byte)8, x + 1, y + 1, w - 2, h - 2, true, 0, -1728053248, 2000);
      ResourceLoader.fillRect((byte)1, x + 2, y, w - 4, 1, true, 0, 10790563, 2000);
      ResourceLoader.fillRect((byte)1, x, y + 2, 1, h - 4, true, 0, 10790563, 2000);
      ResourceLoader.fillRect((byte)1, x + w - 1, y + 2, 1, h - 4, true, 0, 10790563, 2000);
      ResourceLoader.fillRect((byte)1, x + 2, y + h - 1, w - 4, 1, true, 0, 10790563, 2000);
      ResourceLoader.drawLine(x + 1, y + 1, x + 1, y + 1, 0, 10790563, 2000);
      ResourceLoader.drawLine(x + w - 2, y + 1, x + w - 2, y + 1, 0, 10790563, 2000);
      ResourceLoader.drawLine(x + 1, y + h - 2, x + 1, y + h - 2, 0, 10790563, 2000);
      ResourceLoader.drawLine(x + w - 2, y + h - 2, x + w - 2, y + h - 2, 0, 10790563, 2000);
   }

   public static void drawHighlightFrame(int x, int y, int w, int h) {
      drawHighlightFrame(x, y, w, h, 2000);
   }

   /**
    * Style 0 is the default, and any other value picks the second colours and corner image;
    * openNoteAt switches to style 1 for note 10.
    */
   public static void setFrameStyle(int style) {
      if (style == 0) {
         bandColors = new int[]{4869450, 15722479, 10790564};
         frameSprite = 190;
      } else {
         bandColors = new int[]{96304, 13107165, 4447872};
         frameSprite = 189;
      }

   }

   /**
    * Draws a fill inset 3 px, three 1 px bands of bandColors on each side starting 4 px from the
    * corners, and the four corners as 4 by 4 pieces of frameSprite taken at offsets 0 and 19.
    */
   public static void drawHighlightFrame(int x, int y, int w, int h, int layer) {
      int cornerW = 4;
      int cornerH = 4;
      short innerH = (short)(h - cornerH - cornerH);
      short innerW = (short)(w - cornerW - cornerW);
      short topLeftX = (short)x;
      short topLeftY = (short)y;
      short bottomLeftX = (short)x;
      short bottomLeftY = (short)(y + h - cornerH);
      short topRightX = (short)(x + w - cornerW);
      short topRightY = (short)y;
      short bottomRightX = (short)(x + w - cornerW);
      short bottomRightY = (short)(y + h - cornerH);
      ResourceLoader.fillRect((byte)8, x + 3, y + 3, w - 6, h - 6, true, 0, -1358954496, layer);
      int leftY = y + cornerH;
      for(int k = 0; k < bandColors.length; ++k) {
         ResourceLoader.fillRect((byte)1, x + k, leftY, 1, innerH, true, 0, bandColors[k], 2000);
      }

      int topX = x + cornerW;
      for(int k = 0; k < bandColors.length; ++k) {
         ResourceLoader.fillRect((byte)1, topX, y + k, innerW, 1, true, 0, bandColors[k], 2000);
      }

      int bottomX = x + cornerW;
      int bottomY = y + h - 1;
      for(int k = 0; k < bandColors.length; ++k) {
         ResourceLoader.fillRect((byte)1, bottomX, bottomY - k, innerW, 1, true, 0, bandColors[k], 2000);
      }

      int rightX = x + w - 1;
      int rightY = y + cornerH;
      for(int k = 0; k < bandColors.length; ++k) {
         ResourceLoader.fillRect((byte)1, rightX - k, rightY, 1, innerH, true, 0, bandColors[k], 2000);
      }

      ResourceLoader.drawRegionOnLayer(frameSprite, topLeftX, topLeftY, 0, 0, cornerW, cornerH, 20, 0, layer);
      ResourceLoader.drawRegionOnLayer(frameSprite, bottomLeftX, bottomLeftY, 0, 19, cornerW, cornerH, 20, 0, layer);
      ResourceLoader.drawRegionOnLayer(frameSprite, topRightX, topRightY, 19, 0, cornerW, cornerH, 20, 0, layer);
      ResourceLoader.drawRegionOnLayer(frameSprite, bottomRightX, bottomRightY, 19, 19, cornerW, cornerH, 20, 0, layer);
   }

   /**
    * The box is centred on dialogRect[0], and each row is centred text in one of two colours, the
    * brighter one for menuCursor.
    */
   public static void paintDialogOverlay(Graphics graphics) {
      if (dialogOpen) {
         Collision.drawBar(dialogRect[0] - dialogRect[2] / 2, dialogRect[1], dialogRect[2], dialogRect[3], 16777215, 2171169);
         ResourceLoader.drawSpriteOnLayer(184, dialogRect[0], dialogRect[1] + 5, 17, 5, 2000);
         ResourceLoader.drawSpriteOnLayer(184, dialogRect[0], dialogRect[1] + dialogRect[3] - 5, 33, 6, 2000);
         for(int i = 0; i < dialogItems.length; ++i) {
            int color = 10856358;
            if (menuCursor == i) {
               color = 16769043;
            }

            // In number mode the rows are hotkeyNames; otherwise dialogItems values index
            // dialogLabels. Rows are 20 px apart.
            if (numberMode) {
               ResourceLoader.drawString(hotkeyNames[i], dialogRect[0], dialogRect[1] + 13 + 20 * i, 17, color, 2000);
            } else {
               ResourceLoader.drawString(dialogLabels[dialogItems[i]], dialogRect[0], dialogRect[1] + 13 + 20 * i, 17, color, 2000);
            }
         }
      }

   }

   /**
    * Tabs before the cursor are 17 px apart. The selected tab is drawn from selectedTabSprite, and later
    * tabs shift 47 px to make room. Example: cursor 2 puts tabs 0 and 1 at 48 and 65, the selected
    * one at 97 and tab 3 at 129. Frame k * 2 + 1 shows focus inside the page.
    */
   public void paintBackdrop(Graphics graphics) {
      if (openedFromStrip) {
         int frameOffset = 1;
         if (this.stripFocused) {
            frameOffset = 0;
         }

         int left = 48;
         for(int k = 0; k < this.cursor; ++k) {
            menuSprite.setFrame(k * 2 + frameOffset);
            menuSprite.draw(originX + left + 17 * k, originY + 41, 2000);
         }

         for(int k = this.tabCount - 1; k > this.cursor; --k) {
            menuSprite.setFrame(k * 2 + frameOffset);
            menuSprite.draw(originX + left + 47 + 17 * (k - 1), originY + 41, 2000);
         }

         selectedTabSprite.setFrame(this.cursor * 2 + frameOffset);
         selectedTabSprite.draw(originX + left + 15 + 17 * this.cursor, originY + 36, 2000);
      }

      ResourceLoader.drawSprite(62, 0, Game.screenHeight, 36);
      ResourceLoader.drawSpriteOnLayer(62, Game.screenWidth, Game.screenHeight, 40, 2, 2000);
      ResourceLoader.drawRegion(63, 0, Game.screenHeight - 19, 0, 28, 26, 14, 0);
      ResourceLoader.drawRegion(63, Game.screenWidth - 26, Game.screenHeight - 19, 0, 42, 26, 14, 0);
   }

   /**
    * Six category slots 26 px apart and a grid of visibleRows by 6 cells, 26 px each; the grid
    * panel starts at x 240 and slides to 33.
    */
   public void enterBagPage() {
      menuState = 3;
      this.selectedItem = null;
      this.selIndex = 0;
      this.selRow = 0;
      this.subState = 0;
      this.pageIndex = 0;
      panelX = new short[]{240, -1};
      panelY = new short[]{109, 234};
      panelW = new short[]{176, (short)(screenW + 2)};
      panelH = new short[]{86, 28};
      this.targetX = new short[]{33};
      this.targetY = new short[]{109};

      int i;
      for(i = 0; i < panelX.length; ++i) {
         panelX[i] += originX;
         panelY[i] += originY;
      }

      for(i = 0; i < this.targetX.length; ++i) {
         this.targetX[i] += originX;
         this.targetY[i] += originY;
      }

      this.speedX = new short[]{50};
      this.speedY = new short[]{0};
      this.slotX = new short[2][];
      this.slotY = new short[2][];
      this.slotX[0] = new short[6];
      this.slotY[0] = new short[6];

      for(i = 0; i < this.slotX[0].length; ++i) {
         this.slotX[0][i] = (short)(originX + 49 + i * 26);
         this.slotY[0][i] = (short)(originY + 74);
      }

      this.slotX[1] = new short[this.visibleRows * this.columns];
      this.slotY[1] = new short[this.visibleRows * this.columns];

      for(i = 0; i < this.slotX[1].length; ++i) {
         this.slotX[1][i] = (short)(6 + i % this.columns * 26);
         this.slotY[1][i] = (short)(6 + i / this.columns * 26);
      }

   }

   /**
    * Panels 0 to 2 slide toward targetX and targetY, and panel 3 is the editing box. It also loads
    * the portrait sprites, so playerData must be set first.
    */
   public void enterStatsPage() {
      this.selectedItem = null;
      menuState = 1;
      this.pendingPoints = 0;
      this.subState = 0;
      this.selIndex = 0;
      this.pendingStats = new short[3];
      this.dirHeld = new boolean[2];
      panelX = new short[]{-62, 240, 68, 84};
      panelY = new short[]{86, 80, 320, 142};
      panelW = new short[]{69, 73, 112, 80};
      panelH = new short[]{89, 58, 47, 51};
      this.targetX = new short[]{19, 163, 68};
      this.targetY = new short[]{87, 80, 193};

      int i;
      for(i = 0; i < panelX.length; ++i) {
         panelX[i] += originX;
         panelY[i] += originY;
      }

      for(i = 0; i < this.targetX.length; ++i) {
         this.targetX[i] += originX;
         this.targetY[i] += originY;
      }

      this.speedX = new short[]{22, 22, 0};
      this.speedY = new short[]{0, 0, 35};
      this.iconX = new short[7];
      this.iconY = new short[7];

      for(i = 0; i < 4; ++i) {
         this.iconX[i] = 3;
         this.iconY[i] = (short)(4 + 22 * i);
      }

      for(i = 4; i < 7; ++i) {
         this.iconX[i] = 5;
         this.iconY[i] = (short)(4 + 18 * (i - 4));
      }

      this.slotX = new short[1][];
      this.slotY = new short[1][];
      this.slotX[0] = new short[3];
      this.slotY[0] = new short[3];

      for(i = 0; i < this.slotX[0].length; ++i) {
         this.slotX[0][i] = (short)(4 + 39 * i);
         this.slotY[0][i] = 4;
      }

      this.loadActorSprites();
   }

   /**
    * Only panels 0 to 2 get the origin. Panel 3 stays at 0 because paintEquip adds it to panel 2
    * as the description strip's growth.
    */
   public void enterEquip() {
      this.selectedItem = null;
      menuState = 2;
      this.subState = 0;
      this.selIndex = 0;
      this.pageIndex = 0;
      this.pendingStats = new short[7];
      panelX = new short[]{-62, 240, -1, 0};
      panelY = new short[]{100, 100, 320, 0};
      panelW = new short[]{68, 68, (short)(screenW + 2), 0};
      panelH = new short[]{66, 66, 28, 0};
      this.targetX = new short[]{16, 166, -1};
      this.targetY = new short[]{120, 120, 224};

      int i;
      for(i = 0; i < 3; ++i) {
         panelX[i] += originX;
         panelY[i] += originY;
      }

      for(i = 0; i < this.targetX.length; ++i) {
         this.targetX[i] += originX;
         this.targetY[i] += originY;
      }

      this.speedX = new short[]{22, 22, 0};
      this.speedY = new short[]{0, 0, 25};
      this.iconX = new short[6];
      this.iconY = new short[6];

      for(i = 0; i < this.iconX.length; ++i) {
         this.iconX[i] = 4;
         this.iconY[i] = (short)(4 + 20 * (i % 3));
      }

      this.slotX = new short[2][];
      this.slotY = new short[2][];
      this.slotX[0] = new short[]{69, 161, 78, 113, 150};
      this.slotY[0] = new short[]{77, 77, 198, 198, 198};

      for(i = 0; i < this.slotX[0].length; ++i) {
         this.slotX[0][i] += originX;
         this.slotY[0][i] += originY;
      }

      this.slotX[1] = new short[6];
      this.slotY[1] = new short[6];

      for(i = 0; i < this.slotX[1].length; ++i) {
         this.slotX[1][i] = (short)(50 + i * 26);
         this.slotY[1][i] = 5;
      }

      this.loadActorSprites();
   }

   /**
    * Replaces weaponSprites with copies of the player's two sword sprites.
    */
   private void loadActorSprites() {
      this.actorSprite = ResourceLoader.loadSprite("/actor1.sprite", "/actor1.png");
      weaponSprites = new Effect[2];
      weaponSprites[0] = ResourceLoader.copySprite(this.playerData.swords[0]);
      weaponSprites[1] = ResourceLoader.copySprite(this.playerData.swords[1]);
   }

   /**
    * Unless openNoteAt has just set keepState, the list resets to no open note, with the note page
    * as return state.
    */
   public void enterNoteList(boolean enable) {
      menuState = 6;
      cursorIndex = 0;
      if (!keepState) {
         menuCursor = 0;
         noteState = -1;
         returnState = menuState;
      }

      keepState = false;
      this.scrollOffset = 0;
      this.visibleRows = 5;
      openedFromStrip = enable;
      this.stripFocused = openedFromStrip;
      panelX = new short[]{50, 33, 44};
      panelY = new short[]{83, 109, 171};
      panelW = new short[]{140, 174, 152};
      panelH = new short[]{156, 62, 61};

      for(int i = 0; i < panelX.length; ++i) {
         panelX[i] += originX;
         panelY[i] += originY;
      }

   }

   /**
    * One text panel; Collision's scroll is reset for its text.
    */
   public void enterTitlePage(boolean enable) {
      openedFromStrip = enable;
      menuState = 5;
      panelX = new short[]{49};
      panelY = new short[]{112};
      panelW = new short[]{143};
      panelH = new short[]{146};

      for(int i = 0; i < panelX.length; ++i) {
         panelX[i] += originX;
         panelY[i] += originY;
      }

      Collision.resetScroll();
   }

   /**
    * The scroll bar stays fixed at position 0 of 1.
    */
   private void paintTitle(Graphics graphics) {
      this.paintBackdrop(graphics);
      drawBox(originX - 1, originY + 69, screenW + 2, 28, 16777215);
      ResourceLoader.drawSprite(207, originX + 58, originY + 76, 0);
      ResourceLoader.drawString(GameScene.sceneName, originX + screenW / 2, originY + 76, 17, 16777215, 2000);
      drawBox(panelX[0], panelY[0], panelW[0], panelH[0], 16777213);
      Collision.drawCenteredText(GameScene.sceneInfo, panelX[0] + 10, panelY[0] + 10, panelW[0] - 20, 20, 16777215);
      this.drawScrollBar(panelX[0] + panelW[0] - 15, panelY[0], panelH[0], 0, 1);
   }

   /**
    * The thumb is (h - 21) / total tall and sits at (h - 20) * pos / total, moved to the bottom on
    * the last position: h 62 with total 4 gives a 10 px thumb at 0, 10, 21 and 32. A total of 0 or
    * less draws nothing, which also keeps the divisions off zero.
    */
   private void drawScrollBar(int x, int y, int h, int pos, int total) {
      if (total <= 0) {
         return;
      }

      if (pos < 0) {
         pos = 0;
      }

      ResourceLoader.fillRect((byte)1, x, y, 15, h, true, 0, 16711422, 2000);
      ResourceLoader.fillRect((byte)1, x + 3, y + 1, 8, h - 2, false, 0, 3748922, 2000);
      ResourceLoader.fillRect((byte)1, x + 4, y + 9, 7, h - 16, true, 0, 590856, 2000);
      ResourceLoader.drawSprite(180, x + 3, y + 1, 0);
      ResourceLoader.drawSpriteOnLayer(180, x + 3, y + h, 36, 1, 2000);
      int pieceH = ResourceLoader.getImageHeight(179);
      int offset = (h - 20) * pos / total;
      int thumbH = (h - 21) / total;
      if (pos + 1 == total) {
         offset = h - 20 - thumbH;
      }

      // The thumb is tiled from image 179, and the leftover height is cut from the same image.
      int pieces = thumbH / pieceH;
      for(int k = 0; k < pieces; ++k) {
         ResourceLoader.drawSprite(179, x + 5, y + 10 + offset + pieceH * k, 0);
      }

      ResourceLoader.drawRegion(179, x + 5, y + 10 + offset + pieceH * pieces, 0, 0, 5, thumbH - pieceH * pieces, 0);
   }

   /**
    * Draws nothing while a cue or Game dialog is up or drawNotes is off. List rows are 25 px apart
    * and centred in panel 0, so 5 rows in 156 px start 15 px down.
    */
   private void paintNotePage(Graphics graphics) {
      if (cueShowing || Game.dialogActive || !drawNotes) {
         return;
      }

      this.paintBackdrop(graphics);
      if (noteState == -1) {
         drawBox(panelX[0], panelY[0], panelW[0], panelH[0], 16777215);
         ResourceLoader.drawSpriteOnLayer(184, Game.screenWidth / 2, panelY[0] + 5, 17, 5, 2000);
         ResourceLoader.drawSpriteOnLayer(184, Game.screenWidth / 2, panelY[0] + panelH[0] - 5, 33, 6, 2000);
         this.drawScrollBar(panelX[0] + panelW[0] - 14, panelY[0], panelH[0], cursorIndex, noteList.size());
         int top = panelH[0] - this.visibleRows * 25 >> 1;
         int min = Math.min(this.scrollOffset + this.visibleRows, noteList.size());

         for(int row = this.scrollOffset; row < min; ++row) {
            int color = 10790563;
            int rowY = (row - this.scrollOffset) * 25 + panelY[0] + top;
            if (!this.stripFocused && cursorIndex == row) {
               color = 16771894;
            }

            ResourceLoader.drawString((String)noteList.elementAt(row), Game.screenWidth >> 1, rowY, 17, color, 2000);
         }
      } else if (this.subState == 0) {
         if (this.noteOptions != null) {
            if (noteState == 4) {
               for(int i = 1; i < 3; ++i) {
                  drawBox(panelX[i], panelY[i], panelW[i], panelH[i], 16777215);
               }

               // Note 4 shows the weapon picture and description for the option under menuCursor.
               weaponSprites[menuCursor].setFrame(weaponSprites[menuCursor].getFrameCount() - 1);
               weaponSprites[menuCursor].update();
               weaponSprites[menuCursor].draw(Game.screenWidth >> 1, panelY[1] + 55, 2000);
               ResourceLoader.drawSprite(184, panelX[1] + 37, panelY[1] + 26, 0);
               ResourceLoader.drawSpriteOnLayer(184, panelX[1] + panelW[1] - 42, panelY[1] + 26, 0, 2, 2000);
               Collision.drawText(sampleWeapons[menuCursor].getDescription(), panelX[2] + 4, panelY[2] + 4, panelW[2] - 8, panelH[2] - 8, 0, 13631388);
            } else {
               drawBox(panelX[0], panelY[0], panelW[0], panelH[0], 16777215);
               ResourceLoader.drawSpriteOnLayer(184, Game.screenWidth / 2, panelY[0] + 5, 17, 5, 2000);
               ResourceLoader.drawSpriteOnLayer(184, Game.screenWidth / 2, panelY[0] + panelH[0] - 5, 33, 6, 2000);

               for(int j = 0; j < this.noteOptions.length; ++j) {
                  int lift = 0;
                  int color = 10790563;
                  int rowY = j * 23 + panelY[0] + 15;
                  if (menuCursor == j) {
                     color = 16771894;
                     lift = -1;
                  }

                  ResourceLoader.drawString(this.noteOptions[j], originX + screenW / 2, rowY + 4 + lift, 17, color, 2000);
               }
            }
         }
      } else if (this.subState == 1 || this.subState == 2) {
         if (noteState == 10) {
            drawHighlightFrame(panelX[0], panelY[0], panelW[0], panelH[0]);
         } else {
            drawBox(panelX[0], panelY[0], panelW[0], panelH[0], 16777215);
         }

         // Falls back to the first description when there are more options than descriptions.
         Collision.drawText(this.noteDescriptions[menuCursor < this.noteDescriptions.length ? menuCursor : 0], panelX[0] + 4, panelY[0] + 4, panelW[0] - 8, panelH[0] - 8 - Game.fontHeight, 20, 16777215);
         ResourceLoader.drawString("确定", panelX[0] + 3, panelY[0] + panelH[0] - 3, 36, 16777215, 2000);
         ResourceLoader.drawString("返回", panelX[0] + panelW[0] - 3, panelY[0] + panelH[0] - 3, 40, 16777215, 2000);
      }

   }

   private void showMenuItems(String[] items) {
      cursorIndex = 0;
      noteList.removeAllElements();

      for(int i = 0; i < items.length; ++i) {
         noteList.addElement(items[i]);
      }

   }

   /**
    * Wraps from the last row to the first. At the top it either returns to the strip or wraps to
    * the last row.
    */
   public void moveListCursor(boolean allowExit) {
      if (Game.consumeKey(8200)) {
         --cursorIndex;
         if (cursorIndex < 0) {
            if (allowExit) {
               this.returnToStrip();
            } else {
               cursorIndex = (byte)(noteList.size() - 1);
            }
         }
      } else if (Game.consumeKey(16896)) {
         ++cursorIndex;
         if (cursorIndex >= noteList.size()) {
            cursorIndex = 0;
         }
      }

   }

   /**
    * Rows are 38 px apart and centred on the screen: three rows in 320 px start at 103.
    */
   private void paintMenuList(Graphics graphics) {
      int total = 38 * noteList.size();
      int top = (Game.screenHeight - total) / 2;
      int size = noteList.size();

      for(int i = 0; i < size; ++i) {
         int color = 10790563;
         int rowY = i * 38 + top;
         ResourceLoader.drawSprite(203, Game.screenWidth >> 1, rowY, 24);
         ResourceLoader.drawSpriteOnLayer(203, Game.screenWidth >> 1, rowY, 20, 2, 2000);
         if (!this.stripFocused && cursorIndex == i) {
            color = 16771894;
            ResourceLoader.drawSprite(204, (Game.screenWidth >> 1) - 68, rowY, 20);
            ResourceLoader.drawSpriteOnLayer(204, (Game.screenWidth >> 1) + 68, rowY, 24, 2, 2000);
         }

         ResourceLoader.drawString((String)noteList.elementAt(i), Game.screenWidth >> 1, rowY + 5, 17, color, 2000);
      }

   }

   /**
    * Loads the message script once and runs the named label on it.
    */
   public static void sendSmsNote(String s) {
      if (smsSession == null) {
         smsSession = ResourceLoader.loadScript("/gamess/sms.s");
      }

      smsSession.runLabel(s);
   }

   public void enterSystemPage(boolean enable) {
      menuState = 7;
      this.selIndex = 0;
      this.selRow = 0;
      this.subState = 0;
      saveMode = 0;
      openedFromStrip = enable;
      if (!openedFromStrip) {
         this.stripFocused = false;
      }

      this.slotX = new short[2][];
      this.slotY = new short[2][];
      this.slotX[0] = new short[4];
      this.slotY[0] = new short[4];

      int i;
      for(i = 0; i < this.slotX[0].length; ++i) {
         this.slotX[0][i] = (short)(originX + 73 + i * 26);
         this.slotY[0][i] = (short)(originY + 74);
      }

      this.slotX[1] = new short[3];
      this.slotY[1] = new short[3];

      for(i = 0; i < this.slotX[1].length; ++i) {
         this.slotX[1][i] = (short)(originX + 54);
         this.slotY[1][i] = (short)(originY + 122 + i * 52);
      }

      panelX = new short[]{52};
      panelY = new short[]{125};
      panelW = new short[]{143};
      panelH = new short[]{146};

      for(i = 0; i < panelX.length; ++i) {
         panelX[i] += originX;
         panelY[i] += originY;
      }

   }

   /**
    * categories holds one digit per category. 0 and 5 take weaponDb ids with column 2 in [low,
    * high]. 1..3 take physicDb rows whose column 2 equals the digit and whose column 3 is in
    * range. 4 takes recoveryDb by column 2. Column 0 must parse as the item id.
    */
   public void enterBuyPage(String categories, int low, int high) {
      openedFromStrip = false;
      menuState = 12;
      this.selIndex = 0;
      this.selRow = 0;
      this.pageIndex = 0;
      this.visibleRows = 2;
      this.quantity = 1;
      this.slotX = new short[2][];
      this.slotY = new short[2][];
      Vector matches = new Vector();

      int length = categories.length();
      // A single category opens straight on the grid, while several start on the category strip.
      if (length == 1) {
         this.subState = 1;
      } else {
         this.subState = 3;
      }

      this.shopGoods = new Enemy[length][];
      this.slotX[0] = new short[length];
      this.slotY[0] = new short[length];
      this.stripCategories = new byte[length];
      // Centres the strip: a 240 wide area with 3 categories gives x0 85 and slots at 85, 111 and
      // 137.
      int x0 = screenW / 2 - 9 - (length - 1) * 13;

      int j;
      for(j = 0; j < length; ++j) {
         int digit = categories.charAt(j) - 48;
         this.slotX[0][j] = (short)(originX + x0 + j * 26);
         this.slotY[0][j] = (short)(originY + 74);
         this.stripCategories[j] = (byte)digit;
         matches.removeAllElements();
         switch(digit) {
         case 0: {
            String[] ids = Collision.extractColumn(Enemy.weaponDb(), 0);
            String[] levels = Collision.extractColumn(Enemy.weaponDb(), 2);
            for(int k = 0; k < ids.length; ++k) {
               int level = Integer.parseInt(levels[k]);
               if (level >= low && level <= high) {
                  matches.addElement(ids[k]);
               }
            }
            break;
         }
         case 1:
         case 2:
         case 3: {
            String[] ids = Collision.extractColumn(Enemy.physicDb(), 0);
            String[] kinds = Collision.extractColumn(Enemy.physicDb(), 2);
            String[] levels = Collision.extractColumn(Enemy.physicDb(), 3);
            for(int k = 0; k < ids.length; ++k) {
               int level = Integer.parseInt(levels[k]);
               if (Integer.parseInt(kinds[k]) == digit && level >= low && level <= high) {
                  matches.addElement(ids[k]);
               }
            }
            break;
         }
         case 4: {
            String[] ids = Collision.extractColumn(Enemy.recoveryDb(), 0);
            String[] levels = Collision.extractColumn(Enemy.recoveryDb(), 2);
            for(int k = 0; k < ids.length; ++k) {
               int level = Integer.parseInt(levels[k]);
               if (level >= low && level <= high) {
                  matches.addElement(ids[k]);
               }
            }
            break;
         }
         case 5: {
            String[] ids = Collision.extractColumn(Enemy.weaponDb(), 0);
            String[] levels = Collision.extractColumn(Enemy.weaponDb(), 2);
            for(int k = 0; k < ids.length; ++k) {
               int level = Integer.parseInt(levels[k]);
               if (level >= low && level <= high) {
                  matches.addElement(ids[k]);
               }
            }
            break;
         }
         default:
            break;
         }

         // Example: 7 matches make two rows, 12 slots, with the last 5 left null.
         int size = matches.size();
         // rounded up to whole rows of the grid
         this.shopGoods[j] = new Enemy[(size % this.columns == 0 ? size / this.columns : size / this.columns + 1) * this.columns];

         for(int k = 0; k < size; ++k) {
            // Each item is built from the category digit and the id parsed from column 0.
            this.shopGoods[j][k] = Enemy.createItem(digit, Integer.parseInt((String)matches.elementAt(k)));
         }
      }

      panelX = new short[]{33, 43};
      panelY = new short[]{109, 171};
      panelW = new short[]{176, 149};
      panelH = new short[]{62, 66};

      for(j = 0; j < panelX.length; ++j) {
         panelX[j] += originX;
         panelY[j] += originY;
      }

      this.slotX[1] = new short[this.columns * this.visibleRows];
      this.slotY[1] = new short[this.columns * this.visibleRows];

      for(j = 0; j < this.slotX[1].length; ++j) {
         this.slotX[1][j] = (short)(6 + j % this.columns * 26);
         this.slotY[1][j] = (short)(6 + j / this.columns * 26);
      }

   }

   /**
    * Six strip slots, one per inventory row, with the strip focused first (subState 3).
    */
   public void enterSellPage() {
      openedFromStrip = false;
      menuState = 13;
      this.selIndex = 0;
      this.selRow = 0;
      this.subState = 3;
      this.pageIndex = 0;
      this.visibleRows = 2;
      this.quantity = 1;
      this.slotX = new short[2][];
      this.slotY = new short[2][];
      this.slotX[0] = new short[6];
      this.slotY[0] = new short[6];
      this.stripCategories = new byte[6];

      int i;
      for(i = 0; i < this.slotX[0].length; ++i) {
         this.stripCategories[i] = (byte)i;
         this.slotX[0][i] = (short)(originX + 49 + i * 26);
         this.slotY[0][i] = (short)(originY + 74);
      }

      panelX = new short[]{33, 43};
      panelY = new short[]{109, 171};
      panelW = new short[]{176, 149};
      panelH = new short[]{62, 61};

      for(i = 0; i < panelX.length; ++i) {
         panelX[i] += originX;
         panelY[i] += originY;
      }

      this.slotX[1] = new short[this.columns * this.visibleRows];
      this.slotY[1] = new short[this.columns * this.visibleRows];

      for(i = 0; i < this.slotX[1].length; ++i) {
         this.slotX[1][i] = (short)(6 + i % this.columns * 26);
         this.slotY[1][i] = (short)(6 + i / this.columns * 26);
      }

   }

   /**
    * Mode 0 loads the four fusion samples. Mode 1 resets minLevel and builds a 2-row item grid.
    * Mode 2 builds a six-cell gem row and loads eight weapon pictures. The strip is centred like
    * the buy page's, so 4 slots on a 240 wide area start at 72, and modes other than 0 get a
    * fourth panel for the gem row.
    */
   public void enterForgeMode(int mode) {
      openedFromStrip = false;
      menuState = 14;
      this.subState = (byte)mode;
      this.selIndex = 0;
      this.selRow = 0;
      this.pageIndex = 0;
      this.gemOffset = 0;
      this.slotX = new short[2][];
      this.slotY = new short[2][];
      int count = 0;
      switch(mode) {
      case 0:
         count = 4;
         loadEquipSprites();
         break;
      case 1:
         this.minLevel = 0;
         count = 4;
         this.visibleRows = 2;
         this.slotX[1] = new short[this.visibleRows * this.columns];
         this.slotY[1] = new short[this.visibleRows * this.columns];

         for(int k = 0; k < this.slotX[1].length; ++k) {
            this.slotX[1][k] = (short)(6 + k % this.columns * 26);
            this.slotY[1][k] = (short)(6 + k / this.columns * 26);
         }
         break;
      case 2: {
         count = 6;
         this.slotX[1] = new short[6];
         this.slotY[1] = new short[6];

         int k;
         for(k = 0; k < this.slotX[1].length; ++k) {
            this.slotX[1][k] = (short)(50 + k * 26);
            this.slotY[1][k] = 5;
         }

         weaponSprites = new Effect[8];

         for(k = 0; k < 4; ++k) {
            weaponSprites[k] = ResourceLoader.loadSprite("sword0", (new StringBuffer()).append("sword").append(k).toString());
         }

         for(k = 4; k < 8; ++k) {
            weaponSprites[k] = ResourceLoader.loadSprite((new StringBuffer()).append("sword").append(k - 4).append("0").toString(), (new StringBuffer()).append("sword").append(k - 4).toString());
         }
         break;
      }
      default:
         break;
      }

      this.slotX[0] = new short[count];
      this.slotY[0] = new short[count];
      int x0 = screenW / 2 - 9 - (count - 1) * 13;

      for(int j = 0; j < count; ++j) {
         this.slotX[0][j] = (short)(x0 + j * 26);
         this.slotY[0][j] = 5;
      }

      if (mode == 0) {
         panelX = new short[]{-1, 33, 33};
         panelY = new short[]{69, 109, 172};
         panelW = new short[]{(short)(screenW + 2), 174, 174};
         panelH = new short[]{28, 62, 98};
      } else {
         panelX = new short[]{-1, 33, 44, -1};
         panelY = new short[]{69, 109, 171, 250};
         panelW = new short[]{(short)(screenW + 2), 174, 152, (short)(screenW + 2)};
         panelH = new short[]{28, 62, 61, 28};
      }

      for(int i = 0; i < panelX.length; ++i) {
         panelX[i] += originX;
         panelY[i] += originY;
      }

   }

   /**
    * Four sample items with ids 11..14 at level 1. Each sprite name is sword, then the last
    * character of iconName, then 0; a name ending in 3 gives sword30.
    */
   private static void loadEquipSprites() {
      sampleWeapons = new Enemy[4];
      weaponSprites = new Effect[4];

      for(int i = 0; i < sampleWeapons.length; ++i) {
         sampleWeapons[i] = Enemy.createLeveledItem(0, 11 + i, 1);
         weaponSprites[i] = ResourceLoader.loadSprite((new StringBuffer()).append("sword").append(sampleWeapons[i].iconName.charAt(sampleWeapons[i].iconName.length() - 1)).append("0").toString(), sampleWeapons[i].iconName);
      }

   }

   /**
    * Centres the dialog on the menu area, raised 10 px per row: two rows start 20 px above the
    * middle and are 66 px tall. null closes the dialog.
    */
   public static void setDialogItems(int[] items, int action) {
      if (items != null) {
         setDialogItems(items, action, originX + screenW / 2, originY + screenH / 2 - 10 * items.length);
      } else {
         setDialogItems(null, action, 0, 0);
      }

   }

   /**
    * Opening always resets menuCursor to 0 and leaves number mode.
    */
   public static void setDialogItems(int[] items, int action, int x, int y) {
      if (items != null) {
         numberMode = false;
         dialogAction = (short)action;
         menuCursor = 0;
         dialogOpen = true;
         dialogItems = items;
         dialogRect[0] = (short)x;
         dialogRect[2] = 55;
         dialogRect[3] = (short)(20 * dialogItems.length + 26);
         dialogRect[1] = (short)y;
      } else {
         dialogOpen = false;
      }

   }

   /**
    * Reuses the dialog fields, so callers must not close it afterwards. Example: four rows give
    * height 106, starting 53 above centre.
    */
   public void openNumberDialog(int group, int index) {
      numberMode = true;
      hotkeyType = (byte)group;
      hotkeyCode = (byte)index;
      dialogOpen = true;
      dialogAction = 100;
      menuCursor = 0;
      dialogItems = new int[hotkeyNames.length];
      dialogRect[0] = (short)(originX + screenW / 2);
      dialogRect[2] = 20;
      dialogRect[3] = (short)(20 * dialogItems.length + 26);
      dialogRect[1] = (short)(originY + screenH / 2 - dialogRect[3] / 2);
   }

   public static void setCueText(String text) {
      cueText = text;
      cueShowing = true;
   }

   /**
    * Handles named commands from a script session, reading their arguments from it in order; names
    * not listed are ignored.
    */
   public void handleScript(DataReader session, String s) {
      if (s.equals("setNoteOption")) {
         // Reads count pairs of id and text, and optionIds fills in read order because count - i -
         // 1 runs from 0 upward.
         int count = session.readInt();
         optionIds = new byte[count];
         noteList.removeAllElements();

         for(int i = count - 1; i >= 0; --i) {
            optionIds[count - i - 1] = (byte)session.readInt();
            noteList.addElement(session.readString());
         }

         menuState = 6;
      } else if (s.equals("initNote")) {
         // The session is held not done, so the script waits until handleNoteBack finishes it.
         returnState = (byte)session.readInt();
         cursorIndex = (byte)session.readInt();
         openNoteAt(cursorIndex, returnState);
         noteSession = session;
         session.setDone(false);
      } else if (s.equals("getSelect")) {
         session.setResult(selectedNote);
      } else if (s.equals("getNoteState")) {
         session.setResult(noteState);
      } else if (s.equals("toNote")) {
         int option = session.readInt();
         openNoteAt(session.readInt(), -1);
         menuCursor = (byte)option;
         noteSession = session;
         session.setDone(false);
      } else if (s.equals("getNoteSelect")) {
         session.setResult(menuCursor);
      } else if (s.equals("setNoteInfo")) {
         // No options or a single option shows the description at once; several show the option
         // list first.
         String desc = session.readString();
         String opts = session.readString();
         if (opts.equals("")) {
            this.noteOptions = null;
            this.subState = 2;
         } else {
            this.noteOptions = Collision.split(opts, '|');
            if (this.noteOptions.length == 1) {
               this.subState = 2;
            } else {
               this.subState = 0;
            }
         }

         this.noteDescriptions = Collision.split(desc, '|');
         int count = session.readInt();
         // The number holds the money digits per option: 35 gives {3, 5} and 7 gives {7}.
         this.noteMoneyValues = new byte[count / 10 + 1];
         if (this.noteMoneyValues.length == 1) {
            this.noteMoneyValues[0] = (byte)(count % 10);
         } else {
            this.noteMoneyValues[0] = (byte)(count / 10);
            this.noteMoneyValues[1] = (byte)(count % 10);
         }

         // noteState becomes the opened note, which takes the page out of list mode.
         noteState = selectedNote;
         menuState = 6;
      } else if (s.equals("updateInfo")) {
         String desc = session.readString();
         String opts = session.readString();
         if (opts.equals("")) {
            this.noteOptions = null;
         } else {
            this.noteOptions = Collision.split(opts, '|');
         }

         this.noteDescriptions = Collision.split(desc, '|');
      } else if (s.equals("setCue")) {
         // Once a send result exists, the cue is hidden before the text is shown through
         // Game.addDialog.
         if (this.smsResult != -1) {
            cueShowing = false;
         }

         Game.addDialog(session.readString(), 2000, 200);
      } else if (s.equals("sendSms")) {
         // The send runs in this call, so smsResult is set before update reads it. The note id
         // goes out as two digits (note 3 as 03), and the amount is ten times readNoteMoney.
         session.setDone(false);
         smsSession = session;
         this.smsResult = -1;
         smsPending = true;
         if (SmsSender.send(BeginMidlet.getInstance(), Game.getInstance(), this.noteOptions[menuCursor], "102", "20", (new StringBuffer()).append(noteState >= 10 ? "" : "0").append(noteState).toString(), "01", this.readNoteMoney() * 10)) {
            this.smsResult = 1;
            // Notes 3, 4, 6, 10 and 11 are also recorded after a successful send.
            switch(noteState) {
            case 3:
            case 4:
            case 6:
            case 10:
            case 11:
               SmsSender.recordNote((new StringBuffer()).append(noteState >= 10 ? "" : "0").append(noteState).toString(), 0);
               break;
            default:
               break;
            }
         } else {
            this.smsResult = 0;
         }
      } else if (s.equals("return")) {
         this.handleNoteBack();
      } else if (s.equals("setRevival")) {
         // A revive resets the player's action state.
         reviveFlag = session.readBoolean();
         if (reviveFlag) {
            this.playerData.resetAction(true);
            // After a revive invincibleTicks is set to 20.
            this.playerData.invincibleTicks = 20;
         }
      } else if (s.equals("setReturnState")) {
         returnState = (byte)session.readInt();
      } else if (s.equals("getReturnState")) {
         session.setResult(returnState);
      } else if (s.equals("getNoteMoney")) {
         session.setResult(this.readNoteMoney());
      } else if (s.equals("returnSend")) {
         this.returnSent = true;
      } else if (s.equals("blackWhite")) {
         this.grayscale = true;
      } else if (s.equals("isDrawNote")) {
         drawNotes = session.readBoolean();
      }

   }

   /**
    * Note 4 needs the sample weapons and note 10 the second frame style. keepState stops
    * enterNoteList from resetting the note.
    */
   public static void openNoteAt(int note, int state) {
      returnState = (byte)state;
      selectedNote = (byte)note;
      if (selectedNote == 4) {
         loadEquipSprites();
      } else if (selectedNote == 10) {
         setFrameStyle(1);
      }

      menuCursor = 0;
      keepState = true;
      sendSmsNote("main");
   }

   /**
    * Returns the digit for the selected option, or the first one when the cursor is beyond the
    * list.
    */
   public int readNoteMoney() {
      byte money = this.noteMoneyValues[0];
      if (menuCursor < this.noteMoneyValues.length) {
         money = this.noteMoneyValues[menuCursor];
      }

      return money;
   }

   public void run() {
      smsPending = true;
      Object o = null;
      MessageConnection connection;
      try {
         String address;
         if (this.smsAddress.startsWith("sms://")) {
            address = this.smsAddress;
         } else {
            address = (new StringBuffer()).append("sms://").append(this.smsAddress).toString();
         }

         connection = (MessageConnection)Connector.open(address);
         TextMessage message = (TextMessage)connection.newMessage("text");
         if (connection.newMessage("text") == null || !(connection instanceof MessageConnection)) {
            this.smsResult = 0;
            return;
         }

         message.setAddress(address);
         message.setPayloadText(this.smsPayload);
         connection.send(message);
      } catch (IOException e1) {
         this.smsResult = 0;
         return;
      } catch (Throwable e1) {
         this.smsResult = 0;
         return;
      }

      if (connection != null) {
         try {
            connection.close();
         } catch (Exception e1) {
            this.smsResult = 0;
            return;
         }

         this.smsResult = 1;
         return;
      }

      this.smsResult = 0;
   }

   /**
    * Rewrites the record from scratch. The field order must match loadGameData: the capacity above
    * baseCapacity as an int, three shorts, then three booleans. Write errors are swallowed.
    */
   public static void saveGameData() {
      Button writer = new Button();
      Button.deleteRecord("note1");
      writer.open("note1", 6);

      try {
         writer.writeInt(Enemy.capacity - Enemy.baseCapacity);
         writer.writeShort(Enemy.moneyMultiple);
         writer.writeShort(Enemy.expMultiple);
         writer.writeShort(Enemy.itemRate);
         writer.writeBool(Enemy.equipMax);
         writer.writeBool(Enemy.autoRevert);
         writer.writeBool(GameScene.flyBought);
         writer.close();
      } catch (Exception e1) {
      }

   }

   /**
    * Without the record nothing changes, and a read failure keeps the fields already read.
    */
   public static void loadGameData() {
      Button reader = new Button();
      if (reader.open("note1", 1)) {
         try {
            Enemy.capacity = Enemy.baseCapacity + reader.readInt();
            Enemy.moneyMultiple = reader.readShort();
            Enemy.expMultiple = reader.readShort();
            Enemy.itemRate = reader.readShort();
            Enemy.equipMax = reader.readBoolean();
            Enemy.autoRevert = reader.readBoolean();
            GameScene.flyBought = reader.readBoolean();
            reader.close();
         } catch (Exception e1) {
         }
      }

   }
}
