/* Stand-in for the Bukkit server API: a fixed number of item slots. */
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    int getMaxStackSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Merges into similar stacks, then fills empty slots; returns what did not fit by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    void clear();

    boolean isEmpty();

    InventoryHolder getHolder();
}
