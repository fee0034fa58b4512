/*
 * Declares a room check for a list of item stacks in an inventory, and an insert that returns a
 * stack list.
 */
package dev.gardario.platform.bukkit;

import java.util.List;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

interface InventoryTransfer {
    boolean canFit(Inventory inventory, List<ItemStack> items);
    List<ItemStack> insert(Inventory inventory, List<ItemStack> items);
}
