/*
 * Wraps a string into lines that fit a pixel width and draws them one page at a time. setup must
 * run before render. It sets font, mode and size, clamps the box to at least one line high and one
 * wide character across, then wraps the text. render is called once per frame: mode 0 draws the
 * current page, mode 1 scrolls a line at a time, and mode 2 types characters out and turns whole
 * pages. isFinished reports when modes 1 and 2 are done, and one shared instance is kept in the
 * static field.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPager {
    public static TextPager instance;
    private int width;
    private int height;
    private int linesPerPage;
    private int lineCount;
    private int scrollOffset;
    private int charIndex;
    private int revealLine;
    private Font font;
    private String[] lines;
    private int mode;
    private boolean finished;
    int tick;

    /**
     * The constructor registers itself as the shared instance, so getInstance creates one only on
     * its first call.
     */
    private TextPager() {
        instance = this;
    }

    public static TextPager getInstance() {
        if (instance == null) {
            return new TextPager();
        } else {
            return instance;
        }
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return this.width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return this.height;
    }

    public void setLinesPerPage(int linesPerPage) {
        this.linesPerPage = linesPerPage;
    }

    public int getLinesPerPage() {
        return this.linesPerPage;
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public int getLineCount() {
        return this.lineCount;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public Font getFont() {
        return this.font;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Also restarts the typewriter reveal at the new top line.
     */
    public void setScrollOffset(int offset) {
        this.scrollOffset = offset;
        this.revealLine = offset;
        this.charIndex = 0;
    }

    public int getScrollOffset() {
        return this.scrollOffset;
    }

    /**
     * Moves the page and restarts the reveal at its top line; charIndex is left unchanged.
     */
    public void advanceLines(int delta) {
        this.scrollOffset += delta;
        this.revealLine = this.scrollOffset;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * Measures each character with font.charWidth and cuts a line when the next character would
     * exceed the width. The character that does not fit starts the next line. Example: a width of
     * 30 with 12-pixel characters puts two per line. Null text returns null.
     */
    public final String[] wrapText(String text, Font font) {
        if (text == null) {
            return null;
        } else {
            int index = 0;
            int lineWidth = 0;
            Vector v = new Vector();
            int tab = 32;
            while (text.length() > index) {
                char c = text.charAt(index);
                switch (c) {
                    case '\t':
                        // tab -> replace char with spaces
                        StringBuffer buffer = new StringBuffer(text);
                        // index is not advanced, so the loop next measures the inserted spaces
                        // like any other character.
                        buffer.deleteCharAt(index);
                        buffer.insert(index,
                            "       ");
                        text = buffer.toString();
                        break;

                    // The newline itself is dropped. index restarts at 0 because the remaining
                    // text now begins after it.
                    case '\n':
                        v.addElement(text.substring(0, index));
                        text = text.substring(index + 1);
                        lineWidth = 0;
                        index = 0;
                        break;

                    default:
                        // check if we need to start a new line
                        if (lineWidth + font.charWidth(c) > this.getWidth()) {
                            v.addElement(text.substring(0, index));
                            text = text.substring(index);
                            lineWidth = 0;
                            index = 0;
                        } else {
                            // the character fits on the current line
                            lineWidth += font.charWidth(c);
                            index++;
                        }
                        break;
                }
            }
            // The remainder is always added, so text ending in a newline yields a trailing empty
            // line.
            v.addElement(text);
            String[] lines = new String[v.size()];
            v.copyInto(lines);
            return lines;
        }
    }

    /**
     * Null text leaves lines null and lineCount unchanged.
     */
    public void setup(String text, Font font, int width, int height, int mode) {
        this.setFont(font);
        this.setMode(mode);
        this.setFinished(false);
        this.setScrollOffset(0);
        // Height is at least one font line, so linesPerPage is at least 1.
        if (height < font.getHeight()) {
            this.setHeight(font.getHeight());
        } else {
            this.setHeight(height);
        }
        // Width is at least one wide character, so each wrapped line can hold one character of
        // that width.
        if (width < font.charWidth('哈')) {
            this.setWidth(font.charWidth('哈'));
        } else {
            this.setWidth(width);
        }
        this.setLinesPerPage(getHeight() / this.getFont().getHeight());
        this.lines = this.wrapText(text, font);
        if (this.lines != null) {
            this.setLineCount(this.lines.length);
        }
        // tick drives the timing of modes 1 and 2 and restarts with each new text.
        this.tick = 0;
    }

    public void render(Graphics g, int x, int y, int color, int anchor) {
        int line;
        g.setColor(color);
        g.setFont(this.font);
        switch (this.mode) {
            case 0:
                // Draws up to linesPerPage lines from scrollOffset, each one font height below the
                // last.
                for (line = this.scrollOffset; line - this.scrollOffset < this.getLinesPerPage() && line < this.lines.length; line++) {
                    g.drawString(this.lines[line], x, y + this.font.getHeight() * (line - this.scrollOffset), anchor);
                }
                break;

            case 1:
                this.tick++;
                if (!this.isFinished()) {
                    for (line = this.scrollOffset; line - this.scrollOffset < this.getLinesPerPage() && line < this.lines.length; line++) {
                        g.drawString(this.lines[line], x, y + this.font.getHeight() * (line - this.scrollOffset), anchor);
                    }
                    // Every 25 ticks the page moves down one line until the last line is on
                    // screen. Reaching that point resets tick, so the last page then stays for 40
                    // ticks before finishing. Example: with 5 lines and 3 per page, offset becomes
                    // 1 at tick 25 and 2 at tick 50, and the text finishes 40 ticks later. Text
                    // that fits on one page finishes at tick 40.
                    if (this.tick % 25 == 0 && this.scrollOffset < this.lines.length - this.getLinesPerPage()) {
                        this.scrollOffset++;
                        if (this.scrollOffset == this.lines.length - this.getLinesPerPage()) {
                            this.tick = 0;
                        }
                    }
                    if (this.scrollOffset >= this.lines.length - this.getLinesPerPage() && this.tick == 40) {
                        this.setFinished(true);
                    }
                }
                break;

            case 2:
                this.tick++;
                if (!this.isFinished()) {
                    for (line = this.scrollOffset; line - this.scrollOffset < this.getLinesPerPage() && line < this.lines.length;
                                    line++) {
                        // Lines above revealLine are drawn whole, while revealLine shows only its
                        // first charIndex characters.
                        if (line < this.revealLine) {
                            g.drawString(this.lines[line], x, y + this.font.getHeight() * (line - this.scrollOffset), anchor);
                        }
                        if (line == this.revealLine) {
                            g.drawSubstring(this.lines[line], 0, this.charIndex, x, y + this.font.getHeight() *
                                            (line - this.scrollOffset), anchor);
                            // One character is added every second tick. The charIndex == 0 test
                            // lets an empty line count as revealed too. Completing a line moves
                            // revealLine down and resets tick.
                            if ((this.charIndex != this.lines[line].length() || this.charIndex == 0) && this.tick % 2 == 0) {
                                this.charIndex++;
                                if (this.charIndex >= this.lines[line].length() &&
                                                this.revealLine - this.scrollOffset < this.getLinesPerPage()) {
                                    this.revealLine++;
                                    this.charIndex = 0;
                                    this.tick = 0;
                                }
                            }
                        }
                    }
                    // A fully revealed page stays for 10 ticks before the next page starts, and
                    // the text is finished once scrollOffset reaches lineCount. Example: with 6
                    // lines and 3 per page, the second page ends at revealLine 6. Ten ticks later
                    // scrollOffset becomes 6 and the text is finished.
                    if (this.revealLine - this.scrollOffset == this.getLinesPerPage() && this.tick == 10) {
                        this.advanceLines(this.getLinesPerPage());
                        if (this.scrollOffset >= this.lineCount) {
                            this.setFinished(true);
                        }
                        return;
                    }
                    // A last page that is only partly filled also waits 10 ticks before finishing.
                    if (this.revealLine == this.getLineCount() && this.tick == 10) {
                        this.setFinished(true);
                        return;
                    }
                    break;
                }
                break;

            default:
                return;
        }
    }
}
