/* Stand-in for the Bukkit server API: a furnace's three slots (input 0, fuel 1, result 2). */
package org.bukkit.inventory;

public interface FurnaceInventory extends Inventory {
}
