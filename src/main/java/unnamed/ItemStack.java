/*
 * Pairs one Item with its count; a new stack starts at 1.
 */
package unnamed;

/**
 * 背包中的一堆同种道具.
 */
public class ItemStack {
    public Item item;
    public int count;

    public ItemStack(Item item) {
        this.item = item;
        this.count = 1;
    }
}
