package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
        extends Canvas
        implements Runnable {
    public static GameCanvas instance;
    public static int screenWidth = 320;
    public static int screenHeight = 240;
    public static final Font font = Font.getFont(0, 0, 8);
    public static final int lineHeight = font.getHeight() + 2;
    public static final int cjkCharWidth = font.stringWidth("田");
    public static int frameRate = 10;
    public static int frameDelay = 1000 / frameRate;

    private static int keysHeld = 0;
    public int state2;

    public static boolean autoBattle;
    public int colorB = 0;
    public int flashTimer2;

    private int lastIndex;

    boolean inStoreMode = false;

    private int countdown = 0;

    private String[] popupLabels = {"开启", "关闭"};
    private int popupSelected = 0;

    private int[] panelBounds3 = {10, 16, 116, 120};
    private int[] subPanelBounds = {15, 46, 106, 86};
    private int[][] tabButtonPositions2 = {{24, 21}, {73, 21}};
    private int[][] listRowPositions2 = {{19, 50}, {19, 77}, {19, 104}};
    private int[] listSize = {84, 24};
    private int[] scrollBarBounds = {109, 51, 5, 76};
    private String[] tabLabels = {"装备", "药品"};
    private int itemTab = 0;
    private int listCursor = 0;
    private int itemScroll = 0;
    private int visibleRows = 3;
    private boolean itemDetailOpen = false;
    private String[] actionLabels = {"使用", "返回"};
    private int actionCursor = 0;
    private boolean equipOpen = false;
    private int bagCursor = 0;
    private Vector bagItemNames;
    Vector currentList;
    private int[] heroPanelBounds = {10, 16, 19, 120};
    private int[][] slotPositions = {{30, 16}, {30, 41}, {30, 66}, {30, 91}, {30, 116}};
    private int[] slotSize = {72, 24};
    private int[] infoBounds = {9, 141, 158, 59};
    private int battleCursor = 0;
    private int[] menuBounds = {10, 16, 116, 123};
    private int[][] skillRowPositions = {{16, 22}, {16, 50}, {16, 78}, {16, 106}};
    private int[] barBounds = {96, 24};
    private int skillCursor = 0;
    private int skillVisibleRows = 4;
    private int skillScroll = 0;
    private int[] goldBounds = {115, 22, 5, 108};
    private boolean inSlotMenu = false;
    private String[] equipActionLabels = {"更换", "卸下", "返回"};
    private int actionIndex = 0;
    private int[] equipBounds = {10, 16, 55, 97};
    private int[] heroNamePos = {79, 18};
    private int[][] statRowPositions = {{68, 44}, {68, 69}, {68, 94}, {7, 121}, {68, 121}, {7, 146}, {68, 146}, {7, 171}};
    private String[] statNames = {"等级", "生命", "法力", "攻击", "暴击", "防御", "躲闪", "经验"};
    private int classIndex = 0;
    private String[] menuTabNames = {"人物", "装备", "道具", "技能", "系统", "存档"};
    private int[] mainMenuBounds = {112, 90, 96, 24};

    static int[] windowBounds = {72, 16, 176, 208};
    private int menuCursor = 0;
    static int[] pixelBuffer = new int[4800];

    Vector bagItems = new Vector();

    public static Hero[] heroes = new Hero[3];


    public static Equipment[][] equipped = new Equipment[3][5];

    static Image digitImage;
    Image[] buttonImages;
    Image itemIcon;
    Image[] barImages;
    Image[] heroIcons;
    static TextRenderer textRenderer;

    private int drawFlags;


    private void drawInventoryScreen(Graphics graphics, int x, int y) {
        drawPanel(graphics, x, y, panelBounds3);
        for (int i = 0; i < tabButtonPositions2.length; i++) {
            if (itemTab == i) {
                if (countdown == 1) {
                    graphics.drawImage(buttonImages[2], x + tabButtonPositions2[i][0], y + tabButtonPositions2[i][1], 0);
                } else {
                    graphics.drawImage(buttonImages[1], x + tabButtonPositions2[i][0], y + tabButtonPositions2[i][1], 0);
                }
            } else {
                graphics.drawImage(buttonImages[0], x + tabButtonPositions2[i][0], y + tabButtonPositions2[i][1], 0);
            }
            textRenderer.drawText(graphics, tabLabels[i], x + tabButtonPositions2[i][0] + 6, y + tabButtonPositions2[i][1] + 4, 0);
        }
        drawPanel(graphics, x, y, subPanelBounds);
        for (int i = 0; i < listRowPositions2.length; i++) {
            int left;
            Image image;

            if (listCursor == i + itemScroll && countdown == 2) {
                image = barImages[1];
            } else {
                image = barImages[0];
            }
            left = (listSize[0] - 24) / 12;
            for (int k = 0; k < left; k++) {
                drawImageClipped(graphics, image, 12, 0, 12, image.getHeight(), 0, x + listRowPositions2[i][0] + 12 + k * 12, y + listRowPositions2[i][1], 0);
            }
            drawImageClipped(graphics, image, 0, 0, 12, image.getHeight(), 0, x + listRowPositions2[i][0], y + listRowPositions2[i][1], 0);
            drawRegionClipped(graphics, image, 0, 0, 12, image.getHeight(), 2, x + listRowPositions2[i][0] + listSize[0] - 12, y + listRowPositions2[i][1], 0);
            if (i + itemScroll < currentList.size()) {
                ItemStack entry = (ItemStack) currentList.elementAt(i + itemScroll);
                graphics.setColor(16777215);
                graphics.drawString(entry.item.name, x + listRowPositions2[i][0] + 4, y + listRowPositions2[i][1] + (listSize[1] - font.getHeight()) / 2 + 2, 0);
            }
        }
        drawProgressBar(graphics, x + scrollBarBounds[0], y + scrollBarBounds[1], scrollBarBounds[2], scrollBarBounds[3], listCursor, currentList.size() > 3 ? currentList.size() : 3, visibleRows, itemScroll);
        drawPanelAt(graphics, x, y, infoBounds);
        drawScrollingList(graphics, bagItems, infoBounds[2], infoBounds[3] - 5, x + infoBounds[0] + 3, y + infoBounds[1] + 3);
        if (itemDetailOpen) {
            int menuX = x + listRowPositions2[listCursor - itemScroll][0] + 30;
            int menuY = y + listRowPositions2[listCursor - itemScroll][1] + 10;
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
        if (equipOpen) {
            int menuX = x + listRowPositions2[listCursor - itemScroll][0] + 30;
            int menuY = y + listRowPositions2[listCursor - itemScroll][1] + 10;
            drawBox(graphics, menuX, menuY, 44, bagItemNames.size() * 22 + 4);
            for (int i = 0; i < bagItemNames.size(); i++) {
                if (bagCursor == i) {
                    graphics.drawImage(buttonImages[2], menuX + 2, menuY + 2 + i * 22, 0);
                } else {
                    graphics.drawImage(buttonImages[0], menuX + 2, menuY + 2 + i * 22, 0);
                }
                textRenderer.drawText(graphics, (String) bagItemNames.elementAt(i), menuX + 2 + 6, menuY + 2 + i * 22 + 4, 0);
            }
        }
    }

    private void drawSkillScreen(Graphics graphics, int x, int y) {
        drawPanel(graphics, x, y, heroPanelBounds);
        textRenderer.drawText(graphics, heroes[classIndex].name.substring(0, 1), x + heroPanelBounds[0] + 2, y + heroPanelBounds[1] + 40, 8);
        textRenderer.drawText(graphics, heroes[classIndex].name.substring(1, 2), x + heroPanelBounds[0] + 2, y + heroPanelBounds[1] + heroPanelBounds[3] - 40 - 14, 8);
        for (int i = 0; i < slotPositions.length; i++) {
            drawImageClipped(graphics, itemIcon, 22 * i, 0, 22, 22, 0, x + slotPositions[i][0], y + slotPositions[i][1] + 1, 0);
            drawSelectableBar(graphics, x + slotPositions[i][0] + 24, y + slotPositions[i][1], slotSize[0], slotSize[1], i == battleCursor);
            graphics.setColor(16777215);
            String label = "无";
            if (equipped[classIndex][i] != null) {
                label = equipped[classIndex][i].name;
            }
            graphics.drawString(label, x + slotPositions[i][0] + 24 + (slotSize[0] - font.stringWidth(label)) / 2, y + slotPositions[i][1] + (slotSize[1] - font.getHeight()) / 2 + 2, 0);
        }
        drawPanelAt(graphics, x, y, infoBounds);
        drawScrollingList(graphics, bagItems, infoBounds[2], infoBounds[3] - 5, x + infoBounds[0] + 3, y + infoBounds[1] + 3);
        if (inStoreMode) {
            drawPanel(graphics, x, y, menuBounds);
            for (int i = 0; i < skillRowPositions.length; i++) {
                int left;
                Image image;

                if (skillCursor == i + skillScroll) {
                    image = barImages[1];
                } else {
                    image = barImages[0];
                }
                left = (barBounds[0] - 24) / 12;
                for (int k = 0; k < left; k++) {
                    drawImageClipped(graphics, image, 12, 0, 12, image.getHeight(), 0, x + skillRowPositions[i][0] + 12 + k * 12, y + skillRowPositions[i][1], 0);
                }
                drawImageClipped(graphics, image, 0, 0, 12, image.getHeight(), 0, x + skillRowPositions[i][0], y + skillRowPositions[i][1], 0);
                drawRegionClipped(graphics, image, 0, 0, 12, image.getHeight(), 2, x + skillRowPositions[i][0] + barBounds[0] - 12, y + skillRowPositions[i][1], 0);
                if (i + skillScroll < currentList.size()) {
                    ItemStack entry = (ItemStack) currentList.elementAt(i + skillScroll);
                    graphics.setColor(16777215);
                    graphics.drawString(entry.item.name, x + skillRowPositions[i][0] + 4, y + skillRowPositions[i][1] + (barBounds[1] - font.getHeight()) / 2 + 2, 0);
                }
            }
            drawProgressBar(graphics, x + goldBounds[0], y + goldBounds[1], goldBounds[2], goldBounds[3], skillCursor, currentList.size() > 4 ? currentList.size() : 4, skillVisibleRows, skillScroll);
        } else if (inSlotMenu) {
            int menuX = x + slotPositions[battleCursor][0] + 24 + 30;
            int menuY = y + slotPositions[battleCursor][1] + 10;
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

    private void drawSelectableBar(Graphics graphics, int x, int y, int width, int height, boolean selected) {
        Image image;
        int usableWidth;

        if (selected && countdown == 1) {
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

    private void drawStatScreen(Graphics graphics, int x, int y) {
        graphics.setColor(30283);
        graphics.fillRoundRect(x + equipBounds[0], y + equipBounds[1], equipBounds[2], equipBounds[3], 5, 5);
        graphics.setColor(417079);
        graphics.fillRoundRect(x + equipBounds[0] + 2, y + equipBounds[1] + 2, equipBounds[2] - 4, equipBounds[3] - 4, 5, 5);
        graphics.drawImage(heroIcons[classIndex], x + equipBounds[0], y + equipBounds[1], 0);
        textRenderer.drawText(graphics, heroes[classIndex].name, x + heroNamePos[0], y + heroNamePos[1], 8);
        for (int i = 0; i < statRowPositions.length; i++) {
            textRenderer.drawText(graphics, statNames[i], x + statRowPositions[i][0], y + statRowPositions[i][1], 0);
            drawNumber(graphics, x + statRowPositions[i][0] + 29, y + statRowPositions[i][1] + 2, heroes[classIndex].getStat(i), (i == statRowPositions.length - 1) ? heroes[classIndex].ticksPerLevel : -1);
        }
    }

    private void drawTabs(Graphics graphics, int x, int y, int[] bounds, int spacing) {
        for (int i = 0; i < menuTabNames.length; i++) {
            if (menuCursor == i) {
                if (countdown == 0) {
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

    private void drawOptionsScreen(Graphics graphics) {
        graphics.setColor(1191953);
        graphics.fillRoundRect(0, 0, screenWidth, screenHeight, 5, 5);
        graphics.setColor(30283);
        graphics.fillRoundRect(1, 1, screenWidth - 2, screenHeight - 2, 5, 5);
        graphics.setColor(417079);
        graphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 5, 5);
        for (int i = 0; i < popupLabels.length; i++) {
            drawToggleButton(graphics, mainMenuBounds[0], mainMenuBounds[1] + (mainMenuBounds[3] + 12) * i, mainMenuBounds[2], mainMenuBounds[3], i == popupSelected);
            graphics.setColor(16777215);
            graphics.drawString(popupLabels[i], mainMenuBounds[0] + (mainMenuBounds[2] - font.stringWidth(popupLabels[i])) / 2, mainMenuBounds[1] + (mainMenuBounds[3] + 12) * i + (mainMenuBounds[3] - font.getHeight()) / 2 + 2, 0);
        }
        graphics.setColor(16777215);
        graphics.drawString("确定", 5, screenHeight - lineHeight, 0);
        graphics.drawString("返回", screenWidth - cjkCharWidth * 2 - 5, screenHeight - lineHeight, 0);
    }

    private void handleKeys() {
        if (isKeyJustPressed(2048) || isKeyJustPressed(4096)) {
            popupSelected = 1 - popupSelected;
        }
        if (isKeyJustPressed(524288)) {
            state2 = 101;
        }
        if (isKeyJustPressed(262144) || isKeyJustPressed(32768)) {
            if (popupSelected == 0) {
                autoBattle = true;
                startMusic();
            } else {
                autoBattle = false;
                pauseMusic();
            }
            state2 = 101;
        }
    }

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


    private void drawFrame(Graphics graphics) {
        paintWorld(graphics);
        drawMenuWindow(graphics, windowBounds[0], windowBounds[1], windowBounds[2], windowBounds[3], menuCursor);
    }

    public void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int cursor, int totalItems, int visibleRows, int scrollOffset) {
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

    public static void drawImageClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int dstX, int dstY, int anchor) {
        int preClipX = graphics.getClipX();
        int preClipY = graphics.getClipY();
        int preClipWidth = graphics.getClipWidth();
        int preClipHeight = graphics.getClipHeight();

        int x = dstX;
        int y = dstY;
        int cx = srcX;
        int cy = srcY;
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - cx, y - cy, anchor);
        graphics.setClip(preClipX, preClipY, preClipWidth, preClipHeight);
    }


    public static void drawRegionClipped(Graphics graphics, Image image, int srcX, int srcY,
                                         int width, int height, int transform,
                                         int dstX, int dstY, int anchor) {
        int preClipX = graphics.getClipX();
        int preClipY = graphics.getClipY();
        int preClipWidth = graphics.getClipWidth();
        int preClipHeight = graphics.getClipHeight();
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


    static void drawBackdrop(Graphics graphics, int x, int y, int width, int height, int background) {
        int[] xs1;
        int[] ys1;

        xs1 = new int[]{
                x, x + width, x + width, x
        };
        ys1 = new int[]{
                y, y, y + height, y + height
        };
        int col = 0;

        label124:
        do {
            int row = 0;
            do {
                if (row < 4) {
                    graphics.drawRGB(pixelBuffer, 0, 80, 80 * col, 60 * row, 80, 60, true);
                    row++;
                    continue;
                }
                col++;
                break;
            } while (true);
            if (col < 4) continue label124;
            return;
        } while (true);
    }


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


}
