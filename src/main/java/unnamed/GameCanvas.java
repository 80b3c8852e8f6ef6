/*
 * Runs the whole game on one full-screen MIDP canvas. start loads images, data tables, saved
 * settings and the first music track, then starts a thread whose run loop, once per frame,
 * snapshots the keys, updates the screen chosen by the integer gameState and repaints; paint picks
 * what to draw from the same gameState. Key events only set bit masks that the loop copies, so
 * every handler sees one stable set of just-pressed, just-released and held bits per frame.
 * Progress is kept in RMS record stores, each holding a single record: one for the three slot
 * labels, one per save slot, and one for five unlock flags. Hero, map, party, inventory and data
 * tables are public static fields, and moves between map, battle and menus go through setScene and
 * the wipe states 2, 22 and 222.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import mee.GameMIDlet;

/**
 * 主游戏画布类，负责输入处理、存档读写和场景切换。
 * 实现了 Runnable 接口，继承自 MIDP 的 Canvas 类。
 */
public class GameCanvas extends Canvas implements Runnable {

    /** 静态实例引用 */
    public static GameCanvas instance;
    /** 静态 MIDlet 引用 */
    public static GameMIDlet midlet;
    /**
     * Counts frames in run and drops back to 0 once it passes 120, so it cycles through 0..120.
     */
    public static long frameCounter;
    /**
     * run keeps looping while this is false; setting it true ends the loop, after which run calls
     * notifyDestroyed on the MIDlet.
     */
    public boolean finished = false;
    /**
     * paint clears this on entry and sets it again on exit; run skips its update and repaint while
     * it is false, so game state never changes in the middle of a paint.
     */
    private boolean running = true;

    /** 屏幕宽度 */
    public static int screenWidth = 320;
    /** 屏幕高度 */
    public static int screenHeight = 240;

    /** 全局字体 */
    public static final Font font = Font.getFont(0, 0, 8);
    /** 行高 */
    public static final int lineHeight = font.getHeight() + 2;
    /** 中文字符宽度 */
    public static final int cjkCharWidth = font.stringWidth("田");
    /** 帧率设置 */
    public static int frameRate = 10;
    /** 帧延迟（毫秒） */
    public static int frameDelay = 1000 / frameRate;

    /**
     * clearKeyState copies the held snapshot here just before it zeroes all the other masks.
     */
    private static int keyFlags = 0;
    /** 当前按住的按键掩码 */
    private static int keysHeld = 0;
    /** 本帧新按下的按键 */
    private static int keysPressedPending = 0;
    /** 本帧新松开的按键 */
    private static int keysReleasedPending = 0;
    /** 按住按键的快照 */
    private static int keysHeldSnapshot = 0;
    /** 新按下按键的快照 */
    private static int keysPressedSnapshot = 0;
    /** 新松开按键的快照 */
    private static int keysReleasedSnapshot = 0;

    public static int inputScale = 2;

    /** 当前游戏状态 */
    public int gameState;
    /** 之后要回到的游戏状态 (默认101) */
    public int returnState = 101;
    /** 转场结束后进入的游戏状态，默认为 3 */
    public int nextState = 3;

    public static int battleSkips = 0;
    public static int stageIndex = 0;
    public static int mapIndex = 0;
    public static int unitCount = 0;
    public static int objectCount = 0;
    public static int pickupCount = 0;

    public static boolean confirmPending;
    /** 随机数生成器 */
    static Random random = new Random();
    /**
     * Frames painted in the last whole second; paint copies fpsCounter into it once more than 1000
     * ms have passed since lastTime.
     */
    private int fps = 0;
    private int repeatCount = 0;
    private long lastTime = 0;

    /** 存档槽标志位数组 */
    boolean[] archiveFlags = new boolean[3];
    /** 存档名称数组 */
    String[] archiveNames = new String[3];

    static int transitionSpeed = 70;

    /**
     * Characters revealed on the current dialog page. drawDialog adds one per paint before
     * drawing, so text types out at the paint rate. updateDialog sets it past the page length to
     * show the rest at once, and any value above the page length marks the page as done.
     */
    private int charsShown;
    public boolean dialogOpen = false;

    /** 按钮位置/尺寸边界 [x, y, width, height] */
    private int[] buttonBounds = {75, 190, 90, 25};
    /**
     * Set by drawTitleMenu once the opening animation reaches its last frame. updateTitleMenu
     * ignores keys until then, and loadTitleSprites clears it so the animation plays again from
     * the start.
     */
    private boolean titleMenuReady = false;

    private int loadBattleData = 100;
    private int loadDebugConfig = 0;
    private int pendingCount;

    /** 主角死亡/游戏结束文本 */
    static String[] dialogTexts = {"主角挂了", "游戏结束"};
    private int maxWait = 50;

    /** 帮助文本 */
    String[] helpTexts = {
            "操作说明||左软键：确定/菜单|右软键：返回|导航键或数字键2/8/4/6：上/下/左/右移动|导航中键或数字键5：确定|数字键7：查看任务|*号键：开启/关闭免疫",
            "关于产品||游戏版本：|V1.0|服务提供商：|星河互动工作室|客服电话：|000-00000000|客服EMAIL：|support@studio.example|星河互动是致力于手机AAA质量游戏的开发和运营，在游戏中向用户提供更多情感和吸引力，为手机用户提供全新的娱乐互动生活方式。"
    };

    /** 显示区域边界 [x, y, width, height] */
    private int[] screenBounds = {10, 5, screenWidth - 20, screenHeight - 30};
    private int baseY = screenBounds[1];
    private int introTimer = 0;
    /**
     * Colors for drawFlashBackground: even flash frames fill with A and odd ones with B.
     * screenFlashTicks is the number of paints the flash has left.
     */
    public int screenFlashColorA = 0xFFFFFF;
    public int screenFlashColorB = 0;
    public int screenFlashTicks;
    /** 开场动画故事文本 */
    private final String[] storyLines = {
            "女娲补天救世留下了五彩神石",
            "一种古老的咒术随之传于后人",
            "一副残破的卷轴",
            "记载着",
            "可以操控世间万物的古老文字",
            "可造福苍生，亦可泯灭人心",
            "一切，起始于此…"
    };

    /**
     * Height of the strip at the bottom of the screen where the prologue lines scroll.
     * drawPrologue clips to it, and initPrologue adds it to totalHeight so the last line scrolls
     * all the way to the strip's top.
     */
    private int storyViewHeight = 40;
    private int storyViewMargin = 0;
    /**
     * Y of the first prologue line before any scrolling: the bottom of the screen, so lines enter
     * the strip from below as scrollPos grows.
     */
    private int listTop = screenHeight - storyViewMargin;
    /**
     * Pixels the prologue text has moved up; updatePrologue adds 2 every ticksPerScrollStep
     * frames.
     */
    private int scrollPos;
    private int ticksPerScrollStep;
    private int scrollTicks;
    /**
     * Scroll distance at which the last of the story lines sits at the top of the strip: (lines -
     * 1) * lineHeight + storyViewHeight.
     */
    private int totalHeight;
    /**
     * Pixels scrolled past totalHeight, computed in drawPrologue. It widens the white band in the
     * middle of the screen, and updatePrologue leaves the prologue once it passes 8.
     */
    private int overflow;

    private int[] hudBounds = {18, 41, 140, 98};
    private int[][] menuPositions = {{28, 49}, {28, 77}, {28, 105}};
    /**
     * Horizontal offset of the selected save slot's name on the load screen, used to scroll names
     * that are wider than the slot.
     */
    private int textScrollX;

    /**
     * Fixed box used by drawMessageBox for every messageKind other than 0, with confirm and cancel
     * labels along its bottom edge.
     */
    private int[] dialogBounds = {60, 45, screenWidth - 120, 90};
    /**
     * Update frames per revealed character on the vertical story page. With 3, the first character
     * is complete at revealCount 3 and the second at 6.
     */
    private int ticksPerChar = 3;
    /**
     * Clip area of the scrolling credit text on the story page, {20, 80, 280, 80} on a 320x240
     * screen; lines start at its bottom edge.
     */
    private int[] panelBounds = {20, 80, screenWidth - 40, screenHeight - 160};
    /**
     * Pixels the credit text has moved up; drawCredits adds 2 per paint.
     */
    private int creditScroll;
    /**
     * Set when the credit text has fully left its panel or the back key skips it; updateStoryPage
     * then returns to the map.
     */
    private boolean scrollDone = false;

    /** 商店选项标签 */
    private String[] shopLabels = {"购买金钱经验", "购买终极装备", "开启战斗免疫", "购买秒杀道具"};
    /**
     * Highlighted row of the four-entry menu drawn in state 11111; it wraps at both ends.
     */
    private int menuIndex = 0;
    /**
     * Confirm screen shown in place of this canvas by handleMenuInput2 and openDialog.
     * handleDialogResult reads the static Dialog.result and then drops this reference.
     */
    Dialog dialog;
    int tempU = 0;
    boolean confirmOpen = false;
    /**
     * The five unlock flags written to the "sms" store in this order by saveSettings and read back
     * in the same order by loadSettings. inventoryDone blocks a second gear grant, and hasTarget
     * lets the '*' key toggle hintsEnabled. While hintsEnabled is true no hotspot battles start
     * and the map shows a label.
     */
    public boolean inventoryDone = false;
    public boolean hasTarget = false;
    public boolean hintsEnabled = false;
    public boolean bombDone = false;
    public boolean fastText = false;

    private int hoverIndex = 0;
    private int selectedSlotIndex = 0;

    private int lives = 0;
    private int menuDelay = 10;
    private int timerA = 10;
    private int timerB = 10;
    /**
     * Index into currentList for the shop list; openShop resets it to 0.
     */
    public int shopCursor = 0;

    private boolean archiveConfirming = false;

    private boolean dirty = false;

    private boolean fading = false;

    /**
     * When true, updateGame returns right after the script interpreter runs, so exits and the
     * screen shake are not processed. It is cleared when the hero moves to a new map.
     */
    public boolean gameOver = false;
    /**
     * True while the equipment tab lists inventory gear for the selected slot; currentList then
     * holds only the matching stacks.
     */
    boolean choosingEquipment = false;
    /**
     * True while the shop shows its buy/sell/leave choice, false while a list is open.
     */
    boolean inMenu = true;
    /**
     * Highlighted choice on the shop's first level: 0 buy, 1 sell, 2 leave. It wraps at both ends.
     */
    public int shopOption = 0;
    int[] tabBounds = {38, 41, 100, 98};
    int[][] tabButtonPositions = {{46, 49}, {46, 77}, {46, 105}};
    /** 商店选项的标签 (购买/出售/取消) */
    String[] menuOptions = {"购买", "出售", "取消"};
    /**
     * 0 makes the shop trade consumables and any other value equipment, for both the buy list and
     * the sell list.
     */
    public int shopKind = 1;
    /**
     * Category ids the current shop deals in; openShop sets them and hasItemType checks them.
     */
    public int[] allowedTypes;

    private int[] shopListBounds = {10, 16, 155, 90};
    private int[][] listRowPositions = {{20, 21}, {20, 49}, {20, 77}};
    private int[] rowSize = {120, 24};
    private int[] shopScrollBarBounds = {149, 21, 6, 79};
    private int[] sidePanelBounds = {9, 116, 159, 59};
    public int shopScroll = 0;
    /**
     * Rows visible at once in the shop list. The scroll offset never goes past list size minus
     * this value.
     */
    private int itemLimit = 3;
    /**
     * Focus depth in the game menu: 0 on the tab column, 1 inside the tab, 2 inside a list. The
     * tab highlight images and drawSelectableBar read it as well.
     */
    private int menuDepth = 0;

    /**
     * Tab buttons of the game menu, relative to the menu window; the fourth value is also the
     * vertical step between tabs.
     */
    private int[] headerBounds = {130, 8, 40, 22};
    private int[] archivePanelBounds = {10, 16, 116, 170};
    private int[] archiveListBounds = {15, 46, 106, 136};
    private int[][] storageButtons = {{24, 21}, {73, 21}};
    private int[][] archiveSlots = {{18, 60}, {18, 97}, {18, 134}};
    private int[] archiveSlotSize = {96, 24};
    private int archiveMode = 0;
    /**
     * Selected save slot, 0..2, in the game menu's save tab.
     */
    private int archiveIndex = 0;

    /** 存储/读取标签 */
    private String[] storageLabels = {"存储", "读取"};
    /**
     * Scroll offset of the selected slot label in the save tab. It grows by 4 per frame and
     * restarts at minus the slot width once the whole label has passed.
     */
    private int archiveScrollX;
    private int[][] mainMenuPositions = {{25, 45}, {25, 79}, {25, 113}};
    private int[] mainButtonSize = {84, 24};
    /**
     * Highlighted entry of the system tab: 0 title, 1 sound, 2 help. It is clamped at the ends,
     * not wrapped.
     */
    private int mainSelected = 0;

    private String[] mainMenuLabels = {"主选单", "音乐", "帮助"};
    /** 开启/关闭标签 */
    private String[] popupLabels = {"开启", "关闭"};
    /**
     * Choice in the on/off pair, shared by the title music screen and the system tab's sound
     * popup: 0 turns music on, 1 turns it off.
     */
    private int popupSelected = 0;

    private boolean busy = false;
    private int[] optionsBounds = {10, 10, 116, 184};
    private int[][] skillSlotPositions = {{30, 16}, {30, 47}, {30, 79}, {30, 111}};

    private int[] skillButtonSize = {96, 24};
    /**
     * Highlighted skill in the skill tab. Member 0 can go up to index 3, the other members up to
     * 1.
     */
    private int skillIndex = 0;

    private SkillInfo selectedEntry;
    private int[] listPanelBounds = {10, 16, 116, 120};
    private int[] subPanelBounds = {15, 46, 106, 86};
    private int[][] itemTabPositions = {{24, 21}, {73, 21}};
    private int[][] itemRowPositions = {{19, 50}, {19, 77}, {19, 104}};
    private int[] itemRowSize = {84, 24};
    private int[] itemScrollBarBounds = {109, 51, 5, 76};
    /** 装备/药品选项卡标签 */
    private String[] tabLabels = {"装备", "药品"};
    /**
     * Inventory tab: 0 lists inventory.equipmentList, 1 lists inventory.items.
     */
    private int itemTab = 0;
    /**
     * Index into currentList of the highlighted inventory row; itemScroll is the index shown in
     * the top row.
     */
    private int listCursor = 0;
    private int itemScroll = 0;
    /**
     * Rows visible in the inventory list; the scroll offset stays at or below list size minus this
     * value.
     */
    private int visibleRows = 3;

    /**
     * True while the use/back popup for the highlighted item is shown.
     */
    private boolean itemDetailOpen = false;
    /** 物品操作菜单的标签 */
    private String[] actionLabels = {"使用", "返回"};
    private int actionCursor = 0;
    /**
     * True while the party member picker for using or equipping an item is shown. memberNames
     * holds the listed names and memberCursor the current pick.
     */
    private boolean memberMenuOpen = false;
    private int memberCursor = 0;

    private Vector memberNames;
    ItemStack selectedEntry2;
    /**
     * The list the current screen works on: inventory equipment or items, a filtered copy for the
     * gear chooser, or the shop's list. Each screen reassigns it when it opens, so it has to be
     * set again before another screen reads it.
     */
    Vector currentList;
    private int[] heroPanelBounds = {10, 16, 19, 120};
    private int[][] slotPositions = {{30, 16}, {30, 41}, {30, 66}, {30, 91}, {30, 116}};
    private int[] slotSize = {72, 24};
    private int[] infoBounds = {9, 141, 158, 59};
    /**
     * Equipment slot 0..4 highlighted on the equipment tab; it is also the slot index into
     * equipped.
     */
    private int slotCursor = 0;
    private int[] equipListBounds = {10, 16, 116, 123};
    private int[][] equipListRowPositions = {{16, 22}, {16, 50}, {16, 78}, {16, 106}};

    private int[] equipRowSize = {96, 24};
    private int[] statBounds = {116, 24, 5, 106};
    /**
     * Highlighted row in the gear chooser; equipListScroll is the index shown in the top of its
     * four rows.
     */
    private int equipListCursor = 0;

    private int equipListRows = 4;
    private int equipListScroll = 0;
    private int[] equipScrollBarBounds = {115, 22, 5, 108};
    /**
     * True while the change/remove/back popup for the highlighted slot is shown.
     */
    private boolean inSlotMenu = false;
    /** 装备操作标签 */
    private String[] equipActionLabels = {"更换", "卸下", "返回"};
    private int actionIndex = 0;
    private int[] equipBounds = {10, 16, 55, 97};
    private int[] heroNamePos = {79, 18};
    /**
     * Eight label positions relative to the menu window, one for each statNames entry and each
     * Hero.getStat index.
     */
    private int[][] statRowPositions = {{68, 44}, {68, 69}, {68, 94}, {7, 121}, {68, 121}, {7, 146}, {68, 146}, {7, 171}};
    /** 属性名称 */
    private String[] statNames = {"等级", "生命", "法力", "攻击", "暴击", "防御", "躲闪", "经验"};
    /**
     * Party member shown in the game menu, 0..2. Left and right skip members whose inParty entry
     * is 0.
     */
    private int classIndex = 0;
    /** 游戏菜单选项卡名称 */
    private String[] menuTabNames = {"人物", "装备", "道具", "技能", "系统", "存档"};
    private int[] mainMenuBounds = {112, 90, 96, 24};
    /**
     * Origin and size of the menu window on a 320x240 screen, shared by the game menu and the
     * shop.
     */
    static int[] windowBounds = {72, 16, 176, 208};
    /**
     * Selected tab of the game menu, 0..5 in menuTabNames order; up and down stop at the ends.
     */
    private int menuCursorIndex = 0;
    String pendingText = null;

    Vector messageQueue = new Vector();

    /**
     * An 80x60 ARGB tile that drawDimOverlay and paintWorld draw in a 4x4 grid to cover the
     * 320x240 screen. Both showText and fade fill it, so whichever fills it last decides the
     * overlay color.
     */
    static int[] pixelBuffer = new int[4800];

    private int selectedTab = 0;

    boolean paintLocked = false;

    private int selectedSlot = 0;

    /**
     * Character count of the story page columns, set by showText. The page stays up until
     * revealCount passes totalChars * ticksPerChar + 20.
     */
    private int totalChars = 0;

    private Vector wrappedLines = new Vector();

    /**
     * Pages of pageLines at linesPerPage lines each, rounded up by layoutText.
     */
    private int pageCount = 0;
    private int pageIndex = 0;

    /**
     * Dialog lines per page; countCharsOnPage also counts two lines per page.
     */
    private int linesPerPage = 2;

    /**
     * Color codes of the last text laid out, stored at the index of the printed character they
     * precede; other entries keep the array's default char. layoutText and layoutDialog both write
     * this one array, so the most recent layout decides which text's codes the dialog and the
     * message box use.
     */
    private char[] colorCodes;
    /**
     * Index into colorCodes of the next character to draw; drawDialog and drawMessageBox advance
     * it in step with the glyphs.
     */
    private int charCursor = 0;

    /**
     * Color in effect at the start of the dialog page, rebuilt by countCharsOnPage from all the
     * codes on earlier pages.
     */
    private int textColor = 0xFFFFFF;

    /**
     * Message box rectangle, sized and centered by layoutDialog.
     */
    private int boxX;

    private int boxY;

    private int boxWidth;

    private int boxHeight;

    private Vector textLines;

    /**
     * Story text split at full-width commas and stops; each row becomes one vertical column on the
     * story page.
     */
    private char[][] gridChars;

    /**
     * Update frames since the story page opened. It is compared with character numbers times
     * ticksPerChar to decide how much text shows.
     */
    private int revealCount = 0;

    private boolean hasBackImage = false;

    /**
     * 0 draws the story page as vertical columns, 1 as credits scrolling up; showText sets it.
     */
    private int screenMode = 0;

    /**
     * Lines built by wrapText and drawn in the info panels of the game menu and the shop.
     */
    Vector infoLines = new Vector();
    /**
     * Scroll offset of those info lines. drawScrollingList adds 3 per paint, and the handlers
     * reset it to 0 whenever the selection changes.
     */
    private int infoScrollY = 0;

    /**
     * Map and spawn tile for the next map change. setTransition saves them and updateTransition
     * uses them while the screen is covered.
     */
    private int nextMap = 0;
    private int nextSpawnX;
    private int nextSpawnY;
    private int nextDirection;
    static BaseSprite spriteBase;

    /**
     * True while the camera glides toward a sprite; updateGame then runs updateCameraPan instead
     * of hero control.
     */
    public boolean cameraPanning = false;

    /**
     * Target of the camera glide in map pixels, copied from the target sprite's position.
     */
    private int panTargetX;
    private int panTargetY;
    private int cameraLocked;

    /**
     * Sprites on the current map. The hero is added first and sits at index 0, so the loops that
     * handle followers and NPCs start at 1.
     */
    static Vector activeSprites = new Vector();
    static Vector queuedEffects = new Vector();
    /**
     * Hotspot effects on the map; updateHotspots starts a battle when the hero touches an active
     * one.
     */
    static Vector activeEffects = new Vector();

    private Item currentItem;

    private boolean menuOpened = false;

    /**
     * Count being bought or sold in the shop's quantity prompt: 1..99 when buying, up to the stack
     * size when selling.
     */
    private int quantity = 0;

    private int pendingDirection;
    private boolean confirmed;
    private byte shapeKind;
    /**
     * Speaker table index and portrait position used by showMessage; both must be set before
     * calling it.
     */
    public int speakerIndex;
    public int portraitPosition;

    /**
     * Dialog portraits: slot 0 for positions up to 4, slot 1 for larger positions. showPortrait
     * keeps at most one of them.
     */
    AnimationView[] portraits = new AnimationView[2];
    /**
     * 0 puts the speaker's name tag at the left of the dialog box, 1 at the right. showPortrait
     * uses 1 for slot 0 portraits and 0 for slot 1 portraits.
     */
    private int nameTagSide = 0;
    /**
     * True while a shake runs; updateShake sets shakeX or shakeY each frame until shakeDuration
     * reaches 0.
     */
    static boolean shaking = false;
    private int shakeTimer = 0;

    public static Hero2 hero;
    /**
     * 1 for each of the three members in the party, 0 otherwise. Member cycling in the menu only
     * stops if at least one entry is nonzero.
     */
    public static int[] inParty = new int[3];
    public static Hero[] heroes = new Hero[3];
    /**
     * Gear worn by each member, five slots each; null means an empty slot. Save files store the
     * equipment id, or -1 for an empty slot.
     */
    public static Equipment[][] equipped = new Equipment[3][5];
    /**
     * Skill lists per member and per category, built in loadResources by SkillInfo.listByCategory.
     * Save files store the usable flags of classSkills[0][0] only.
     */
    public static Vector[][] classSkills = new Vector[3][2];

    public static GameMap currentMap;
    public static Vector spriteList = new Vector();
    Vector deadSprites = new Vector();
    /**
     * Chest sprites on the current map, opened with the fire key when the hero stands near one.
     */
    public static Vector chestSprites = new Vector();

    Inventory inventory;
    Image[] logoImages;
    /**
     * Number of logo images loaded; the logo state shows each one for about 21 frames.
     */
    int logoCount = 1;
    /**
     * Frames left for the current logo; pressing fire sets it to 0 so the next frame moves on.
     */
    int frameTicks = 20;
    int frameIndex = 0;
    BattleScreen battleScreen;
    /**
     * Route finder for the current map, rebuilt whenever a new GameMap is created.
     */
    public static PathFinder pathFinder;
    Image cornerIcon;
    Image joystickImage;
    /**
     * Image revealed from the top by the wipe in state 2.
     */
    Image backgroundImage;
    /**
     * Sprite animation for the title and prologue: KJ01 on the title screen and KJ00 during the
     * prologue. backdrop holds the KJ background frames.
     */
    SpriteAnimator spriteSet;
    SpriteAnimator backdrop;
    Image dialogBoxImage;
    Image nameTagImage;
    /**
     * Strip of 10x12 digit glyphs used by drawNumber, with the separator glyph at x 100.
     */
    static Image digitImage;
    Image background;
    Image[] buttonImages;
    Image itemIcon;
    /**
     * Two bar images cut into 12 px slices for rows and buttons: 0 normal, 1 highlighted.
     */
    Image[] barImages;
    Image[] heroIcons;
    static BitmapFont textRenderer;
    /**
     * The single music player; switchMusic closes it before loading another track.
     */
    Player musicPlayer = null;
    InputStream musicStream = null;
    private int spareInt;
    private boolean musicPlaying;
    /** 存档槽信息是否尚未保存 */
    private boolean settingsDirty = true;
    private int transitionCount = 0;
    /**
     * State to return to after a pause; hideNotify saves it and checkBackKey restores it.
     */
    private int previousScreen = 0;

    /**
     * Set by startScriptedBattle so the next battle transition builds its units from
     * battleUnitsCsv instead of rolling random enemies.
     */
    private boolean scriptedBattle = false;
    private String battleUnitsCsv;
    private String bossFlag;
    private boolean soundOn = true;

    /**
     * Every entity on the map: the hero at index 0, then map sprites and effects. findSpriteById
     * searches it.
     */
    static Vector allEntities = new Vector();
    public static Hashtable globals = new Hashtable();

    /**
     * When false the player cannot move or open menus, no hotspot battles start, no triggers are
     * tried and exits are ignored; updateGame then only walks the hero toward hero.target.
     */
    public static boolean hotspotsEnabled = true;
    public static Zone[] zones;

    public ScriptInterpreter interpreter;
    public static LootTable[] lootTables;
    public static Equipment[] equipSets;
    /**
     * Mission table. State 1 marks the current mission for currentTaskText and rollEnemyId, and
     * noMissionTaken treats 0 as not taken.
     */
    public static DropEntry[] missions;
    public static SkillDef[] skillTable;
    public static Vector eventQueue = new Vector();

    public static boolean debugMode = false;
    /**
     * Frames the full-screen image from showImage has been shown; updateGame clears the image
     * after 50.
     */
    public int transitionTimer = 0;
    private Image backImage;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    /**
     * 设置当前游戏场景状态。
     * @param returnState 之后要回到的游戏状态。
     * @param gameState 新的当前游戏状态。
     * @param nextState 转场结束后进入的游戏状态。
     */
    public final void setScene(final int returnState, final int gameState, final int nextState) {
        // Stores the three states and, through prepareScene, resets the wipe counters, so every
        // transition starts from a full count of 10. Scenes are usually chained as (return, 2,
        // target): state 2 runs the wipe, then updateTransition calls setScene again with
        // nextState as the current state.
        this.returnState = returnState;
        this.gameState = gameState;
        this.nextState = nextState;
        this.prepareScene(); // 准备下一个场景
        System.gc(); // 触发垃圾回收
    }

    /* ------------------------------------------------------------ */
    /* 输入事件处理 (Input Handling)                             */
    /* ------------------------------------------------------------ */
    public static boolean fullSpeed = false;
    /**
     * Letterbox animation. While scrolling is true, updateGame moves scrollOffset by scrollSpeed
     * each frame toward fullRect[1], and paintWorld draws black bars of that height at the top and
     * bottom.
     */
    public boolean scrolling = false;
    public boolean scrollUp = false;
    public int scrollSpeed = 4;
    /**
     * Letterbox rectangle currently in force. setViewport animates from its y to the new one, and
     * afterwards this field refers to the same array as fullRect.
     */
    public int[] fullViewport = {0, 0, screenWidth, screenHeight};
    public int[] fullRect = {0, 0, screenWidth, screenHeight};
    public int scrollOffset = 0;
    /**
     * Modal message box: while true, run handles only the box's keys and skips the gameState
     * update.
     */
    private boolean dialogShown = false;
    /**
     * Timed message box, shown for about 20 frames while the game keeps running.
     */
    private boolean flashing = false;
    private int flashDuration = 10;
    /**
     * What confirming a kind-2 box does: 0 saves to the third slot and 12345 quits. cancelCode 0
     * or 101 lets bit 19 close the box.
     */
    private int confirmCode;
    private int cancelCode;
    Vector dialogLines;
    /**
     * Message box style: 0 is a compact box sized to the text, and any other kind uses the fixed
     * dialogBounds box with confirm and cancel labels. run closes kinds 0 and 1 on any key and
     * gives kind 2 confirm/cancel handling.
     */
    private int messageKind = 0;
    public int menuFocus;
    public int inputMode;
    public boolean debugDraw;

    /**
     * 按键按下处理。
     * @param keyCode 按下的键码。
     */
    protected final void keyPressed(final int keyCode) {
        // Runs on the platform's event thread and only ORs bits into masks. updateKeyStates copies
        // them once per frame, so a press and a release that both happen between two frames still
        // reach the handlers as one just-pressed frame.
        final int keyMask = keyMask(keyCode);
        keysPressedPending |= keyMask;
        keysHeld |= keyMask;
    }

    /**
     * 按键释放处理。
     * @param keyCode 释放的键码。
     */
    protected final void keyReleased(final int keyCode) {
        // Clearing the bit in keysHeld right away means isAnyKeyHeld sees the release before the
        // next snapshot.
        final int keyMask = keyMask(keyCode);
        keysReleasedPending |= keyMask;
        keysHeld &= ~keyMask;
    }

    /** 获取键盘按下状态 */
    public static final boolean isKeyJustPressed(final int keyCode) {
        // Tests the copy made at the start of this frame, so every handler in one update gets the
        // same answer. The argument is a bit mask as produced by keyMask, not a raw key code.
        return (keysPressedSnapshot & keyCode) != 0;
    }

    /** 获取键盘释放状态 */
    public static final boolean isKeyJustReleased(final int keyCode) {
        return (keysReleasedSnapshot & keyCode) != 0;
    }

    /* =============================================================
     * 触屏事件不作处理
     * ============================================================= */
    protected void pointerReleased(final int x, final int y) { }

    protected void pointerDragged(final int x, final int y) { }

    protected void pointerPressed(final int x, final int y) { }

    /** 获取键盘持续按住状态 */
    public static final boolean isKeyHeld(final int keyCode) {
        // True in every frame from the snapshot in which the key was down until the first snapshot
        // after its release.
        return (keysHeldSnapshot & keyCode) != 0;
    }
    /**
     * 检查是否有任何按键被按住。
     * @return 如果有按键被按住则为 true。
     */
    public static final boolean isAnyKeyHeld() {
        // Reads the live mask, not the snapshot. clearKeyState zeroes it, so once a modal box
        // opens only a new key press closes it.
        return keysHeld != 0;
    }

    /** 更新按键状态快照并清空本帧的按下/松开记录 */
    private static final void updateKeyStates() {
        // Called once at the top of each run iteration. Zeroing the pending masks makes a
        // just-pressed or just-released bit last exactly one frame.
        keysPressedSnapshot = keysPressedPending;
        keysReleasedSnapshot = keysReleasedPending;
        keysHeldSnapshot = keysHeld;
        keysPressedPending = 0;
        keysReleasedPending = 0;
    }

    /* =============================================================
     * RMS 数据持久化
     * ============================================================= */

    /** 加载存档槽信息 */
    private void loadSlotInfo(boolean reset) {
        // Reads the slot table from store "wugu": one record holding three booleans and then three
        // UTF names. With reset the store is deleted first; if it does not exist that call throws,
        // and the catch skips everything else, so the arrays keep their old values.
        try {
            RecordStore rs = null;
            DataInputStream dis = null;
            ByteArrayInputStream bais = null;
            if(reset){
                RecordStore.deleteRecordStore("wugu");
            }
            rs = RecordStore.openRecordStore("wugu", true);
            boolean isFirst = (rs.getNumRecords() == 0);
            // A new store has no record yet, so the slots are set to empty with a placeholder name
            // instead of being read.
            if(!isFirst){
                // The table always lives in record 1, the id RMS gives to the first record added
                // to a store.
                byte data[] = new byte[rs.getRecordSize(1)];
                rs.getRecord(1, data, 0);
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                for(int i = 0; i < archiveFlags.length; i++){
                    archiveFlags[i] = dis.readBoolean();
                }
                for(int j = 0; j < archiveNames.length; j++){
                    archiveNames[j] = dis.readUTF();
                }
            } else {
                for(int i = 0; i < archiveFlags.length; i++){
                    archiveFlags[i] = false;
                }
                for(int j = 0; j < archiveNames.length; j++){
                    archiveNames[j] = "无";
                }
            }
            rs.closeRecordStore();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /** 保存存档槽信息 */
    private void saveSlotInfo() {
        // Writes the same layout that loadSlotInfo reads. The first save adds the record and later
        // saves overwrite record 1, so the store never holds more than one record.
        try {
            RecordStore rs = RecordStore.openRecordStore("wugu", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for(int i = 0; i < archiveFlags.length; i++){
                dos.writeBoolean(archiveFlags[i]);
            }
            for(int i = 0; i < archiveNames.length; i++){
                dos.writeUTF(archiveNames[i]);
            }
            byte[] data = baos.toByteArray();
            if(rs.getNumRecords() == 0){
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            dos.close();
            baos.close();
            rs.closeRecordStore();
            settingsDirty = false;
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /** 加载游戏数据 */
    private void loadGame(int slot, boolean reset){
        // Restores a game from store "wugu" plus the slot number. Fields are read in exactly the
        // order saveGame writes them, so the two methods must change together. Nothing happens
        // when the store is empty; a read error is printed and leaves the game partly loaded.
        try{
            RecordStore rs = null;
            DataInputStream dis = null;
            ByteArrayInputStream bais = null;
            if(reset){
                RecordStore.deleteRecordStore("wugu" + slot);
            }
            rs = RecordStore.openRecordStore("wugu" + slot, true);
            boolean isFirst = (rs.getNumRecords() == 0);
            if(!isFirst){
                byte data[] = new byte[rs.getRecordSize(1)];
                rs.getRecord(1, data, 0);
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                int levelId = dis.readInt();
                int heroX = dis.readInt();
                int heroY = dis.readInt();
                int heroDirection = dis.readInt();
                this.scrollOffset = 0;
                // The hero is created and added before anything else. The sprite lists are
                // expected to be empty here so it lands at index 0, where the loops that start at
                // 1 expect it. Saved coordinates are snapped to a tile center: 37 becomes 2 * 16 +
                // 8 = 40.
                hero = new Hero2();
                // 坐标对齐到 16 像素格的中心
                hero.setPosition(heroX / 16 * 16 + 8,
                        heroY / 16 * 16 + 8);
                hero.direction = heroDirection;
                activeSprites.addElement(hero);
                allEntities.addElement(hero);

                for(int i = 0; i < inParty.length; i++)
                {
                    inParty[i] = dis.readInt();
                }

                // Only mission states are stored and the table itself comes from loadMissions, so
                // the mission count must be the same as when the game was saved.
                for(int i = 0; i < missions.length; i++)
                {
                    missions[i].state = dis.readInt();
                }

                // Each stored entry is a kind (0 consumable, 1 equipment), a table index and a
                // count, and the item is added one unit at a time. An entry of any other kind is
                // read and then skipped.
                inventory = new Inventory();
                int storedCount = dis.readInt();
                for(int i = 0; i < storedCount; i++)
                {
                    int kind = dis.readInt();
                    int index = dis.readInt();
                    int count = dis.readInt();
                    for(int k = 0; k < count; k++)
                    if(kind == 0)
                        inventory.add(consumables[index]);
                    else
                    if(kind == 1)
                        inventory.add(equipSets[index]);
                }

                // Five slots per member are read back; -1 marks an empty slot.
                for(int i = 0; i < equipped.length; i++)
                {
                    for(int j = 0; j < equipped[i].length; j++)
                    {
                        int equipId = dis.readInt();
                        if(equipId != -1)
                            equipped[i][j] = equipSets[equipId];
                        else
                            equipped[i][j] = null;
                    }
                }

                // Each member is rebuilt at the saved level, then the saved HP, MP, rage and
                // experience are set on top, so the stored level decides the base stats.
                for(int i = 0; i < heroes.length; i++)
                {
                    int level = dis.readInt();
                    heroes[i] = new Hero();
                    heroes[i].load(i, level);
                    heroes[i].currentHp = dis.readInt();
                    heroes[i].currentMp = dis.readInt();
                    heroes[i].rage = dis.readInt();
                    heroes[i].experience = dis.readInt();
                }

                Hero.money = dis.readInt();
                // Only the usable flags of member 0's first skill list are stored, one per entry,
                // so that list must have the same length as when the game was saved.
                for(int i = 0; i < classSkills[0][0].size(); i++)
                    ((SkillInfo)classSkills[0][0].elementAt(i)).usable = dis.readBoolean();

                for(int i = 0; i < lootTables.length; i++)
                    lootTables[i].opened = dis.readBoolean();

                // The map is loaded last, after the hero exists, because loadMap takes the hero;
                // the path finder is then built for the new map.
                currentMap = new GameMap();
                currentMap.loadMap(levelId, hero);
                pathFinder = new PathFinder(currentMap);

            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
 //当前游戏midlet
    public static long frameTotal;

    /**
     * Chooses how keyMask reads key codes that are neither digits nor one of the listed letters;
     * start sets it to 4.
     */
    public static int keyLayout = 2;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int prevCameraX = 0;
    public static int prevCameraY = 0;
    /**
     * Whether music should play. It is checked before each startMusic call on a scene change.
     */
    public static boolean musicOn; // 音乐开关
    private int fpsCounter = 0; // 本秒已绘制的帧数
    /**
     * Height of the dialog area at the bottom of the screen. The name tag sits 29 px above it and
     * the text starts 15 px below its top.
     */
    static int bottomY = 70; // 对话框高度
    //菜单rect [x,y.w.h]
    private int[] menuRects = {75, 190, 90, 25};
    /**
     * Title menu entries; their order must match the cases in updateTitleMenu.
     */
    private String[] menuItems = {"游戏开始", "继续游戏", "音乐", "帮助", "游戏相关", "退出游戏"};
    /**
     * Paints since the last title menu move. The arrow frame is drawn only while it is below 2, so
     * the arrow shows for two paints after each move.
     */
    private int blinkTimer = 100;
    /**
     * Which arrow frame to flash: 0 after moving left, 1 after moving right.
     */
    private int arrowDir = 0;
    private int selectedIndex;

    //游戏结束时显示的文字
    static String[] messageTexts = {"主角挂了", "游戏结束"};
    /**
     * Frames left before the game over screen returns to the title without a key press.
     */
    private int waitTimer = 50;

    private int[] textBounds = {10, 5, screenWidth - 20, screenHeight - 30}; // 文字区域 [x, y, w, h]
    /**
     * Y of the first help or about line; updateMenuScroll moves it 4 px per frame.
     */
    private int listScrollY = textBounds[1]; // 当前滚动偏移量
    private int screenFlashFrame = 0; //闪屏的帧计数
    private int mainIndex = 0;
    /**
     * Lines from layoutText, used by the dialog pages, the help and about screens, the credits and
     * the in-menu help.
     */
    private Vector pageLines = new Vector();
    private int savedState;

    private int currentMusic;//当前音乐编号
    public static Zone[] speakers;
    /**
     * When true, paintWorld covers the map with backImage and drawDialog blanks the screen;
     * updateGame clears it after 50 frames.
     */
    public static boolean transitioning = false;
    public static boolean blackScreen = false;


    // 存档到 RMS
    private void saveGame(int slot) {
        // Writes one record to store "wugu" plus the slot number: map id, hero x, y and direction,
        // party flags, mission states, inventory entries, worn gear, member stats, money, skill
        // flags and chest flags. The order must stay in step with loadGame.
        try {
            RecordStore store = RecordStore.openRecordStore("wugu" + slot, true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(currentMap.id);
            dos.writeInt(hero.posX);
            dos.writeInt(hero.posY);
            dos.writeInt(hero.direction);
            for (int i = 0; i < inParty.length; i++) {
                dos.writeInt(inParty[i]);
            }
            for (int i = 0; i < missions.length; i++) {
                dos.writeInt(missions[i].state);
            }
            // Consumables are written before equipment. Each entry is its kind, item id and stack
            // count, so loadGame can rebuild a stack by adding that many units.
            dos.writeInt(inventory.items.size() + inventory.equipmentList.size());
            for (int i = 0; i < inventory.items.size() + inventory.equipmentList.size(); i++) {
                ItemStack entry = (ItemStack) (i < inventory.items.size() ? inventory.items.elementAt(i) : inventory.equipmentList.elementAt(i - inventory.items.size()));
                // For kind 0 loadGame uses the written id as an index into consumables, and for
                // kind 1 as an index into equipSets.
                dos.writeInt(entry.item instanceof Equipment ? 1 : 0);
                dos.writeInt(entry.item.id);
                dos.writeInt(entry.count);
            }
            for (int i = 0; i < equipped.length; i++) {
                for (int j = 0; j < equipped[i].length; j++) {
                    if (equipped[i][j] != null) {
                        dos.writeInt(equipped[i][j].id);
                    } else {
                        // -1 marks an empty slot, which loadGame turns back into null.
                        dos.writeInt(-1);
                    }
                }
            }
            for (int i = 0; i < heroes.length; i++) {
                dos.writeInt(heroes[i].level);
                dos.writeInt(heroes[i].currentHp);
                dos.writeInt(heroes[i].currentMp);
                dos.writeInt(heroes[i].rage);
                dos.writeInt(heroes[i].experience);
            }
            dos.writeInt(Hero.money);
            for (int i = 0; i < classSkills[0][0].size(); i++) {
                dos.writeBoolean(((SkillInfo) classSkills[0][0].elementAt(i)).usable);
            }
            for (int i = 0; i < lootTables.length; i++) {
                dos.writeBoolean(lootTables[i].opened);
            }
            byte[] data = bos.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            dos.close();
            bos.close();
            store.closeRecordStore();
            settingsDirty = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 按分隔符拆分字符串
    public static String[] splitString(String str, String separator) {
        // Cuts str at each separator and keeps empty pieces. With a one-character separator,
        // "1,2,3" gives "1", "2", "3", "a," gives "a" and "", and a string without the separator
        // comes back whole as the only element.
        int i = 0;
        Vector v = new Vector();
        int pos1 = 0;
        int pos2 = str.indexOf(separator);
        while (pos2 < str.length() && pos2 != -1) {
            v.addElement(str.substring(pos1, pos2));
            pos1 = pos2 + separator.length();
            pos2 = str.indexOf(separator, pos1);
        }
        // After the loop pos1 points just past the last separator, so the rest of the string
        // becomes the last piece.
        v.addElement(str.substring(pos1 + 1 - separator.length()));
        String[] results = new String[v.size()];

        for (i = 0; i < v.size(); ++i) {
            results[i] = (String) v.elementAt(i);
        }

        return results;
    }

    // 重置按键状态
    public static final void clearKeyState() {
        // Drops every pending and snapshot bit, including keys that are still physically held; the
        // later release event of such a key only clears a bit that is already zero.
        keyFlags = keysHeldSnapshot;
        keysHeld = 0;
        keysPressedPending = 0;
        keysReleasedPending = 0;
        keysHeldSnapshot = 0;
        keysPressedSnapshot = 0;
        keysReleasedSnapshot = 0;
    }

    // 将按键码转换为按键位掩码
    private static final int keyMask(int keyCode) {
        // Turns a platform key code into one bit, folding negative codes to positive first. Digits
        // 2, 8, 4, 6 and 5 (and letters t, b, f, h, g) give bits 11 to 15, which the handlers use
        // as up, down, left, right and fire. '*' and '#' give bits 16 and 17, other digits give
        // bit digit+1, and r, y, v, n give the same bits as 1, 3, 7, 9. Any remaining code is read
        // through keyLayout.
        int k = keyCode < 0 ? -keyCode : keyCode;
        int mask = 0;
        if (k == '#' || k == 'j')                               mask = 1 << 17;
        else if (k == '*' || k == 'u')                          mask = 1 << 16;
        else if (k == '5' || k == 'g')                          mask = 1 << 15;
        else if (k == '2' || k == 't')                          mask = 1 << 11;
        else if (k == '8' || k == 'b')                          mask = 1 << 12;
        else if (k == '4' || k == 'f')                          mask = 1 << 13;
        else if (k == '6' || k == 'h')                          mask = 1 << 14;
        else if (k == 'r')                                      mask = 1 << 2;
        else if (k == 'y')                                      mask = 1 << 4;
        else if (k == 'v')                                      mask = 1 << 8;
        else if (k == 'n')                                      mask = 1 << 10;
        else if (k >= '0' && k <= '9')                          mask = 1 << (k - '0' + 1);
        // 其余键码按 keyLayout 区分
        else switch (keyLayout) {
        // Layouts 0, 2, 4 and 5 read codes 1 to 4 as the up, down, left and right bits, 5 as fire,
        // and 6 and 7 as bits 18 and 19, which the screens use as their confirm and back keys.
        case 0: case 2: case 4: case 5:
            if      (k == 5)                                   mask = 1 << 15;
            else if (k == 6)                                   mask = 1 << 18;
            else if (k == 7)                                   mask = 1 << 19;
            else if (k == 1)                                   mask = 1 << 11;
            else if (k == 2)                                   mask = 1 << 12;
            else if (k == 3)                                   mask = 1 << 13;
            else if (k == 4)                                   mask = 1 << 14;
            break;
        // Layout 1 uses 20 for fire, 21 and 22 for bits 18 and 19, and 1, 6, 2, 5 for up, down,
        // left and right.
        case 1:
            if      (k == 20)                                  mask = 1 << 15;
            else if (k == 21)                                  mask = 1 << 18;
            else if (k == 22)                                  mask = 1 << 19;
            else if (k == 1)                                   mask = 1 << 11;
            else if (k == 6)                                   mask = 1 << 12;
            else if (k == 2)                                   mask = 1 << 13;
            else if (k == 5)                                   mask = 1 << 14;
            break;
        // Layout 3 matches layouts 0, 2, 4 and 5 except that bits 18 and 19 come from codes 21 and
        // 22.
        case 3:
            if      (k == 5)                                   mask = 1 << 15;
            else if (k == 21)                                  mask = 1 << 18;
            else if (k == 22)                                  mask = 1 << 19;
            else if (k == 1)                                   mask = 1 << 11;
            else if (k == 2)                                   mask = 1 << 12;
            else if (k == 3)                                   mask = 1 << 13;
            else if (k == 4)                                   mask = 1 << 14;
            break;
        // Unknown layouts and leftover codes give 0, which no handler tests.
        default:
            break;
        }
        return mask;
    }

    /**
     * Draws the talk box over the map: portraits, the box, the speaker's name tag, and the current
     * page of pageLines typed out one more character on each paint.
     */
    private void drawDialog(Graphics g) {

        // transitioning and blackScreen blank the screen first, so only the portraits and the box
        // show.
        if (transitioning || blackScreen) {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);

        }

//        渲染整个精灵组
        for (int i = 0; i < 2; i++) {
            // Portraits are drawn before the box, so the box covers their lower part.
            if (portraits[i] != null) {
                portraits[i].paint(g);
            }
        }
        drawDialogBox(g,//主窗口对话框
                0,
                GameCanvas.screenHeight - dialogBoxImage.getHeight(),
                screenWidth,
                bottomY);

        // A two-character name fits the 62 px tag image as it is.
        if (speakerName().length() == 2) {
            g.drawImage(nameTagImage,
                    nameTagSide == 0 ? 0 : GameCanvas.screenWidth - 62,
                    GameCanvas.screenHeight - bottomY - 29, 0);

            textRenderer.drawText(
                    g,
                    speakerName(),
                    nameTagSide == 0 ? 14 : GameCanvas.screenWidth - 52,
                    GameCanvas.screenHeight - bottomY - 29 + 8, 0x0a);

        } else {
            // Other names size the tag from an estimate of 14 px per character plus 20, rounded
            // down to 39 plus whole 23 px middle pieces, with a minimum of 62. Five characters
            // give 90, (90 - 39) / 23 = 2 pieces and an 85 px tag; three characters give 62 and
            // reuse the plain tag.
            int textWidth = speakerName().length() * 14 + 20;
            int boxWidth = (textWidth - 39) / 23 * 23
                    + 39;
            if (boxWidth <= 62)
                boxWidth = 62;
            if (boxWidth <= 62) {
                g.drawImage(nameTagImage, nameTagSide == 0 ? 0 : GameCanvas.screenWidth - 62,
                        GameCanvas.screenHeight - bottomY - 29, 0);
            } else {
                // The tag image is cut into a 19 px left cap, a 23 px middle piece at x 19 and a
                // 20 px right cap at x 42, and the middle piece repeats between the caps.
                int middleSegments = (boxWidth - 39) / 23;
                int startX = nameTagSide == 0 ? 0 : GameCanvas.screenWidth - boxWidth;

                // 绘制中间重复段
                for (int i = 0; i < middleSegments; i++) {
                    this.drawImageClipped(g, nameTagImage, 19, 0, 23, 29, javax.microedition.lcdui.game.Sprite.TRANS_NONE, startX + 19 + i * 23,
                            GameCanvas.screenHeight - bottomY - 29, 0);
                }
                this.drawImageClipped(g, nameTagImage,//左边
                        0, 0,
                        19, 29, javax.microedition.lcdui.game.Sprite.TRANS_NONE, startX,
                        GameCanvas.screenHeight - bottomY - 29, 0);
                this.drawRegionClipped(g, nameTagImage,//右边
                        42, 0,
                        20, 29, javax.microedition.lcdui.game.Sprite.TRANS_NONE, startX + boxWidth - 20,
                        GameCanvas.screenHeight - bottomY - 29, 0);
            }
            // Centers the name on the tag: in the five-character case on the left side, (85 - 90)
            // / 2 + 8 = 6.
            textRenderer.drawText(g, speakerName(),//名字
                    nameTagSide == 0 ? (boxWidth - textWidth) / 2 + 8 : (GameCanvas.screenWidth - boxWidth) + (boxWidth - textWidth) / 2 + 8,
                    GameCanvas.screenHeight - bottomY - 29 + 8, 0);
        }


        g.setColor(textColor);//文字内容颜色,每次绘制多显示一个字
        // Only lines of the current page are drawn: page p covers lines p*2 and p*2+1, cut off at
        // the end of pageLines.
        int endLine = pageIndex * linesPerPage + linesPerPage;//每页两行
        if (endLine > pageLines.size())
            endLine = pageLines.size();
        // Moves charCursor to the page's first character in colorCodes and sets textColor from the
        // codes on earlier pages, so colors carry across page breaks.
        charCursor = countCharsOnPage(pageLines, pageIndex);
        // Each paint reveals one more character. Lines are drawn whole while the count is larger
        // than their length; the first line where it is not is drawn up to the count, and the loop
        // stops. With a 10-character first line and 13 shown, the first line is drawn whole and
        // the second up to 3 characters.
        int charsToDraw = ++charsShown;
        String mark = "";
        int i = pageIndex * linesPerPage;
        while (i < endLine) {
            String line = (String) pageLines.elementAt(i);
            mark = "";
            if (charsToDraw > line.length()) {
                charsToDraw -= line.length();//剩余内容
                // Characters are drawn one at a time from x 7 so a color code at the current index
                // can switch color in the middle of a line.
                for (int j = 0, xOffset = 7; j < line.length(); xOffset += g.getFont().charWidth(line.charAt(j)), j++, ++charCursor) {
                    char c1 = line.charAt(j);
                    if (ColorCodes.indexOfColorCode(colorCodes[charCursor]) != -1)
                        g.setColor(ColorCodes.colors[ColorCodes.indexOfColorCode(colorCodes[charCursor])]);

                    g.drawChar(c1, xOffset, GameCanvas.screenHeight - bottomY + 15 + ((i - (pageIndex * linesPerPage)) * lineHeight),
                            0);
                }
                i++;
            } else {
                mark = line.substring(0, charsToDraw);
                for (int j = 0, xOffset = 7; j < mark.length(); xOffset += g.getFont().charWidth(mark.charAt(j)), j++, ++charCursor) {
                    char c1 = mark.charAt(j);
                    if (ColorCodes.indexOfColorCode(colorCodes[charCursor]) != -1)
                        g.setColor(ColorCodes.colors[ColorCodes.indexOfColorCode(colorCodes[charCursor])]);
                    g.drawChar(c1, xOffset, GameCanvas.screenHeight - bottomY + 15 + ((i - (pageIndex * linesPerPage)) * lineHeight), 0);
                }
                break;
            }
        }

    }

    /**
     * True when every mission is still in state 0, which includes the case of no missions at all.
     */
    private boolean noMissionTaken() {
        for (int i = 0; i < missions.length; i++) {
            if (missions[i].state != 0)
                return false;
        }
        return true;
    }


    /**
     * Speaker 0 has a fixed name until a mission has been taken; after that, and for every other
     * speaker, the name comes from the speakers table.
     */
    private String speakerName() {
        if (noMissionTaken()) {
            if (speakerIndex == 0)
                return "景逸";
            return speakers[speakerIndex].name;
        } else {
            return speakers[speakerIndex].name;
        }

    }

    /**
     * Builds the box from one image: a copy at x and a mirrored copy ending at x + w. The box
     * takes the image's own height.
     */
    private void drawDialogBox(Graphics g, int x, int y, int w, int pixelHeight) {
        drawImageClipped(g, dialogBoxImage,//绘制背景
                0, 0,
                dialogBoxImage.getWidth(), dialogBoxImage.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y,
                0);
        drawRegionClipped(g,
                dialogBoxImage,//水平镜像反转图片以重复绘制
                0, 0,
                dialogBoxImage.getWidth(), dialogBoxImage.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x + w - dialogBoxImage.getWidth(), y,
                0);
    }

    /**
     * Sums the lengths of the lines on the pages before page, at two lines per page, then replays
     * the color codes for those characters, so textColor ends as the last color set before this
     * page. The sum it returns is the page's first index in colorCodes.
     */
    private int countCharsOnPage(Vector lines, int page) {
        int charCount = 0;
        for (int i = 0; i < page * 2; i++) {
            charCount += ((String) lines.elementAt(i)).length();
        }
        for (int i = 0; i < charCount; i++) {
            if (ColorCodes.indexOfColorCode(colorCodes[i]) != -1)
                textColor = ColorCodes.colors[ColorCodes.indexOfColorCode(colorCodes[i])];
        }
        return charCount;
    }

    /**
     * Draws background frame 0 of KJ, then the KJ01 opening animation one frame per paint. Once
     * that reaches its last frame it draws the static menu frame 18, the current entry's label
     * and, for two paints after a move, arrow frame 19 or 20. Only one entry is shown at a time.
     */
    public void drawTitleMenu(Graphics g) {
        backdrop.sprite.frames[0/*0 底图*/].draw(g, screenWidth / 2, screenHeight / 2);
        if (!spriteSet.isLastFrame()) {
            spriteSet.draw(g,//播放主菜单动画
                    screenWidth / 2,
                    screenHeight / 2, 0);//x,y,锚点

            spriteSet.advanceFrame();//每一帧表现的图片执行+1

        } else {
            titleMenuReady = true;
            spriteSet.sprite.frames[18].draw(g, screenWidth / 2, screenHeight / 2);
            // Centers the label at 16 px per character: a four-character label starts at 160 - (64
            // - 2) / 2 = 129.
            textRenderer.drawText(g, menuItems[selectedIndex],
                    screenWidth / 2 - ((menuItems[selectedIndex].length() * 16) - 2) / 2,
                    menuRects[1] + 10, 2);
            if (blinkTimer < 2) {
                if (arrowDir == 0) {
                    spriteSet.sprite.frames[19].draw(g, screenWidth / 2, screenHeight / 2);
                } else if (arrowDir == 1) {
                    spriteSet.sprite.frames[20].draw(g, screenWidth / 2, screenHeight / 2);
                }
            }
        }
        blinkTimer++;

    }

    /**
     * Left and right (the '4' and '6' bits) cycle through the six entries with wrap-around and
     * restart the arrow flash; fire acts on the entry shown.
     */
    public void updateTitleMenu() {
        if (!titleMenuReady) return;
        if (isKeyJustPressed(8192)) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = menuItems.length - 1;
            }
            blinkTimer = 0;
            arrowDir = 0;
        }
        if (isKeyJustPressed(16384)) {

            selectedIndex++;
            if (selectedIndex > menuItems.length - 1) {
                selectedIndex = 0;
            }
            blinkTimer = 0;
            arrowDir = 1;
        }
        if (isKeyJustPressed(32768)) {
            switch (selectedIndex) {
                case 0:
                    startNewGame();
                    mainIndex = 0;
                    break;
                // Continue opens the load screen directly.
                case 1:
                    gameState = 45;
                    break;
                // The music screen is opened with return state 101, so backing out of it goes to
                // the title.
                case 2:
                    setScene(101, 102, 102);
                    break;
                // Help and about lay their text out into pageLines and then reset the scroll to
                // the top of the text area.
                case 3://游戏帮助
                    layoutText(helpTexts[0], textBounds[2], textBounds[3]);
                    setScene(101, 106, 106);
                    listScrollY = textBounds[1];
                    break;
                case 4://游戏相关
                    layoutText(helpTexts[1], textBounds[2], textBounds[3]);
                    setScene(101, 107, 107);
                    listScrollY = textBounds[1];

                    break;
                // Exit asks first with a kind-2 box; its confirm code 12345 makes run destroy the
                // MIDlet.
                case 5:
                    showText("是否退出游戏?", 2, 12345, 101, true);
                    break;
            }
        }
    }

    /**
     * Drops the title sprites from the cache and from the fields; called before a game starts so
     * their memory is freed.
     */
    private void releaseTitleSprites() {
        SpriteCache.releaseSprite("KJ01");
        SpriteCache.releaseSprite("KJ");
        backdrop = null;
        spriteSet = null;
    }

    /**
     * 加载主菜单用的背景和精灵动画
     */
    private void loadTitleSprites() {
        // 加载背景图
        if (backdrop == null) {
            // The background is kept if it is already loaded, but the opening animation is always
            // recreated so it plays from its first frame.
            backdrop = new SpriteAnimator("KJ");
        }
        // 加载主菜单动画
        spriteSet = null;
        spriteSet = new SpriteAnimator("KJ01");
        titleMenuReady = false;
    }

    /**
     * Two centered lines, each with a one-pixel black outline.
     */
    public void drawGameOver(Graphics g) {
        drawOutlinedText(g, 0xffffff, 0,
                messageTexts[0], screenWidth / 2, screenHeight / 2 - 10, Graphics.HCENTER | Graphics.TOP);
        drawOutlinedText(g, 0xffffff, 0,
                messageTexts[1], screenWidth / 2, screenHeight / 2 + 10, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Fire returns to the title at once; otherwise the title comes back when waitTimer counts down
     * to 0. Both paths reload the title sprites and switch to track 0.
     */
    public void updateGameOver() {
        if (isKeyJustPressed(32768)) {
            loadTitleSprites();
            gameState = 101;
            switchMusic(0);
        } else {
            waitTimer--;
            if (waitTimer == 0) {
                loadTitleSprites();
                gameState = 101;
                switchMusic(0);
            }
        }
    }

    /**
     * Help or about page: a three-color rounded border over the whole screen, then pageLines
     * inside textBounds with the first line centered as a title and the rest left-aligned. In the
     * help text, the "||" after the title gives an empty second line.
     */
    private void drawTextPage(Graphics g) {

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x123011);
        g.fillRoundRect(0, 0, screenWidth, screenHeight, 5, 5);
        g.setColor(0x00764b);
        g.fillRoundRect(1, 1, screenWidth - 2, screenHeight - 2, 5, 5);
        g.setColor(0x065d37);
        g.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 5, 5);//内圈
        g.setClip(textBounds[0], textBounds[1], textBounds[2], textBounds[3]);
        g.setColor(0xfef473);
        for (int i = 0; i < pageLines.size(); i++) {
            String line = (String) pageLines.elementAt(i);
            if (i == 0) {
                g.drawString(line, textBounds[0] + (textBounds[2] - font.stringWidth(line)) / 2,
                        listScrollY + i * lineHeight, 0);
            } else {
                g.drawString(line, textBounds[0],
                        listScrollY + i * lineHeight, 0);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.setFont(font);
        g.drawString("返回", screenWidth - cjkCharWidth * 2 - 5, screenHeight - lineHeight,
                0);

    }

    /**
     * Back (bit 19) returns to returnState, which the title set to 101. While the '8' bit is held
     * the text moves up until its last line reaches the bottom of the area; while the '2' bit is
     * held it moves down until the first line is back at the top. Both move 4 px per frame.
     */
    private void updateMenuScroll() {
        if (isKeyJustPressed(524288)) {
            setScene(106, returnState, returnState);
        }
        if (isKeyHeld(4096) && listScrollY > (textBounds[1] + textBounds[3]) - pageLines.size() * lineHeight)
            listScrollY -= 4;
        if (isKeyHeld(2048) && listScrollY < textBounds[1])
            listScrollY += 4;
    }

    /**
     * Clears to black, draws the screen for gameState, then the message box and the screen flash
     * on top. Exceptions are printed so one bad frame does not stop painting, and running is
     * cleared while it runs so run does not update mid-paint.
     */
    protected final synchronized void paint(Graphics g) {
        fpsCounter++;
        running = false;
        clearScreen(0, g);
        g.setFont(font);
        try {
            switch (gameState) {
                case 38:
                    drawMusicPrompt(g);
                    break;
                case 39:
                    drawPrologue(g);
                    break;
                case 45:
                    drawSaveSlots(g);
                    break;
                case 48:

                    drawPausedScreen(g);
                    break;
                case 49:
                    drawShop(g, windowBounds[0], windowBounds[1], windowBounds[2], windowBounds[3], savedState);
                    break;
                case 11111:
                    drawMenu(g);
                    break;
                case 1511:
                    paintWorld(g);
                    break;
                // Logo state: white background, with the image centered 10 px above the middle.
                case 0:
                    g.setColor(0x00ffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(logoImages[frameIndex],
                            (screenWidth / 2) - logoImages[frameIndex].getWidth() / 2,
                            (screenHeight / 2) - logoImages[frameIndex].getHeight() / 2 - 10,
                            0);
                    break;
                // State 3 shows the dialog only while one is open; state 4 always draws it.
                case 3:
                    if (dialogOpen) drawDialog(g);
                    break;
                case 4:
                    drawDialog(g);
                    break;
                case 2:
                    drawTransitionImage(g);
                    break;
                // States 22 and 222 draw the map under the closing and opening wipes.
                case 22:
                    paintWorld(g);
                    drawWipeOut(g);
                    break;
                case 222:
                    paintWorld(g);
                    drawWipeIn(g);
                    break;
                case 104:
                    drawGameMenu(g);
                    break;
                case 101://主菜单 0:开始游戏,1:继续游戏,2:音乐,3:帮助,4:游戏相关,5:退出游戏
                    drawTitleMenu(g);
                    break;
                case 102:
                    drawMusicScreen(g);
                    break;
                case 2012:
                    drawRevivePrompt(g);
                    break;
                case 1510:
                    drawStoryPage(g);
                    break;
                case 50://战斗
                    paintWorld(g);
                    battleScreen.paint(g);
                    break;
                case 2000:
                    drawGameOver(g);
                    break;
                case 106://帮助
                case 107://游戏相关
                    drawTextPage(g);
                    break;

            }
            // Message boxes, modal or timed, are drawn over every screen.
            if (dialogShown || flashing) {
                drawMessageBox(g);
            }

            // The flash is drawn last, so it covers everything, message boxes included.
            if (screenFlashTicks > 0) {
                drawFlashBackground(g);
            }
            //每秒更新一次帧数统计
            if (System.currentTimeMillis() - lastTime > 1000) {
                lastTime = System.currentTimeMillis();
                fps = fpsCounter;
                fpsCounter = 0;
            }
            g.setColor(0xff0000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        running = true;
    }

    /**
     * Experience is given only for a positive amount and only when member 0 exists.
     */
    public void addExperienceToHero(int ticks) {
        if (ticks > 0 && heroes[0] != null) {
            heroes[0].addExperience(ticks);
        }
    }


    //index: -1=全部不可用, 4=全部可用, 其他=仅该项可用
    public void setSkillsUsable(int index) {
        // -1 clears every usable flag in member 0's first skill list and 4 sets them all. Any
        // other value sets only that one index and leaves the others as they were; an index past
        // the end of the list changes nothing.
        if (index == -1) {
            for (int i = 0; i < classSkills[0][0].size(); i++) {
                ((SkillInfo) classSkills[0][0].elementAt(i)).usable = false;
            }
        } else if (index == 4) {
            for (int i = 0; i < classSkills[0][0].size(); i++) {
                ((SkillInfo) classSkills[0][0].elementAt(i)).usable = true;
            }
        } else {
            for (int i = 0; i < classSkills[0][0].size(); i++) {
                if (i == index) {
                    ((SkillInfo) classSkills[0][0].elementAt(i)).usable = true;
                    break;
                }
            }
        }

    }

    /**
     * duration counts paints, not update frames, because drawFlashBackground counts it down.
     */
    public void startScreenFlash(int duration, int colorA, int colorB) {
        screenFlashFrame = 0;
        screenFlashTicks = duration;
        screenFlashColorA = colorA;
        screenFlashColorB = colorB;
    }
		    /**
		     * Vertical shake offset set by updateShake, alternating between -2..-1 and 1..2.
		     */
		    public static int shakeY = 0;
		    private boolean loading = false;
		    /**
		     * Panel drawn behind the three load slots, relative to the background placed at 72,
		     * 16.
		     */
		    private int[] progressBounds = {18, 41, 140, 98};
		    /**
		     * Labels of the state 11111 menu; their order matches menuAction values 1 to 4 in
		     * handleMenuInput2.
		     */
		    private String[] menuLabels = {"购买金钱经验", "购买终极装备",
		            "开启战斗免疫", "购买秒杀道具"};
		    /**
		     * Pending menu action, 1..6. It picks GameConstants.slots and tips at index menuAction
		     * - 1 and decides what handleDialogResult grants; it is reset to 0 afterwards.
		     */
		    int menuAction;
		    
		    private int pendingArg;
		    private int transitionPending;
		    /**
		     * Consumable items by table index, built in loadGameData; inventory entries of kind 0
		     * refer to this array.
		     */
		    public static ScriptedEntity[] consumables;
		    
		  /**
		   * Flash frames are counted up before the test, so the first paint uses color B and the
		   * colors alternate after that; the flash ends when screenFlashTicks reaches 0.
		   */
		  private void drawFlashBackground(Graphics g) {
		        g.setClip(0, 0, screenWidth,screenHeight);
		        screenFlashFrame++;
		        if (screenFlashFrame % 2 == 0) {
		        	 g.setColor(screenFlashColorA);
		             g.fillRect(0, 0, screenWidth,screenHeight);
		        }else{
		        	 g.setColor(screenFlashColorB);
		             g.fillRect(0, 0, screenWidth,screenHeight);
		        }
		        screenFlashTicks--;
		        if (screenFlashTicks <= 0) {
		        	screenFlashTicks = 0;
		            
		        }
		        
		    }
		    /**
		     * State 48, entered from hideNotify. Anchor 33 is HCENTER|BOTTOM and 40 is
		     * RIGHT|BOTTOM.
		     */
		    private void drawPausedScreen(Graphics g) {
		        clearScreen(0, g);
		        g.setColor(0xFFFFFF);
		        g.drawString("暂停中。。", (screenWidth) / 2, (screenHeight) / 2, 33);
		        g.drawString("返回", (screenWidth) - 2, (screenHeight) - 2, 40);
		    }
		 
		    /**
		     * Back (bit 19) leaves the pause screen for the saved state and restarts the music if
		     * it is on.
		     */
		    private void checkBackKey() {
		        if (isKeyJustPressed(0x80000)) {
		        	gameState = previousScreen;
		        	if(musicOn){
		        		startMusic();
					}
		        }
		    }
		    
		    /**
		     * State 38, shown after the logos. handleMusicKeys takes bit 18 as yes and bit 19 as
		     * no, matching the labels in the left and right corners.
		     */
		    private void drawMusicPrompt(Graphics g) {
		        clearScreen(0, g);
		        g.setColor(0xFFFFFF);
		        g.drawString("是否开启音乐", (screenWidth) / 2, (screenHeight) / 2, 33);
		        g.drawString("是", 2, (screenHeight) - 2, 36);
		        g.drawString("否", (screenWidth) - 2, (screenHeight) - 2, 40);
		    }
		    
		  
		   
		  
		    /**
		     * Uses the KJ00 animation only if no animation is loaded yet. totalHeight is the
		     * scroll needed for the last of the seven lines to reach the top of the strip, and
		     * ticksPerScrollStep spreads that over the animation's frame count, with 0 raised to 1
		     * so the modulo in updatePrologue never divides by zero; 120 px over 40 frames gives a
		     * step every 3 frames.
		     */
		    private void initPrologue() {
		        if (spriteSet == null) {
		        	spriteSet = new SpriteAnimator("KJ00");
		        }
		        overflow = 0;
		        scrollPos = 0;
		        scrollTicks = 0;
		        
		        totalHeight = (storyLines.length - 1) * lineHeight + storyViewHeight;
		        int avg = totalHeight / spriteSet.sprite.animations[spriteSet.sequence].frameIndexes.length;
		        ticksPerScrollStep = avg < 1 ? avg + 1 : avg;
		    }

		    /**
		     * Draws the background, the animation until its last frame, foreground frame 1, and
		     * then the story lines clipped to the bottom strip, each lineHeight below the one
		     * before and all shifted up by scrollPos.
		     */
		    private void drawPrologue(Graphics g) {
		        backdrop.sprite.frames[0].draw(g, screenWidth / 2, screenHeight / 2);
		        if (!spriteSet.isLastFrame()) {
		        	spriteSet.draw(g, screenWidth / 2, screenHeight / 2, 0);
		        	spriteSet.advanceFrame();
		        }
		        backdrop.sprite.frames[1].draw(g, screenWidth / 2, screenHeight / 2);
		        g.setClip(0, screenHeight - storyViewHeight - storyViewMargin, screenWidth, storyViewHeight);
		        g.setColor(0xffffff);
		        for (int i = 0; i < storyLines.length; ++i) {
		            g.drawString(storyLines[i], screenWidth >> 1, listTop + i * lineHeight - scrollPos, 17);
		        }
		        g.setClip(0, 0, screenWidth, screenHeight);
		        
		        // Once the text has passed, a white band opens from the center, 40 px wider per
		        // overflow step, with the jbt image at both edges (mirrored on the right by
		        // transform 2) in four rows 80 px apart. At overflow 9 the band is 360 px, wider
		        // than the screen, and updatePrologue moves on.
		        if(scrollPos >= totalHeight){
		        	overflow = scrollPos - totalHeight;
		        	g.setColor(0xffffff);
		        	g.fillRect(screenWidth / 2 - overflow * 20, 0, overflow * 40, screenHeight);
		        	  for (int i = 0; i < 4; i++)
		        	  {
		        		  drawRegionClipped(g, joystickImage,0, 0, joystickImage.getWidth(), joystickImage.getHeight(),2, screenWidth / 2 + overflow * 20, i*80, 0);
		        		  drawImageClipped(g, joystickImage,0, 0, joystickImage.getWidth(), joystickImage.getHeight(), 0, screenWidth / 2 - overflow * 20 - 14, i*80,
		                         0);
		        	  }
		        }
		        g.setColor(0xffffff);
		        g.drawString("跳过", (screenWidth) - 2, (screenHeight) - 2, 40);
		    }

		   

		    /**
		     * State 45: three slots on the background panel at 72, 16. Used slots show their name,
		     * and the selected one scrolls by textScrollX inside a 116 px clip; empty slots show a
		     * centered placeholder.
		     */
		    private void drawSaveSlots(Graphics g) {
		        g.setColor(0x123011);
		        g.fillRoundRect(0, 0, screenWidth,screenHeight, 5, 5);
		        g.setColor(0x00764B);
		        g.fillRoundRect(1, 1, screenWidth-2,screenHeight-2, 5, 5);
		        g.setColor(0x065D37);
		        g.fillRoundRect(2, 2, screenWidth-4,screenHeight-4, 5, 5);
		        
		        int panelX = 72;
		        int panelY = 16;
		        g.drawImage(background, panelX, panelY, 0);
		        
		        g.setColor(0xFFFFFF);
		        g.drawString("读取进度", screenWidth / 2 - font.stringWidth("读取进度") / 2, panelY + 10, 0);

		        drawPanel(g, panelX, panelY, progressBounds);

		        for (int i = 0; i < menuPositions.length; ++i) {
		            drawButton(g, panelX + menuPositions[i][0], panelY + menuPositions[i][1], 120, 24, i == selectedSlot);
		            g.setColor(0xffffff);
		            if (archiveFlags[i]) {
		                g.setClip(panelX + menuPositions[i][0] + 2, panelY + menuPositions[i][1] + 4, 116, 24);
		                if (selectedSlot == i) {
		                    g.drawString(archiveNames[i], panelX + menuPositions[i][0] + 2 - textScrollX, panelY + menuPositions[i][1] + 4, 0);
		                } else {
		                    g.drawString(archiveNames[i], panelX + menuPositions[i][0] + 2, panelY + menuPositions[i][1] + 4, 0);
		                }
		                g.setClip(0, 0, screenWidth,screenHeight);
		            } else {
		                g.drawString("无存档", panelX + menuPositions[i][0] + (120 - font.stringWidth("无存档")) / 2, panelY + menuPositions[i][1] + 4, 0);
		            }
		        }

		        g.setColor(0xffffff);
		        g.drawString("确定", 5, screenHeight - lineHeight, 0);
		        g.drawString("返回", screenWidth - cjkCharWidth * 2 - 5, screenHeight - lineHeight, 0);
		    }

		   
		    /**
		     * Draws the box laid out by layoutDialog. Kind 0 uses the size layoutDialog computed,
		     * other kinds use dialogBounds with confirm and cancel labels. charCursor restarts at
		     * 0 on each paint so colorCodes is read from the first character, and rows are
		     * font.getHeight() apart.
		     */
		    private void drawMessageBox(Graphics g) {
		    	if(messageKind==0){
		    	drawRoundPanel(g,boxX,boxY,boxWidth, boxHeight);
		    	 
		    	g.setColor(0xFFFFFF);
		    	charCursor = 0;
		    	 for (int i = 0; i < dialogLines.size(); i++) {
		    		 String line = (String)dialogLines.elementAt(i);
		             int startX = boxX + 8;
		            
		             for (int j = 0; j < line.length(); j++) {
		                 char ch = line.charAt(j);

		                 if ((ColorCodes.indexOfColorCode(colorCodes[charCursor])) != -1){
		                	 g.setColor(ColorCodes.colors[(ColorCodes.indexOfColorCode(colorCodes[charCursor]))]);
		                 }
		                 
		                 g.drawChar(ch, startX, boxY + 6 + (i * font.getHeight()), 0);
		                 startX += g.getFont().charWidth(ch);
		                 charCursor++;
		             }
		         }
		    	}else{
		    		drawRoundPanelRect( g,  dialogBounds);
		    		g.setColor(0xffffff);
			    	charCursor = 0;
			    	 for (int i = 0; i < dialogLines.size(); i++) {
			    		 String line = (String)dialogLines.elementAt(i);
			             int startX = boxX + 8; 
			             for (int j = 0; j < line.length(); j++) {
			                 char ch = line.charAt(j);
			                
			                 if ((ColorCodes.indexOfColorCode(colorCodes[charCursor])) != -1){
			                	 g.setColor(ColorCodes.colors[(ColorCodes.indexOfColorCode(colorCodes[charCursor]))]);
			                 }
			                 
			                 g.drawChar(ch, startX,dialogBounds[1]+10 + (i * font.getHeight()), 0);
			                 startX += g.getFont().charWidth(ch);
			                 charCursor++;
			             }
			         }
			    	 g.setColor(0xffffff);
			    	 g.drawString("确定", dialogBounds[0]+5, dialogBounds[1]+dialogBounds[3]-lineHeight-2, 0);
			    	 g.drawString("取消", (dialogBounds[0]+dialogBounds[2])-font.stringWidth("取消")-5, dialogBounds[1]+dialogBounds[3]-lineHeight-2, 0);
		    	}
		    }
		  
		    /**
		     * Three nested rounded fills (dark edge, light rim, body) inset by 1 and 3 px.
		     * drawRoundPanelRect and drawRoundPanelAt do the same for an array rectangle and for
		     * an offset rectangle.
		     */
		    public void drawRoundPanel(Graphics g,int x, int y, int w, int h)
		    {
		        g.setColor(0x123011);
		        g.fillRoundRect(x, y, w,h, 12, 12);
		        g.setColor(0x00764B);
		        g.fillRoundRect(x+1, y+1, w-2,h-2, 12, 12);
		        g.setColor(0x065D37);
		        g.fillRoundRect(x+3, y+3, w-6,h-6, 12, 12);
		    }

		    private void drawRoundPanelRect(Graphics g,int[] rect)
		    {
		        g.setColor(0x123011);
		        g.fillRoundRect(rect[0], rect[1], rect[2],rect[3], 12, 12);
		        g.setColor(0x00764B);
		        g.fillRoundRect(rect[0]+1, rect[1]+1, rect[2]-2,rect[3]-2, 12, 12);
		        g.setColor(0x065D37);
		        g.fillRoundRect(rect[0]+3, rect[1]+3, rect[2]-6,rect[3]-6, 12, 12);
		    }
		    
		    private void drawRoundPanelAt(Graphics g,int x, int y, int[] rect)
		    {
		        g.setColor(0x123011);
		        g.fillRoundRect(x+rect[0], y+rect[1], rect[2],rect[3], 12, 12);
		        g.setColor(0x00764B);
		        g.fillRoundRect(x+rect[0]+1, y+rect[1]+1, rect[2]-2,rect[3]-2, 12, 12);
		        g.setColor(0x065D37);
		        g.fillRoundRect(x+rect[0]+3, y+rect[1]+3, rect[2]-6,rect[3]-6, 12, 12);
		    }
		    /**
		     * State 1510, set by showText. The map is drawn first and covered by the optional
		     * image or the dim overlay, then come either vertical columns (screenMode 0) or
		     * credits, and finally a skip label.
		     */
		    private void drawStoryPage(Graphics g) {
		    	paintWorld(g);
		    	if(hasBackImage){
		    		g.setClip(0,0,screenWidth,screenHeight);
		    	g.drawImage(backImage, 0, 0, 0);
		    	}else{
		    	drawDimOverlay(g,0,0,screenWidth,screenHeight,0);
		    	}
		    	if(screenMode != 1){
			    	int start;
			    	start = 0;
			    	// Vertical text revealed column by column from right to left; the first unrevealed char is partly clipped.
			    	loop: for (int i = 0; i < gridChars.length; i++) {
			    	        for (int j = 0; j < gridChars[i].length; j++) {
			    	        	start++;
			    	        	// Character number start, counted from 1 in reading order, is
			    	        	// complete once revealCount reaches start * ticksPerChar. Columns
			    	        	// run right to left from x 200 in 30 px steps, and characters run
			    	        	// down from y 20 in 20 px steps.
			    	        	if((start*ticksPerChar)<= revealCount){
			    	        		g.setClip(200 - 30 * i-1, 20+20*j-1, 21, 21);
			    	    	        g.setColor(0x000000);
			    	    	        // Four black copies offset by one pixel form an outline before
			    	    	        // the white glyph is drawn.
			    	    	        g.drawString(String.valueOf(gridChars[i][j]), 200 - 30 * i-1, 20+20*j, 0);
			    	    	        g.drawString(String.valueOf(gridChars[i][j]), 200 - 30 * i+1, 20+20*j, 0);
			    	    	        g.drawString(String.valueOf(gridChars[i][j]), 200 - 30 * i, 20+20*j-1, 0);
			    	    	        g.drawString(String.valueOf(gridChars[i][j]), 200 - 30 * i, 20+20*j+1, 0);
			    	    	        g.setColor(0xFFFFFF);
			    	    	        g.drawString(String.valueOf(gridChars[i][j]), 200 - 30 * i, 20+20*j, 0);
			    	        	}else{
			    	        		// The next character is drawn under a clip that grows with
			    	        		// revealCount % 3, showing 1, then 11, then 15 px of its
			    	        		// height so it wipes in from the top. The loop then stops, so
			    	        		// later characters stay hidden.
			    	        		g.setClip(200 - 30 * i-1, 20+20*j-1, 21, (20 -20/(1+(revealCount%3)))+1);
			    	        		g.setColor(0x000000);
				    	            g.drawString(String.valueOf(gridChars[i][j]), 200 - 30 * i-1, 20+20*j, 0);
				    	            g.drawString(String.valueOf(gridChars[i][j]), 200 - 30 * i+1, 20+20*j, 0);
				    	            g.drawString(String.valueOf(gridChars[i][j]), 200 - 30 * i, 20+20*j-1, 0);
				    	            g.drawString(String.valueOf(gridChars[i][j]), 200 - 30 * i, 20+20*j+1, 0);
				    	            g.setColor(0xFFFFFF);
				        	        g.drawString(String.valueOf(gridChars[i][j]), 200 - 30 * i, 20+20*j, 0);
				        	        break loop;
			    	        	}
			    	        }
			    	    }
		    	}else{
		    		drawCredits(g);
		    	}
		    	g.setClip(0, 0, screenWidth,screenHeight);
		    	g.setColor(0xffffff);
		        g.drawString("跳过", (screenWidth) - 2, (screenHeight) - 2, 40);
		    }
		    
		    
		
		    
		    /**
		     * Lines start at the bottom of the panel and move up 2 px per paint. scrollDone is set
		     * once creditScroll exceeds the panel height plus the text height, that is, when the
		     * last line has left the top.
		     */
		    private void drawCredits(Graphics g) {
		        g.setClip(panelBounds[0], panelBounds[1], panelBounds[2], panelBounds[3]);
		        for (int i = 0; i < pageLines.size(); ++i) {
		        	String line = (String)pageLines.elementAt(i);
		        	g.setColor(0x000000);
		        	g.drawString(line, panelBounds[0] - 1, panelBounds[1] + panelBounds[3] - creditScroll + i * lineHeight, 0);
		        	g.drawString(line, panelBounds[0] + 1, panelBounds[1] + panelBounds[3] - creditScroll + i * lineHeight, 0);
		        	g.drawString(line, panelBounds[0], panelBounds[1] + panelBounds[3] - creditScroll + i * lineHeight - 1, 0);
		        	g.drawString(line, panelBounds[0], panelBounds[1] + panelBounds[3] - creditScroll + i * lineHeight + 1, 0);
		        	g.setColor(0xFFFFFF);
		            g.drawString(line, panelBounds[0], panelBounds[1] + panelBounds[3] - creditScroll + i * lineHeight, 0);
		        }
		        creditScroll += 2;
		        if (creditScroll > panelBounds[3] + pageLines.size() * lineHeight) {
		            scrollDone = true;
		        }
		    }
		    /**
		     * State 2012; updateEnding reads bit 18 as yes and bit 19 as no.
		     */
		    private void drawRevivePrompt(Graphics g) {
		    	drawOutlinedText(g, 0xFFFFFF, 0x000000, "是否复活？", screenWidth / 2, screenHeight / 2 - 10, 17);
		        g.drawString("是", 0, screenHeight - lineHeight, 0);
		        g.drawString("否", screenWidth - cjkCharWidth, screenHeight - lineHeight, 0);
		    }
		    /**
		     * State 11111: four rows as wide as the first label plus 20, spaced itemHeight + 6
		     * apart and centered vertically, then raised by one line to leave room for the soft
		     * key labels.
		     */
		    private void drawMenu(Graphics g) {
		        g.setColor(0x065D37);
		        g.fillRect(0, 0, screenWidth,screenHeight);
		        int itemWidth = ((font.stringWidth(menuLabels[0])+20));
		        int itemHeight = ((lineHeight+6));
		        int startX = (screenWidth - itemWidth) / 2;
		        int startY = (screenHeight - (((itemHeight+6) * menuLabels.length)
		                )) / 2 - lineHeight;
		        for (int i = 0; i < menuLabels.length; i++) {
		        	 
		        	 if (menuIndex == i) {
		                g.setColor(0x29A02F);
		            } else {
		                g.setColor(0x0E4A1B);
		            }
		            g.fillRect(startX, startY + (i * (itemHeight + 6)), itemWidth,itemHeight);
		            if (menuIndex == i) {
		                g.setColor(0x3AC5B7);
		            } else {
		                g.setColor(0x1D7066);
		            }
		            g.fillRect(startX + 1, startY + (i * (itemHeight + 6)) + 1,
		        		itemWidth - 2, itemHeight- 2);
		             g.setColor(0xFEF473);
		            g.drawString(menuLabels[i], startX + 10, startY
		                + (i * (itemHeight + 6)) + 3, 0);
		        }

		        
		        
		        g.drawString("确定", 0, screenHeight - lineHeight, 0);
		        g.drawString("返回", screenWidth - cjkCharWidth * 2, screenHeight - lineHeight, 0);
		    }

		   
		    
		    /**
		     * Up and down (the '2' and '8' bits) wrap over the four entries, and back returns to
		     * the map. Fire or bit 18 picks an action; entries 1 and 2 refuse with a message once
		     * their grant has been used. A chosen action saves the current state in returnState,
		     * switches to state 1, where run calls handleDialogResult each frame, and puts a
		     * Dialog on screen.
		     */
		    private void handleMenuInput2() {
		    	if (isKeyJustPressed(0x800)) 
		         {
		            menuIndex--;
		            if (menuIndex < 0) {
		            	menuIndex = menuLabels.length - 1;
		            }
		         }
		         if (isKeyJustPressed(0x1000)) 
		         {
		            menuIndex++;		
		            if (menuIndex > menuLabels.length - 1) {
		            	menuIndex = 0;
		            }
		         }
		         if (isKeyJustPressed(0x80000)) 
		         {
		            gameState = 1511;
		         }
		         if (isKeyJustPressed(0x8000)||isKeyJustPressed(0x40000)) {
		        	 switch(menuIndex){
		        	 case 0:
		        		 menuAction =1;
		        		 break;
		        	 case 1:
		        		 if(inventoryDone){
		        			showText("获取终极装备只有一次机会",0,0,0, true);
		        			return; 
		        		 }
		        		 	menuAction =2;
		        		 break;
		        	 case 2:
		        		 if(hasTarget){
		        			 showText("此功能已开启",0,0,0, true);
		        				return; 
		        		 }
		        		 menuAction =3;
		        		 break;
		        	 case 3:
		        		 menuAction =4;
			        	 break;
		        	 }
		        	 returnState = gameState;
		        	 gameState = 1;
		        	 confirmOpen = true;
		        	 dialog = new Dialog(midlet, GameMIDlet.display, instance, 1,GameConstants.slots[menuAction-1] ,GameConstants.tips[menuAction-1] , 1, 0);
		        	 dialog.init();
		        	 GameMIDlet.display.setCurrent(dialog);
		         }

		    }
		    /**
		     * Input 1 selects action 5 and input 2 action 6. Any other value keeps the current
		     * menuAction, which must already be 1..6 because the slot index is menuAction - 1.
		     */
		    public void openDialog(int input){
		    	if(input == 1){
		    		menuAction = 5;
		    	}else if(input == 2){
		    		menuAction = 6;
		    	}

		        returnState = gameState;
		   	 gameState = 1;
		   	 confirmOpen = true;
		   	 dialog = new Dialog(midlet, GameMIDlet.display, instance, 1,GameConstants.slots[menuAction-1] ,GameConstants.tips[menuAction-1] , 1, 0);
		   	 dialog.init();
		   	 GameMIDlet.display.setCurrent(dialog);
		    }
		    

		    /**
		     * Switches to state 1, whose update is handleDialogResult; newState is kept in
		     * pendingArg.
		     */
		    private void requestTransition(int newState) {
		    	transitionPending = 1;
		        pendingArg = newState;
		        gameState = 1;
		        
		    }
		    
		    /**
		     * Polls the Dialog result once per frame in state 1. -1 means no answer yet, so it
		     * keeps waiting. Results 0, 1, 3 and 4 decline; for actions 5 and 6 that clears the
		     * flag and goes straight to the title. Results 2 and 5 accept and apply the action.
		     * Every other path restores returnState and clears the dialog.
		     */
		    private void handleDialogResult() {
				switch (Dialog.result) {
				case -1:
					return;
				case 0:
				case 1:
				case 3:
				case 4:
					switch(menuAction){
        	 			case 5:
        	 				bombDone = false;
        	 				exitToTitle();
        	 				return;
        	 			case 6:
        	 				fastText = false;
        	 				exitToTitle();
        	 				return;
					}
		        	break;
				case 2:
				case 5:
					switch(menuAction){
		        	 			case 1:
		        	 				// Action 1: 20000 money, plus 10000 experience for each member
		        	 				// whose inParty entry is not 0.
		        	 				Hero.money += 20000;
		        	 				for (int i = 0; i < heroes.length; i++) {
		        	 					if(inParty[i] == 0){
        									continue;
        								}
		        	 					heroes[i].addExperience(10000);
		        	 				}
		        	 				saveSettings();
		        	 				showText("两万金钱，一万经验功能已经到手",0,0,0, true);
		        	 				break;
		        	 			case 2:
		        	 				
		        	 				// Action 2 marks the gear grant as used and adds 15 pieces:
		        	 				// equipSets 4 once, 8 twice, and 13, 18, 23 and 28 three times
		        	 				// each. It then saves the flags and writes the third save
		        	 				// slot.
		        	 				inventoryDone = true;
		        		        inventory.add(equipSets[4]);
		        		        inventory.add(equipSets[8]);
		        		        inventory.add(equipSets[8]);
		        		        
		        		        inventory.add(equipSets[13]);
		        		        inventory.add(equipSets[13]);
		        		        inventory.add(equipSets[13]);
		        		        inventory.add(equipSets[18]);
		        		        inventory.add(equipSets[18]);
		        		        inventory.add(equipSets[18]);
		        		        inventory.add(equipSets[23]);
		        		        inventory.add(equipSets[23]);
		        		        inventory.add(equipSets[23]);
		        		        inventory.add(equipSets[28]);
		        		        inventory.add(equipSets[28]);
		        		        inventory.add(equipSets[28]);
		        	 				saveSettings();
		        	 				saveToThirdSlot();
		        	 				showText("获得终极装备，请查看背包",0,0,0, true);
		        	 		        
		        	 				break;
		        	 			case 3:
		        	 				// Action 3 sets hasTarget and turns immunity on; from then on
		        	 				// '*' toggles hintsEnabled.
		        	 				hasTarget = true;
		        	 				hintsEnabled = true;
		        	 				saveSettings();
		        	 				showText("战斗免疫模式已经开启，*键开启/关闭",0,0,0, true);
		        	 				break;
		        	 			case 4:
		        	 				// Action 4 adds three of consumables[9] and writes the third
		        	 				// save slot.
		        	 				for (int i = 0; i < 3; i++) {
		        	 	    			inventory.add(consumables[9]);
		        	 	    		}
		        	 	    		saveToThirdSlot();
		        	 				showText("获得惊雷符*3",0,0,0, true);
		        	 				break;
		        	 			case 5:
		        	 				bombDone = true;
		        	 				saveSettings();
		        	 				break;
		        	 			case 6:
		        	 				fastText = true;
		        	 				saveSettings();
		        	 				break;
		            	 }
					break;
				default:
					break;
				}
				
				gameState = returnState;
			  	 confirmOpen = false;
			  	 menuAction = 0;
			  	 dialog = null;
	        }

    private static int globalTick = 0;

    /**
     * Clip area of the help text in the system tab, relative to the menu window; helpScrollY is
     * the y of its first line.
     */
    private int[] helpBounds = { 10, 10, 116, 184 };
    private int helpScrollY = helpBounds[1];
    public int stepCount = 0;
    public int timer;
    private int animCounter;

    /**
     * Wipe counters, each counted down from 10 once per update frame and reset to 10 at -1, so a
     * wipe lasts 11 frames: wipeLevel for state 2, wipeLevelOut for state 22, wipeLevelIn for
     * state 222.
     */
    private int wipeLevel = 10;
    private int wipeLevelOut = 10;
    private int wipeLevelIn = 10;

    /**
     * True while the save tab asks whether to overwrite or load; promptIsSave says which of the
     * two.
     */
    private boolean archivePromptOpen = false;
    private boolean promptIsSave = false;
    private boolean soundMenuOpen = false;
    /**
     * Save tab mode: 0 save, 1 load.
     */
    private int archiveTab = 0;
    /**
     * True while the system tab shows the help text instead of its entries.
     */
    private boolean helpOpen = false;
    private SkillInfo selectedSkill;
    ItemStack selectedStack;
    private int processedEntities;
    private int selectedObjectPtr;
    private int promptTimer = 0;

    /**
     * Slot 2 is the third slot. Its label is the map name followed directly by hour:minute in
     * GMT+8; Calendar.HOUR is the 12-hour field and minutes are not padded, so 14:05 shows as 2:5.
     */
    private void saveToThirdSlot() {
        saveGame(2);
        archiveFlags[2] = true;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        archiveNames[2] = new StringBuffer().append(currentMap.mapName).append("")
                .append((cal.get(Calendar.HOUR))).append(":")
                .append((cal.get(Calendar.MINUTE))).toString();
        saveSlotInfo();
    }

    /**
     * Store "sms" holds one record of five booleans; the first save adds it and later saves
     * overwrite record 1.
     */
    private void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("sms", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(inventoryDone);
            dos.writeBoolean(hasTarget);
            dos.writeBoolean(hintsEnabled);
            dos.writeBoolean(bombDone);
            dos.writeBoolean(fastText);

            byte[] data = baos.toByteArray();
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            dos.close();
            baos.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the first run the store is empty, so getRecord(1) throws and the fields keep their
     * defaults. loadResources calls saveSettings right afterwards, which creates the record.
     */
    private void loadSettings() {
        try {
            RecordStore rs = null;
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;
            rs = RecordStore.openRecordStore("sms", true);
            bais = null;
            byte[] data;
            data = rs.getRecord(1);
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            inventoryDone = dis.readBoolean();
            hasTarget = dis.readBoolean();
            hintsEnabled = dis.readBoolean();
            bombDone = dis.readBoolean();
            fastText = dis.readBoolean();

            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reveals the image from the top as wipeLevel falls, centered on screen: nothing at 10, the
     * top half at 5, all of it at 0.
     */
    private void drawTransitionImage(Graphics g) {
        drawImageClipped(g, backgroundImage, 0, 0, backgroundImage.getWidth(), (backgroundImage.getHeight() * (10 - wipeLevel) / 10), 0,
                (screenWidth / 2 - backgroundImage.getWidth() / 2),
                (screenHeight / 2 - backgroundImage.getHeight() / 2), 0);
    }

    /**
     * Six black sectors of a 400 px circle around the screen center, one every 60 degrees, each
     * growing by 6 degrees per step, so at wipeLevelOut 0 they join into a full disc. Its radius
     * of 200 equals the distance from the center of a 320x240 screen to a corner, so the whole
     * screen ends up covered.
     */
    private void drawWipeOut(Graphics g) {
        g.setColor(0);
        for (int i = 0; i < 6; i++) {
            g.fillArc(screenWidth / 2 - 200, screenHeight / 2 - 200, 400, 400, i * 60, (10 - wipeLevelOut) * 6);
        }
    }

    /**
     * The same sectors shrinking from 60 degrees to 0 as wipeLevelIn counts down, which reopens
     * the view.
     */
    private void drawWipeIn(Graphics g) {
        g.setColor(0);
        for (int i = 0; i < 6; i++) {
            g.fillArc(screenWidth / 2 - 200, screenHeight / 2 - 200, 400, 400, i * 60, wipeLevelIn * 6);
        }
    }

    /**
     * State 104, the game menu. At depth 0, up and down move between the six tabs and preload the
     * info panel for the tab reached; fire enters any tab except the first, and back returns to
     * the map. Left and right on the stats, equipment and skill tabs switch party member; deeper
     * levels go to each tab's own handler.
     */
    private void handleMenuInput() {
        if (menuDepth == 0) {
            // top level: move between the menu entries
            if (isKeyJustPressed(2048)) {
                infoScrollY = 0;
                if (menuCursorIndex > 0) {
                    menuCursorIndex--;
                }
                if (menuCursorIndex == 1) {
                    String s = "\u65e0\u5c5e\u6027";
                    if (equipped[classIndex][0] != null) {
                        s = equipped[classIndex][0].name;
                    }
                    wrapText(s, infoBounds[2]);
                }
                if (menuCursorIndex == 2) {
                    if (itemTab == 0) {
                        currentList = inventory.equipmentList;
                    } else {
                        currentList = inventory.items;
                    }
                    String s = "\u65e0\u5c5e\u6027";
                    if (currentList.size() > 0) {
                        selectedStack = (ItemStack) currentList.elementAt(0);
                        s = new StringBuffer().append(selectedStack.item.name)
                                .append("\u3002\u6570\u91cf\uff1a")
                                .append(selectedStack.count).toString();
                    }
                    wrapText(s, infoBounds[2]);
                }
                if (menuCursorIndex == 3) {
                    selectedSkill = (SkillInfo) classSkills[classIndex][0].elementAt(0);
                    // If the member's first skill is not usable, the rest of this frame's input is
                    // skipped.
                    if (!selectedSkill.usable) return;
                    wrapText(selectedSkill.description, infoBounds[2]);
                }
            }
            if (isKeyJustPressed(4096)) {
                infoScrollY = 0;
                if (menuCursorIndex < 5) {
                    menuCursorIndex++;
                }
                if (menuCursorIndex == 1) {
                    String s = "\u65e0\u88c5\u5907";
                    if (equipped[classIndex][0] != null) {
                        s = equipped[classIndex][0].name;
                    }
                    wrapText(s, infoBounds[2]);
                }
                if (menuCursorIndex == 2) {
                    if (itemTab == 0) {
                        currentList = inventory.equipmentList;
                    } else {
                        currentList = inventory.items;
                    }
                    String s = "\u65e0\u5c5e\u6027";
                    if (currentList.size() > 0) {
                        selectedStack = (ItemStack) currentList.elementAt(0);
                        s = new StringBuffer().append(selectedStack.item.name)
                                .append("\u3002\u6570\u91cf\uff1a")
                                .append(selectedStack.count).toString();
                    }
                    wrapText(s, infoBounds[2]);
                }
                if (menuCursorIndex == 3) {
                    selectedSkill = (SkillInfo) classSkills[classIndex][0].elementAt(0);
                    if (!selectedSkill.usable) return;
                    wrapText(selectedSkill.description, infoBounds[2]);
                }
            }
            if (isKeyJustPressed(32768)) {
                if (menuCursorIndex != 0) {
                    menuDepth = 1;
                }
                if (menuCursorIndex == 1) {
                    slotCursor = 0;
                    showSlotInfo();
                }
                if (menuCursorIndex == 2) {
                    listCursor = 0;
                    itemScroll = 0;
                    if (itemTab == 0) {
                        currentList = inventory.equipmentList;
                    } else {
                        currentList = inventory.items;
                    }
                    String s = "\u65e0\u5c5e\u6027";
                    if (currentList.size() > 0) {
                        selectedStack = (ItemStack) currentList.elementAt(0);
                        s = new StringBuffer().append(selectedStack.item.name)
                                .append("\u3002\u6570\u91cf\uff1a")
                                .append(selectedStack.count).toString();
                    }
                    wrapText(s, infoBounds[2]);
                }
                if (menuCursorIndex == 5) {
                    archiveIndex = 0;
                }
            }
            if (isKeyJustPressed(524288)) {
                gameState = 1511;
            }
            // switch to the next unlocked party member
            if (menuCursorIndex == 0 && (isKeyJustPressed(8192) || isKeyJustPressed(16384))) {
                // Steps to the next member with wrap-around, skipping those not in the party. The
                // loop only ends if at least one inParty entry is nonzero.
                do {
                    classIndex++;
                    if (classIndex > 2) classIndex = 0;
                } while (inParty[classIndex] == 0);
            }
            if (menuCursorIndex == 1 && (isKeyJustPressed(8192) || isKeyJustPressed(16384))) {
                do {
                    classIndex++;
                    if (classIndex > 2) classIndex = 0;
                } while (inParty[classIndex] == 0);
                slotCursor = 0;
                showSlotInfo();
            }
            if (menuCursorIndex == 3 && (isKeyJustPressed(8192) || isKeyJustPressed(16384))) {
                do {
                    classIndex++;
                    if (classIndex > 2) classIndex = 0;
                } while (inParty[classIndex] == 0);
                skillIndex = 0;
                selectedSkill = (SkillInfo) classSkills[classIndex][0].elementAt(skillIndex);
                wrapText(selectedSkill.description, infoBounds[2]);
            }
        } else {
            switch (menuCursorIndex) {
                case 0: {
                    if (isKeyJustPressed(524288)) {
                        menuDepth = 0;
                    }
                    break;
                }
                case 1: {
                    handleEquipmentInput();
                    break;
                }
                case 2: {
                    handleItemInput();
                    break;
                }
                // Skill tab: up and down move within the list, up to four skills for member 0 and
                // two for the others. Stepping onto an unusable skill steps back and skips the
                // rest of the frame; left and right switch member and restart at the first skill.
                case 3: {
                    if (isKeyJustPressed(524288)) {
                        infoScrollY = 0;
                        menuDepth = 0;
                    }
                    if (isKeyJustPressed(2048)) {
                        infoScrollY = 0;
                        if (skillIndex > 0) {
                            skillIndex--;
                        }
                        selectedSkill = (SkillInfo) classSkills[classIndex][0].elementAt(skillIndex);
                        wrapText(selectedSkill.description, infoBounds[2]);
                    }
                    if (isKeyJustPressed(4096)) {
                        infoScrollY = 0;
                        if (classIndex == 0) {
                            if (skillIndex < 3) {
                                skillIndex++;
                            }
                        } else {
                            if (skillIndex < 1) {
                                skillIndex++;
                            }
                        }
                        selectedSkill = (SkillInfo) classSkills[classIndex][0].elementAt(skillIndex);
                        if (!selectedSkill.usable) {
                            skillIndex--;
                            return;
                        }
                        wrapText(selectedSkill.description, infoBounds[2]);
                    }
                    if (!isKeyJustPressed(8192) && !isKeyJustPressed(16384)) {
                        break;
                    }
                    infoScrollY = 0;
                    do {
                        classIndex++;
                        if (classIndex > 2) classIndex = 0;
                    } while (inParty[classIndex] == 0);
                    skillIndex = 0;
                    selectedSkill = (SkillInfo) classSkills[classIndex][0].elementAt(skillIndex);
                    wrapText(selectedSkill.description, infoBounds[2]);
                    break;
                }
                case 4: {
                    handleSettingsInput();
                    break;
                }
                case 5: {
                    handleArchiveInput();
                    break;
                }
            }
        }
    }

    /**
     * Save tab. With the prompt open, bit 18 confirms and bit 19 closes it; a confirmed load drops
     * the current world, reads the slot and comes back in through wipe states 2 and 222. Otherwise
     * back returns to depth 0, depth 1 picks save or load with left and right and enters the slot
     * list with down, and depth 2 moves through the slots.
     */
    private void handleArchiveInput() {
        if (archivePromptOpen) {
            if (isKeyJustPressed(262144)) {
                archivePromptOpen = false;
                if (promptIsSave) {
                    saveGame(archiveIndex);
                    archiveFlags[archiveIndex] = true;
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
                    archiveNames[archiveIndex] = new StringBuffer().append(currentMap.mapName).append("")
                            .append((cal.get(Calendar.HOUR))).append(":")
                            .append((cal.get(Calendar.MINUTE))).toString();
                    saveSlotInfo();
                    showText("\u5b58\u6863\u6210\u529f", 0, 0, 0, true);
                } else {
                    // The world must be released before loadGame so the new hero becomes the first
                    // element of the emptied sprite lists.
                    releaseResources();
                    loadGame(archiveIndex, false);
                    menuDepth = 0;
                    setScene(104, 2, 222);
                }
            }

            if (isKeyJustPressed(524288)) {
                archivePromptOpen = false;
            }
            return;
        }
        if (isKeyJustPressed(524288)) {
            menuDepth = 0;
        }
        if (menuDepth == 2) {
            // scroll the selected slot's label
            archiveScrollX += 4;
            if (archiveScrollX >= font.stringWidth(archiveNames[archiveIndex])) {
                archiveScrollX = -archiveSlotSize[0];
            }
            if (isKeyJustPressed(2048)) {
                archiveScrollX = 0;
                // Moving up from the first slot returns focus to the save and load buttons.
                archiveIndex--;
                if (archiveIndex < 0) {
                    archiveIndex = 0;
                    menuDepth = 1;
                }
            }
            if (isKeyJustPressed(4096)) {
                archiveScrollX = 0;
                if (archiveTab == 0) {
                    if (archiveIndex < 2) archiveIndex++;
                } else {
                    if (archiveIndex < 2) archiveIndex++;
                }
            }
            if (isKeyJustPressed(32768)) {
                archiveScrollX = 0;
                // Saving to a used slot asks first, and an empty slot is written at once. Loading
                // asks only when the slot is used.
                if (archiveTab == 0) {
                    if (archiveFlags[archiveIndex]) {
                        archivePromptOpen = true;
                        promptIsSave = true;
                        layoutDialog("\u662f\u5426\u8986\u76d6\u5b58\u6863\uff1f", screenWidth - 50);
                        promptTimer = 2;
                    } else {
                        saveGame(archiveIndex);
                        archiveFlags[archiveIndex] = true;
                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
                        archiveNames[archiveIndex] = new StringBuffer().append(currentMap.mapName).append("")
                                .append((cal.get(Calendar.HOUR))).append(":")
                                .append((cal.get(Calendar.MINUTE))).toString();
                        saveSlotInfo();
                        showText("\u5b58\u6863\u6210\u529f", 0, 0, 0, true);
                    }
                } else {
                    if (archiveFlags[archiveIndex]) {
                        archivePromptOpen = true;
                        promptIsSave = false;
                        layoutDialog("\u662f\u5426\u8bfb\u53d6\u5b58\u6863\uff1f", screenWidth - 50);
                        promptTimer = 2;
                    } else {
                        showText("\u65e0\u5b58\u6863", 0, 0, 0, true);
                    }
                }
            }
        }
        if (menuDepth == 1) {
            if (isKeyJustPressed(8192)) {
                if (archiveTab == 1) {
                    archiveTab = 0;
                }
            }
            if (isKeyJustPressed(16384)) {
                if (archiveTab == 0) {
                    archiveTab = 1;
                }
            }
            if (isKeyJustPressed(4096)) {
                menuDepth = 2;
            }
        }
    }

    /**
     * System tab. When open, the help text scrolls with held up and down and closes on back; the
     * sound popup toggles with up and down and applies on fire. Otherwise the three entries are
     * title, sound and help.
     */
    private void handleSettingsInput() {
        if (helpOpen) {
            // scroll the help text while the keys are held
            if (isKeyHeld(4096)) {
                if (helpScrollY > helpBounds[1] + helpBounds[3] - 20 - pageLines.size() * lineHeight) {
                    helpScrollY -= 4;
                }
            }
            if (isKeyHeld(2048)) {
                if (helpScrollY < helpBounds[1]) {
                    helpScrollY += 4;
                }
            }
            if (isKeyJustPressed(524288)) {
                helpOpen = false;
            }
        } else if (soundMenuOpen) {
            if (isKeyJustPressed(2048) || isKeyJustPressed(4096)) {
                popupSelected = (popupSelected == 0) ? 1 : 0;
            }
            if (isKeyJustPressed(32768)) {
                soundMenuOpen = false;
                if (popupSelected == 0) {
                    musicOn = true;
                    startMusic();
                } else {
                    musicOn = false;
                    pauseMusic();
                }
            }
        } else {
            if (isKeyJustPressed(524288)) {
                menuDepth = 0;
            }
            if (isKeyJustPressed(2048)) {
                if (mainSelected > 0) mainSelected--;
            }
            if (isKeyJustPressed(4096)) {
                if (mainSelected < 2) mainSelected++;
            }
            if (isKeyJustPressed(32768)) {
                if (mainSelected == 1) {
                    soundMenuOpen = true;
                } else if (mainSelected == 0) {
                    // Going to the title first releases the world; resetProgress then clears
                    // money, worn gear and chest states for the next game.
                    exitToTitle();
                    resetProgress();
                } else if (mainSelected == 2) {
                    helpOpen = true;
                    layoutText(helpTexts[0], helpBounds[2] - 20, helpBounds[3]);
                    helpScrollY = helpBounds[1];
                }
            }
        }
    }

    /**
     * Order matters: the world is released before the title sprites load, and switchMusic leaves
     * track 0 paused, so it only plays when music is on.
     */
    public void exitToTitle() {
        releaseResources();
        loadTitleSprites();
        switchMusic(0);
        if (musicOn) startMusic();
        gameState = 101;
    }

    /**
     * Frees the current world. The hero at index 0 of allEntities is dropped, not released, while
     * every other entity, effect and chest is released before its list is cleared. currentMap must
     * not be null.
     */
    private void releaseResources() {
        SpriteCache.releaseSprite("N00");
        hero = null;
        currentMap.clear();
        currentMap.entities.removeAllElements();
        currentMap.mapData = null;
        currentMap = null;
        pathFinder = null;
        interpreter.reset();
        for (int i = 1; i < allEntities.size(); i++) {
            ((Effect) allEntities.elementAt(i)).release();
        }
        activeSprites.removeAllElements();
        allEntities.removeAllElements();
        for (int i = 0; i < activeEffects.size(); i++) {
            ((Effect) activeEffects.elementAt(i)).release();
        }
        activeEffects.removeAllElements();
        for (int i = 0; i < chestSprites.size(); i++) {
            ((SpriteActor) chestSprites.elementAt(i)).release();
        }
        chestSprites.removeAllElements();
        SpriteCache.clearAll();
    }

    /**
     * Inventory tab. When open, the member picker chooses who gets the item and the use/back popup
     * chooses an action; otherwise depth 1 picks the tab and depth 2 moves through the list.
     */
    private void handleItemInput() {
        if (memberMenuOpen) {
            // choosing the party member the item is applied to
            if (isKeyJustPressed(2048)) {
                memberCursor--;
                if (memberCursor < 0) memberCursor = memberNames.size() - 1;
            }
            if (isKeyJustPressed(4096)) {
                memberCursor++;
                if (memberCursor > memberNames.size() - 1) memberCursor = 0;
            }
            if (isKeyJustPressed(32768)) {
                // Finds the member whose name matches the picked entry, so member names must all
                // differ.
                int cur = 0;
                while (cur < heroes.length && !heroes[cur].name.equals(memberNames.elementAt(memberCursor))) {
                    cur++;
                }
                if (itemTab == 0) {
                    // Gear needs at least its required level. An owner of 0..2 limits it to that
                    // member, while higher values fit anyone. Gear already in the slot goes back
                    // to the inventory before the new piece is put on.
                    if (heroes[cur].level < selectedStack.item.requiredLevel) {
                        showText("\u7b49\u7ea7\u4e0d\u591f", 0, 0, 0, true);
                    } else {
                        if (cur == 0) {
                            if (selectedStack.item.owner <= 2 && selectedStack.item.owner != cur) {
                                showText("\u4e13\u5c5e\u7269\u54c1\uff0c\u6b64\u4eba\u4e0d\u53ef\u4f7f\u7528", 0, 0, 0, true);
                            } else {
                                inventory.remove(selectedStack.item);
                                if (equipped[cur][selectedStack.item.slot] != null) {
                                    inventory.add(equipped[cur][selectedStack.item.slot]);
                                }
                                equipped[cur][selectedStack.item.slot] = (Equipment) selectedStack.item;
                                memberMenuOpen = false;
                                itemDetailOpen = false;
                                showText("\u5df2\u88c5\u5907", 0, 0, 0, true);
                                showListItem();
                            }
                        } else {
                            if (selectedStack.item.owner <= 2 && selectedStack.item.owner != cur) {
                                showText("\u4e13\u5c5e\u7269\u54c1\uff0c\u6b64\u4eba\u4e0d\u53ef\u4f7f\u7528", 0, 0, 0, true);
                            } else {
                                inventory.remove(selectedStack.item);
                                if (equipped[cur][selectedStack.item.slot] != null) {
                                    inventory.add(equipped[cur][selectedStack.item.slot]);
                                }
                                equipped[cur][selectedStack.item.slot] = (Equipment) selectedStack.item;
                                memberMenuOpen = false;
                                itemDetailOpen = false;
                                showText("\u5df2\u88c5\u5907", 0, 0, 0, true);
                                showListItem();
                            }
                        }
                    }
                } else {
                    // Category 9 cannot be used here. Other items restore HP and MP, each capped
                    // at base maximum plus bonus, and rage capped at maxRage: 80 HP plus 50 with a
                    // maximum of 100 gives 100.
                    if (selectedStack.item.category != 9) {
                        inventory.remove(selectedStack.item);
                        heroes[cur].currentHp += selectedStack.item.hpRestore;
                        if (heroes[cur].currentHp > heroes[cur].baseMaxHp + heroes[cur].getBonusMaxHp()) {
                            heroes[cur].currentHp = heroes[cur].baseMaxHp + heroes[cur].getBonusMaxHp();
                        }
                        heroes[cur].currentMp += selectedStack.item.mpRestore;
                        if (heroes[cur].currentMp > heroes[cur].baseMaxMp + heroes[cur].getBonusMaxMp()) {
                            heroes[cur].currentMp = heroes[cur].baseMaxMp + heroes[cur].getBonusMaxMp();
                        }
                        heroes[cur].rage += selectedStack.item.rageGain;
                        if (heroes[cur].rage > heroes[cur].maxRage) {
                            heroes[cur].rage = heroes[cur].maxRage;
                        }
                        memberMenuOpen = false;
                        itemDetailOpen = false;
                        showText("\u5df2\u4f7f\u7528", 0, 0, 0, true);
                        showListItem();
                    } else {
                        showText("\u8be5\u9053\u5177\u65e0\u6cd5\u4f7f\u7528", 0, 0, 0, true);
                    }
                }
            }
            if (isKeyJustPressed(524288)) {
                infoScrollY = 0;
                memberMenuOpen = false;
                itemDetailOpen = false;
            }
        } else {
            if (!itemDetailOpen) {
                if (isKeyJustPressed(524288)) {
                    infoScrollY = 0;
                    menuDepth = 0;
                }
                // The list shows three rows. With five entries, moving down scrolls from the
                // moment the cursor reaches 2 and stops at offset 2 (rows 2 to 4); moving back up,
                // the offset drops once the cursor is at or below size - 3.
                if (menuDepth == 2 && currentList.size() > 0) {
                    if (isKeyJustPressed(2048)) {
                        infoScrollY = 0;
                        listCursor--;
                        if (listCursor < 0) {
                            listCursor = 0;
                            menuDepth = 1;
                        }
                        if (listCursor <= currentList.size() - visibleRows) {
                            if (itemScroll > 0) {
                                itemScroll--;
                            }
                        }
                        String s = "\u65e0\u5c5e\u6027";
                        if (currentList.size() > 0) {
                            selectedStack = (ItemStack) currentList.elementAt(listCursor);
                            s = new StringBuffer().append(selectedStack.item.name)
                                    .append("\u3002\u6570\u91cf\uff1a")
                                    .append(selectedStack.count)
                                    .toString();
                        }
                        wrapText(s, infoBounds[2]);
                    }
                    if (isKeyJustPressed(4096)) {
                        infoScrollY = 0;
                        if (listCursor < currentList.size() - 1) {
                            listCursor++;
                        }
                        if (listCursor >= 2) {
                            if (itemScroll < currentList.size() - visibleRows) {
                                itemScroll++;
                            }
                        }
                        String s = "\u65e0\u5c5e\u6027";
                        if (currentList.size() > 0) {
                            selectedStack = (ItemStack) currentList.elementAt(listCursor);
                            s = new StringBuffer().append(selectedStack.item.name)
                                    .append("\u3002\u6570\u91cf\uff1a")
                                    .append(selectedStack.count)
                                    .toString();
                        }
                        wrapText(s, infoBounds[2]);
                    }
                    if (isKeyJustPressed(32768)) {
                        itemDetailOpen = true;
                    }
                }
                // Left and right switch between the equipment and item tabs and refresh the info
                // panel; down enters the list only if it is not empty.
                if (menuDepth == 1) {
                    if (isKeyJustPressed(8192)) {
                        infoScrollY = 0;
                        if (itemTab == 1) {
                            itemTab = 0;
                        }
                        if (itemTab == 0) {
                            currentList = inventory.equipmentList;
                        } else {
                            currentList = inventory.items;
                        }
                        String s = "\u65e0\u5c5e\u6027";
                        if (currentList.size() > 0) {
                            selectedStack = (ItemStack) currentList.elementAt(0);
                            s = new StringBuffer().append(selectedStack.item.name)
                                    .append("\u3002\u6570\u91cf\uff1a")
                                    .append((selectedStack.count))
                                    .toString();
                        }
                        wrapText(s, infoBounds[2]);
                    }
                    if (isKeyJustPressed(16384)) {
                        infoScrollY = 0;
                        if (itemTab == 0) {
                            itemTab = 1;
                        }
                        if (itemTab == 0) {
                            currentList = inventory.equipmentList;
                        } else {
                            currentList = inventory.items;
                        }
                        String s = "\u65e0\u5c5e\u6027";
                        if (currentList.size() > 0) {
                            selectedStack = (ItemStack) currentList.elementAt(0);
                            s = new StringBuffer().append(selectedStack.item.name)
                                    .append("\u3002\u6570\u91cf\uff1a")
                                    .append((selectedStack.count))
                                    .toString();
                        }
                        wrapText(s, infoBounds[2]);
                    }
                    if (isKeyJustPressed(4096)) {
                        if (currentList.size() > 0) {
                            menuDepth = 2;
                        }
                    }
                }
            } else {
                // There are two actions, so up or down simply flips between them.
                if (isKeyJustPressed(2048) || isKeyJustPressed(4096)) {
                    actionCursor = (actionCursor + 1) % 2;
                }
                if (isKeyJustPressed(32768)) {
                    switch (actionCursor) {
                        case 0: {
                            // list the unlocked party members as targets
                            memberMenuOpen = true;
                            itemDetailOpen = false;
                            memberCursor = 0;
                            memberNames = new Vector();
                            for (int i = 0; i < inParty.length; i++) {
                                if (inParty[i] == 1) {
                                    memberNames.addElement(heroes[i].name);
                                }
                            }
                            break;
                        }
                        case 1: {
                            infoScrollY = 0;
                            itemDetailOpen = false;
                            actionCursor = 0;
                            break;
                        }
                    }
                }
                if (isKeyJustPressed(524288)) {
                    infoScrollY = 0;
                    itemDetailOpen = false;
                    actionCursor = 0;
                }
            }
        }
    }


    /**
     * Draws the tabs, then three rows of the list starting at itemScroll, a scroll bar, the info
     * panel and any open popup. The selected tab uses image 2 while focus is on the tab buttons
     * (depth 1) and image 1 otherwise.
     */
    private void drawInventoryScreen(Graphics graphics, int x, int y) {
        drawPanel(graphics, x, y, listPanelBounds);
        for (int i = 0; i < itemTabPositions.length; i++) {
            if (itemTab == i) {
                if (menuDepth == 1) {
                    graphics.drawImage(buttonImages[2], x + itemTabPositions[i][0], y + itemTabPositions[i][1], 0);
                } else {
                    graphics.drawImage(buttonImages[1], x + itemTabPositions[i][0], y + itemTabPositions[i][1], 0);
                }
            } else {
                graphics.drawImage(buttonImages[0], x + itemTabPositions[i][0], y + itemTabPositions[i][1], 0);
            }
            textRenderer.drawText(graphics, tabLabels[i], x + itemTabPositions[i][0] + 6, y + itemTabPositions[i][1] + 4, 0);
        }
        drawPanel(graphics, x, y, subPanelBounds);
        for (int i = 0; i < itemRowPositions.length; i++) {
            int left;
            Image image;

            if (listCursor == i + itemScroll && menuDepth == 2) {
                image = barImages[1];
            } else {
                image = barImages[0];
            }
            // Rows are built from 12 px slices: the left cap, (width - 24) / 12 copies of the
            // middle slice, and the left cap mirrored as the right cap. For 84 px that is 12 + 5 *
            // 12 + 12.
            left = (itemRowSize[0] - 24) / 12;
            for (int k = 0; k < left; k++) {
                drawImageClipped(graphics, image, 12, 0, 12, image.getHeight(), 0, x + itemRowPositions[i][0] + 12 + k * 12, y + itemRowPositions[i][1], 0);
            }
            drawImageClipped(graphics, image, 0, 0, 12, image.getHeight(), 0, x + itemRowPositions[i][0], y + itemRowPositions[i][1], 0);
            drawRegionClipped(graphics, image, 0, 0, 12, image.getHeight(), 2, x + itemRowPositions[i][0] + itemRowSize[0] - 12, y + itemRowPositions[i][1], 0);
            if (i + itemScroll < currentList.size()) {
                ItemStack entry = (ItemStack) currentList.elementAt(i + itemScroll);
                graphics.setColor(16777215);
                graphics.drawString(entry.item.name, x + itemRowPositions[i][0] + 4, y + itemRowPositions[i][1] + (itemRowSize[1] - font.getHeight()) / 2 + 2, 0);
            }
        }
        drawScrollBar(graphics, x + itemScrollBarBounds[0], y + itemScrollBarBounds[1], itemScrollBarBounds[2], itemScrollBarBounds[3], listCursor, currentList.size() > visibleRows ? currentList.size() : visibleRows, visibleRows, itemScroll);
        drawPanelAt(graphics, x, y, infoBounds);
        drawScrollingList(graphics, infoLines, infoBounds[2], infoBounds[3] - 5, x + infoBounds[0] + 3, y + infoBounds[1] + 3);
        if (itemDetailOpen) {
            // Popups open next to the highlighted row, whose visible index is listCursor -
            // itemScroll.
            int menuX = x + itemRowPositions[listCursor - itemScroll][0] + 30;
            int menuY = y + itemRowPositions[listCursor - itemScroll][1] + 10;
            drawBox(graphics, menuX, menuY, 44, 48);
            for (int i = 0; i < actionLabels.length; i++) {
                if (actionCursor == i) {
                    graphics.drawImage(buttonImages[2], menuX + 2, menuY + 2 + i * 22, 0);
                } else {
                    graphics.drawImage(buttonImages[0], menuX + 2, menuY + 2 + i * 22, 0);
                }
                textRenderer.drawText(graphics, actionLabels[i], menuX + 2 + 6, menuY + 2 + i * 22 + 4, 0);
            }
        }
        if (memberMenuOpen) {
            int menuX = x + itemRowPositions[listCursor - itemScroll][0] + 30;
            int menuY = y + itemRowPositions[listCursor - itemScroll][1] + 10;
            drawBox(graphics, menuX, menuY, 44, memberNames.size() * 22 + 4);
            for (int i = 0; i < memberNames.size(); i++) {
                if (memberCursor == i) {
                    graphics.drawImage(buttonImages[2], menuX + 2, menuY + 2 + i * 22, 0);
                } else {
                    graphics.drawImage(buttonImages[0], menuX + 2, menuY + 2 + i * 22, 0);
                }
                textRenderer.drawText(graphics, (String) memberNames.elementAt(i), menuX + 2 + 6, menuY + 2 + i * 22 + 4, 0);
            }
        }
    }

    /**
     * Draws the member's name as two single characters down the narrow side panel, so names need
     * at least two characters. Each slot shows its 22 px icon from item_ico and the worn piece,
     * and the gear chooser or slot popup is drawn on top when open.
     */
    private void drawEquipmentScreen(Graphics graphics, int x, int y) {
        drawPanel(graphics, x, y, heroPanelBounds);
        textRenderer.drawText(graphics, heroes[classIndex].name.substring(0, 1), x + heroPanelBounds[0] + 2, y + heroPanelBounds[1] + 40, 8);
        textRenderer.drawText(graphics, heroes[classIndex].name.substring(1, 2), x + heroPanelBounds[0] + 2, y + heroPanelBounds[1] + heroPanelBounds[3] - 40 - 14, 8);
        for (int i = 0; i < slotPositions.length; i++) {
            drawImageClipped(graphics, itemIcon, 22 * i, 0, 22, 22, 0, x + slotPositions[i][0], y + slotPositions[i][1] + 1, 0);
            drawSelectableBar(graphics, x + slotPositions[i][0] + 24, y + slotPositions[i][1], slotSize[0], slotSize[1], i == slotCursor);
            graphics.setColor(16777215);
            String label = "无";
            if (equipped[classIndex][i] != null) {
                label = equipped[classIndex][i].name;
            }
            graphics.drawString(label, x + slotPositions[i][0] + 24 + (slotSize[0] - font.stringWidth(label)) / 2, y + slotPositions[i][1] + (slotSize[1] - font.getHeight()) / 2 + 2, 0);
        }
        drawPanelAt(graphics, x, y, infoBounds);
        drawScrollingList(graphics, infoLines, infoBounds[2], infoBounds[3] - 5, x + infoBounds[0] + 3, y + infoBounds[1] + 3);
        if (choosingEquipment) {
            drawPanel(graphics, x, y, equipListBounds);
            for (int i = 0; i < equipListRowPositions.length; i++) {
                int left;
                Image image;

                if (equipListCursor == i + equipListScroll) {
                    image = barImages[1];
                } else {
                    image = barImages[0];
                }
                left = (equipRowSize[0] - 24) / 12;
                for (int k = 0; k < left; k++) {
                    drawImageClipped(graphics, image, 12, 0, 12, image.getHeight(), 0, x + equipListRowPositions[i][0] + 12 + k * 12, y + equipListRowPositions[i][1], 0);
                }
                drawImageClipped(graphics, image, 0, 0, 12, image.getHeight(), 0, x + equipListRowPositions[i][0], y + equipListRowPositions[i][1], 0);
                drawRegionClipped(graphics, image, 0, 0, 12, image.getHeight(), 2, x + equipListRowPositions[i][0] + equipRowSize[0] - 12, y + equipListRowPositions[i][1], 0);
                if (i + equipListScroll < currentList.size()) {
                    ItemStack entry = (ItemStack) currentList.elementAt(i + equipListScroll);
                    graphics.setColor(16777215);
                    graphics.drawString(entry.item.name, x + equipListRowPositions[i][0] + 4, y + equipListRowPositions[i][1] + (equipRowSize[1] - font.getHeight()) / 2 + 2, 0);
                }
            }
            drawScrollBar(graphics, x + equipScrollBarBounds[0], y + equipScrollBarBounds[1], equipScrollBarBounds[2], equipScrollBarBounds[3], equipListCursor, currentList.size() > equipListRows ? currentList.size() : equipListRows, equipListRows, equipListScroll);
        } else if (inSlotMenu) {
            int menuX = x + slotPositions[slotCursor][0] + 24 + 30;
            int menuY = y + slotPositions[slotCursor][1] + 10;
            drawBox(graphics, menuX, menuY, 44, 70);
            for (int i = 0; i < equipActionLabels.length; i++) {
                if (actionIndex == i) {
                    graphics.drawImage(buttonImages[2], menuX + 2, menuY + 2 + i * 22, 0);
                } else {
                    graphics.drawImage(buttonImages[0], menuX + 2, menuY + 2 + i * 22, 0);
                }
                textRenderer.drawText(graphics, equipActionLabels[i], menuX + 2 + 6, menuY + 2 + i * 22 + 4, 0);
            }
        }
    }

    /**
     * Two-tone rounded panel with a 2 px rim, positioned relative to x and y.
     */
    private void drawPanel(Graphics graphics, int x, int y, int[] bounds) {
        graphics.setColor(30283);
        graphics.fillRoundRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3], 5, 5);
        graphics.setColor(417079);
        graphics.fillRoundRect(x + bounds[0] + 2, y + bounds[1] + 2, bounds[2] - 4, bounds[3] - 4, 5, 5);
    }

    public void drawPanelAt(Graphics graphics, int x, int y, int[] bounds) {
        graphics.setColor(30283);
        graphics.fillRoundRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3], 5, 5);
        graphics.setColor(417079);
        graphics.fillRoundRect(x + bounds[0] + 2, y + bounds[1] + 2, bounds[2] - 4, bounds[3] - 4, 5, 5);
    }

    private void drawBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(30283);
        graphics.fillRoundRect(x, y, width, height, 5, 5);
        graphics.setColor(417079);
        graphics.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 5, 5);
    }

    /**
     * A bar is highlighted only while focus is inside the tab, at menuDepth 1.
     */
    private void drawSelectableBar(Graphics graphics, int x, int y, int width, int height, boolean selected) {
        drawButton(graphics, x, y, width, height, selected && menuDepth == 1);
    }

    /**
     * Same 12 px slice scheme as the list rows: a 120 px button uses 8 middle slices.
     */
    private void drawButton(Graphics graphics, int x, int y, int width, int height, boolean selected) {
        Image image;
        int usableWidth;

        if (selected) {
            image = barImages[1];
        } else {
            image = barImages[0];
        }
        usableWidth = (width - 24) / 12;
        for (int k = 0; k < usableWidth; k++) {
            drawImageClipped(graphics, image, 12, 0, 12, image.getHeight(), 0, x + 12 + k * 12, y, 0);
        }
        drawImageClipped(graphics, image, 0, 0, 12, image.getHeight(), 0, x, y, 0);
        drawRegionClipped(graphics, image, 0, 0, 12, image.getHeight(), 2, x + width - 12, y, 0);
    }

    /**
     * Stats tab: portrait, name, then eight label and value rows. The last row, experience, also
     * shows the amount needed for the next level.
     */
    private void drawStatScreen(Graphics graphics, int x, int y) {
        graphics.setColor(30283);
        graphics.fillRoundRect(x + equipBounds[0], y + equipBounds[1], equipBounds[2], equipBounds[3], 5, 5);
        graphics.setColor(417079);
        graphics.fillRoundRect(x + equipBounds[0] + 2, y + equipBounds[1] + 2, equipBounds[2] - 4, equipBounds[3] - 4, 5, 5);
        graphics.drawImage(heroIcons[classIndex], x + equipBounds[0], y + equipBounds[1], 0);
        textRenderer.drawText(graphics, heroes[classIndex].name, x + heroNamePos[0], y + heroNamePos[1], 8);
        for (int i = 0; i < statRowPositions.length; i++) {
            textRenderer.drawText(graphics, statNames[i], x + statRowPositions[i][0], y + statRowPositions[i][1], 0);
            drawNumber(graphics, x + statRowPositions[i][0] + 29, y + statRowPositions[i][1] + 2, heroes[classIndex].getStat(i), (i == statRowPositions.length - 1) ? heroes[classIndex].levelUpExperience : -1);
        }
    }

    /**
     * Tab i sits at bounds[1] + i * (bounds[3] + spacing); with headerBounds that is every 22 px
     * from y 8 inside the window.
     */
    private void drawTabs(Graphics graphics, int x, int y, int[] bounds, int spacing) {
        for (int i = 0; i < menuTabNames.length; i++) {
            if (menuCursorIndex == i) {
                if (menuDepth == 0) {
                    graphics.drawImage(buttonImages[2], x + bounds[0], y + bounds[1] + i * (bounds[3] + spacing), 0);
                } else {
                    graphics.drawImage(buttonImages[1], x + bounds[0], y + bounds[1] + i * (bounds[3] + spacing), 0);
                }
            } else {
                graphics.drawImage(buttonImages[0], x + bounds[0], y + bounds[1] + i * (bounds[3] + spacing), 0);
            }
            textRenderer.drawText(graphics, menuTabNames[i], x + bounds[0] + 6, y + bounds[1] + i * (bounds[3] + spacing) + 4, 0);
        }
    }

    /**
     * State 102: two on/off buttons 36 px apart (24 px high plus a 12 px gap).
     */
    private void drawMusicScreen(Graphics graphics) {
        graphics.setColor(1191953);
        graphics.fillRoundRect(0, 0, screenWidth, screenHeight, 5, 5);
        graphics.setColor(30283);
        graphics.fillRoundRect(1, 1, screenWidth - 2, screenHeight - 2, 5, 5);
        graphics.setColor(417079);
        graphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 5, 5);
        for (int i = 0; i < popupLabels.length; i++) {
            drawButton(graphics, mainMenuBounds[0], mainMenuBounds[1] + (mainMenuBounds[3] + 12) * i, mainMenuBounds[2], mainMenuBounds[3], i == popupSelected);
            graphics.setColor(16777215);
            graphics.drawString(popupLabels[i], mainMenuBounds[0] + (mainMenuBounds[2] - font.stringWidth(popupLabels[i])) / 2, mainMenuBounds[1] + (mainMenuBounds[3] + 12) * i + (mainMenuBounds[3] - font.getHeight()) / 2 + 2, 0);
        }
        graphics.setColor(16777215);
        graphics.drawString("确定", 5, screenHeight - lineHeight, 0);
        graphics.drawString("返回", screenWidth - cjkCharWidth * 2 - 5, screenHeight - lineHeight, 0);
    }

    /**
     * Up and down flip the choice. Back returns to the title without a change, and bit 18 or fire
     * applies the choice and then returns.
     */
    private void updateMusicScreen() {
        if (isKeyJustPressed(2048) || isKeyJustPressed(4096)) {
            popupSelected = 1 - popupSelected;
        }
        if (isKeyJustPressed(524288)) {
            gameState = 101;
        }
        if (isKeyJustPressed(262144) || isKeyJustPressed(32768)) {
            if (popupSelected == 0) {
                musicOn = true;
                startMusic();
            } else {
                musicOn = false;
                pauseMusic();
            }
            gameState = 101;
        }
    }

    /**
     * Each digit comes from the 10 px strip at (char - '0') * 10. With a second value, the
     * separator glyph follows the first number: 35 and 120 draw "35" at x and x+10, the separator
     * at x+20, and "120" from x+30.
     */
    public static void drawNumber(Graphics graphics, int x, int y, int value, int secondValue) {
        int k;
        char[] digits = String.valueOf(value).toCharArray();

        for (int i = 0; i < digits.length; i++) {
            drawImageClipped(graphics, digitImage, (digits[i] - 48) * 10, 0, 10, 12, 0, x + i * 10, y, 0);
        }
        if (secondValue != -1) {
            char[] secondDigits = String.valueOf(secondValue).toCharArray();

            for (k = 0; k < secondDigits.length; k++) {
                drawImageClipped(graphics, digitImage, (secondDigits[k] - 48) * 10, 0, 10, 12, 0, x + 10 + digits.length * 10 + k * 10, y, 0);
            }
            // separator glyph between the two numbers
            drawImageClipped(graphics, digitImage, 100, 0, 10, 12, 0, x + digits.length * 10, y, 0);
        }
    }


    private void drawGameMenu(Graphics graphics) {
        paintWorld(graphics);
        drawMenuWindow(graphics, windowBounds[0], windowBounds[1], windowBounds[2], windowBounds[3], menuCursorIndex);
    }

    /**
     * Draws the outline, then a thumb (height - 2) * visible / total long, moved per scroll step
     * by the free track length divided by the number of steps. Height 76 with 3 visible out of 6
     * gives a 37 px thumb that moves 12 px per step.
     */
    public void drawScrollBar(Graphics graphics, int x, int y, int width, int height, int cursor, int totalItems, int visibleRows, int scrollOffset) {
        int fillLength;

        graphics.setColor(7851263);
        graphics.drawRect(x, y, width - 1, height - 1);
        if (totalItems == 0) {
            return;
        }
        fillLength = (height - 2) * visibleRows / totalItems;
        graphics.setColor(6029147);
        if (totalItems == visibleRows) {
            graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        } else {
            graphics.fillRect(x + 1, y + 1 + scrollOffset * ((height - 2) * (totalItems - visibleRows) / totalItems) / (totalItems - visibleRows), width - 2, fillLength);
        }
    }

    /**
     * Draws a region by clipping to the destination rectangle and shifting the whole image by the
     * source offset. transform is not applied, so mirrored parts go through drawRegionClipped. The
     * caller's clip is replaced during the draw and restored afterwards.
     */
    public static void drawImageClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int dstX, int dstY, int anchor) {
        int preClipX = graphics.getClipX();
        int preClipY = graphics.getClipY();
        int preClipWidth = graphics.getClipWidth();
        int preClipHeight = graphics.getClipHeight();

        graphics.setClip(dstX, dstY, width, height);
        graphics.drawImage(image, dstX - srcX, dstY - srcY, anchor);
        graphics.setClip(preClipX, preClipY, preClipWidth, preClipHeight);
    }


    public static void drawRegionClipped(Graphics graphics, Image image, int srcX, int srcY,
                                         int width, int height, int transform,
                                         int dstX, int dstY, int anchor) {
        int preClipX = graphics.getClipX();
        int preClipY = graphics.getClipY();
        int preClipWidth = graphics.getClipWidth();
        int preClipHeight = graphics.getClipHeight();
        // Values above 7 are not Sprite transforms, so they fall back to none.
        if (transform > 7)
            transform = 0;
        // transforms 4..7 swap the region's width and height
        if (transform < 4) {
            graphics.setClip(dstX, dstY, width, height);
        } else {
            graphics.setClip(dstX, dstY, height, width);
        }
        graphics.drawRegion(image, srcX, srcY, width, height, transform, dstX, dstY, anchor);

        graphics.setClip(preClipX, preClipY, preClipWidth, preClipHeight);
    }


    /**
     * Blits the 80x60 pixelBuffer 16 times in a 4x4 grid with alpha on, always covering the whole
     * 320x240 screen.
     */
    static void drawDimOverlay(Graphics graphics, int x, int y, int width, int height, int background) {
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                graphics.drawRGB(pixelBuffer, 0, 80, 80 * col, 60 * row, 80, 60, true);
            }
        }
    }


    /**
     * Eight one-pixel offsets around the text in the border color, then the text itself in the
     * fill color.
     */
    public static void drawOutlinedText(Graphics graphics, int fill, int border, String text, int x, int y, int anchor) {
        graphics.setColor(border);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(fill);
        graphics.drawString(text, x, y, anchor);
    }
	private int spareSlot = 0;
	private int battleDelay = 100;
	/**
	 * While nonzero, updateCamera leaves the camera where it is; it is cleared when the hero moves
	 * to a new map.
	 */
	private int pendingAction;
	/**
	 * Sprites started by scripts; updateSprites updates them and removes the finished ones.
	 */
	public static Vector scriptSprites = new Vector();

	/**
	 * One iteration per frame: snapshot the keys, update either the open message box or the
	 * current state, repaint and wait for the paint, then sleep for whatever is left of
	 * frameDelay. At 10 fps frameDelay is 100 ms, so a frame that took 30 ms sleeps 70.
	 */
	public final void run() {
		while (!finished) {
			long startTime = System.currentTimeMillis();

			// While painting is locked or a paint is running, the iteration is skipped entirely,
			// with no key snapshot and no sleep.
			if (paintLocked)
				continue;
			if (!running)
				continue;
			frameCounter++;
			if (frameCounter > 120L) {
				frameCounter = 0L;
			}

			updateKeyStates();
			try {
				// The timed box counts from 20 down to -1, about 21 frames, no matter what else
				// happens.
				if (flashing) {
					flashDuration--;
					if (flashDuration < 0) {
						flashing = false;
					}
				}

				if (dialogShown) {
					// Kinds 0 and 1 close as soon as any key is held, and on the map the chests
					// keep animating behind them.
					if (messageKind <= 1) {
						if (isAnyKeyHeld())
							dialogShown = false;
						if (gameState == 1511)
							updateChests();
					} else if (messageKind == 2) {
						// Kind 2: bit 18 acts on confirmCode, and bit 19 closes the box for cancel
						// codes 0 and 101.
						if (isKeyJustPressed(262144)) {
							if (confirmCode == 0) {
								saveGame(2);
								archiveFlags[2] = true;
								Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
								archiveNames[2] = currentMap.mapName + " " + calendar.get(Calendar.HOUR) + ":" + calendar.get(Calendar.MINUTE);
								saveSlotInfo();
								dialogShown = false;
								showText("存档成功", 0, 0, 0, true);
							}
							if (confirmCode == 12345) {
								midlet.notifyDestroyed();
								midlet.destroyApp(false);
							}
						}
						if (isKeyJustPressed(524288)) {
							if (cancelCode == 0)
								dialogShown = false;
							if (cancelCode == 101)
								dialogShown = false;
						}
					}
				} else {
					switch (gameState) {
					// Logo state: each image stays 21 frames, and fire cuts the wait short. After
					// the last image the images are dropped and the music question follows.
					case 0:
						if (isKeyJustPressed(32768)) {
							frameTicks = 0;
						}
						frameTicks--;
						if (frameTicks < 0) {
							frameTicks = 20;
							frameIndex++;

							if (frameIndex > logoImages.length - 1) {
								logoImages = null;
								gameState = 38;
							}
						}
						break;
					case 1:
						handleDialogResult();
						break;
					case 2:
						updateTransition();
						break;
					// After the closing wipe, setScene(22, 2, 222) starts the transition state
					// with return 22 and next 222, which updateTransition treats as a map change.
					case 22:
						wipeLevelOut--;
						if (wipeLevelOut < 0) {
							wipeLevelOut = 10;
							setScene(22, 2, 222);
						}
						break;
					case 38:
						handleMusicKeys();
						break;
					case 39:
						updatePrologue();
						break;
					case 45:
						updateSaveSlots();
						break;
					case 48:
						checkBackKey();
						break;
					case 49:
						handleShopInput();
						break;
					case 50:
						battleScreen.update();
						break;
					case 101:
						updateTitleMenu();
						break;
					case 102:
						updateMusicScreen();
						break;
					case 11111:
						handleMenuInput2();
						break;
					case 104:
						handleMenuInput();
						break;
					case 106:
					case 107:
						updateMenuScroll();
						break;
					case 1510:
						updateStoryPage();
						break;
					// During the opening wipe the map already updates; when the wipe ends, normal
					// play resumes.
					case 222:
						currentMap.update();
						wipeLevelIn--;
						if (wipeLevelIn < 0) {
							wipeLevelIn = 10;
							gameState = 1511;
						}
						break;
					case 1511:
						updateGame();
						break;
					case 2000:
						updateGameOver();
						break;
					case 2012:
						updateEnding();
					}

				}

			} catch (Exception ex) {
				System.out.println("GameSystem.run");
				ex.printStackTrace();
			}
			// serviceRepaints waits for paint to finish, so update and paint never overlap within
			// a frame.
			repaint();
			serviceRepaints();
			long elapsed = System.currentTimeMillis() - startTime;
			if (elapsed < frameDelay)
				sleep(frameDelay - elapsed);
		}
		midlet.notifyDestroyed();
	}

	/**
	 * Back skips the prologue. Otherwise the text scrolls 2 px every ticksPerScrollStep frames,
	 * and once drawPrologue's band has grown past 8 steps the title follows. Leaving drops the
	 * KJ00 animation and the jbt image and loads the title sprites.
	 */
	private void updatePrologue() {
		if (isKeyJustPressed(524288)) {
			gameState = 101;
			SpriteCache.releaseSprite("KJ00");
			loadTitleSprites();
			joystickImage = null;
		}
		scrollTicks++;
		if (scrollTicks % ticksPerScrollStep == 0) {
			scrollTicks = 0;
			scrollPos += 2;
		}
		if (overflow > screenWidth / 2 / 20) {
			gameState = 101;
			SpriteCache.releaseSprite("KJ00");
			loadTitleSprites();
			joystickImage = null;
		}
	}

	/**
	 * The selected name scrolls 4 px per frame and restarts at -116, the clip width, once it has
	 * passed. Up and down wrap over three slots; fire or bit 18 loads a used slot and starts the
	 * wipe states with return 45, and back returns to the title.
	 */
	private void updateSaveSlots() {
		textScrollX += 4;
		if (textScrollX >= font.stringWidth(archiveNames[selectedSlot])) {
			textScrollX = -116;
		}
		if (isKeyJustPressed(2048)) {
			textScrollX = 0;
			selectedSlot--;
			if (selectedSlot < 0) {
				selectedSlot = 2;
			}
		}
		if (isKeyJustPressed(4096)) {
			textScrollX = 0;
			selectedSlot++;
			if (selectedSlot > 2) {
				selectedSlot = 0;
			}
		}
		if ((isKeyJustPressed(32768)) || (isKeyJustPressed(262144))) {
			textScrollX = 0;
			if (archiveFlags[selectedSlot]) {
				releaseTitleSprites();
				loadGame(selectedSlot, false);
				setScene(45, 2, 222);
				playMapMusic();
			} else {
				showText("无存档", 0, 0, 0, true);
			}
		}
		if (isKeyJustPressed(524288)) {
			textScrollX = 0;
			gameState = 101;
		}
	}

	/**
	 * Back jumps the column reveal to its end or finishes the credits. The column page closes once
	 * revealCount passes totalChars * ticksPerChar + 20, which leaves 20 frames after the last
	 * character: with 10 characters it closes at 51.
	 */
	private void updateStoryPage() {
		if (isKeyJustPressed(524288)) {
			if (screenMode == 0)
				revealCount = totalChars * ticksPerChar + 20;
			else {
				scrollDone = true;
			}
		}
		if (screenMode == 0) {
			revealCount++;
			if (revealCount > totalChars * ticksPerChar + 20) {
				revealCount = 0;
				gameState = 1511;
				hasBackImage = false;
				backImage = null;
			}
		} else if (scrollDone) {
			gameState = 1511;
			hasBackImage = false;
			backImage = null;
		}
	}

	/**
	 * Yes (bit 18) goes to state 1 through requestTransition when lives is below 2, and to state 3
	 * otherwise; no (bit 19) shows the game over screen.
	 */
	private void updateEnding() {
		if (isKeyJustPressed(262144)) {
			if (lives < 2) {
				requestTransition(4);
			} else {
				gameState = 3;
			}
		}
		if (isKeyJustPressed(524288)) {
			gameState = 2000;
		}
	}

	/**
	 * Effects of most kinds start hidden. Kinds 15 and 23 keep their initial visibility unless
	 * mission 0 or 2 is active, and kinds 24, 25, 26 and 27 show only while mission 5, 6, 13 or 14
	 * respectively is active, so missions needs at least 15 entries. The effect joins
	 * activeEffects, which updateHotspots scans, and allEntities.
	 */
	public static void addEffect(int kind, int x, int y, int priority, boolean visibleFlag) {
		Effect effect = new Effect(kind);
		effect.id = -1;
		effect.setPosition(x, y);
		effect.layer = priority;
		if ((kind != 15) && (kind != 23))
			effect.visible = false;
		if (((kind == 15) || (kind == 23)) && ((missions[0].state == 1) || (missions[2].state == 1))) {
			effect.visible = false;
		}

		if (kind == 24)
			if (missions[5].state == 1) {
				effect.visible = true;
			} else {
				effect.visible = false;
			}
		if (kind == 25)
			if (missions[6].state == 1) {
				effect.visible = true;
			} else {
				effect.visible = false;
			}
		if (kind == 26)
			if (missions[13].state == 1) {
				effect.visible = true;
			} else {
				effect.visible = false;
			}
		if (kind == 27)
			if (missions[14].state == 1) {
				effect.visible = true;
			} else {
				effect.visible = false;
			}
		activeEffects.addElement(effect);
		allEntities.addElement(effect);
	}

	/**
	 * Finished sprites are collected first and removed in a second pass, so the list is not
	 * changed while it is being walked.
	 */
	private void updateSprites() {
		for (int i = 0; i < scriptSprites.size(); i++) {
			Sprite sprite = (Sprite) scriptSprites.elementAt(i);
			sprite.update();
			if (sprite.finished)
				deadSprites.addElement(sprite);
		}
		for (int i = 0; i < deadSprites.size(); i++) {
			for (int j = 0; j < scriptSprites.size(); j++) {
				if (scriptSprites.elementAt(j) == deadSprites.elementAt(i)) {
					Sprite sprite = (Sprite) scriptSprites.elementAt(j);
					sprite.release();
					scriptSprites.removeElement(sprite);
					break;
				}
			}
		}
		deadSprites.removeAllElements();
	}

	/**
	 * State 2. wipeLevel counts down from 10, and below 0 the scene moves on to nextState. At
	 * fixed counts it does the work hidden by the covered screen: a map change (return 22, next
	 * 222) places the hero at the spawn tile at count 8 and loads the map at 5, and a battle (next
	 * 50) builds its units at 5. All sprites stop at 9 and the music restarts at 0.
	 */
	private void updateTransition() {
		wipeLevel--;
		if (wipeLevel < 0) {
			wipeLevel = 10;
			setScene(returnState, nextState, nextState);
		}
		if ((returnState == 22) && (nextState == 222)) {
			if (wipeLevel == 8) {
				// Mission 3 decides whether the hero is visible on arrival: hidden while the
				// mission is not started, shown facing direction 1 while it is active.
				if (missions[3].state == 0)
					hero.visible = false;
				else if (missions[3].state == 1) {
					hero.direction = 1;
					hero.visible = true;
				} else {
					hero.visible = true;
				}
				// Spawn tiles are turned into tile centers: tile 3 gives 3 * 16 + 8 = 56.
				hero.setPosition(nextSpawnX * 16 + 8, nextSpawnY * 16 + 8);
				hero.velocityX = 0;
				hero.velocityY = 0;
				hero.stepCount = 0;
				hero.refresh();
				for (int i = 0; i < activeEffects.size(); i++)
					((Effect) activeEffects.elementAt(i)).release();
				activeEffects.removeAllElements();
				gameOver = false;
				charsShown = 0;
				resetHeroSpeed();
				pendingAction = 0;
				scrollOffset = 0;
				fullViewport[0] = 0;
				fullViewport[1] = 0;
				fullViewport[2] = screenWidth;
				fullViewport[3] = screenHeight;
			}
			if (wipeLevel == 5) {
				interpreter.reset();
				currentMap.loadMap(nextMap, hero);
				playMapMusic();
			}
			if (wipeLevel == 4) {
			}

			if (wipeLevel == 1) {
			}
		}
		if ((nextState == 50) && (wipeLevel == 5)) {
			// A scripted battle uses its stored units and track 4, while a random battle rolls
			// enemies and uses track 3.
			if (scriptedBattle) {
				loadBattleData();
				scriptedBattle = false;
				switchMusic(4);
			} else {
				prepareBattle();
				switchMusic(3);
			}
		}
		if (wipeLevel == 9) {
			resetHeroSpeedAll();
		}
		if ((wipeLevel == 0) && (musicOn))
			startMusic();
	}

	/**
	 * Picks track 1 for map types 0 and 1 and track 2 for other types. The switch sits inside the
	 * loop over exits, so a map with no exits keeps whatever track is loaded.
	 */
	private void playMapMusic() {
		for (int i = 0; i < currentMap.exits.length; i++)
			if ((currentMap.mapType == 0) || (currentMap.mapType == 1))
				switchMusic(1);
			else
				switchMusic(2);
	}

	/**
	 * Random encounter: the party is every member with inParty 1, and the enemies are rolled. The
	 * hero is stopped so it does not keep walking after the battle.
	 */
	private void prepareBattle() {
		battleScreen = new BattleScreen(this);
		int[] partyIndices = selectedPartyIndices();
		int[] enemyIds = rollEnemyIds();
		battleScreen.loadUnits(partyIndices, enemyIds, false);
		hero.stop();
		hero.velocityX = 0;
		hero.velocityY = 0;
		hero.stepCount = 0;
		hero.refresh();
	}

	/**
	 * battleUnitsCsv holds a party count, the party ids, an enemy count and the enemy ids:
	 * "2,0,1,3,5,6,7" gives party 0 and 1 against enemies 5, 6 and 7. bossFlag "T" marks a boss
	 * battle, and a non-numeric part throws NumberFormatException.
	 */
	private void loadBattleData() {
		boolean bossBattle = false;
		if (bossFlag.equals("T")) {
			bossBattle = true;
		}
		// layout: party count, party ids, enemy count, enemy ids
		String[] parts = splitString(battleUnitsCsv, ",");
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			values[i] = Integer.valueOf(parts[i]).intValue();
		int partyCount = values[0];
		int[] partyIds = new int[partyCount];
		for (int i = 0; i < partyCount; i++)
			partyIds[i] = values[(1 + i)];
		int enemyCount = values[(1 + partyCount)];
		int[] enemyIds = new int[enemyCount];
		for (int i = 0; i < enemyCount; i++)
			enemyIds[i] = values[(1 + partyCount + 1 + i)];
		battleScreen = new BattleScreen(this);
		battleScreen.loadUnits(partyIds, enemyIds, bossBattle);
	}

	/**
	 * Starts a game. /debug.property holds key=value lines separated by CRLF. With debugOn=true,
	 * the listed map, spawn tile, level, party and mission progress are used and every item is
	 * handed out; otherwise the normal opening on maptwsn is set up with only member 0 in the
	 * party. A read error is printed, and values read before it still count.
	 */
	private void startNewGame() {
		releaseTitleSprites();
		int debugOn = 0;
		String mapName = "";
		int bornX = 0;
		int bornY = 0;
		int nowMission = -1;
		int level = -1;
		int[] duiwu = new int[3];
		int hasDuiwu = 0;
		try {
			DataInputStream stream = Utils.openStream("/debug.property");
			byte[] bytes = new byte[stream.available()];
			stream.read(bytes);
			stream.close();
			String[] lines = Utils.split(new String(bytes), "\r\n");
			for (int i = 0; i < lines.length; i++) {
				String[] kv = Utils.split(lines[i], "=");
				if (kv[0].equals("debugOn"))
					debugOn = kv[1].equals("true") ? 1 : 0;
				else if (kv[0].equals("mapName"))
					mapName = kv[1];
				else if (kv[0].equals("movieName")) {
					String movieName = kv[1];
				} else if (kv[0].equals("debugType")) {
					String debugType = kv[1];
				} else if (kv[0].equals("bornX"))
					bornX = Integer.parseInt(kv[1]);
				else if (kv[0].equals("bornY"))
					bornY = Integer.parseInt(kv[1]);
				else if (kv[0].equals("mode"))
					Integer.parseInt(kv[1]);
				else if (kv[0].equals("item")) {
					int flag = kv[1].equals("0") ? 0 : 1;
				} else if (kv[0].equals("mission")) {
					String[] ids = Utils.split(kv[1], " ");
					Vector vector = new Vector();
					for (int j = 0; j < ids.length; j++)
						vector.addElement(new Integer(Integer.parseInt(ids[j])));
					int[] missionIds = new int[vector.size()];
					for (int j = 0; j < vector.size(); j++)
						missionIds[j] = ((Integer) vector.elementAt(j)).intValue();
				} else if (kv[0].equals("nowmission"))
					nowMission = Integer.parseInt(kv[1]);
				else if (kv[0].equals("level"))
					level = Integer.parseInt(kv[1]);
				else if (kv[0].equals("duiwu")) {
					String[] members = Utils.split(kv[1], "|");
					for (int j = 0; j < 3; j++)
						duiwu[j] = Integer.parseInt(members[j]);
					hasDuiwu = 1;
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// Debug: missions before nowMission are completed and nowMission is started if it has not
		// been; the inventory gets two of every equipment piece and ten of every consumable.
		if (debugOn != 0) {
			Hero.money = 100000;
			if (nowMission > 0) {
				DropEntry first = ScriptOps.findMission(nowMission);
				if (first.state == 0)
					first.activate();
			}
			for (int j = 0; j < nowMission; j++)
				ScriptOps.findMission(j).complete();
			inventory = new Inventory();
			for (int j = 0; j < equipSets.length; j++) {
				inventory.add(equipSets[j]);
				inventory.add(equipSets[j]);
			}
			for (int j = 0; j < consumables.length; j++) {
				for (int k = 0; k < 10; k++)
					inventory.add(consumables[j]);
			}
			if (level != -1) {
				for (int j = 0; j < heroes.length; j++) {
					heroes[j] = new Hero();
					heroes[j].load(j, level);
					heroes[j].rage = heroes[j].maxRage;
				}
			} else {
				for (int j = 0; j < heroes.length; j++) {
					heroes[j] = new Hero();
					heroes[j].load(j, 1);
				}
			}
			scrollOffset = 0;
			hero = new Hero2();
			hero.setPosition(bornX * 16 + 8, bornY * 16 + 8);
			hero.direction = 1;
			activeSprites.addElement(hero);
			allEntities.addElement(hero);
			inParty[0] = 1;
			// duiwu is three party flags separated by '|', such as "1|1|0".
			if (hasDuiwu != 0) {
				for (int j = 0; j < 3; j++) {
					inParty[j] = duiwu[j];
				}
			}
			currentMap = new GameMap();
			currentMap.loadMap(currentMap.mapIndex(new StringBuffer().append(mapName).append(".map").toString()), hero);
			pathFinder = new PathFinder(currentMap);
			playMapMusic();
			setScene(2009, 2, 222);
		} else {
			// Normal start: two each of consumables 0 and 4, and one each of 1, 5, 8 and 9.
			inventory = new Inventory();
			for (int i = 0; i < consumables.length; i++) {
				if ((i == 0) || (i == 4)) {
					inventory.add(consumables[i]);
					inventory.add(consumables[i]);
				}
				if ((i == 1) || (i == 5)) {
					inventory.add(consumables[i]);
				}
				if ((i == 8) || (i == 9)) {
					inventory.add(consumables[i]);
				}
			}

			// Members start at levels 1, 14 and 15.
			for (int i = 0; i < heroes.length; i++) {
				heroes[i] = new Hero();
				if (i == 0)
					heroes[i].load(i, 1);
				else if (i == 1)
					heroes[i].load(i, 14);
				else if (i == 2)
					heroes[i].load(i, 15);
			}
			loadSkills();
			loadMissions();
			// The hero starts hidden at (248, 232), facing direction 3.
			hero = new Hero2();
			hero.visible = false;
			hero.setPosition(248, 232);
			hero.direction = 3;
			activeSprites.addElement(hero);
			allEntities.addElement(hero);
			inParty[0] = 1;
			inParty[1] = 0;
			inParty[2] = 0;
			currentMap = new GameMap();
			currentMap.loadMap(currentMap.mapIndex("maptwsn.map"), hero);
			pathFinder = new PathFinder(currentMap);
			playMapMusic();
			// Return state 101; the wipe runs through state 2 into 222 and then play begins.
			setScene(101, 2, 222);
			inventoryDone = false;
		}
	}
	
	/**
	 * Lays text out into pageLines for the dialog and text pages. Color codes are removed and kept
	 * in colorCodes at the index of the next printed character, counting neither codes nor '|'.
	 * For "ab" followed by a code and then "c", the code lands at index 2 and colors the 'c'.
	 */
	private void layoutText(String text, int maxWidth, int unusedArg) {
		pageLines = new Vector();
		// color codes are removed from the text and remembered by the position of the following character
		StringBuffer kept = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			if (ColorCodes.indexOfColorCode(text.charAt(i)) == -1)
				kept.append(text.charAt(i));
		}
		String plain = kept.toString();
		colorCodes = new char[plain.length()];
		int slot = 0;
		for (int i = 0; i < text.length(); i++) {
			if (ColorCodes.indexOfColorCode(text.charAt(i)) != -1)
				colorCodes[slot] = text.charAt(i);
			else if (text.charAt(i) != '|')
				slot++;
		}
		// '|' forces a line break
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < plain.length(); i++) {
			if ((font.stringWidth(line.toString()) > maxWidth - cjkCharWidth) || (plain.charAt(i) == '|')) {
				pageLines.addElement(line.toString());
				line.delete(0, line.toString().length());
				if (plain.charAt(i) != '|')
					line.append(plain.charAt(i));
			} else {
				line.append(plain.charAt(i));
			}
		}

		pageLines.addElement(line.toString());
		pageCount = (pageLines.size() / linesPerPage + 1);
		if (pageLines.size() % linesPerPage == 0) {
			pageCount -= 1;
		}
		pageIndex = 0;
		charCursor = 0;
		textColor = 16777215;
	}

	private void layoutDialog(String text, int maxWidth) {
		dialogLines = new Vector();
		StringBuffer kept = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			if (ColorCodes.indexOfColorCode(text.charAt(i)) == -1)
				kept.append(text.charAt(i));
		}
		String plain = kept.toString();
		colorCodes = new char[plain.length()];
		int slot = 0;
		for (int i = 0; i < text.length(); i++) {
			if (ColorCodes.indexOfColorCode(text.charAt(i)) != -1)
				colorCodes[slot] = text.charAt(i);
			else if (text.charAt(i) != '|')
				slot++;
		}
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < plain.length(); i++) {
			if ((font.stringWidth(line.toString()) > maxWidth - 20) || (plain.charAt(i) == '|')) {
				dialogLines.addElement(line.toString());
				line.delete(0, line.toString().length());
				if (plain.charAt(i) != '|')
					line.append(plain.charAt(i));
			} else {
				line.append(plain.charAt(i));
			}
		}

		dialogLines.addElement(line.toString());
		if (((String) dialogLines.lastElement()).length() == 0) {
			dialogLines.removeElement(dialogLines.lastElement());
		}

		charCursor = 0;
		textColor = 16777215;
		// a single line sizes the box to its text, otherwise the full width is used
		if (dialogLines.size() == 1)
			boxWidth = (((String) dialogLines.elementAt(0)).length() * cjkCharWidth + 20);
		else {
			boxWidth = (maxWidth + 10);
		}

		boxHeight = (dialogLines.size() * lineHeight + 10);
		boxX = (screenWidth / 2 - boxWidth / 2);
		boxY = (screenHeight / 2 - boxHeight / 2);
	}
    boolean[] check    = new boolean[3];
    String[]  archname = new String[3];
    private int[] textBoxBounds = {20, 80, screenWidth - 40, screenHeight - 160};
    private boolean locked = false;
    private Vector plotSegments;

    // ── Inventory ───────────────────────────────────────────

    /** Currently selected inventory item. */
    private Item selectedItem;
    private boolean inSubmenu = false;
    private int displayLimit;
    public void showText(String text, String imagePath, String audioFlag) {
        if (audioFlag.equals("0")) {

            // --- 初始化与图片资源加载 ---
            screenMode = 0;
            if (!imagePath.equals("")) {
                hasBackImage = true;
                try {
                    backImage = Image.createImage("/" + imagePath + ".png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // --- 文本切割 (按逗号/句号进行初步断句) ---
            plotSegments = new Vector();
            StringBuffer buffer = new StringBuffer();

            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '，' || text.charAt(i) == '。') {
                    plotSegments.addElement(buffer.toString());
                    buffer.delete(0, buffer.toString().length());
                    if (text.charAt(i) != '，' && text.charAt(i) != '。') {
                        char c = text.charAt(i);
                        buffer.append(c);
                    }
                } else {
                    char c = text.charAt(i);
                    buffer.append(c);
                }
            }
            plotSegments.addElement(buffer.toString());

            // 将 Vector 转换为二维字符数组，方便绘制
            gridChars = new char[plotSegments.size()][];
            for (int i = 0; i < gridChars.length; i++) {
                String rawChar = (String) plotSegments.elementAt(i);
                gridChars[i] = rawChar.toCharArray();
            }

            // 计算总字符数
            int totalCount = 0;
            for (int i = 0; i < gridChars.length; i++) {
                for (int j = 0; j < gridChars[i].length; j++) {
                    totalCount++;
                }
            }
            totalChars = totalCount;

        } else {

            // --- 滚动文本模式 ---
            screenMode = 1;
            creditScroll = 0;
            scrollDone = false;
            layoutText(text, textBoxBounds[2], textBoxBounds[3]);
        }

        // --- 切换状态，填充遮罩数组 ---
        gameState = 1510;
        for (int i = 0; i < pixelBuffer.length; i++) {
            pixelBuffer[i] = 0x88000000; // 半透明黑色背景像素
        }
    }


    /**
     * 根据指定的最大宽度对文本进行断行处理。
     * 将字符串逐字添加到缓冲区，当缓冲区宽度超过 (maxWidth - 20) 或遇到换行符 '|' 时，
     * 将当前累积的字符串作为一行存入 Vector。
     *
     * @param text    原始待换行文本
     * @param maxWidth 每行最大像素宽度
     */
    private void wrapText(String text, int maxWidth) {
        infoLines.removeAllElements();
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < text.length(); i++) {
            String current = buffer.toString();
            int textWidth = font.stringWidth(current);

            if (textWidth <= maxWidth - 20 && text.charAt(i) != '|') {
                char c = text.charAt(i);
                buffer.append(c);
            } else {
                // 当前行已填满，保存并开始新行
                infoLines.addElement(buffer.toString());
                buffer.delete(0, buffer.toString().length());

                if (text.charAt(i) != '|') {
                    char c = text.charAt(i);
                    buffer.append(c);
                }
            }
        }

        // 把缓冲区中剩余的字符作为最后一行存入
        infoLines.addElement(buffer.toString());
    }

    /**
     * 在画布上绘制可循环滚动的列表，使用 lineHeight 作为行间距。
     * 列表会根据 infoScrollY 的累积值和列表总高度实现简单的纵向循环滚动。
     *
     * @param g       绘图上下文
     * @param list    要显示的字符串列表
     * @param boxWidth 可显示区域的宽度（用于裁剪）
     * @param boxHeight 可显示区域的高度（用于裁剪和 infoScrollY 的重置）
     * @param x       起始绘制 x
     * @param y       起始绘制 y
     */
    private void drawScrollingList(Graphics g, Vector list, int boxWidth, int boxHeight, int x, int y) {
        g.setColor(0xffffff);
        g.setClip(x, y, boxWidth, boxHeight);

        infoScrollY += 3;
        int totalHeight = list.size() * lineHeight;
        if (infoScrollY > totalHeight) {
            infoScrollY = -boxHeight;
        }

        for (int i = 0; i < list.size(); i++) {
            String str = (String) list.elementAt(i);
            // 根据 infoScrollY 计算每行的偏移，实现循环滚动效果
            int drawY = y + i * lineHeight - infoScrollY;
            g.setColor(0xffffff);
            g.drawString(str, x, drawY, 0);
        }

        // 恢复裁剪区域
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public void panCameraTo(int spriteId) {
        if (!cameraPanning) {
            targetIndex = spriteId;
            Effect target = null;
            for (int i = 0; i < activeSprites.size(); i++) {
                target = (Effect) activeSprites.elementAt(i);
                if (target.id == spriteId) {
                    break;
                }
            }

            cameraPanning = true;
            if (spriteId != 0) {
                cameraFocus = new BaseSprite();
                cameraFocus.setPosition(hero.posX, hero.posY);
            }
            panTargetX = target.posX;
            panTargetY = target.posY;

            cameraFocus.velocityY = (panTargetY * 1000 - cameraFocus.pixelY) / 20;
            cameraFocus.velocityX = (panTargetX * 1000 - cameraFocus.pixelX) / 20;
        }
    }

    /** 镜头跟随的点：从主角移向目标精灵，不绘制 */
    private BaseSprite cameraFocus;
    /** 镜头移向的精灵编号 */
    private int targetIndex;

    /**
     * 每帧执行移动实体的移动逻辑。
     * <ol>
     *   <li>通过位置差额计算当前帧的速度向量 (velocityX/velocityY)</li>
     *   <li>将速度累加到移动实体的像素坐标中</li>
     *   <li>更新实体的坐标 (tileX/tileY)</li>
     *   <li>判断是否已到达目标点，若到达则停止移动并重置坐标</li>
     *   <li>根据地图是否可滚动，调整摄像头位置</li>
     * </ol>
     */
    public void updateCameraPan() {
        // ── 1. 计算当前帧的速度向量（使用像素位置差值逐帧逼近目标）────────
        cameraFocus.velocityY = (panTargetY * 1000 - cameraFocus.pixelY) / 20;
        cameraFocus.velocityX = (panTargetX * 1000 - cameraFocus.pixelX) / 20;

        // ── 2. 累加速度到像素坐标 ────────────────────────────
        cameraFocus.pixelX += cameraFocus.velocityX;
        cameraFocus.pixelY += cameraFocus.velocityY;

        // ── 3. 像素坐标换算为实体坐标 ────────────────────────
        cameraFocus.posX = cameraFocus.pixelX / 1000;
        cameraFocus.posY = cameraFocus.pixelY / 1000;

        // ── 4. 到达目标判定：目标点 ±16 的矩形区域内视为到达───────────
        if (cameraFocus.posX > panTargetX - 16 && cameraFocus.posX < panTargetX + 16
                && cameraFocus.posY > panTargetY - 16 && cameraFocus.posY < panTargetY + 16) {
            cameraPanning = false;
            // 吸附到目标位置
            cameraFocus.posX = panTargetX;
            cameraFocus.posY = panTargetY;
        }
        // ── 5. 地图水平方向滚动：跟随移动实体调整摄像头 ──────────────────
        if (GameMap.columns * GameMap.tileWidth > screenWidth) {
            // 实体在屏幕左半部且向左移动 → 摄像头向左滚动
            if (cameraFocus.centerX() - cameraX < screenWidth / 2 && cameraFocus.velocityX < 0) {
                prevCameraX = cameraX;
                cameraX += (cameraFocus.velocityX / 1000);
                prevCameraY = cameraY;
                if (cameraX <= 0) {
                    cameraX = 0;
                }
                currentMap.refreshView();
            }
            // 实体在屏幕右半部且向右移动 → 摄像头向右滚动
            if (cameraFocus.centerX() - cameraX > screenWidth / 2 && cameraFocus.velocityX > 0) {
                prevCameraX = cameraX;
                cameraX += (cameraFocus.velocityX / 1000);
                prevCameraY = cameraY;
                if (cameraX >= GameMap.columns * GameMap.tileWidth - screenWidth) {
                    cameraX = GameMap.columns * GameMap.tileWidth - screenWidth;
                }
                currentMap.refreshView();
            }
        }

        // ── 6. 地图垂直方向滚动：同理跟随移动实体 ─────────────────────
        if (GameMap.rows * GameMap.tileHeight > screenHeight) {
            // 实体在屏幕上部且向上移动 → 摄像头向上滚动
            if (cameraFocus.centerY() - cameraY < screenHeight / 2 && cameraFocus.velocityY < 0) {
                prevCameraY = cameraY;
                cameraY += (cameraFocus.velocityY / 1000);
                prevCameraX = cameraX;
                if (cameraY <= 0) {
                    cameraY = 0;
                }
                currentMap.refreshView();
            }
            // 实体在屏幕下部且向下移动 → 摄像头向下滚动
            if (cameraFocus.centerY() - cameraY > screenHeight / 2 && cameraFocus.velocityY > 0) {
                prevCameraY = cameraY;
                cameraY += (cameraFocus.velocityY / 1000);
                prevCameraX = cameraX;
                if (cameraY >= GameMap.rows * GameMap.tileHeight - screenHeight) {
                    cameraY = GameMap.rows * GameMap.tileHeight - screenHeight;
                }
                currentMap.refreshView();
            }
        }
    }

    public void handleShopInput() {

        if (inMenu) {

            if (isKeyJustPressed(2048)) {
                shopOption--;
                if (shopOption < 0) {
                    shopOption = 2;
                }
            }
            if (isKeyJustPressed(4096)) {
                shopOption++;
                if (shopOption > 2) {
                    shopOption = 0;
                }
            }


            if (isKeyJustPressed(32768)) {
                switch (shopOption) {
                    case 0:
                        if (shopKind == 0) {
                            currentList = listItems(0);
                        } else {
                            currentList = listItems(1);
                        }
                        quantity = 1;
                        selectedItem = (Item)currentList.elementAt(shopCursor);
                        wrapText(selectedItem.name + "，价格：" + selectedItem.price, sidePanelBounds[2]);
                        inMenu = false;
                        break;
                    case 1:
                        if (shopKind == 0) {
                            currentList = inventory.items;
                        } else {
                            currentList = inventory.equipmentList;
                        }
                        quantity = 1;
                        if(currentList.size() > 0) {
                            selectedItem = ((ItemStack)(currentList.elementAt(shopCursor))).item;
                            wrapText(selectedItem.name + "，售价：" + (selectedItem.price / 4), sidePanelBounds[2]);
                        } else {
                            wrapText("无说明", sidePanelBounds[2]);
                        }

                        inMenu = false;
                        break;
                    case 2:
                        inMenu = true;
                        gameState = 1511;
                        break;
                }

                confirmed = false;
                infoScrollY = 0;
            }
        } else {
            if (shopOption == 0) {
                if (inSubmenu) {
                    if (isKeyJustPressed(8192) ||isKeyJustPressed(32) ) {
                        infoScrollY = 0;
                        if (quantity > 1) {
                            System.out.println("UPUPUPUPUP");
                            quantity--;
                        }
                        layoutDialog("需要金钱" + (selectedItem.price * quantity), screenWidth - 50);
                    }
                    if (isKeyJustPressed(16384) ||isKeyJustPressed(128) ) {
                        infoScrollY = 0;
                        if (quantity < 99) {
                            System.out.println("DOWNDOWNDOWN");
                            quantity++;
                        }
                        layoutDialog("需要金钱" + (selectedItem.price * quantity), screenWidth - 50);
                    }
                    if (isKeyJustPressed(262144)) {
                        if (Hero.money >= selectedItem.price * quantity) {
                            Hero.money -= selectedItem.price * quantity;
                            for (int i = 0; i < quantity; i ++) {
                                inventory.add(selectedItem);
                            }
                        } else {
                            showText("钱不够", 0, 0, 0, true);
                        }

                        quantity = 1;
                        inSubmenu = false;
                    }
                    if (isKeyJustPressed(524288)) {
                        infoScrollY = 0;
                        quantity = 1;
                        inSubmenu = false;
                    }
                } else {
                    if (isKeyJustPressed(2048)) {
                        infoScrollY = 0;
                        if (shopCursor > 0) {
                            shopCursor--;
                        }
                        selectedItem = (Item)currentList.elementAt(shopCursor);
                        wrapText(selectedItem.name + "，价格：" + selectedItem.price, sidePanelBounds[2]);

                        if (shopCursor <= currentList.size() - 1 - 2) {
                            if (shopScroll > 0) {
                                shopScroll--;
                            }
                        }
                    }
                    if (isKeyJustPressed(4096)) {
                        infoScrollY = 0;
                        if (shopCursor < currentList.size() - 1) {
                            shopCursor++;
                        }
                        selectedItem = (Item)currentList.elementAt(shopCursor);
                        wrapText(selectedItem.name + "，价格：" + selectedItem.price, sidePanelBounds[2]);

                        if (shopCursor >= 2) {
                            if (shopScroll < currentList.size() - itemLimit) {
                                shopScroll++;
                            }
                        }
                    }

                    if (isKeyJustPressed(32768)) {
                        inSubmenu = true;
                        layoutDialog("需要金钱" + (selectedItem.price * quantity), screenWidth - 50);
                    }
                    if (isKeyJustPressed(524288)) {
                        infoScrollY = 0;
                        gameState = 1511;
                        inMenu = true;
                    }
                }
            } else {
                if (inSubmenu) {
                    if (isKeyJustPressed(8192) ||isKeyJustPressed(32) ) {
                        infoScrollY = 0;
                        if (quantity > 1) {
                            System.out.println("UPUPUPUPUP");
                            quantity--;
                        }
                        layoutDialog("获得金钱" + ((selectedItem.price / 4) * quantity), screenWidth - 50);
                    }
                    if (isKeyJustPressed(16384) ||isKeyJustPressed(128) ) {
                        infoScrollY = 0;
                        if (quantity < ((ItemStack)(currentList.elementAt(shopCursor))).count) {
                            System.out.println("DOWNDOWNDOWN");
                            quantity++;
                        }
                        layoutDialog("获得金钱" + ((selectedItem.price / 4) * quantity), screenWidth - 50);
                    }
                    if (isKeyJustPressed(262144)) {
                        for (int i = 0; i < quantity; i ++) {
                            inventory.remove(selectedItem);
                        }
                        Hero.money += (selectedItem.price / 4) * quantity;

                        if (shopCursor > currentList.size() - 1) {
                            shopCursor --;
                        }
                        if (shopCursor < 0) {
                            shopCursor = 0;
                        }
                        if (shopScroll > currentList.size() - itemLimit && shopScroll > 0) {
                            shopScroll--;
                        }
                        String str = "无属性";
                        if(currentList.size() > 0) {
                            selectedItem = ((ItemStack)(currentList.elementAt(shopCursor))).item;
                            str = selectedItem.name + "，售价：" + (selectedItem.price / 4);
                        }

                        wrapText(str, sidePanelBounds[2]);

                        quantity = 1;
                        inSubmenu = false;
                    }
                    if (isKeyJustPressed(524288)) {
                        infoScrollY = 0;
                        quantity = 1;
                        inSubmenu = false;
                    }
                } else {
                    if (isKeyJustPressed(2048)) {
                        infoScrollY = 0;
                        if (shopCursor > 0) {
                            shopCursor--;
                        }


                        if(currentList.size() > 0) {
                            selectedItem = ((ItemStack)(currentList.elementAt(shopCursor))).item;
                            wrapText(selectedItem.name + "，售价：" + (selectedItem.price / 4), sidePanelBounds[2]);
                        }

                        if (shopCursor <= currentList.size() - 1 - 2) {
                            if (shopScroll > 0) {
                                shopScroll--;
                            }
                        }
                    }
                    if (isKeyJustPressed(4096)) {
                        infoScrollY = 0;
                        if (shopCursor < currentList.size() - 1) {
                            shopCursor++;
                        }

                        if(currentList.size() > 0) {
                            selectedItem = ((ItemStack)(currentList.elementAt(shopCursor))).item;
                            wrapText(selectedItem.name + "，售价：" + (selectedItem.price / 4), sidePanelBounds[2]);
                        }

                        if (shopCursor >= 2) {
                            if (shopScroll < currentList.size() - itemLimit) {
                                shopScroll++;
                            }
                        }
                    }

                    if (isKeyJustPressed(32768)) {
                        if (currentList.size() > 0) {
                            inSubmenu = true;
                            layoutDialog("获得金钱" + ((selectedItem.price * quantity) / 4), screenWidth - 50);
                        }
                    }
                    if (isKeyJustPressed(524288)) {
                        infoScrollY = 0;
                        gameState = 1511;
                        inMenu = true;
                    }
                }
            }
        }
    }
    private Vector listItems(int inventoryType) {
        Vector itemList = new Vector();
        if (inventoryType == 0) {
            for (int i = 0; i < consumables.length; i++) {
                if (consumables[i].category < 9 && hasItemType(consumables[i].category)) {
                    itemList.addElement(consumables[i]);
                }
            }
        } else {
            for (int i = 0; i < equipSets.length; i++) {
                if (hasItemType(equipSets[i].category)) {
                    itemList.addElement(equipSets[i]);
                }
            }
        }
        return itemList;
    }

    private boolean hasItemType(int category) {
        for (int i = 0; i < allowedTypes.length; i++) {
            if (allowedTypes[i] == category) {
                return true;
            }
        }
        return false;
    }

    /**
     * 更新对话框中的文字显示状态和精灵动画。
     *
     */
    public void updateDialog() {
        // --- 检测按键：推进文本显示 ---
        if (isKeyJustPressed(32768)) {
            int totalLength = 0;
            int limit = pageIndex * linesPerPage + linesPerPage;
            if (limit > pageLines.size()) {
                limit = pageLines.size();
            }
            for (int i = pageIndex * linesPerPage; i < limit; i++) {
                totalLength += ((String) pageLines.elementAt(i)).length();
            }

            // 文本未播完 → 一次性显示完整文本
            // 文本已播完 → 翻页或关闭对话框
            if (charsShown < totalLength) {
                charsShown = totalLength + 1;
            } else if (charsShown > totalLength) {
                pageIndex++;
                charsShown = 0;
                shapeKind = 0;
                if (pageIndex >= pageCount) {
                    dialogOpen = false;
                }
            }
        }

        // --- 检测按键：跳过全部对话 ---
        if (isKeyJustPressed(524288)) {
            dialogOpen = false;
            charsShown = 0;
        }

        // --- 文字全部显示后，结束对应精灵的动画 ---
        if (charsShown > countVisibleChars()) {
            for (int i = 0; i < portraits.length; i++) {
                if (portraits[i] != null) {
                    if (portraits[i].index == speakerIndex) {
                        portraits[i].finish();
                    }
                }
            }
        }

        // --- 驱动已存在的精灵动画 ---
        for (int i = 0; i < 2; i++) {
            if (portraits[i] != null) {
                portraits[i].tick();
            }
        }
    }

    /**
     * 当前页（最多两行）的字符总数。
     *
     * @return 当前页的字符总数
     */
    private int countVisibleChars() {
        int count = 0;
        int limit = pageIndex * linesPerPage + linesPerPage;
        if (limit > pageLines.size()) {
            limit = pageLines.size();
        }
        for (int i = pageIndex * linesPerPage; i < limit; i++) {
            count += ((String) pageLines.elementAt(i)).length();
        }
        return count;
    }

    public void resetHeroSpeed() {
        if (isKeyJustPressed(32768)) {
            hero.velocityX = 0;
            hero.velocityY = 0;
            setScene(5, 3, 3);
        }
    }

    private void updateHotspots() {
        if (!hotspotsEnabled) {
            return;
        }

        for (int i = 0; i < activeEffects.size(); i++) {
            Effect effect = (Effect) activeEffects.elementAt(i);
            effect.update();
            if (effect.active) {
                int heroX = hero.posX - 6;
                int heroY = hero.posY - 4;
                int heroW = 12;
                int heroH = 8;
                int effX = effect.posX - 8;
                int effY = effect.posY - 8;
                if ((!hintsEnabled || !hasTarget && !hintsEnabled)
                        && rectsOverlap(heroX, heroY, heroW, heroH, effX, effY, 16, 16)) {
                    setScene(3, 2, 50);
                    effect.active = false;
                }
            }
        }
    }

    private int[] rollEnemyIds() {
        int partyCount = 0;
        for (int i = 0; i < inParty.length; i++) {
            if (inParty[i] == 1) {
                partyCount++;
            }
        }
        int enemyCount;
        if (partyCount == 1) {
            enemyCount = 1 + Math.abs(random.nextInt() % 2);
        } else {
            enemyCount = 2 + Math.abs(random.nextInt() % 2);
        }

        int[] enemyIds = new int[enemyCount];
        for (int i = 0; i < enemyIds.length; i++) {
            enemyIds[i] = rollEnemyId();
        }
        return enemyIds;
    }

    private int rollEnemyId() {
        int missionType = 0;
        for (int i = 0; i < missions.length; i++) {
            if (missions[i].state == 1) {
                missionType = missions[i].type;
                break;
            }
        }

        int enemyId = 0;
        switch (missionType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                enemyId = randomInRange(0, 2);
                break;
            case 5:
            case 6:
                enemyId = randomInRange(3, 5);
                break;
            case 7:
            case 8:
                enemyId = randomInRange(6, 10);
                break;
            case 9:
            case 10:
                enemyId = randomInRange(10, 13);
                break;
            case 11:
            case 12:
                enemyId = randomInRange(14, 17);
                break;
            case 13:
            case 14:
                enemyId = randomInRange(18, 21);
                break;
            case 15:
            case 16:
                enemyId = randomInRange(22, 25);
                break;
            case 17:
            case 18:
                enemyId = randomInRange(26, 29);
                break;
            case 19:
            case 20:
                enemyId = randomInRange(30, 34);
                break;
            case 21:
            case 22:
                enemyId = randomInRange(34, 38);
                break;
            case 23:
            case 24:
                enemyId = randomInRange(39, 53);
                break;
            default:
                break;
        }
        return enemyId;
    }

    private int randomInRange(int min, int max) {
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }

    private int[] selectedPartyIndices() {
        int count = 0;
        for (int i = 0; i < inParty.length; i++) {
            if (inParty[i] == 1) {
                count++;
            }
        }

        int[] party = new int[count];
        int idx = 0;
        for (int i = 0; i < inParty.length; i++) {
            if (inParty[i] == 1) {
                party[idx] = i;
                idx++;
            }
        }
        return party;
    }

    public void showMessage(String message) {

        showPortrait(speakerIndex, portraitPosition);
        hero.refresh();
        prepareTextBox();
        layoutText(message, screenWidth - 10, bottomY);
        dialogOpen = true;//弹出对话框
    }

    private void showPortrait(int index, int position) {

        for (int i = 0; i < portraits.length; i++) {
            if (portraits[i] != null)
                portraits[i].finish();
        }
        if (position <= 4) {
            nameTagSide = 1;
            if (portraits[1] != null) {
                portraits[1].release();
                portraits[1] = null;
            }
            if (portraits[0] != null) {
                if (portraits[0].index != index) {
                    portraits[0].release();
                    portraits[0] = new AnimationView(index, position);
                }
            } else {
                portraits[0] = new AnimationView(index, position);
            }
        } else {
            nameTagSide = 0;
            if (portraits[0] != null) {
                portraits[0].release();
                portraits[0] = null;
            }
            if (portraits[1] != null) {
                if (portraits[1].index != index) {
                    portraits[1].release();
                    portraits[1] = new AnimationView(index, position);
                }
            } else {
                portraits[1] = new AnimationView(index, position);
            }
        }
    }
    /**
     * 清除所有图像。
     */
    public void clearPortraits() {

        for (int i = 0; portraits != null && i < portraits.length; i++) {
            if (portraits[i] != null) {
                portraits[i].release();
                portraits[i] = null;
            }
        }
    }

    public static int shakeX = 0;
    private int shakeFrame = 0;
    public int shakeDuration;
    public int shakeAxis;
    public boolean fadeIn;
    private void resolveHeroCollision() {
        if (hero.state == 12)
            return;
        if (hero.posY - 8 < 0 || hero.posY + 8 > currentMap.mapHeight()) {
            hero.revertMove();
            return;
        }
        if (hero.posX - 8 < 0 || hero.posX + 8 > currentMap.mapWidth()) {
            hero.revertMove();
            return;
        }

        int rightCol = (hero.posX + 6) / 16;
        int bottomRow = (hero.posY + 4) / 16;
        int topRow = (hero.posY - 4) / 16;
        int leftCol = (hero.posX - 6) / 16;

        boolean blocked = currentMap.isBlocked(rightCol, bottomRow) || currentMap.isBlocked(rightCol, topRow) || currentMap.isBlocked(leftCol, bottomRow) || currentMap.isBlocked(leftCol, topRow);
        if (blocked) {
            hero.revertMove();

            // slide sideways around a blocked corner
            if (hero.velocityX == 0) {
                if (hero.velocityY < 0) {
                    if (!currentMap.isBlocked(leftCol, topRow)) {
                        hero.posX -= 2;
                        hero.nudge(0, -2);
                        hero.prevX = hero.posX;
                        shiftFollowers(0, -2);
                        return;
                    }
                    if (!currentMap.isBlocked(rightCol, topRow)) {
                        hero.posX += 2;
                        hero.nudge(0, 2);
                        hero.prevX = hero.posX;
                        shiftFollowers(0, 2);
                        return;
                    }
                } else if (hero.velocityY > 0) {
                    if (!currentMap.isBlocked(leftCol, bottomRow)) {
                        hero.posX -= 2;
                        hero.nudge(0, -2);
                        hero.prevX = hero.posX;
                        shiftFollowers(0, -2);
                        return;
                    }
                    if (!currentMap.isBlocked(rightCol, bottomRow)) {
                        hero.posX += 2;
                        hero.nudge(0, 2);
                        hero.prevX = hero.posX;
                        shiftFollowers(0, 2);
                        return;
                    }
                }
                return;
            }
            if (hero.velocityY == 0) {
                if (hero.velocityX < 0) {
                    if (!currentMap.isBlocked(leftCol, topRow)) {
                        hero.posY -= 2;
                        hero.nudge(1, -2);
                        hero.prevY = hero.posY;
                        shiftFollowers(1, -2);
                        return;
                    }
                    if (!currentMap.isBlocked(leftCol, bottomRow)) {
                        hero.posY += 2;
                        hero.nudge(1, 2);
                        hero.prevY = hero.posY;
                        shiftFollowers(1, 2);
                        return;
                    }
                } else if (hero.velocityX > 0) {
                    if (!currentMap.isBlocked(rightCol, topRow)) {
                        hero.posY -= 2;
                        hero.nudge(1, -2);
                        hero.prevY = hero.posY;
                        shiftFollowers(1, -2);
                        return;
                    }
                    if (!currentMap.isBlocked(rightCol, bottomRow)) {
                        hero.posY += 2;
                        hero.nudge(1, 2);
                        hero.prevY = hero.posY;
                        shiftFollowers(1, 2);
                        return;
                    }
                }
                return;
            }
        }
    }

    private void shiftFollowers(int axis, int delta) {
        for (int i = 1; i < activeSprites.size(); i++) {
            Effect follower = (Effect) activeSprites.elementAt(i);
            if (follower.followIndex != -1) {
                if (axis == 0) {
                    follower.posX += delta;
                    follower.prevX = follower.posX;
                } else {
                    follower.posY += delta;
                    follower.prevY = follower.posY;
                }
            }
        }
    }

    private void updateCamera() {
        if (pendingAction != 0)
            return;

        if(GameMap.columns * GameMap.tileWidth > screenWidth) {
            if (hero.centerX() - cameraX < screenWidth / 2 && hero.velocityX < 0) {
                prevCameraX = cameraX;
                cameraX += hero.velocityX;
                prevCameraY = cameraY;
                if (cameraX <= 0) {
                    cameraX = 0;
                }
                currentMap.refreshView();
            }
            if (hero.centerX() - cameraX > screenWidth / 2 && hero.velocityX > 0) {
                prevCameraX = cameraX;
                cameraX += hero.velocityX;
                prevCameraY = cameraY;
                if (cameraX >= GameMap.columns * GameMap.tileWidth - screenWidth) {
                    cameraX = GameMap.columns * GameMap.tileWidth - screenWidth;
                }
                currentMap.refreshView();
            }
        }

        if(GameMap.rows * GameMap.tileHeight > screenHeight) {
            if (hero.centerY() - cameraY < screenHeight / 2 && hero.velocityY < 0) {
                prevCameraY = cameraY;
                cameraY += hero.velocityY;
                prevCameraX = cameraX;
                if (cameraY <= 0) {
                    cameraY = 0;
                }
                currentMap.refreshView();
            }
            if (hero.centerY() - cameraY > screenHeight / 2 && hero.velocityY > 0) {
                prevCameraY = cameraY;
                cameraY += hero.velocityY;
                prevCameraX = cameraX;
                if (cameraY >= GameMap.rows * GameMap.tileHeight - screenHeight) {
                    cameraY = GameMap.rows * GameMap.tileHeight - screenHeight;
                }
                currentMap.refreshView();
            }
        }
    
    }

    private void handleMusicKeys() {
        if (isKeyJustPressed(262144)) {
            musicOn = true;
            gameState = 39;
            if (musicOn) {
                startMusic();
            }
        }
        if (isKeyJustPressed(524288)) {
            musicOn = false;
            gameState = 39;
        }
    }

    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    public final void clearScreen(int color, Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

 

    public final void start(int startState, GameMIDlet gameMidlet, int option) {
        this.lastTime = System.currentTimeMillis();
        keyLayout = 4;
        this.gameState = startState;
        midlet = gameMidlet;
        instance = this;
        loadResources();
        new Thread(this).start();
    }

    private void loadResources() {
        textRenderer = new BitmapFont();
        try {
            dialogBoxImage = Image.createImage("/bk_04.png");
            nameTagImage = Image.createImage("/bk_08.png");
            digitImage = Image.createImage("/number_01.png");
            cornerIcon = Image.createImage("/select_ico.png");
            background = Image.createImage("/bk_01.png");
            buttonImages = new Image[3];
            buttonImages[0] = Image.createImage("/bk_05.png");
            buttonImages[1] = Image.createImage("/bk_06.png");
            buttonImages[2] = Image.createImage("/btn_036.png");
            itemIcon = Image.createImage("/item_ico.png");
            barImages = new Image[2];
            barImages[0] = Image.createImage("/btn_01.png");
            barImages[1] = Image.createImage("/btn_03.png");
            heroIcons = new Image[3];
            for (int i = 0; i < heroIcons.length; i++) {
                heroIcons[i] = Image.createImage(new StringBuffer().append("/uitou").append(i).append(".png").toString());
            }
            joystickImage = Image.createImage("/jbt.png");
            if (backdrop == null){
                backdrop = new SpriteAnimator("KJ");
            }
            initPrologue();
            backgroundImage = ImageLoader.loadImage("/KJ05");
            logoImages = new Image[logoCount];            
            for (int i = 0; i < logoImages.length; i++) {
                logoImages[i] = Image.createImage(new StringBuffer().append("/logo").append(i).append(".png").toString());

            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        loadSpeakers();
        loadMissions();
        loadSkills();
        loadGameData();
        loadLootTables();
        interpreter = new ScriptInterpreter(this);
        AnimationView.initLabels();
        for (int i = 0; i < classSkills.length; i++) {
            for (int j = 0; j < classSkills[i].length; j++) {
                classSkills[i][j] = SkillInfo.listByCategory(i, j);
            }
        }
        loadSettings();
        saveSettings();
        loadSlotInfo(false);
        loadMusic(0);
        gameState = 0;
    }

    private void updateGame() {
        if (dialogOpen) {
            updateDialog();
        } else if (transitioning) {
            this.transitionTimer++;
            if (this.transitionTimer > 50) {
                this.transitionTimer = 0;
                transitioning = false;
                backImage = null;
            }
        } else if (scrolling) {
            if (scrollOffset == fullRect[1]) {
                scrolling = false;
                fullViewport = fullRect;
            } else if(scrollUp)
                scrollOffset -= scrollSpeed;
            else
                scrollOffset += scrollSpeed;
        } else if (cameraPanning) {
            updateCameraPan();
              for (int i = 0; i < activeSprites.size(); i++) {
                ((Effect) activeSprites.elementAt(i)).update();
           }
        } else if (hotspotsEnabled) {
            if (hero.state == 1) {
                if (isKeyHeld(2048)) {
                    hero.velocityX = 0;
                    hero.velocityY = -hero.speed;
                    hero.direction = 1;
                }
                if (isKeyJustReleased(2048))
                    hero.velocityY = 0;
                if (isKeyHeld(4096)) {
                    hero.velocityX = 0;
                    hero.velocityY = hero.speed;
                    hero.direction = 2;
                }
                if (isKeyJustReleased(4096))
                    hero.velocityY = 0;
                if (isKeyHeld(8192)) {
                    hero.velocityY = 0;
                    hero.velocityX = -hero.speed;
                    hero.direction = 3;
                }
                if (isKeyJustReleased(8192))
                    hero.velocityX = 0;
                if (isKeyHeld(16384)) {
                    hero.velocityY = 0;
                    hero.velocityX = hero.speed;
                    hero.direction = 4;
                }
                if (isKeyJustReleased(16384))
                    hero.velocityX = 0;
                if (isKeyJustPressed(32768)) {
                    Trigger trigger;
                    for (int i = 1; i < activeSprites.size(); i++) {
                        Effect npc = (Effect) activeSprites.elementAt(i);
                        if (!rectsOverlap(hero.posX - (hero.width / 2), hero.posY - (hero.height / 2), hero.width, hero.height, npc.posX - 24, npc.posY - 24, 48, 48))
                            continue;
                        if (npc.active) {
                            for (int j = 0; j < currentMap.triggers.size(); j++) {
                                trigger = (Trigger) currentMap.triggers.elementAt(j);
                                if (trigger.type == 2 && trigger.owner.id == npc.id) {
                                    ScriptInterpreter.addScript(ScriptInterpreter.load(trigger.script, trigger.owner, false));
                                    break;
                                }
                            }
                        }
                    }
                    for (int i = 0; i < chestSprites.size(); i++) {
                        SpriteActor chest = (SpriteActor) chestSprites.elementAt(i);
                        if (chest.active && !chest.opened) {
                            if (rectsOverlap(hero.posX - 6, hero.posY - 4, 12, 8, chest.posX - 24, chest.posY - 24, 48, 48)) {
                                lootTables[chest.lootIndex].opened = true;

                                StringBuffer receivedItems = new StringBuffer();
                                for (int j = 0; j < lootTables[chest.lootIndex].entries.length; j++) {
                                    if (lootTables[chest.lootIndex].entries[j].kind == 0) {
                                        int amount = randomInRange(lootTables[chest.lootIndex].entries[j].minCount, lootTables[chest.lootIndex].entries[j].maxCount);
                                        for (int k = 0; k < amount; k++)
                                            inventory.add(consumables[lootTables[chest.lootIndex].entries[j].itemIndex]);
                                        receivedItems .append(consumables[lootTables[chest.lootIndex].entries[j].itemIndex].name) .append(" x ").append(amount) .append("|");
                                    } else if (lootTables[chest.lootIndex].entries[j].kind == 1) {
                                        int amount = randomInRange(lootTables[chest.lootIndex].entries[j].minCount, lootTables[chest.lootIndex].entries[j].maxCount);
                                        for (int k = 0; k < amount; k++)
                                            inventory.add(equipSets[lootTables[chest.lootIndex].entries[j].itemIndex]);
                                        receivedItems .append(equipSets[lootTables[chest.lootIndex].entries[j].itemIndex].name) .append(" x ").append(amount) .append("|");
                                    }
                                }
                                if (lootTables[chest.lootIndex].gold != 0) {
                                    Hero.money += lootTables[chest.lootIndex].gold;
                                    receivedItems .append("\u91d1\u94b1\uff1a").append(lootTables[chest.lootIndex].gold);
                                }
                                showText(receivedItems.toString(), 0, 0, 0, true);
                                chest.opened = true;
                                chest.animState = 1;
                            }
                        }
                    }
                }
                if (isKeyJustPressed(262144)) {
                    gameState = 104;
                    classIndex = 0;
                    menuCursorIndex = 0;
                    this.menuDepth = 0;
                }
                if (isKeyJustPressed(256))
                    showText(currentTaskText(), 0, 0, 0, true);
                if (isKeyJustPressed(524288))
                    gameState = 11111;

                if (isKeyJustPressed(65536) && hasTarget == true)
                    hintsEnabled = !hintsEnabled;
                if (hero.velocityX == 0 && hero.velocityY == 0)
                    hero.animState = 0;
                else
                    hero.animState = 1;
            }
        } else if (hero.state == 1 && hero.target != null) {
                hero.stepToTarget();
        }
    
    

    hero.update();
    updateSprites();
    updateHotspots();
    updateChests();
    resolveHeroCollision();
    hero.postUpdate();
    
    if (hero.posX == hero.prevX && hero.posY == hero.prevY) {
        for (int i = 1; i < activeSprites.size(); i++) {
                    Effect follower = (Effect) activeSprites.elementAt(i);
                    if (follower.id < 3 && follower.followIndex != -1) {
                        follower.velocityX = 0;
                        follower.velocityY = 0;
                        follower.animState = 0;
                    }
                }
    } else {
        for (int i = 1; i < activeSprites.size(); i++) {
                    Effect follower = (Effect) activeSprites.elementAt(i);
                    if (follower.id < 3 && follower.followIndex != -1) {
                        follower.follow(hero, follower.followIndex);
                        follower.animState = 1;
                    }
                } 
            }
            for (int i = 1; i < activeSprites.size(); i++) {
                ((Effect) activeSprites.elementAt(i)).update();
            }

            updateCamera();
            currentMap.update();

            if (hotspotsEnabled) {
                for (int i = 0; i < currentMap.triggers.size() && !((Trigger) currentMap.triggers.elementAt(i)).tryFire(); i++) {}
            }
            interpreter.update();
            if (gameOver) 
                return;
            
            if (hotspotsEnabled) {
                for (int i = 0; i < currentMap.exits.length; i++) {
                    if (rectsOverlap(hero.posX - 6, hero.posY - 4, 12, 8, currentMap.exits[i].posX - 8, currentMap.exits[i].posY - 8, 16, 16)) {
                        setTransition(currentMap.mapIndex(currentMap.exits[i].target), currentMap.exits[i].spawnX, currentMap.exits[i].spawnY, -1);
                    }
                }
            }

        updateShake();
    }

    private void updateChests() {
        for (int i = 0; i < chestSprites.size(); i++) 
            ((SpriteActor) chestSprites.elementAt(i)).update();
    }

    String currentTaskText () {
        String currentTaskStr = "无任务";
        for(int i= 0; i< missions.length; i++) {
            if (missions[i].state == 1)
                currentTaskStr =  new StringBuffer().append("当前任务：|").append(missions[i].description).toString();
        }
        return currentTaskStr;
    }

    private void updateShake() {
        if (shaking) {
            shakeFrame++;

            if (shakeAxis == 0) {
                if (shakeFrame % 2 == 0)
                    shakeY = -(1 + Math.abs(random.nextInt() % 2));
                else
                    shakeY = 1 + Math.abs(random.nextInt() % 2);
            } else if (shakeFrame % 2 == 0) {
                shakeX = -(1 + Math.abs(random.nextInt() % 2));
            } else {
                shakeX = 1 + Math.abs(random.nextInt() % 2);
            }
            
            shakeDuration--;
            if (shakeDuration == 0) {
                shakeX = 0;
                shakeY = 0;
                shakeFrame = 0;
                shaking = false;
            }
        }
    }

    private void paintWorld(Graphics graphics) {
        currentMap.paintBackground(graphics);
        currentMap.paintForeground(graphics);
        // title box at the top of the screen
        if (hotspotsEnabled && hero.centerY() - cameraY > 45) {
            drawBox(graphics, screenWidth / 2 - (font.stringWidth(currentMap.mapName) + 16) / 2, 15, font.stringWidth(currentMap.mapName) + 16, lineHeight + 5);
            graphics.setColor(0xffffff);
            graphics.drawString(currentMap.mapName, screenWidth / 2 - font.stringWidth(currentMap.mapName) / 2, 19, 0);
        }
        if (gameState == 1511) {
            drawImageClipped(graphics, cornerIcon, 0, 0, cornerIcon.getWidth() / 2, cornerIcon.getHeight(), 0, 5, screenHeight - cornerIcon.getHeight() - 5, 0);
        }
        textRenderer.drawText(graphics, "\u5546", screenWidth - textRenderer.glyphWidth - 5,
                screenHeight - textRenderer.glyphHeight - 5, 0);


                if (hintsEnabled == true ) {
                     graphics .drawString("免战", screenWidth >> 1,
                                screenHeight - font.getHeight(), Graphics.HCENTER | Graphics.TOP);
                }
                
        if (fadeIn) 
            for (int i =0; i < 4; i++) {
                for (int j=0; j < 4; j++) {
                        graphics.drawRGB(pixelBuffer, 0, 80, 80 * i, 60 *j, 80, 60, true);

                }
            }
            
         if (transitioning) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(backImage, 0, 0, 0);
        }
        if (blackScreen) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xffffff);
        }
        if (!transitioning) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, scrollOffset);
            graphics.fillRect(0, screenHeight - scrollOffset, screenWidth, screenHeight);
        }
        if (dialogOpen)
            drawDialog(graphics);
    }

    private void loadMusic(int musicId) {
        currentMusic = musicId;
        if (musicPlayer != null)
            return;
        try {
            musicStream = null;
            musicStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(musicId).append(".mid").toString());
            musicPlayer = Manager.createPlayer(musicStream, "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            musicPlayer.setLoopCount(-1);
            musicPlayer.setMediaTime(0L);
            musicStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pauseMusic() {
        try {
            if (musicPlayer != null) {
                if (musicPlayer.getState() == Player.STARTED) {
                    musicPlayer.stop();
                    musicPlaying = false;
                }
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    private void releaseMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    private void startMusic() {
        try {
            if (musicPlayer == null) return;

            switch (musicPlayer.getState()) {
                case Player.UNREALIZED:
                    musicPlayer.prefetch();
                    musicPlayer.realize();
                    musicPlayer.start();
                    break;
                case Player.REALIZED:
                    musicPlayer.prefetch();
                    musicPlayer.start();
                    break;
                case Player.PREFETCHED:
                    musicPlayer.start();
                    break;
                default:
                    break;
            }

            musicPlaying = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void switchMusic(int musicId) {
        pauseMusic();
        releaseMusic();
        loadMusic(musicId);
        pauseMusic();
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        int dx = Math.abs(x1 + w1 / 2 - (x2 + w2 / 2));
        int dy = Math.abs(y1 + h1 / 2 - (y2 + h2 / 2));
        if (dx <= (w1 + w2) / 2 && dy <= (h1 + h2) / 2)
            return true;
        else
            return false;
    }

    protected void hideNotify() {
        
        if (gameState != 48) 
            previousScreen = gameState;
            
        gameState = 48;
        pauseMusic();
        
    }

    protected void showNotify() {
        
    }

    public void setTransition(int targetMap, int spawnX, int spawnY, int direction) {
        nextSpawnX = spawnX;
        nextSpawnY = spawnY;
        nextDirection = direction;
        gameState = 22;
        this.nextMap = targetMap;
    }
    private int menuState = 0;
    public static HeroDef[] consumableDefs = new HeroDef[1];
    public static MapDef[] equipmentDefs = new MapDef[1];
    public static ItemDef[] itemDefs = new ItemDef[1];
    public static SkillRecord[] skillDefs = new SkillRecord[1];

    public void startScriptedBattle(int unused, String unitsCsv, String bossFlag) {
        this.battleUnitsCsv = unitsCsv;
        this.bossFlag = bossFlag;
        this.scriptedBattle = true;
        this.setScene(3, 2, 50);
    }

    public static BaseSprite getHero() {
        return hero;
    }

    public static void loadSpeakers() {
        try {
            DataInputStream dataInputStream = Utils.openStream("/" + ResourceNames.textsFile + ".bin");
            dataInputStream.readUTF();
            int n = dataInputStream.readInt();
            speakers = new Zone[n];
            for (int i = 0; i < speakers.length; ++i) {
                GameCanvas.speakers[i] = new Zone(dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readUTF());
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
            ErrorLogger.logException(exception);
        }
    }

    public static void loadSkills() {
        try {
            DataInputStream dataInputStream = Utils.openStream("/" + ResourceNames.skillsFile + ".bin");
            dataInputStream.readUTF();
            int n = dataInputStream.readInt();
            skillTable = new SkillDef[n];
            for (int i = 0; i < skillTable.length; ++i) {
                GameCanvas.skillTable[i] = new SkillDef(dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readBoolean(), dataInputStream.readBoolean(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readUTF(), dataInputStream.readUTF());
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
            ErrorLogger.logException(exception);
        }
    }

    public static void loadMissions() {
        try {
            DataInputStream dataInputStream = Utils.openStream("/" + ResourceNames.missionsFile + ".bin");
            dataInputStream.readUTF();
            int n = dataInputStream.readInt();
            missions = new DropEntry[n];
            for (int i = 0; i < missions.length; ++i) {
                missions[i] = new DropEntry(dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readUTF(), dataInputStream.readUTF());
                GameCanvas.missions[i].readFrom(dataInputStream);
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
            ErrorLogger.logException(exception);
        }
    }

    public static void loadGameData() {
        try {
            DataInputStream dataInputStream = Utils.openStream("/" + ResourceNames.gameDataFile + ".bin");
            dataInputStream.readUTF();
            int n = dataInputStream.readInt();
            GameCanvas.consumableDefs = new HeroDef[n];
            consumables = new ScriptedEntity[n];
            for (int i = 0; i < GameCanvas.consumableDefs.length; ++i) {
                GameCanvas.consumableDefs[i] = new HeroDef(i, dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt());
                consumables[i] = new ScriptedEntity(i, GameCanvas.consumableDefs[i].name, GameCanvas.consumableDefs[i].description, GameCanvas.consumableDefs[i].level, GameCanvas.consumableDefs[i].maxHp, GameCanvas.consumableDefs[i].maxMp, GameCanvas.consumableDefs[i].attack, 0, GameCanvas.consumableDefs[i].defense);
            }
            n = dataInputStream.readInt();
            equipmentDefs = new MapDef[n];
            equipSets = new Equipment[n];
            for (int i = 0; i < equipmentDefs.length; ++i) {
                GameCanvas.equipmentDefs[i] = new MapDef(i);
                GameCanvas.equipmentDefs[i].readFrom(dataInputStream);
                equipSets[i] = new Equipment(i, GameCanvas.equipmentDefs[i].name, GameCanvas.equipmentDefs[i].label, GameCanvas.equipmentDefs[i].level, GameCanvas.equipmentDefs[i].description, GameCanvas.equipmentDefs[i].cost, GameCanvas.equipmentDefs[i].values[0], GameCanvas.equipmentDefs[i].values[1], GameCanvas.equipmentDefs[i].values[2], GameCanvas.equipmentDefs[i].values[3], GameCanvas.equipmentDefs[i].values[9], GameCanvas.equipmentDefs[i].values[13]);
            }
            n = dataInputStream.readInt();
            itemDefs = new ItemDef[n];
            for (int i = 0; i < itemDefs.length; ++i) {
                itemDefs[i] = new ItemDef(i, dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readInt());
            }
            n = dataInputStream.readInt();
            skillDefs = new SkillRecord[n];
            for (int i = 0; i < skillDefs.length; ++i) {
                skillDefs[i] = new SkillRecord(i, dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt());
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
            ErrorLogger.logException(exception);
        }
    }

    public static void loadLootTables() {
        try {
            DataInputStream dataInputStream = Utils.openStream("/" + ResourceNames.lootTablesFile + ".bin");
            dataInputStream.readUTF();
            lootTables = new LootTable[dataInputStream.readInt()];
            for (int i = 0; i < lootTables.length; ++i) {
                GameCanvas.lootTables[i] = new LootTable();
                GameCanvas.lootTables[i].readFrom(dataInputStream);
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
            ErrorLogger.logException(exception);
        }
    }

    public static UnitRecord loadUnitRecord(int index) {
        UnitRecord unitRecord = null;
        try {
            DataInputStream dataInputStream = Utils.openStream("/" + ResourceNames.unitRecordsFile + ".bin");
            dataInputStream.readUTF();
            if (index >= dataInputStream.readInt()) {
                return null;
            }
            // skip the records before the wanted one
            for (int i = 0; i < index; ++i) {
                UnitRecord.skipRecord(dataInputStream);
            }
            unitRecord = new UnitRecord(index);
            unitRecord.readFrom(dataInputStream);
            dataInputStream.close();
        }
        catch (Exception exception) {
            ErrorLogger.logException(exception);
        }
        return unitRecord;
    }

    public static StatBlock loadPlayer(int heroClass, int level, boolean bl) {
        StatBlock statBlock = null;
        --level;
        try {
            int n3;
            DataInputStream dataInputStream = Utils.openStream("/player" + heroClass + ".bin");
            dataInputStream.readUTF();
            String label = dataInputStream.readUTF();
            String title = dataInputStream.readUTF();
            if (level > (n3 = dataInputStream.readShort()) - 1) {
                level = n3 - 1;
            }
            // skip the records before the wanted one
            for (n3 = 0; n3 < level; ++n3) {
                StatBlock.skipRecord(dataInputStream);
            }
            statBlock = new StatBlock();
            statBlock.label = label;
            statBlock.title = title;
            statBlock.readRecord(dataInputStream);
            dataInputStream.close();
        }
        catch (IOException iOException) {
            ErrorLogger.logException(iOException);
        }
        return statBlock;
    }

    public static Effect findSpriteById(int id) {
        for (int i = 0; i < allEntities.size(); ++i) {
            BaseSprite baseSprite = (BaseSprite)allEntities.elementAt(i);
            if (baseSprite.id != id) continue;
            return (Effect)baseSprite;
        }
        return null;
    }

    public boolean hasBossActive() {
        for (int i = 0; i < activeSprites.size(); ++i) {
            Effect enemy = (Effect)activeSprites.elementAt(i);
            if (enemy.type != 12) continue;
            return true;
        }
        return false;
    }

    public void endBattle() {
        this.battleScreen.release();
        if (this.battleScreen.gameOverPending) {
            this.releaseResources();
            this.gameState = 2000;
            this.switchMusic(0);
            if (musicOn) {
                this.startMusic();
            }
        } else {
            this.gameState = 1511;
            for (int i = 0; i < heroes.length; ++i) {
                if (heroes[i].currentHp != 0) continue;
                heroes[i].currentHp = 1;
            }
            this.playMapMusic();
            if (musicOn) {
                this.startMusic();
            }
        }
    }

    public void showImage(String name) {
        transitioning = true;
        try {
            this.backImage = Image.createImage("/" + name + ".png");
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
    }

    public void setBlackScreen(boolean on) {
        blackScreen = on;
    }

    public void setViewport(int[] viewport) {
        this.fullRect = viewport;
        this.scrollUp = viewport[1] <= this.fullViewport[1];
        this.scrollOffset = this.fullViewport[1];
        this.scrolling = true;
    }

    public void showText(String text, int kind, int confirmCode, int cancelCode, boolean modal) {
        if (modal) {
            this.dialogShown = true;
            GameCanvas.clearKeyState();
            this.confirmCode = confirmCode;
            this.cancelCode = cancelCode;
            this.messageKind = kind;
            this.layoutDialog(text, screenWidth - 120);
        } else {
            this.flashing = true;
            this.flashDuration = 20;
            this.messageKind = kind;
            this.layoutDialog(text, screenWidth - 120);
        }
    }

    public static void resetEntities() {
        for (int i = 1; i < allEntities.size(); ++i) {
            ((Effect)allEntities.elementAt(i)).release();
        }
        activeSprites.removeAllElements();
        allEntities.removeAllElements();
        activeSprites.addElement(hero);
        allEntities.addElement(hero);
    }

    public boolean hasScriptSprites() {
        return scriptSprites.size() != 0;
    }

    public void startShake(int duration, int axis) {
        shaking = true;
        this.shakeDuration = duration;
        this.shakeAxis = axis;
    }

    public void fade(boolean shown, int tint) {
        this.fadeIn = shown;
        // fill the overlay with translucent yellow (0) or translucent black (otherwise)
        if (tint == 0) {
            for (int i = 0; i < pixelBuffer.length; ++i) {
                GameCanvas.pixelBuffer[i] = 1728052992;
            }
        } else {
            for (int i = 0; i < pixelBuffer.length; ++i) {
                GameCanvas.pixelBuffer[i] = -2013265920;
            }
        }
    }

    public void openShop(int shopKind, int[] allowedTypes) {
        this.gameState = 49;
        this.shopKind = shopKind;
        this.allowedTypes = allowedTypes;
        this.shopCursor = 0;
        this.shopOption = 0;
        this.shopScroll = 0;
    }

    /** 准备下一个场景：过场的计数从头开始 */
    private void prepareScene() {
        wipeLevel = 10;
        wipeLevelOut = 10;
        wipeLevelIn = 10;
    }

    /** 回到标题后清除本局的金钱、装备、宝箱和选单位置，新游戏从头开始 */
    private void resetProgress() {
        Hero.money = 0;
        equipped = new Equipment[3][5];
        loadLootTables();
        menuDepth = 0;
        menuCursorIndex = 0;
        mainSelected = 0;
    }

    /** 过场开始时主角和队友都停下 */
    private void resetHeroSpeedAll() {
        for (int i = 0; i < activeSprites.size(); i++) {
            Effect sprite = (Effect) activeSprites.elementAt(i);
            sprite.velocityX = 0;
            sprite.velocityY = 0;
        }
    }

    /** 对话文字从头逐字显示 */
    private void prepareTextBox() {
        charsShown = 0;
    }

    /** 装备栏：显示当前选中部位的装备 */
    private void showSlotInfo() {
        String s = "\u65e0\u88c5\u5907";
        if (equipped[classIndex][slotCursor] != null) {
            s = equipped[classIndex][slotCursor].name;
        }
        wrapText(s, infoBounds[2]);
    }

    /** 道具栏：物品变动后刷新列表、光标和说明 */
    private void showListItem() {
        if (itemTab == 0) {
            currentList = inventory.equipmentList;
        } else {
            currentList = inventory.items;
        }
        if (listCursor > currentList.size() - 1) {
            listCursor = currentList.size() - 1;
        }
        if (listCursor < 0) {
            listCursor = 0;
        }
        if (itemScroll > listCursor) {
            itemScroll = listCursor;
        }
        String s = "\u65e0\u5c5e\u6027";
        if (currentList.size() > 0) {
            selectedStack = (ItemStack) currentList.elementAt(listCursor);
            s = new StringBuffer().append(selectedStack.item.name)
                    .append("\u3002\u6570\u91cf\uff1a")
                    .append(selectedStack.count).toString();
        } else {
            menuDepth = 1;
        }
        wrapText(s, infoBounds[2]);
    }

    /** 装备栏：五个部位，更换/卸下/返回，更换时列出背包里合用的装备 */
    private void handleEquipmentInput() {
        if (choosingEquipment) {
            if (isKeyJustPressed(2048) && equipListCursor > 0) {
                equipListCursor--;
                if (equipListCursor < equipListScroll) {
                    equipListScroll = equipListCursor;
                }
            }
            if (isKeyJustPressed(4096) && equipListCursor < currentList.size() - 1) {
                equipListCursor++;
                if (equipListCursor > equipListScroll + equipListRows - 1) {
                    equipListScroll++;
                }
            }
            if (isKeyJustPressed(32768) && currentList.size() > 0) {
                Equipment equipment = (Equipment) ((ItemStack) currentList.elementAt(equipListCursor)).item;
                inventory.remove(equipment);
                if (equipped[classIndex][slotCursor] != null) {
                    inventory.add(equipped[classIndex][slotCursor]);
                }
                equipped[classIndex][slotCursor] = equipment;
                choosingEquipment = false;
                showText("\u5df2\u88c5\u5907", 0, 0, 0, true);
                showSlotInfo();
            }
            if (isKeyJustPressed(524288)) {
                choosingEquipment = false;
                showSlotInfo();
            }
        } else if (inSlotMenu) {
            if (isKeyJustPressed(2048)) {
                actionIndex = (actionIndex + 2) % 3;
            }
            if (isKeyJustPressed(4096)) {
                actionIndex = (actionIndex + 1) % 3;
            }
            if (isKeyJustPressed(32768)) {
                inSlotMenu = false;
                if (actionIndex == 0) {
                    currentList = new Vector();
                    for (int i = 0; i < inventory.equipmentList.size(); i++) {
                        ItemStack stack = (ItemStack) inventory.equipmentList.elementAt(i);
                        if (stack.item.slot == slotCursor && heroes[classIndex].level >= stack.item.requiredLevel
                                && (stack.item.owner > 2 || stack.item.owner == classIndex)) {
                            currentList.addElement(stack);
                        }
                    }
                    equipListCursor = 0;
                    equipListScroll = 0;
                    choosingEquipment = true;
                    if (currentList.size() > 0) {
                        wrapText(((ItemStack) currentList.elementAt(0)).item.name, infoBounds[2]);
                    }
                } else if (actionIndex == 1 && equipped[classIndex][slotCursor] != null) {
                    inventory.add(equipped[classIndex][slotCursor]);
                    equipped[classIndex][slotCursor] = null;
                    showSlotInfo();
                }
            }
            if (isKeyJustPressed(524288)) {
                inSlotMenu = false;
            }
        } else {
            if (isKeyJustPressed(2048) && slotCursor > 0) {
                slotCursor--;
                showSlotInfo();
            }
            if (isKeyJustPressed(4096) && slotCursor < slotPositions.length - 1) {
                slotCursor++;
                showSlotInfo();
            }
            if (isKeyJustPressed(32768)) {
                inSlotMenu = true;
                actionIndex = 0;
            }
            if (isKeyJustPressed(524288)) {
                menuDepth = 0;
            }
        }
    }

    /** 游戏选单：右侧选项卡，左侧为当前选项卡的内容 */
    private void drawMenuWindow(Graphics graphics, int x, int y, int width, int height, int tab) {
        graphics.drawImage(background, x, y, 0);
        drawTabs(graphics, x, y, headerBounds, 0);
        switch (tab) {
            case 0:
                drawStatScreen(graphics, x, y);
                break;
            case 1:
                drawEquipmentScreen(graphics, x, y);
                break;
            case 2:
                drawInventoryScreen(graphics, x, y);
                break;
            case 3: {
                drawPanel(graphics, x, y, listPanelBounds);
                Vector skills = classSkills[classIndex][0];
                for (int i = 0; i < skillSlotPositions.length && i < skills.size(); i++) {
                    SkillInfo skill = (SkillInfo) skills.elementAt(i);
                    drawSelectableBar(graphics, x + skillSlotPositions[i][0] - 15, y + skillSlotPositions[i][1] + 6, skillButtonSize[0], skillButtonSize[1], i == skillIndex);
                    if (skill.usable) {
                        graphics.setColor(16777215);
                        graphics.drawString(skill.name, x + skillSlotPositions[i][0] - 11, y + skillSlotPositions[i][1] + 6 + (skillButtonSize[1] - font.getHeight()) / 2 + 2, 0);
                        drawNumber(graphics, x + skillSlotPositions[i][0] + 50, y + skillSlotPositions[i][1] + 12, skill.manaCost, -1);
                    }
                }
                drawPanelAt(graphics, x, y, infoBounds);
                drawScrollingList(graphics, infoLines, infoBounds[2], infoBounds[3] - 5, x + infoBounds[0] + 3, y + infoBounds[1] + 3);
                break;
            }
            case 4:
                drawPanel(graphics, x, y, optionsBounds);
                if (helpOpen) {
                    graphics.setClip(x + helpBounds[0], y + helpBounds[1], helpBounds[2], helpBounds[3]);
                    graphics.setColor(0xfef473);
                    for (int i = 0; i < pageLines.size(); i++) {
                        graphics.drawString((String) pageLines.elementAt(i), x + helpBounds[0] + 10, y + helpScrollY + i * lineHeight, 0);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    break;
                }
                for (int i = 0; i < mainMenuLabels.length; i++) {
                    drawSelectableBar(graphics, x + mainMenuPositions[i][0], y + mainMenuPositions[i][1], mainButtonSize[0], mainButtonSize[1], i == mainSelected);
                    graphics.setColor(16777215);
                    graphics.drawString(mainMenuLabels[i], x + mainMenuPositions[i][0] + (mainButtonSize[0] - font.stringWidth(mainMenuLabels[i])) / 2, y + mainMenuPositions[i][1] + (mainButtonSize[1] - font.getHeight()) / 2 + 2, 0);
                }
                if (soundMenuOpen) {
                    int menuX = x + mainMenuPositions[1][0] + 30;
                    int menuY = y + mainMenuPositions[1][1] + 10;
                    drawBox(graphics, menuX, menuY, 44, 48);
                    for (int i = 0; i < popupLabels.length; i++) {
                        graphics.drawImage(buttonImages[popupSelected == i ? 2 : 0], menuX + 2, menuY + 2 + i * 22, 0);
                        textRenderer.drawText(graphics, popupLabels[i], menuX + 2 + 6, menuY + 2 + i * 22 + 4, 0);
                    }
                }
                break;
            case 5:
                drawPanel(graphics, x, y, archivePanelBounds);
                for (int i = 0; i < storageButtons.length; i++) {
                    graphics.drawImage(buttonImages[archiveTab == i ? (menuDepth == 1 ? 2 : 1) : 0], x + storageButtons[i][0], y + storageButtons[i][1], 0);
                    textRenderer.drawText(graphics, storageLabels[i], x + storageButtons[i][0] + 6, y + storageButtons[i][1] + 4, 0);
                }
                drawPanel(graphics, x, y, archiveListBounds);
                for (int i = 0; i < archiveSlots.length; i++) {
                    drawButton(graphics, x + archiveSlots[i][0], y + archiveSlots[i][1], archiveSlotSize[0], archiveSlotSize[1], menuDepth == 2 && i == archiveIndex);
                    graphics.setColor(16777215);
                    graphics.setClip(x + archiveSlots[i][0] + 2, y + archiveSlots[i][1], archiveSlotSize[0] - 4, archiveSlotSize[1]);
                    String label = archiveFlags[i] ? archiveNames[i] : "\u65e0\u5b58\u6863";
                    int scroll = (menuDepth == 2 && i == archiveIndex) ? archiveScrollX : 0;
                    graphics.drawString(label, x + archiveSlots[i][0] + 4 - scroll, y + archiveSlots[i][1] + (archiveSlotSize[1] - font.getHeight()) / 2 + 2, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                if (archivePromptOpen) {
                    drawPromptBox(graphics);
                }
                break;
        }
    }

    /** 商店：购买/出售/取消，列表、说明和数量 */
    private void drawShop(Graphics graphics, int x, int y, int width, int height, int mode) {
        paintWorld(graphics);
        graphics.drawImage(background, x, y, 0);
        if (inMenu) {
            drawPanel(graphics, x, y, tabBounds);
            for (int i = 0; i < menuOptions.length; i++) {
                drawButton(graphics, x + tabButtonPositions[i][0], y + tabButtonPositions[i][1], mainButtonSize[0], mainButtonSize[1], i == shopOption);
                graphics.setColor(16777215);
                graphics.drawString(menuOptions[i], x + tabButtonPositions[i][0] + (mainButtonSize[0] - font.stringWidth(menuOptions[i])) / 2, y + tabButtonPositions[i][1] + (mainButtonSize[1] - font.getHeight()) / 2 + 2, 0);
            }
        } else {
            drawPanel(graphics, x, y, shopListBounds);
            for (int i = 0; i < itemLimit && i + shopScroll < currentList.size(); i++) {
                Object entry = currentList.elementAt(i + shopScroll);
                String label = entry instanceof ItemStack ? ((ItemStack) entry).item.name + "x" + ((ItemStack) entry).count : ((Item) entry).name;
                drawButton(graphics, x + listRowPositions[i][0], y + listRowPositions[i][1], rowSize[0], rowSize[1], i + shopScroll == shopCursor);
                graphics.setColor(16777215);
                graphics.drawString(label, x + listRowPositions[i][0] + 4, y + listRowPositions[i][1] + (rowSize[1] - font.getHeight()) / 2 + 2, 0);
            }
            drawScrollBar(graphics, x + shopScrollBarBounds[0], y + shopScrollBarBounds[1], shopScrollBarBounds[2], shopScrollBarBounds[3], shopCursor, currentList.size() > itemLimit ? currentList.size() : itemLimit, itemLimit, shopScroll);
            drawPanelAt(graphics, x, y, sidePanelBounds);
            drawScrollingList(graphics, infoLines, sidePanelBounds[2], sidePanelBounds[3] - 5, x + sidePanelBounds[0] + 3, y + sidePanelBounds[1] + 3);
            if (inSubmenu) {
                drawPromptBox(graphics);
            }
        }
        graphics.setColor(16777215);
        graphics.drawString("\u91d1\u94b1\uff1a" + Hero.money, x + 10, y + height - lineHeight - 4, 0);
        graphics.drawString("确定", 5, screenHeight - lineHeight, 0);
        graphics.drawString("返回", screenWidth - cjkCharWidth * 2 - 5, screenHeight - lineHeight, 0);
    }

    /** 选单里的确认框 (layoutDialog 排好的文字) */
    private void drawPromptBox(Graphics graphics) {
        drawRoundPanel(graphics, boxX, boxY, boxWidth, boxHeight);
        graphics.setColor(0xffffff);
        for (int i = 0; i < dialogLines.size(); i++) {
            graphics.drawString((String) dialogLines.elementAt(i), boxX + 8, boxY + 6 + i * font.getHeight(), 0);
        }
    }
}
