/* Stand-in for the Bukkit server API: a block that holds an inventory. */
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends BlockState, InventoryHolder {
    @Override
    Inventory getInventory();
}
