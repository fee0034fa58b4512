/*
 * Implements InventoryTransfer for Bukkit inventories. canFit predicts whether every stack in a
 * list would fit, and insert adds the stacks and returns whatever was left over. Checking with
 * canFit before calling insert lets a caller move all of a list or none of it.
 */
package dev.gardario.platform.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class BukkitInventoryTransfer implements InventoryTransfer {
    @Override
    public boolean canFit(Inventory inventory, List<ItemStack> items) {
        // Simulate on copies so the real inventory stays untouched.
        ItemStack[] contents = inventory.getStorageContents();
        for (int slot = 0; slot < contents.length; slot++) {
            contents[slot] = contents[slot] == null ? null : contents[slot].clone();
        }
        // Incoming stacks are placed in turn, so earlier stacks use up room that later ones in the
        // list would otherwise get.
        for (ItemStack incoming : items) {
            int remaining = incoming.getAmount();
            for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                ItemStack existing = contents[slot];
                if (existing == null || !existing.isSimilar(incoming)) continue;
                // Room in a partial stack is capped by both the item's and the inventory's stack
                // limit; e.g. limits of 64 with 60 stored leave 4. A negative result from an
                // overfilled stack is clamped to 0.
                int capacity = Math.min(existing.getMaxStackSize(), inventory.getMaxStackSize()) - existing.getAmount();
                int added = Math.min(remaining, Math.max(0, capacity));
                existing.setAmount(existing.getAmount() + added);
                remaining -= added;
            }
            // Any amount still left then goes into empty slots, at most one capped stack per slot.
            for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                if (contents[slot] != null) continue;
                int added = Math.min(remaining, Math.min(incoming.getMaxStackSize(), inventory.getMaxStackSize()));
                ItemStack stored = incoming.clone();
                stored.setAmount(added);
                contents[slot] = stored;
                remaining -= added;
            }
            // Any amount that could not be placed means the list does not fit as a whole.
            if (remaining > 0) return false;
        }
        return true;
    }

    @Override
    public List<ItemStack> insert(Inventory inventory, List<ItemStack> items) {
        // Clones are passed so the caller's stacks stay unchanged; addItem returns the leftovers
        // keyed by argument index.
        Map<Integer, ItemStack> remainder = inventory.addItem(items.stream()
            .map(ItemStack::clone)
            .toArray(ItemStack[]::new));
        List<ItemStack> result = new ArrayList<>();
        for (ItemStack item : remainder.values()) {
            result.add(item.clone());
        }
        // Leftovers are cloned into an unmodifiable list; an empty list means everything was
        // inserted.
        return List.copyOf(result);
    }
}
