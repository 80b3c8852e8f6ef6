/*
 * Reads one rank record: an int id followed by a signed byte rank.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class RankEntry {
    public int id;
    public int rank;

    public void readFrom(DataInputStream in) throws IOException {
        id = in.readInt();
        // 4字节
        rank = (in.readByte());
        // 1字节
    }
}
