/*
 * Reads or skips one fixed-size record: an int for each entry of AttributeSet.attributes, then an
 * int total.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class StatBlock implements AttributeSet {
    public int[] values = new int[AttributeSet.attributes.length];
    public String title;
    public String label;
    public int total;

    public static void skipRecord(DataInputStream in) throws IOException {
        // Four bytes per attribute plus four for total, e.g. 6 attributes gives 28 bytes.
        long skipCount = (AttributeSet.attributes.length * 4) + 4;
        in.skipBytes((int) skipCount);
    }

    public void readRecord(DataInputStream in) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        total = in.readInt();
    }
}
