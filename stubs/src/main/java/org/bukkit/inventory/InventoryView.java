/* Stand-in for the Bukkit server API: the inventories a player has open, with raw slot numbers. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    int OUTSIDE = -999;

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    String getTitle();

    ItemStack getCursor();

    void setCursor(ItemStack item);

    /** The inventory a raw slot belongs to; null outside both. */
    Inventory getInventory(int rawSlot);

    /** The slot within its own inventory that a raw slot stands for. */
    int convertSlot(int rawSlot);

    ItemStack getItem(int rawSlot);

    void setItem(int rawSlot, ItemStack item);

    int countSlots();

    void close();
}
