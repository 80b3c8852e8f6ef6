package unnamed;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mee.GameMIDlet;

/**
 * Main game canvas.
 */
public class GameCanvas extends Canvas implements Runnable {

    /** Singleton reference. */
    public static GameCanvas instance;

    /** MIDlet reference. */
    public static GameMIDlet midlet;

    // ── Screen dimensions ────────────────────────────────────────────
    public static int screenWidth  = 320;
    public static int screenHeight = 240;

    // ── Font ─────────────────────────────────────────────────────────
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int lineHeight = font.getHeight() + 2;

    // ── Timing ───────────────────────────────────────────────────────

    public int counter = 101;
    /** Number of game-loop ticks per second. */
    public static int frameRate = 10;
    /** Milliseconds per frame (1000 / {@link #frameRate}). */
    public static int frameDelay  = 1000 / frameRate;
    private long lastTime = 0;
    /** UI state machine variable. */
    public int  state2;
    boolean[] check    = new boolean[3];
    String[]  archname = new String[3];

    // ── Camera ───────────────────────────────────────────────────────

    /** Horizontal camera offset in pixels. */
    public static int cameraX = 0;
    /** Vertical camera offset in pixels. */
    public static int cameraY = 0;
    /** Previous cameraX. */
    public static int prevCameraX = 0;
    /** Previous cameraY. */
    public static int flashCounter = 0;

    /** Shared RNG. */
    static Random random = new Random();

    // ── Dialog / text box ────────────────────────────────────────────

    static int bottomY = 70;
    /** Total characters of dialog text already displayed. */
    private int charsShown;
    /** Whether the dialog box is open. */
    public boolean dialogOpen = false;
    private int pendingCount;
    static String[] dialogTexts = {"主角挂了", "游戏结束"};
    public int colorB = 0x00000000;
    private int[] textBoxBounds = {20, 80, screenWidth - 40, screenHeight - 160};
    private int scrollOffset;
    private boolean going = false;

    // ── Open-state flags ────────────────────────────────────────────
    public boolean hasTarget = false;
    public boolean hintsEnabled = false;

    /** Selected entry in the shop list. */
    public int itemIndex = 0;
    private boolean locked = false;
    boolean inMenu = true;

    // ── Sprite / map ─────────────────────────────────────────────────

    public int mapId = 1;
    public int[] allowedTypes;

    /** Semi-transparent overlay pixels. */
    static int[] pixelAlpha = new int[4800];
    /** Total number of characters in the plot text. */
    private int totalChars = 0;
    private Vector creditLines = new Vector();
    private int lineCount = 0;
    private int pageIndex = 0;
    private Vector plotSegments;
    private char[][] gridChars;
    private boolean hasBackImage = false;
    private int screenMode = 0;
    /** Wrapped lines of the current description text. */
    Vector carriedItems = new Vector();
    /** Whether the moving sprite is travelling to a target. */
    public boolean inBattle = false;

    // ── Entity lists ─────────────────────────────────────────────────

    /** Sprites on the current map, looked up by id. */
    static Vector               activeSprites = new Vector();
    /** Active effects; checked for overlap with the hero. */
    static Vector               activeEffects = new Vector();

    // ── Inventory ───────────────────────────────────────────

    /** Currently selected inventory item. */
    private Item selectedItem;
    private boolean inSubmenu = false;
    private int quantity = 0;
    private boolean confirmed;

    // ── Animation ────────────────────────────────────────────────────
    private byte autoBattle;

    public int mapX;
    public int mapY;

    /** Per-sprite animation objects. */
    AnimationView[] sprites = new AnimationView[2];

    private int keyDelay = 0;

    // ── Player ───────────────────────────────────────────────────────

    /** The controllable hero sprite. */
    public static Hero      hero;

    // ── Party / progression ──────────────────────────────────────────

    /**
     * Party member flags.
     * {@code unitLevels[i] = 1} marks member i as selected.
     */
    public static int[]     unitLevels  = new int[3];

    // ── Map / scene state ────────────────────────────────────────────
    /** Current map. */
    public static GameMap   battleState;

    // ── Economy & inventory ──────────────────────────────────────────
    Inventory  inventory;

    private int drawFlags;

    // ── Scene / hotspot system ─────────────────────────────────────────
    public static boolean hotspotsEnabled = true;
    public static ScriptedEntity[]  heroStats;
    public static Equipment[] equipSets;
    public static DropEntry[]   effects;

    // ── Dialog assets ────────────────────────────────────────────────
    private Image backImage;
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
            plotSegments = null;
            plotSegments = new Vector();
            plotSegments.removeAllElements();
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
            scrollOffset = 0;
            going = false;
            showWrappedText(text, textBoxBounds[2], textBoxBounds[3]);
        }

        // --- 切换状态，填充遮罩数组 ---
        state2 = 1510;
        for (int i = 0; i < pixelAlpha.length; i++) {
            pixelAlpha[i] = 0x88000000; // 半透明黑色背景像素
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
        carriedItems.removeAllElements();
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < text.length(); i++) {
            String current = buffer.toString();
            int textWidth = font.stringWidth(current);

            if (textWidth <= maxWidth - 20 && text.charAt(i) != '|') {
                char c = text.charAt(i);
                buffer.append(c);
            } else {
                // 当前行已填满，保存并开始新行
                carriedItems.addElement(buffer.toString());
                buffer.delete(0, buffer.toString().length());

                if (text.charAt(i) != '|') {
                    char c = text.charAt(i);
                    buffer.append(c);
                }
            }
        }

        // 把缓冲区中剩余的字符作为最后一行存入
        carriedItems.addElement(buffer.toString());
    }


    private int inputDelay     = 0;

    /**
     * 在画布上绘制可循环滚动的列表，使用 lineHeight 作为行间距。
     * 列表会根据 inputDelay 的累积值和列表总高度实现简单的纵向循环滚动。
     *
     * @param g       绘图上下文
     * @param list    要显示的字符串列表
     * @param boxWidth 可显示区域的宽度（用于裁剪）
     * @param boxHeight 可显示区域的高度（用于裁剪和 inputDelay 的重置）
     * @param x       起始绘制 x
     * @param y       起始绘制 y
     */
    private void drawScrollingList(Graphics g, Vector list, int boxWidth, int boxHeight, int x, int y) {
        g.setColor(0xffffff);
        g.setClip(x, y, boxWidth, boxHeight);

        inputDelay += 3;
        int totalHeight = list.size() * lineHeight;
        if (inputDelay > totalHeight) {
            inputDelay = -boxHeight;
        }

        for (int i = 0; i < list.size(); i++) {
            String str = (String) list.elementAt(i);
            // 根据当前的 delay 计算每行的偏移，实现循环滚动效果
            int drawY = y + i * lineHeight - inputDelay;
            g.setColor(0xffffff);
            g.drawString(str, x, drawY, 0);
        }

        // 恢复裁剪区域
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public void startMove(int locationIndex) {
        if (!inBattle) {
            targetIndex = locationIndex;
            Enemy target = null;
            for (int i = 0; i < activeSprites.size(); i++) {
                target = (Enemy) activeSprites.elementAt(i);
                if (target.id == locationIndex) {
                    break;
                }
            }

            int moveX = target.tileX;
            int moveY = target.tileY;
            inBattle = true;
            if (locationIndex != 0) {
                movingSprite = new BaseSprite();
                movingSprite.setPosition(hero.tileX, hero.tileY);
            }
            flashTimer = moveX;
            pageSize = moveY;

            movingSprite.velocityY = (pageSize * 1000 - movingSprite.pixelY) / 20;
            movingSprite.velocityX = (flashTimer * 1000 - movingSprite.pixelX) / 20;
        }
    }

    /** Moving sprite (entity traveling between map locations). */
    private BaseSprite movingSprite;
    /** 选中后正在移动的目标地点索引 */
    private int targetIndex;
    /** Target destination X. */
    private int flashTimer;
    /** Target destination Y. */
    private int pageSize;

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
    public void updateMove() {
        // ── 1. 计算当前帧的速度向量（使用像素位置差值逐帧逼近目标）────────
        movingSprite.velocityY = (pageSize * 1000 - movingSprite.pixelY) / 20;
        movingSprite.velocityX = (flashTimer * 1000 - movingSprite.pixelX) / 20;

        // ── 2. 累加速度到像素坐标 ────────────────────────────
        movingSprite.pixelX += movingSprite.velocityX;
        movingSprite.pixelY += movingSprite.velocityY;

        // ── 3. 像素坐标换算为实体坐标 ────────────────────────
        movingSprite.tileX = movingSprite.pixelX / 1000;
        movingSprite.tileY = movingSprite.pixelY / 1000;

        // ── 4. 到达目标判定：目标点 ±16 的矩形区域内视为到达───────────
        if (movingSprite.tileX > flashTimer - 16 && movingSprite.tileX < flashTimer + 16
                && movingSprite.tileY > pageSize - 16 && movingSprite.tileY < pageSize + 16) {
            inBattle = false;
            // 吸附到目标位置
            movingSprite.tileX = flashTimer;
            movingSprite.tileY = pageSize;
        }
        // ── 5. 地图水平方向滚动：跟随移动实体调整摄像头 ──────────────────
        if (GameMap.columns * GameMap.tileWidth > screenWidth) {
            // 实体在屏幕左半部且向左移动 → 摄像头向左滚动
            if (movingSprite.getScreenX() - cameraX < screenWidth / 2 && movingSprite.velocityX < 0) {
                prevCameraX = cameraX;
                cameraX += (movingSprite.velocityX / 1000);
                flashCounter = cameraY;
                if (cameraX <= 0) {
                    cameraX = 0;
                }
                battleState.updateView();
            }
            // 实体在屏幕右半部且向右移动 → 摄像头向右滚动
            if (movingSprite.getScreenX() - cameraX > screenWidth / 2 && movingSprite.velocityX > 0) {
                prevCameraX = cameraX;
                cameraX += (movingSprite.velocityX / 1000);
                flashCounter = cameraY;
                if (cameraX >= GameMap.columns * GameMap.tileWidth - screenWidth) {
                    cameraX = GameMap.columns * GameMap.tileWidth - screenWidth;
                }
                battleState.updateView();
            }
        }

        // ── 6. 地图垂直方向滚动：同理跟随移动实体 ─────────────────────
        if (GameMap.rows * GameMap.tileHeight > screenHeight) {
            // 实体在屏幕上部且向上移动 → 摄像头向上滚动
            if (movingSprite.getScreenY() - cameraY < screenHeight / 2 && movingSprite.velocityY < 0) {
                flashCounter = cameraY;
                cameraY += (movingSprite.velocityY / 1000);
                prevCameraX = cameraX;
                if (cameraY <= 0) {
                    cameraY = 0;
                }
                battleState.updateView();
            }
            // 实体在屏幕下部且向下移动 → 摄像头向下滚动
            if (movingSprite.getScreenY() - cameraY > screenHeight / 2 && movingSprite.velocityY > 0) {
                flashCounter = cameraY;
                cameraY += (movingSprite.velocityY / 1000);
                prevCameraX = cameraX;
                if (cameraY >= GameMap.rows * GameMap.tileHeight - screenHeight) {
                    cameraY = GameMap.rows * GameMap.tileHeight - screenHeight;
                }
                battleState.updateView();
            }
        }
    }

    public void handleInput2() {

        if (inMenu) {

            if (isKeyJustPressed(2048)) {
                menuIndex2--;
                if (menuIndex2 < 0) {
                    menuIndex2 = 2;
                }
            }
            if (isKeyJustPressed(4096)) {
                menuIndex2++;
                if (menuIndex2 > 2) {
                    menuIndex2 = 0;
                }
            }


            if (isKeyJustPressed(32768)) {
                switch (menuIndex2) {
                    case 0:
                        if (mapId == 0) {
                            currentList = listItems(0);
                        } else {
                            currentList = listItems(1);
                        }
                        quantity = 1;
                        selectedItem = (Item)currentList.elementAt(itemIndex);
                        wrapText(selectedItem.name + "，价格：" + selectedItem.price, sidePanelBounds[2]);
                        inMenu = false;
                        break;
                    case 1:
                        if (mapId == 0) {
                            currentList = inventory.carriedItems;
                        } else {
                            currentList = inventory.storedItems;
                        }
                        quantity = 1;
                        if(currentList.size() > 0) {
                            selectedItem = ((ItemStackEntry)(currentList.elementAt(itemIndex))).item;
                            wrapText(selectedItem.name + "，售价：" + (selectedItem.price / 4), sidePanelBounds[2]);
                        } else {
                            wrapText("无说明", sidePanelBounds[2]);
                        }

                        inMenu = false;
                        break;
                    case 2:
                        inMenu = true;
                        state2 = 1511;
                        break;
                }

                confirmed = false;
                inputDelay = 0;
            }
        } else {
            if (menuIndex2 == 0) {
                if (inSubmenu) {
                    if (isKeyJustPressed(8192) ||isKeyJustPressed(32) ) {
                        inputDelay = 0;
                        if (quantity > 1) {
                            System.out.println("UPUPUPUPUP");
                            quantity--;
                        }
                        showCostHint("需要金钱" + (selectedItem.price * quantity), screenWidth - 50);
                    }
                    if (isKeyJustPressed(16384) ||isKeyJustPressed(128) ) {
                        inputDelay = 0;
                        if (quantity < 99) {
                            System.out.println("DOWNDOWNDOWN");
                            quantity++;
                        }
                        showCostHint("需要金钱" + (selectedItem.price * quantity), screenWidth - 50);
                    }
                    if (isKeyJustPressed(262144)) {
                        if (PlayerData.money >= selectedItem.price * quantity) {
                            PlayerData.money -= selectedItem.price * quantity;
                            for (int i = 0; i < quantity; i ++) {
                                inventory.addItem(selectedItem);
                            }
                        } else {
                            showNotice("钱不够", 0, 0, 0, true);
                        }

                        quantity = 1;
                        inSubmenu = false;
                    }
                    if (isKeyJustPressed(524288)) {
                        inputDelay = 0;
                        quantity = 1;
                        inSubmenu = false;
                    }
                } else {
                    if (isKeyJustPressed(2048)) {
                        inputDelay = 0;
                        if (itemIndex > 0) {
                            itemIndex--;
                        }
                        selectedItem = (Item)currentList.elementAt(itemIndex);
                        wrapText(selectedItem.name + "，价格：" + selectedItem.price, sidePanelBounds[2]);

                        if (itemIndex <= currentList.size() - 1 - 2) {
                            if (scrollOffset2 > 0) {
                                scrollOffset2--;
                            }
                        }
                    }
                    if (isKeyJustPressed(4096)) {
                        inputDelay = 0;
                        if (itemIndex < currentList.size() - 1) {
                            itemIndex++;
                        }
                        selectedItem = (Item)currentList.elementAt(itemIndex);
                        wrapText(selectedItem.name + "，价格：" + selectedItem.price, sidePanelBounds[2]);

                        if (itemIndex >= 2) {
                            if (scrollOffset2 < currentList.size() - 3) {
                                scrollOffset2++;
                            }
                        }
                    }

                    if (isKeyJustPressed(32768)) {
                        inSubmenu = true;
                        showCostHint("需要金钱" + (selectedItem.price * quantity), screenWidth - 50);
                    }
                    if (isKeyJustPressed(524288)) {
                        inputDelay = 0;
                        state2 = 1511;
                        inMenu = true;
                    }
                }
            } else {
                if (inSubmenu) {
                    if (isKeyJustPressed(8192) ||isKeyJustPressed(32) ) {
                        inputDelay = 0;
                        if (quantity > 1) {
                            System.out.println("UPUPUPUPUP");
                            quantity--;
                        }
                        showCostHint("获得金钱" + ((selectedItem.price / 4) * quantity), screenWidth - 50);
                    }
                    if (isKeyJustPressed(16384) ||isKeyJustPressed(128) ) {
                        inputDelay = 0;
                        if (quantity < ((ItemStackEntry)(currentList.elementAt(itemIndex))).count) {
                            System.out.println("DOWNDOWNDOWN");
                            quantity++;
                        }
                        showCostHint("获得金钱" + ((selectedItem.price / 4) * quantity), screenWidth - 50);
                    }
                    if (isKeyJustPressed(262144)) {
                        for (int i = 0; i < quantity; i ++) {
                            inventory.removeItem(selectedItem);
                        }
                        PlayerData.money += (selectedItem.price / 4) * quantity;

                        if (itemIndex > currentList.size() - 1) {
                            itemIndex --;
                        }
                        if (itemIndex < 0) {
                            itemIndex = 0;
                        }
                        if (scrollOffset2 > currentList.size() - 3 && scrollOffset2 > 0) {
                            scrollOffset2--;
                        }
                        String str = "无属性";
                        if(currentList.size() > 0) {
                            selectedItem = ((ItemStackEntry)(currentList.elementAt(itemIndex))).item;
                            str = selectedItem.name + "，售价：" + (selectedItem.price / 4);
                        }

                        wrapText(str, sidePanelBounds[2]);

                        quantity = 1;
                        inSubmenu = false;
                    }
                    if (isKeyJustPressed(524288)) {
                        inputDelay = 0;
                        quantity = 1;
                        inSubmenu = false;
                    }
                } else {
                    if (isKeyJustPressed(2048)) {
                        inputDelay = 0;
                        if (itemIndex > 0) {
                            itemIndex--;
                        }


                        if(currentList.size() > 0) {
                            selectedItem = ((ItemStackEntry)(currentList.elementAt(itemIndex))).item;
                            wrapText(selectedItem.name + "，售价：" + (selectedItem.price / 4), sidePanelBounds[2]);
                        }

                        if (itemIndex <= currentList.size() - 1 - 2) {
                            if (scrollOffset2 > 0) {
                                scrollOffset2--;
                            }
                        }
                    }
                    if (isKeyJustPressed(4096)) {
                        inputDelay = 0;
                        if (itemIndex < currentList.size() - 1) {
                            itemIndex++;
                        }

                        if(currentList.size() > 0) {
                            selectedItem = ((ItemStackEntry)(currentList.elementAt(itemIndex))).item;
                            wrapText(selectedItem.name + "，售价：" + (selectedItem.price / 4), sidePanelBounds[2]);
                        }

                        if (itemIndex >= 2) {
                            if (scrollOffset2 < currentList.size() - 3) {
                                scrollOffset2++;
                            }
                        }
                    }

                    if (isKeyJustPressed(32768)) {
                        if (currentList.size() > 0) {
                            inSubmenu = true;
                            showCostHint("获得金钱" + ((selectedItem.price * quantity) / 4), screenWidth - 50);
                        }
                    }
                    if (isKeyJustPressed(524288)) {
                        inputDelay = 0;
                        state2 = 1511;
                        inMenu = true;
                    }
                }
            }
        }
    }
    private Vector listItems(int inventoryType) {
        Vector itemList = new Vector();
        if (inventoryType == 0) {
            for (int i = 0; i < heroStats.length; i++) {
                if (heroStats[i].category < 9 && hasItemType(heroStats[i].category)) {
                    itemList.addElement(heroStats[i]);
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


    private int itemLimit = 3;
    private int[] sidePanelBounds = {9, 116, 159, 59};
    public int scrollOffset2 = 0;
    public int menuIndex2 = 0;
    /** Currently displayed inventory list. */
    Vector     currentList;
    private int countdown = 0;
    String[]   menuOptions = {"购买", "出售", "取消"};

    private boolean hasItemType(int category) {
        for (int i = 0; i < allowedTypes.length; i++) {
            if (i == category) {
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
            int limit = pageIndex * 2 + 2;
            if (limit > creditLines.size()) {
                limit = creditLines.size();
            }
            for (int i = pageIndex * 2; i < limit; i++) {
                totalLength += ((String) creditLines.elementAt(i)).length();
            }

            // 文本未播完 → 一次性显示完整文本
            // 文本已播完 → 翻页或关闭对话框
            if (charsShown < totalLength) {
                charsShown = totalLength + 1;
            } else if (charsShown > totalLength) {
                pageIndex++;
                charsShown = 0;
                autoBattle = 0;
                if (pageIndex >= lineCount) {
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
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    if (sprites[i].index == mapX) {
                        sprites[i].finish();
                    }
                }
            }
        }

        // --- 驱动已存在的精灵动画 ---
        for (int i = 0; i < 2; i++) {
            if (sprites[i] != null) {
                sprites[i].tick();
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
        int limit = pageIndex * 2 + 2;
        if (limit > creditLines.size()) {
            limit = creditLines.size();
        }
        for (int i = pageIndex * 2; i < limit; i++) {
            count += ((String) creditLines.elementAt(i)).length();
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
            if (effect.alive) {
                int heroX = hero.tileX - 6;
                int heroY = hero.tileY - 4;
                int heroW = 12;
                int heroH = 8;
                int effX = effect.tileX - 8;
                int effY = effect.tileY - 8;
                if ((!hintsEnabled || !hasTarget && !hintsEnabled)
                        && rectsOverlap(heroX, heroY, heroW, heroH, effX, effY, 16, 16)) {
                    setScene(3, 2, 50);
                    effect.alive = false;
                }
            }
        }
    }

    private int[] rollDrops() {
        int activeCount = 0;
        for (int i = 0; i < unitLevels.length; i++) {
            if (unitLevels[i] == 1) {
                activeCount++;
            }
        }
        int spare = 0;
        int dropCount;
        if (activeCount == 1) {
            dropCount = 1 + Math.abs(random.nextInt() % 2);
        } else {
            dropCount = 2 + Math.abs(random.nextInt() % 2);
        }

        int[] drops = new int[dropCount];
        for (int i = 0; i < drops.length; i++) {
            drops[i] = rollDropId();
        }
        return drops;
    }

    private int rollDropId() {
        int activeIndex = 0;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].active == 1) {
                activeIndex = effects[i].type;
                break;
            }
        }

        int dropId = 0;
        switch (activeIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                dropId = randomInRange(0, 2);
                break;
            case 5:
            case 6:
                dropId = randomInRange(3, 5);
                break;
            case 7:
            case 8:
                dropId = randomInRange(6, 10);
                break;
            case 9:
            case 10:
                dropId = randomInRange(10, 13);
                break;
            case 11:
            case 12:
                dropId = randomInRange(14, 17);
                break;
            case 13:
            case 14:
                dropId = randomInRange(18, 21);
                break;
            case 15:
            case 16:
                dropId = randomInRange(22, 25);
                break;
            case 17:
            case 18:
                dropId = randomInRange(26, 29);
                break;
            case 19:
            case 20:
                dropId = randomInRange(30, 34);
                break;
            case 21:
            case 22:
                dropId = randomInRange(34, 38);
                break;
            case 23:
            case 24:
                dropId = randomInRange(39, 53);
                break;
            default:
                break;
        }
        return dropId;
    }

    private int randomInRange(int min, int max) {
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }

    private int[] selectedPartyIndices() {
        int count = 0;
        for (int i = 0; i < unitLevels.length; i++) {
            if (unitLevels[i] == 1) {
                count++;
            }
        }

        int[] party = new int[count];
        int idx = 0;
        for (int i = 0; i < unitLevels.length; i++) {
            if (unitLevels[i] == 1) {
                party[idx] = i;
                idx++;
            }
        }
        return party;
    }

    public void showMessage(String message) {

        placeSprite(mapX, mapY);
        hero.refreshFrame();
        prepareTextBox();
        showWrappedText(message, screenWidth - 10, bottomY);
        dialogOpen = true;//弹出对话框
    }

    private void placeSprite(int index, int position) {

        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null)
                sprites[i].finish();
        }
        if (position <= 4) {
            keyDelay = 1;
            if (sprites[1] != null) {
                sprites[1].playSound();
                sprites[1] = null;
            }
            if (sprites[0] != null) {
                if (sprites[0].index != index) {
                    sprites[0].playSound();
                    sprites[0] = new AnimationView(index, position);
                }
            } else {
                sprites[0] = new AnimationView(index, position);
            }
        } else {
            keyDelay = 0;
            if (sprites[0] != null) {
                sprites[0].playSound();
                sprites[0] = null;
            }
            if (sprites[1] != null) {
                if (sprites[1].index != index) {
                    sprites[1].playSound();
                    sprites[1] = new AnimationView(index, position);
                }
            } else {
                sprites[1] = new AnimationView(index, position);
            }
        }
    }
    /**
     * 清除所有图像。
     */
    public void clearSprites() {

        for (int i = 0; sprites != null && i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].playSound();
                sprites[i] = null;
            }
        }
    }
}
