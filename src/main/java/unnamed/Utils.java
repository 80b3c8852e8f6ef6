/*
 * Shared helpers for random numbers, splitting, pixel-width wrapping, image loading and resource
 * streams.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * 工具类
 * 包含一些常用的函数
 */
public class Utils {
    public static Random random = new Random();

    public static int nextNonNegative() {
        // Clearing the sign bit keeps the result in 0 to 2147483647.
        return random.nextInt() & 0x7fffffff;
    }

    public static int randomBelow(int max) {
        return random.nextInt(max);
    }

    public static int randomRange(int min, int max) {
        // Both ends are inclusive: min 3, max 5 takes a value mod 3, giving 0 to 2, then adds 3.
        // max must be at least min.
        return (nextNonNegative() % (max - min + 1)) + min;
    }

    /**
     * Splits on the literal separator and keeps empty pieces: a,,b split on a comma gives a, an
     * empty string, and b. Text with no separator gives one element. sep must be non-empty, or the
     * search never advances.
     */
    public static String[] split(String s, String sep) {
        Vector items = new Vector();
        int index = 0;
        int next = s.indexOf(sep);
        while (next < s.length() && next != -1) {
            items.addElement(s.substring(index, next));
            index = next + sep.length();
            next = s.indexOf(sep, next + sep.length());
        }
        items.addElement(s.substring(index));
        String[] results = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            results[i] = (String) items.elementAt(i);
        }
        return results;
    }

    /**
     * Greedy wrap: a character that would push the line past width starts a new line. Empty input
     * yields one empty line, and a first character wider than width yields an empty first line.
     */
    public static String[] wrapText(Font font, String s, int width) {
        Vector v = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (font.stringWidth(new StringBuffer().append(line.toString()).append(s.charAt(i)).toString()) > width) {
                v.addElement(line.toString());
                line.delete(0, line.toString().length());
                line.append(ch);
            } else {
                line.append(ch);
            }
        }
        v.addElement(line.toString());
        String[] lines = new String[v.size()];
        v.copyInto(lines);
        return lines;
    }

    /**
     * Names ending in .png load as resources and return null on failure; other names go to
     * ImageLoader.
     */
    public static Image loadImage(String imgName) {
        Image image = null;
        if (imgName.endsWith(".png")) {
            try {
                image = Image.createImage(imgName);
            } catch (IOException e) {
                e.printStackTrace();
                image = null;
            }
        } else {
            image = ImageLoader.loadImage(imgName);
        }
        return image;
    }

    /**
     * getClass on a String gives java.lang.String, so a relative name resolves inside that
     * package; absolute names starting with a slash resolve from the root.
     */
    public static DataInputStream openStream(String name) {
        return new DataInputStream(name.getClass().getResourceAsStream(name));
    }
}
