/*
 * Prepares text for colored, wrapped display. Variables are substituted, every color-code letter
 * is stripped, and the rest is wrapped to a pixel width with the game font. Each code then becomes
 * a color plus the offset in the stripped text where that color starts. Subclasses call layout and
 * then read lines, colorRuns and offsets.
 */
package unnamed;

public abstract class ColoredText {
    public String[] lines;
    private int maxWidth = 2000;
    /**
     * offsets[k] is the index in the code-free text where colorRuns[k] begins; both arrays are
     * always allocated with the same length.
     */
    protected int[] offsets;
    protected int[] colorRuns;
    public boolean wrapping = true;

    protected void layout(String text, int maxWidth) {
        // The substituted text must be non-empty, since its first character is checked below.
        String preprocessed = ScriptOps.substituteVariables(null, text);
        this.lines = splitLines(preprocessed, maxWidth);
        boolean noColorPrefix = true;
        for (int i = 0; i < ColorCodes.colorCodes.length; i++) {
            if (preprocessed.charAt(0) == ColorCodes.colorCodes[i]) {
                noColorPrefix = false;
                break;
            }
        }
        // A leading D makes sure the first run has a color; it adds an entry to the arrays but
        // does not change the wrapped lines.
        if (noColorPrefix) {
            preprocessed = new StringBuffer().append('D').append(preprocessed).toString();
        }
        StringBuffer plainText = new StringBuffer();
        for (int i = 0; i < preprocessed.length(); i++) {
            boolean isColorCode = true;
            for (int j = 0; j < ColorCodes.colorCodes.length; j++) {
                if (preprocessed.charAt(i) == ColorCodes.colorCodes[j]) {
                    isColorCode = false;
                    break;
                }
            }
            if (isColorCode) {
                plainText.append(preprocessed.charAt(i));
            }
        }
        int tagCount = 0;
        for (int i = 0; i < preprocessed.length(); i++) {
            int colorIdx = ColorCodes.indexOfColorCode(preprocessed.charAt(i));
            if (colorIdx != -1) {
                tagCount++;
            }
        }
        // These replace the arrays splitLines filled, now including the added D.
        this.colorRuns = new int[tagCount];
        this.offsets = new int[tagCount];
        int tagIdx = 0;
        StringBuffer cleanText = new StringBuffer();
        for (int i = 0; i < preprocessed.length(); i++) {
            char c = preprocessed.charAt(i);
            int colorIdx = ColorCodes.indexOfColorCode(c);
            if (colorIdx != -1) {
                this.colorRuns[tagIdx] = ColorCodes.colors[colorIdx];
                // Subtracting tagIdx removes the code letters seen so far: for DabRcd, D gives
                // offset 0 and R at index 3 gives offset 2, the position of c in abcd.
                this.offsets[tagIdx] = i - tagIdx;
                tagIdx++;
            } else {
                cleanText.append(c);
            }
        }
    }

    private String[] splitLines(String text, int maxWidth) {
        int tagCount = 0;
        for (int i = 0; i < text.length(); i++) {
            // Every uppercase letter that is a code counts, so those letters cannot appear as
            // visible text.
            int colorIdx = ColorCodes.indexOfColorCode(text.charAt(i));
            if (colorIdx != -1) {
                tagCount++;
            }
        }
        this.colorRuns = new int[tagCount];
        this.offsets = new int[tagCount];
        int tagIdx = 0;
        StringBuffer cleanText = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int colorIdx = ColorCodes.indexOfColorCode(c);
            if (colorIdx != -1) {
                this.colorRuns[tagIdx] = ColorCodes.colors[colorIdx];
                this.offsets[tagIdx] = i - tagIdx;
                tagIdx++;
            } else {
                cleanText.append(c);
            }
        }
        String[] lines = Utils.wrapText(GameCanvas.font, cleanText.toString(), maxWidth);
        return lines;
    }
}
