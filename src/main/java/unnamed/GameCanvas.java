package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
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
    public static long frameCounter;
    public boolean finished = false;
    private boolean running = true;

    /** 屏幕宽度 */
    public static int screenWidth = 320;
    /** 屏幕高度 */
    public static int screenHeight = 240;

    /** 全局字体 */
    public static final Font font = Font.getFont(0, 0, 8);
    /** 行高 */
    public static final int lineHeight = instance.font.getHeight() + 2;
    /** 中文字符宽度 */
    public static final int cjkCharWidth = instance.font.stringWidth("田");
    /** 帧率设置 */
    public static int frameRate = 10;
    /** 帧延迟（毫秒） */
    public static int frameDelay = 1000 / instance.frameRate;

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

    /** 游戏状态参数1 */
    public int state2;
    /** 游戏当前场景ID (默认101) */
    public int counter = 101;
    /** 游戏状态参数2，默认为 3 */
    public int stateArg2 = 3;

    public static int battleSkips = 0;
    public static int stageIndex = 0;
    public static int mapIndex = 0;
    public static int unitCount = 0;
    public static int objectCount = 0;
    public static int pickupCount = 0;

    public static boolean confirmPending;
    /** 随机数生成器 */
    static Random random = new Random();
    private int menuCursor = 0;
    private int repeatCount = 0;
    private long lastTime = 0;

    /** 存档槽标志位数组 */
    boolean[] archiveFlags = new boolean[3];
    /** 存档名称数组 */
    String[] archiveNames = new String[3];

    static int transitionSpeed = 70;

    private int startBattle;
    public boolean dialogOpen = false;

    /** 按钮位置/尺寸边界 [x, y, width, height] */
    private int[] buttonBounds = {75, 190, 90, 25};
    /** 主菜单标签 */
    private String[] menuLabels = {"游戏开始", "继续游戏", "音乐", "帮助", "游戏相关", "退出游戏"};
    private boolean paused = false;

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
    public int colorA = 0xFFFFFF;
    public int sceneId = 0;
    public int sceneTimer;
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

    private int cursorX = 40;
    private int cursorY = 0;
    private int listTop = screenHeight - cursorY;
    private int scrollPos;
    private int lastIndex;
    private int itemCount;
    private int totalHeight;
    private int overflow;

    private int[] hudBounds = {18, 41, 140, 98};
    private int[][] menuPositions = {{28, 49}, {28, 77}, {28, 105}};
    private int textScrollX;

    private int[] dialogBounds = {60, 45, screenWidth - 120, 90};
    private int charsPerTick = 3;
    private int[] panelBounds = {20, 80, screenWidth - 40, screenHeight - 160};
    private int creditScroll;
    private boolean listMode = false;

    /** 商店选项标签 */
    private String[] shopLabels = {"购买金钱经验", "购买终极装备", "开启战斗免疫", "购买秒杀道具"};
    private int menuIndex = 0;
    Dialog dialog;
    int tempU = 0;
    boolean confirmOpen = false;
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
    public int itemIndex = 0;

    private boolean archiveConfirming = false;

    private boolean dirty = false;

    private boolean fading = false;

    public boolean gameOver = false;
    boolean inStoreMode = false;
    boolean inMenu = true;
    public int menuIndex2 = 0;
    int[] tabBounds = {38, 41, 100, 98};
    int[][] tabButtonPositions = {{46, 49}, {46, 77}, {46, 105}};
    /** 商店选项的标签 (购买/出售/取消) */
    String[] menuOptions = {"购买", "出售", "取消"};
    public int mapId = 1;
    public int[] allowedTypes;

    private int[] panelBounds2 = {10, 16, 155, 90};
    private int[][] listRowPositions = {{20, 21}, {20, 49}, {20, 77}};
    private int[] rowSize = {120, 24};
    private int[] scrollBarBounds2 = {149, 21, 6, 79};
    private int[] sidePanelBounds = {9, 116, 159, 59};
    public int scrollOffset2 = 0;
    private int itemLimit = 3;
    private int countdown = 0;

    private int[] headerBounds = {130, 8, 40, 22};
    private int[] equipPanelBounds = {10, 16, 116, 170};
    private int[] bagPanelBounds = {15, 46, 106, 136};
    private int[][] storageButtons = {{24, 21}, {73, 21}};
    private int[][] archiveSlots = {{18, 60}, {18, 97}, {18, 134}};
    private int[] archiveSlotSize = {96, 24};
    private int archiveMode = 0;
    private int archiveIndex = 0;

    /** 存储/读取标签 */
    private String[] storageLabels = {"存储", "读取"};
    private int archiveScrollX;
    private int[][] mainMenuPositions = {{25, 45}, {25, 79}, {25, 113}};
    private int[] mainButtonSize = {84, 24};
    private int mainSelected = 0;

    private String[] mainMenuLabels = {"主选单", "音乐", "帮助"};
    /** 开启/关闭标签 */
    private String[] popupLabels = {"开启", "关闭"};
    private int popupSelected = 0;

    private boolean busy = false;
    private int[] optionsBounds = {10, 10, 116, 184};
    private int[][] itemSlotPositions = {{30, 16}, {30, 47}, {30, 79}, {30, 111}};

    private int[] itemButtonSize = {96, 24};
    private int equipIndex = 0;

    private SkillInfo selectedEntry;
    private int[] panelBounds3 = {10, 16, 116, 120};
    private int[] subPanelBounds = {15, 46, 106, 86};
    private int[][] tabButtonPositions2 = {{24, 21}, {73, 21}};
    private int[][] listRowPositions2 = {{19, 50}, {19, 77}, {19, 104}};
    private int[] listSize = {84, 24};
    private int[] scrollBarBounds = {109, 51, 5, 76};
    /** 装备/药品选项卡标签 */
    private String[] tabLabels = {"装备", "药品"};
    private int itemTab = 0;
    private int listCursor = 0;
    private int itemScroll = 0;
    private int visibleRows = 3;

    private boolean itemDetailOpen = false;
    /** 物品操作菜单的标签 */
    private String[] actionLabels = {"使用", "返回"};
    private int actionCursor = 0;
    private boolean equipOpen = false;
    private int bagCursor = 0;

    private Vector bagItemNames;
    ItemStackEntry selectedEntry2;
    Vector currentList;
    private int[] heroPanelBounds = {10, 16, 19, 120};
    private int[][] slotPositions = {{30, 16}, {30, 41}, {30, 66}, {30, 91}, {30, 116}};
    private int[] slotSize = {72, 24};
    private int[] infoBounds = {9, 141, 158, 59};
    private int battleCursor = 0;
    private int[] menuBounds = {10, 16, 116, 123};
    private int[][] skillRowPositions = {{16, 22}, {16, 50}, {16, 78}, {16, 106}};

    private int[] barBounds = {96, 24};
    private int[] statBounds = {116, 24, 5, 106};
    private int skillCursor = 0;

    private int skillVisibleRows = 4;
    private int skillScroll = 0;
    private int[] goldBounds = {115, 22, 5, 108};
    private boolean inSlotMenu = false;
    /** 装备操作标签 */
    private String[] equipActionLabels = {"更换", "卸下", "返回"};
    private int actionIndex = 0;
    private int[] equipBounds = {10, 16, 55, 97};
    private int[] heroNamePos = {79, 18};
    private int[][] statRowPositions = {{68, 44}, {68, 69}, {68, 94}, {7, 121}, {68, 121}, {7, 146}, {68, 146}, {7, 171}};
    /** 属性名称 */
    private String[] statNames = {"等级", "生命", "法力", "攻击", "暴击", "防御", "躲闪", "经验"};
    private int classIndex = 0;
    /** 游戏菜单选项卡名称 */
    private String[] menuTabNames = {"人物", "装备", "道具", "技能", "系统", "存档"};
    private int[] mainMenuBounds = {112, 90, 96, 24};
    static int[] windowBounds = {72, 16, 176, 208};
    private int menuCursorIndex = 0;
    String pendingText = null;

    Vector messageQueue = new Vector();

    static int[] pixelBuffer = new int[4800];

    private int selectedTab = 0;

    boolean paintLocked = false;

    private int selectedSlot = 0;

    private int totalChars = 0;

    private Vector wrappedLines = new Vector();

    private int lineCount = 0;
    private int pageIndex = 0;

    private int linesPerPage = 2;

    private char[] charBuffer;
    private int charCursor = 0;

    private int textColor = 0xFFFFFF;

    private int boxX;

    private int boxY;

    private int boxWidth;

    private int boxHeight;

    private Vector textLines;

    private char[][] gridChars;

    private int revealCount = 0;

    private boolean showStory = false;

    private int screenMode = 0;

    Vector bagItems = new Vector();
    private int inputDelay = 0;

    private int transitionX = 0;
    private int transitionY;
    private int transitionW;
    private int transitionH;
    static BaseSprite spriteBase;

    public boolean inBattle = false;

    private int flashTimer;
    private int pageSize;
    private int cameraLocked;

    static Vector activeSprites = new Vector();
    static Vector queuedEffects = new Vector();
    static Vector activeEffects = new Vector();

    private Item2 currentItem;

    private boolean menuOpened = false;

    private int quantity = 0;

    private int pendingDirection;
    private boolean confirmed;
    private byte shapeKind;
    public int mapX;
    public int mapY;

    Layer[] sprites = new Layer[2];
    private int keyDelay = 0;
    static boolean shaking = false;
    private int shakeTimer = 0;

    public static Player2 hero;
    public static int[] unitLevels = new int[3];
    public static CharacterClass[] heroes = new CharacterClass[3];
    public static Equipment[][] equipped = new Equipment[3][5];
    public static Vector[][] classItems = new Vector[3][2];

    public static GameData battleState;
    public static Vector spriteList = new Vector();
    Vector deadSprites = new Vector();
    public static Vector activeParticles = new Vector();

    Inventory2 inventory;
    Image[] logoImages;
    int logoCount = 1;
    int frameTicks = 20;
    int frameIndex = 0;
    BattleScreen battleScreen;
    public static PathFinder mapView;
    Image cornerIcon;
    Image joystickImage;
    Image backgroundImage;
    SpriteSet spriteSet;
    SpriteSet backdrop;
    Image backgroundTop;
    Image backgroundBottom;
    static Image digitImage;
    Image background;
    Image[] buttonImages;
    Image itemIcon;
    Image[] barImages;
    Image[] heroIcons;
    static BitmapFont textRenderer;
    Player musicPlayer = null;
    InputStream musicStream = null;
    private int spareInt;
    private boolean musicPlaying;
    /** 存档槽信息是否尚未保存 */
    private boolean settingsDirty = true;
    private int transitionCount = 0;
    private int previousScreen = 0;

    private boolean skipBattle = false;
    private String missionCsv;
    private String hardMode;
    private boolean soundOn = true;

    static Vector allEntities = new Vector();
    public static Hashtable resourceCache = new Hashtable();

    public static boolean hotspotsEnabled = true;
    public static Zone[] zones;

    public ScriptInterpreter interpreter;
    public static EffectEntry[] effectEntries = new EffectEntry[1];
    public static Spawner[] spawners = new Spawner[1];
    public static ShopItem[] shopItems = new ShopItem[1];
    public static Unlock[] unlocks = new Unlock[1];
    public static LootTable[] lootTables;
    public static ItemSet[] cards;
    public static Equipment[] equipSets;
    public static DropEntry[] effects;
    public static SkillDef[] spriteDefs;
    public static Vector eventQueue = new Vector();

    public static boolean debugMode = false;
    public int transitionTimer = 0;
    private Image storyImage;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    /**
     * 设置当前游戏场景状态。
     * @param sceneIndex 游戏场景的新ID (counter)。
     * @param sceneArg 游戏状态参数1。
     * @param sceneArg2 游戏状态参数2。
     */
    public final void setScene(final int sceneIndex, final int sceneArg, final int sceneArg2) {
        this.counter = sceneIndex;
        this.state2 = sceneArg;
        this.stateArg2 = sceneArg2;
        this.prepareScene(); // 准备下一个场景
        System.gc(); // 触发垃圾回收
    }

    /* ------------------------------------------------------------ */
    /* 输入事件处理 (Input Handling)                             */
    /* ------------------------------------------------------------ */
    public static boolean fullSpeed = false;
    public boolean scrolling = false;
    public boolean scrollUp = false;
    public int scrollSpeed = 4;
    public int[] fullViewport = {0, 0, 320, 240};
    public int[] fullRect = {0, 0, 320, 240};
    public int scrollMode = 0;
    private boolean dialogShown = false;
    private boolean flashing = false;
    private int flashDuration = 10;
    private int saveChoice;
    private int exitChoice;
    Vector dialogLines;
    private int phase = 0;
    public int menuFocus;
    public int inputMode;
    public boolean debugDraw;

    /**
     * 按键按下处理。
     * @param keyCode 按下的键码。
     */
    protected final void keyPressed(final int keyCode) {
        final int keyMask = keyMask(keyCode);
        keysPressedPending |= keyMask;
        keysHeld |= keyMask;
    }

    /**
     * 按键释放处理。
     * @param keyCode 释放的键码。
     */
    protected final void keyReleased(final int keyCode) {
        final int keyMask = keyMask(keyCode);
        keysReleasedPending |= keyMask;
        keysHeld &= ~keyMask;
    }

    /** 获取键盘按下状态 */
    public static final boolean isKeyJustPressed(final int keyCode) {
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
        return (keysHeldSnapshot & keyCode) != 0;
    }
    /**
     * 检查是否有任何按键被按住。
     * @return 如果有按键被按住则为 true。
     */
    public static final boolean isAnyKeyHeld() {
        return keysHeld != 0;
    }

    /** 更新按键状态快照并清空本帧的按下/松开记录 */
    private static final void updateKeyStates() {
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
    private void loadSettings(boolean reset) {
        try {
            RecordStore rs = null;
            DataInputStream dis = null;
            ByteArrayInputStream bais = null;
            if(reset){
                RecordStore.deleteRecordStore("wugu");
            }
            rs = RecordStore.openRecordStore("wugu", true);
            boolean isFirst = (rs.getNumRecords() == 0);
            if(!isFirst){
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
    private void saveSettings2() {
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
                int heroState = dis.readInt();
                this.scrollMode = 0;
                hero = new Player2();
                // 坐标对齐到 16 像素格的中心
                hero.setPosition(heroX / 16 * 16 + 8,
                        heroY / 16 * 16 + 8);
                hero.setState(heroState);
                activeSprites.addElement(hero);
                allEntities.addElement(hero);

                battleState = new GameData();
                battleState.init(levelId, hero);
                mapView = new PathFinder(battleState);

                for(int i = 0; i < unitLevels.length; i++)
                {
                    unitLevels[i] = dis.readInt();
                }

                for(int i = 0; i < effects.length; i++)
                {
                    effects[i].count = dis.readInt();
                }

                inventory = new Inventory2();
                int storedCount = dis.readInt();
                for(int i = 0; i < storedCount; i++)
                {
                    int kind = dis.readInt();
                    int index = dis.readInt();
                    if(kind == 0)
                        inventory.addItemSet(cards[index]);
                    else
                    if(kind == 1)
                        inventory.addEquipment(equipSets[index]);
                }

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

                for(int i = 0; i < heroes.length; i++)
                {
                    int classId = dis.readInt();
                    heroes[i] = new CharacterClass();
                    heroes[i].load(i, classId);
                    heroes[i].screenX = dis.readInt();
                    heroes[i].screenY = dis.readInt();
                    heroes[i].experience = dis.readInt();
                    heroes[i].tickCounter = dis.readInt();
                }

                CharacterClass.instanceCount = dis.readInt();
                for(int i = 0; i < classItems[0][0].size(); i++)
                    ((SkillInfo)classItems[0][0].elementAt(i)).usable = dis.readBoolean();

                for(int i = 0; i < lootTables.length; i++)
                    lootTables[i].opened = dis.readBoolean();

            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
