/*
 * Abstract base for items that hold a name, description, price, count and level; apply sets the
 * level and toString prints the name, an x, then the level.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class BaseItem implements IntCallback {
    public String name;
    public String description;
    public int typeId;
    public int count;
    private int level;
    public int value;
    public static final String[] fieldLabels = { "名称", "描述" };
    public int slot = -1;

    public BaseItem(int i) {
        typeId = i;
    }

    public BaseItem(int itemType, String itemName, String itemDesc, int price) {
        typeId = itemType;
        name = itemName;
        description = itemDesc;
        value = price;
    }

    public int getLevel() {
        return level;
    }

    public void apply(int val) {
        level = val;
    }

    public String toString() {
        return new StringBuffer().append(name).append("x").append(level).toString();
    }

    /**
     * Reads only name, description and price, in that order; typeId, count and level keep their
     * current values.
     */
    public void readFrom(DataInputStream in) throws IOException {
        name = in.readUTF();
        description = in.readUTF();
        value = in.readInt();
    }
}
