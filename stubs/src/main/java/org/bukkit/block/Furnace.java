/* Stand-in for the Bukkit server API: a furnace block state. */
package org.bukkit.block;

import org.bukkit.inventory.FurnaceInventory;

public interface Furnace extends Container {
    @Override
    FurnaceInventory getInventory();
}
