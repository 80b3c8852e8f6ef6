/*
 * Draws strings from a 14-by-14 glyph sheet loaded from /fonts.png, mapping each character to a
 * sheet cell through the static glyph table, whose row and column positions match the sheet
 * layout.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 位图字体
 */
public class BitmapFont {
    Image image;
    /*
     * 创建一个二维静态数组，其数据为fonts.png的顺序
     * 一行10个汉字，一共111个位图汉字，最后一行只有1个汉字
     * 所以要写静态二维字符数组
     */
    static char[][] glyphs = {
            { '景', '魂', '逸', '纳', '芸', '疆', '然', '顾', '枫', '琳' },
            { '荼', '绾', '倪', '娘', '蕊', '儿', '教', '主', '徒', '男' },
            { '女', '居', '民', '老', '妇', '游', '戏', '开', '始', '结' },
            { '束', '继', '续', '相', '关', '攻', '击', '防', '御', '躲' },
            { '闪', '暴', '等', '级', '生', '命', '法', '力', '人', '物' },
            { '装', '备', '道', '具', '技', '能', '系', '统', '任', '务' },
            { '储', '存', '读', '取', '返', '回', '经', '验', '更', '换' },
            { '卸', '下', '药', '音', '乐', '帮', '助', '选', '单', '档' },
            { '购', '买', '出', '售', '数', '量', '商', '逃', '跑', '愤' },
            { '怒', '气', '斩', '杀', '灭', '使', '用', '消', '退', '制' },
            { '作', '员', '武', '器', '蛊', '蛇', '蝶', '树', '虫', '品' },
            { '母' }
    };

    int glyphWidth = 14, glyphHeight = 14;

    /**
     * If the sheet fails to load, the error is only printed and image stays null.
     */
    public BitmapFont() {
        try {
            image = Image.createImage("/fonts.png");
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Each character is found by scanning the table. For example, 命 sits at row 4, column 5, so it
     * takes the source cell at x 70, y 56. With spacing 2, the third character (i = 2) is drawn at
     * startX plus 32.
     */
    public void drawText(Graphics g, String text, int startX, int y, int spacing) {
        char[] textBuffer = text.toCharArray();
        for (int i = 0; i < textBuffer.length; i++) {
            // 未找到的字符使用左上角的字形
            int glyphX = 0;
            int glyphY = 0;
            for (int row = 0; row < glyphs.length; row++) {
                for (int col = 0; col < glyphs[row].length; col++) {
                    // break exits only the column loop, so the remaining rows are still scanned.
                    if (glyphs[row][col] == textBuffer[i]) {
                        glyphX = col * glyphWidth;
                        glyphY = row * glyphHeight;
                        break;
                    }
                }
            }
            GameCanvas.drawImageClipped(g, image, glyphX, glyphY, glyphWidth, glyphHeight, 0,
                    startX + i * (glyphWidth + spacing), y, 0);
        }

    }

}
