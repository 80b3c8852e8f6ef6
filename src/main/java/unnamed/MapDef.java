package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 装备定义 (gameData 第二段), 每条 (readFrom): UTF name, UTF label, int level, UTF description, int cost,
 * attributes.length (14) 个 int values. loadGameData 用它建 Equipment (见 Equipment).
 */
public class MapDef implements AttributeSet {
    public String name;
    public String label;
    public String description;
    public int level;
    public int cost;
    /**
     * Sized from AttributeSet.attributes, so readFrom reads exactly that many ints. Changing
     * attributes changes the record length.
     */
    public int[] values = new int[attributes.length];

    // index: the record's place in equipmentDefs, which the caller keeps
    public MapDef(int index) {
    }

    /**
     * The order here must match the file: label comes before level, and level before description.
     */
    public void readFrom(DataInputStream in) throws IOException {
        name = in.readUTF();
        label = in.readUTF();
        level = in.readInt();
        description = in.readUTF();
        cost = in.readInt();
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
    }
}
