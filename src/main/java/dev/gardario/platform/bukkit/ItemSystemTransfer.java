/*
 * Declares a move of items from one container slot into a list of destination containers.
 */
package dev.gardario.platform.bukkit;

import java.util.List;

import org.bukkit.inventory.ItemStack;

interface ItemSystemTransfer {
    int move(ItemSystemInventories.Container source, int rawSourceSlot,
             ItemStack expectedSource, List<ItemSystemInventories.Container> destinations,
             int quantity);
}
