/* Stand-in for the Bukkit server API: the inventories a player has open, with raw slot numbers. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    int OUTSIDE = -999;

    Inventory getTopInventory();

    HumanEntity getPlayer();

    String getTitle();

    ItemStack getCursor();
}
