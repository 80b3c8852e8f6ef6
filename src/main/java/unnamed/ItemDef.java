package unnamed;

/**
 * 脚本计数的道具 (脚本按名字读写它的 level, 见 ScriptOps.findItem).
 * 记录 (gameData 第三段): UTF name, UTF description, int value.
 */
public class ItemDef extends BaseItem {
    /**
     * typeId is not in the record; it comes from the caller and goes straight to BaseItem.
     */
    public ItemDef(int typeId, String name, String description, int value) {
        super(typeId, name, description, value);
    }
}
