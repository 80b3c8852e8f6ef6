/*
 * Pairs each one-letter color code with the color value at the same index; indexOfColorCode
 * searches linearly and returns -1 for other characters, e.g. R gives 3.
 */
package unnamed;

public abstract class ColorCodes {
    public static final int[] colors = { 0xf5e29f, 0x000000, 0xffffff, 0xff0000, 0x00ff00, 0xffff00 };
    public static final char[] colorCodes = { 'D', 'B', 'W', 'R', 'G', 'Y' };

    public static int indexOfColorCode(char c) {
        for (int i = 0; i < colorCodes.length; i++) {
            if (colorCodes[i] == c) {
                return i;
            }
        }
        return -1;
    }
}
