/*
 * Keeps counted stacks of items in two vectors chosen by type: Equipment instances go to
 * equipmentList and every other Item goes to items. Both add and remove match a stack by object
 * identity, not by id.
 */
package unnamed;

import java.util.Vector;

/**
 * 背包: items = 消耗品 (ScriptedEntity) 的 ItemStack, equipmentList = 装备的 ItemStack.
 */
public class Inventory {
    public Vector items = new Vector();
    public Vector equipmentList = new Vector();

    /** 加一个 */
    public void add(Item item) {
        Vector list = listFor(item);
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = (ItemStack) list.elementAt(i);
            if (stack.item == item) {
                stack.count++;
                return;
            }
        }
        list.addElement(new ItemStack(item));
    }

    /** 减一个, 减到 0 时整堆移走 */
    public void remove(Item item) {
        Vector list = listFor(item);
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = (ItemStack) list.elementAt(i);
            if (stack.item == item) {
                stack.count--;
                if (stack.count == 0) {
                    // The method returns right after this removal, so the shifted indices are
                    // never visited. Removing an item that has no stack changes nothing.
                    list.removeElementAt(i);
                }
                return;
            }
        }
    }

    private Vector listFor(Item item) {
        if (item instanceof Equipment) {
            return equipmentList;
        }
        return items;
    }
}
