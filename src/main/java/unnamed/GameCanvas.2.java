package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import mee.GameMIDlet;

public class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance; //当前游戏canvas
    public static GameMIDlet midlet; //当前游戏midlet
    public static long frameTotal;
    public boolean finished = false;
    private boolean running = true; // 绘制完成标志，paint 执行期间为 false
    public static int screenWidth = 320; //设置的游戏画布w
    public static int screenHeight = 240;//设置的游戏画布h
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);   //设置标准字体
    public static final int lineHeight = font.getHeight() + 2;//字体的行高
    public static final int cjkCharWidth = font.stringWidth("田");//单个汉字宽度

    public static int frameRate = 10; //每秒帧数
    public static int frameDelay = 1000 / frameRate; //每帧多少毫秒

    // 按键状态
    private static int keysPending = 0;
    private static int keysHeld = 0;
    private static int keysPressedPending = 0;
    private static int keysReleasedPending = 0;
    private static int keysHeldSnapshot = 0;
    private static int keysPressedSnapshot = 0;
    private static int frameCounter = 0;

    public static int state = 2;
    public int state2;
    public int counter = 101;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int prevCameraX = 0;
    public static int flashCounter = 0;
    public static boolean autoBattle;

    private int menuCursor = 0; // 每秒绘制帧数
    private int fpsCounter = 0; // 本秒内已绘制帧数
    private long lastTime = 0; // 上次统计帧数的时间
    static int bottomY = 70;
    private int charsShown;     // 每次绘制多显示一个字
    public boolean dialogOpen = false; // 对话框是否正在显示
    //菜单rect [x,y.w.h]
    private int[] menuRects = {75, 190, 90, 25};
    private String[] menuItems = {"游戏开始", "继续游戏", "音乐", "帮助", "游戏相关", "退出游戏"};
    private boolean paused = false;
    private int blinkTimer = 100;
    private int arrowDir = 0;
    private int selectedIndex;

    //游戏结束时显示的文字
    static String[] messageTexts = {"主角挂了", "游戏结束"};
    private int waitTimer = 50;

    private int[] textBounds = {10, 5, screenWidth - 20, screenHeight - 30}; // 文字区域 [x, y, w, h]
    private int listScrollY = textBounds[1]; // 当前滚动偏移量
    private int frameCount = 0;
    public int colorA = 0xffffff;
    public int sceneId = 0;
    public int sceneTimer;
    int tempU = 0;
    static int[] windowBounds = {72, 16, 176, 208}; //窗口矩形坐标
    private int mainIndex = 0;
    private Vector creditLines = new Vector();
    private int pageIndex = 0;
    private char[] charBuffer; //参考颜色对应数据的文字

    private int charCursor = 0;
    private int textColor = 0xffffff;
    private int savedState;

    public int mapX;
    Layer[] sprites = new Layer[2]; // 动画精灵组

    private int keyDelay = 0; // 名字框位置：0=左侧，否则右侧

    // 角色信息
    public static Player2 hero;
    public static int[] unitLevels = new int[3];
    public static Hero[] heroes = new Hero[3];


    public static Equipment[][] equipped = new Equipment[3][5];
    public static Vector[][] classItems = new Vector[3][2];

    public static GameMap battleState;
    Inventory inventory;//背包
    Image[] logoImages; //logo首页，进度条动画等资源图片
    int frameIndex = 0;
    BattleScreen battleScreen;
    SpriteAnimator spriteSet;
    SpriteAnimator backdrop;

    Image backgroundTop; //对话框图片
    Image backgroundBottom; //名字框
    static BitmapFont textRenderer;

    private int drawFlags;


    private boolean settingsDirty = true;//是否有未保存的更改
    public static Zone[] texts;
    public static LootTable[] lootTables;
    public static GameScreen[] effects;
    public static boolean transitioning = false;
    public static boolean blackScreen = false;

    private boolean dialogShown = false;
    private boolean flashing = false;


    // 存档到 RMS
    private void saveGame(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("wugu" + slot, true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(battleState.id);
            dos.writeInt(hero.getX());
            dos.writeInt(hero.getY());
            dos.writeInt(hero.direction);
            for (int i = 0; i < unitLevels.length; i++) {
                dos.writeInt(unitLevels[i]);
            }
            for (int i = 0; i < effects.length; i++) {
                dos.writeInt(effects[i].value);
            }
            dos.writeInt(inventory.items.size());
            for (int i = 0; i < inventory.items.size(); i++) {
                InventoryEntry entry = (InventoryEntry) inventory.items.elementAt(i);
                dos.writeInt(entry.id);
                dos.writeInt(entry.count);
            }
            for (int i = 0; i < equipped.length; i++) {
                for (int j = 0; j < equipped[i].length; j++) {
                    if (equipped[i][j] != null) {
                        dos.writeInt(equipped[i][j].id);
                    } else {
                        dos.writeInt(-1);
                    }
                }
            }
            for (int i = 0; i < heroes.length; i++) {
                dos.writeInt(heroes[i].level);
                dos.writeInt(heroes[i].exp);
                dos.writeInt(heroes[i].hp);
                dos.writeInt(heroes[i].mp);
                dos.writeInt(heroes[i].statPoints);
            }
            dos.writeInt(Hero.money);
            for (int i = 0; i < classItems[0][0].size(); i++) {
                dos.writeBoolean(((SkillInfo) classItems[0][0].elementAt(i)).usable);
            }
            for (int i = 0; i < lootTables.length; i++) {
                dos.writeBoolean(lootTables[i].collected);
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
        int i = 0;
        Vector v = new Vector();
        String string = null;
        int pos1 = 0;
        int pos2 = str.indexOf(separator);
        while (pos2 < str.length() && pos2 != -1) {
            v.addElement(str.substring(pos1, pos2));
            pos1 = pos2 + separator.length();
            pos2 = str.indexOf(separator, pos1);
        }
        v.addElement(str.substring(pos1 + 1 - separator.length()));
        String[] results = new String[v.size()];

        for (i = 0; i < v.size(); ++i) {
            results[i] = (String) v.elementAt(i);
        }

        return results;
    }

    // 重置按键状态
    public static final void commitKeyState() {
        keysPending = keysHeldSnapshot;
        keysHeld = 0;
        keysPressedPending = 0;
        keysReleasedPending = 0;
        keysHeldSnapshot = 0;
        keysPressedSnapshot = 0;
        frameCounter = 0;
    }

    // 将按键码转换为按键位掩码
    private static final int keyMask(int keyCode) {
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
        // 其余键码按 state 区分
        else switch (state) {
        case 0: case 2: case 4: case 5:
            if      (k == 5)                                   mask = 1 << 15;
            else if (k == 6)                                   mask = 1 << 18;
            else if (k == 7)                                   mask = 1 << 19;
            else if (k == 1)                                   mask = 1 << 11;
            else if (k == 2)                                   mask = 1 << 12;
            else if (k == 3)                                   mask = 1 << 13;
            else if (k == 4)                                   mask = 1 << 14;
            break;
        case 1:
            if      (k == 20)                                  mask = 1 << 15;
            else if (k == 21)                                  mask = 1 << 18;
            else if (k == 22)                                  mask = 1 << 19;
            else if (k == 1)                                   mask = 1 << 11;
            else if (k == 6)                                   mask = 1 << 12;
            else if (k == 2)                                   mask = 1 << 13;
            else if (k == 5)                                   mask = 1 << 14;
            break;
        case 3:
            if      (k == 5)                                   mask = 1 << 15;
            else if (k == 21)                                  mask = 1 << 18;
            else if (k == 22)                                  mask = 1 << 19;
            else if (k == 1)                                   mask = 1 << 11;
            else if (k == 2)                                   mask = 1 << 12;
            else if (k == 3)                                   mask = 1 << 13;
            else if (k == 4)                                   mask = 1 << 14;
            break;
        default:
            break;
        }
        return mask;
    }

    private void drawDialog(Graphics g) {

        if (transitioning || blackScreen) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 320, 240);

        }

//        渲染整个精灵组
        for (int i = 0; i < 2; i++) {
            if (sprites[i] != null) {
                sprites[i].paint(g);
            }
        }
        drawBanner(g,//主窗口对话框
                0,
                GameCanvas.screenHeight - backgroundTop.getHeight(),
                320,
                bottomY);

        if (currentMapName().length() == 2) {
            g.drawImage(backgroundBottom,
                    keyDelay == 0 ? 0 : GameCanvas.screenWidth - 62,
                    GameCanvas.screenHeight - bottomY - 29, 0);

            textRenderer.drawText(
                    g,
                    currentMapName(),
                    keyDelay == 0 ? 14 : GameCanvas.screenWidth - 52,
                    GameCanvas.screenHeight - bottomY - 29 + 8, 0x0a);

        } else {
            int textWidth = currentMapName().length() * 14 + 20;
            int boxWidth = (textWidth - 39) / 23 * 23
                    + 39;
            if (boxWidth <= 62)
                boxWidth = 62;
            if (boxWidth <= 62) {
                g.drawImage(backgroundBottom, keyDelay == 0 ? 0 : GameCanvas.screenWidth - 62,
                        GameCanvas.screenHeight - bottomY - 29, 0);
            } else {
                int middleSegments = (boxWidth - 39) / 23;
                int startX = keyDelay == 0 ? 0 : GameCanvas.screenWidth - boxWidth;

                // 绘制中间重复段
                for (int i = 0; i < middleSegments; i++) {
                    this.drawImageClipped(g, backgroundBottom, 19, 0, 23, 29, Sprite.TRANS_NONE, startX + 19 + i * 23,
                            GameCanvas.screenHeight - bottomY - 29, 0);
                }
                this.drawImageClipped(g, backgroundBottom,//左边
                        0, 0,
                        19, 29, Sprite.TRANS_NONE, startX,
                        GameCanvas.screenHeight - bottomY - 29, 0);
                this.drawRegionClipped(g, backgroundBottom,//右边
                        42, 0,
                        20, 29, Sprite.TRANS_NONE, startX + boxWidth - 20,
                        GameCanvas.screenHeight - bottomY - 29, 0);
            }
            textRenderer.drawText(g, currentMapName(),//名字
                    keyDelay == 0 ? (boxWidth - textWidth) / 2 + 8 : (GameCanvas.screenWidth - boxWidth) + (boxWidth - textWidth) / 2 + 8,
                    GameCanvas.screenHeight - bottomY - 29 + 8, 0);
        }


        g.setColor(textColor);//文字内容颜色,每次绘制多显示一个字
        int endLine = pageIndex * 2 + 2;//每页两行
        if (endLine > creditLines.size())
            endLine = creditLines.size();
        charCursor = countCharsOnPage(creditLines, pageIndex);
        int charsToDraw = ++charsShown;
        String mark = "";
        int i = pageIndex * 2;
        while (i < endLine) {
            String line = (String) creditLines.elementAt(i);
            mark = "";
            if (charsToDraw > line.length()) {
                charsToDraw -= line.length();//剩余内容
                for (int j = 0, xOffset = 7; j < line.length(); xOffset += g.getFont().charWidth(line.charAt(j)), j++, ++charCursor) {
                    char c1 = line.charAt(j);
                    if (TextColor.indexOf(charBuffer[charCursor]) != -1)
                        g.setColor(TextColor.colors[TextColor.indexOf(charBuffer[charCursor])]);

                    g.drawChar(c1, xOffset, GameCanvas.screenHeight - bottomY + 15 + ((i - (pageIndex * 2)) * lineHeight),
                            0);
                }
                i++;
            } else {
                mark = line.substring(0, charsToDraw);
                for (int j = 0, xOffset = 7; j < mark.length(); xOffset += g.getFont().charWidth(mark.charAt(j)), j++, ++charCursor) {
                    char c1 = mark.charAt(j);
                    if (TextColor.indexOf(charBuffer[charCursor]) != -1)
                        g.setColor(TextColor.colors[TextColor.indexOf(charBuffer[charCursor])]);
                    g.drawChar(c1, xOffset, GameCanvas.screenHeight - bottomY + 15 + ((i - (pageIndex * 2)) * lineHeight), 0);
                }
                break;
            }
        }

    }

    private boolean allEffectsDone() {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].value != 0)
                return false;
        }
        return true;
    }


    private String currentMapName() {
        if (allEffectsDone()) {
            if (mapX == 0)
                return "景逸";
            return texts[mapX].name;
        } else {
            return texts[mapX].name;
        }

    }

    private void drawBanner(Graphics g, int x, int y, int w, int pixelHeight) {
        drawImageClipped(g, backgroundTop,//绘制背景
                0, 0,
                backgroundTop.getWidth(), backgroundTop.getHeight(), Sprite.TRANS_NONE, x, y,
                0);
        drawRegionClipped(g,
                backgroundTop,//水平镜像反转图片以重复绘制
                0, 0,
                backgroundTop.getWidth(), backgroundTop.getHeight(), Sprite.TRANS_MIRROR, x + w - backgroundTop.getWidth(), y,
                0);
    }

    private int countCharsOnPage(Vector lines, int page) {
        int charCount = 0;
        for (int i = 0; i < page * 2; i++) {
            charCount += ((String) lines.elementAt(i)).length();
        }
        for (int i = 0; i < charCount; i++) {
            if (TextColor.indexOf(charBuffer[i]) != -1)
                textColor = TextColor.colors[TextColor.indexOf(charBuffer[i])];
        }
        return charCount;
    }

    public void drawTitleMenu(Graphics g) {
        backdrop.data.frames[0/*0 底图*/].draw(g, screenWidth / 2, screenHeight / 2, 0);
        if (!spriteSet.isFinished()) {
            spriteSet.draw(g,//播放主菜单动画
                    screenWidth / 2,
                    screenHeight / 2, 0);//x,y,锚点

            spriteSet.nextFrame();//每一帧表现的图片执行+1

        } else {
            paused = true;
            spriteSet.data.frames[18].draw(g, screenWidth / 2, screenHeight / 2, 0);
            textRenderer.drawText(g, menuItems[selectedIndex],
                    screenWidth / 2 - ((menuItems[selectedIndex].length() * 16) - 2) / 2,
                    menuRects[1] + 10, 2);
            if (blinkTimer < 2) {
                if (arrowDir == 0) {
                    spriteSet.data.frames[19].draw(g, screenWidth / 2, screenHeight / 2, 0);
                } else if (arrowDir == 1) {
                    spriteSet.data.frames[20].draw(g, screenWidth / 2, screenHeight / 2, 0);
                }
            }
        }
        blinkTimer++;

    }

    public void updateTitleMenu() {
        if (!paused) return;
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
                    loadDebugConfig();
                    mainIndex = 0;
                    break;
                case 1:
                    state2 = 45;
                    break;
                case 2:
                    setScene(101, 102, 102);
                    break;
                case 3://游戏帮助
                    showMessage(dialogLabels[0], textBounds[2], textBounds[3]);
                    setScene(101, 106, 106);
                    listScrollY = textBounds[1];
                    break;
                case 4://游戏相关
                    showMessage(dialogLabels[1], textBounds[2], textBounds[3]);
                    setScene(101, 107, 107);
                    listScrollY = textBounds[1];

                    break;
                case 5:
                    showText("是否退出游戏?", 2, 12345, 101, true);
                    break;
            }
        }
    }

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
            backdrop = new SpriteAnimator("KJ");
        }
        // 加载主菜单动画
        spriteSet = null;
        spriteSet = new SpriteAnimator("KJ01");
        paused = false;
    }

    public void drawGameOver(Graphics g) {
        drawOutlinedText(g, 0xffffff, 0,
                messageTexts[0], screenWidth / 2, screenHeight / 2 - 10, Graphics.HCENTER | Graphics.TOP);
        drawOutlinedText(g, 0xffffff, 0,
                messageTexts[1], screenWidth / 2, screenHeight / 2 + 10, Graphics.HCENTER | Graphics.TOP);
    }

    public void updateGameOver() {
        if (isKeyJustPressed(32768)) {
            loadTitleSprites();
            state2 = 101;
            switchMusic(0);
        } else {
            waitTimer--;
            if (waitTimer == 0) {
                loadTitleSprites();
                state2 = 101;
                switchMusic(0);
            }
        }
    }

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
        for (int i = 0; i < creditLines.size(); i++) {
            String line = (String) creditLines.elementAt(i);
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

    private void updateMenuScroll() {
        if (isKeyJustPressed(524288)) {
            setScene(106, counter, counter);
        }
        if (isKeyHeld(4096) && listScrollY > (textBounds[1] + textBounds[3]) - creditLines.size() * lineHeight)
            listScrollY -= 4;
        if (isKeyHeld(2048) && listScrollY < textBounds[1])
            listScrollY += 4;
    }

    protected final synchronized void paint(Graphics g) {
        fpsCounter++;
        running = false;
        drawFlashBackground(0, g);
        g.setFont(font);
        try {
            switch (state2) {
                case 38:
                    drawMusicPrompt(g);
                    break;
                case 39:
                    drawSkipScreen(g);
                    break;
                case 45:
                    drawSaveSlots(g);
                    break;
                case 48:

                    drawPausedScreen(g);
                    break;
                case 49:
                    drawWindow(g, windowBounds[0], windowBounds[1], windowBounds[2], windowBounds[3], savedState);
                    break;
                case 11111:
                    drawMenu(g);
                    break;
                case 1511:
                    paintWorld(g);
                    break;
                case 0:
                    g.setColor(0x00ffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(logoImages[frameIndex],
                            (screenWidth / 2) - logoImages[frameIndex].getWidth() / 2,
                            (screenHeight / 2) - logoImages[frameIndex].getHeight() / 2 - 10,
                            0);
                    break;
                case 3:
                    if (dialogOpen) drawDialog(g);
                    break;
                case 4:
                    drawDialog(g);
                    break;
                case 2:
                    drawTransitionImage(g);
                    break;
                case 22:
                    paintWorld(g);
                    drawWipeOut(g);
                    break;
                case 222:
                    paintWorld(g);
                    drawWipeIn(g);
                    break;
                case 104:
                    drawFrame(g);
                    break;
                case 101://主菜单 0:开始游戏,1:继续游戏,2:音乐,3:帮助,4:游戏相关,5:退出游戏
                    drawTitleMenu(g);
                    break;
                case 102:
                    drawOptionsScreen(g);
                    break;
                case 2012:
                    drawRevivePrompt(g);
                    break;
                case 1510:
                    drawIntro(g);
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
            if (dialogShown || flashing) {
                drawStoryText(g);
            }

            if (sceneTimer > 0) {
                drawSceneFade(g);
            }
            //每秒更新一次帧数统计
            if (System.currentTimeMillis() - lastTime > 1000) {
                lastTime = System.currentTimeMillis();
                menuCursor = fpsCounter;
                fpsCounter = 0;
            }
            g.setColor(0xff0000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        running = true;
    }

    public void addTicksToHero(int ticks) {
        if (ticks > 0 && heroes[0] != null) {
            heroes[0].addTicks(0, ticks);
        }
    }


    //index: -1=全部不可用, 4=全部可用, 其他=仅该项可用
    public void setItemsUsable(int index) {
        if (index == -1) {
            for (int i = 0; i < classItems[0][0].size(); i++) {
                ((SkillInfo) classItems[0][0].elementAt(i)).usable = false;
            }
        } else if (index == 4) {
            for (int i = 0; i < classItems[0][0].size(); i++) {
                ((SkillInfo) classItems[0][0].elementAt(i)).usable = true;
            }
        } else {
            for (int i = 0; i < classItems[0][0].size(); i++) {
                if (i == index) {
                    ((SkillInfo) classItems[0][0].elementAt(i)).usable = true;
                    break;
                }
            }
        }

    }

    public void setBanner(int colorIndex, int color, int duration) {
        frameCount = 0;
        sceneTimer = colorIndex;
        colorA = color;
        sceneId = duration;
    }


}
