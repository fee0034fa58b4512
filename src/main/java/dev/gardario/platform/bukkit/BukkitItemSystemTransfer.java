/*
 * Moves part of one container slot into a list of target containers as a single all-or-nothing
 * step. move first plans every write by reading the live inventories without changing them. It
 * then writes the source decrement followed by the target writes, and restores the writes already
 * made if any write throws. The shared ItemSystemInventories decides which slots items may be
 * taken from and put into.
 */
package dev.gardario.platform.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class BukkitItemSystemTransfer implements ItemSystemTransfer {
    private final ItemSystemInventories inventories;

    /**
     * One planned slot change, with the previous stack kept so the change can be undone.
     */
    private record Write(Inventory inventory, int slot, ItemStack before, ItemStack after) {}

    BukkitItemSystemTransfer(ItemSystemInventories inventories) {
        this.inventories = inventories;
    }

    @Override
    public int move(
            ItemSystemInventories.Container source,
            int slot,
            ItemStack expected,
            List<ItemSystemInventories.Container> targets,
            int maxAmount) {
        ItemStack live = source.inventory().getItem(slot);
        // Refuses unless the slot is an allowed extraction slot, still holds exactly the expected
        // stack (ItemStack.equals also compares amount), and a positive amount is asked for; 0
        // means nothing moved.
        if (Arrays.stream(inventories.extractionSlots(source)).noneMatch(allowed -> allowed == slot)
                || live == null
                || !live.equals(expected)
                || maxAmount <= 0) return 0;
        // Never moves more than the slot holds; e.g. maxAmount 64 with 10 live items requests 10.
        int requested = Math.min(maxAmount, live.getAmount());
        int remaining = requested;
        List<Write> writes = new ArrayList<>();
        Set<Inventory> seen = new HashSet<>();
        for (var target : targets) {
            Inventory inventory = target.inventory();
            // Skips the source's own inventory and any inventory already handled, so no target is
            // planned twice.
            if (inventory.equals(source.inventory()) || !seen.add(inventory)) continue;
            int[] insertionSlots = inventories.insertionSlots(target, live);
            // First pass tops up matching stacks, second pass fills empty slots.
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int destinationSlot : insertionSlots) {
                    ItemStack destination = inventory.getItem(destinationSlot);
                    boolean empty = destination == null || destination.getType().isAir();
                    // Skips slots that do not belong to the current pass, and occupied slots
                    // holding a different item.
                    if ((pass == 0 && empty) || (pass == 1 && !empty) || (!empty && !destination.isSimilar(live))) {
                        continue;
                    }
                    // Capacity is bounded by the smallest of the moving item's, the inventory's
                    // and the occupied stack's limits.
                    int limit = Math.min(live.getMaxStackSize(), inventory.getMaxStackSize());
                    if (!empty) limit = Math.min(limit, destination.getMaxStackSize());
                    int capacity = Math.max(0, limit - (empty ? 0 : destination.getAmount()));
                    int moved = Math.min(remaining, capacity);
                    if (moved == 0) continue;
                    ItemStack after = live.clone();
                    // The planned stack is a copy of the moving item with the old amount plus the
                    // moved amount; e.g. 20 in place plus 12 moved gives 32.
                    after.setAmount((empty ? 0 : destination.getAmount()) + moved);
                    writes.add(new Write(inventory, destinationSlot,
                            destination == null ? null : destination.clone(), after));
                    remaining -= moved;
                }
            }
        }
        int moved = requested - remaining;
        // Nothing fit in any target, so nothing is written.
        if (moved == 0) return 0;

        ItemStack sourceAfter = live.clone();
        sourceAfter.setAmount(live.getAmount() - moved);
        Write sourceWrite = new Write(source.inventory(), slot, live.clone(),
                sourceAfter.getAmount() == 0 ? null : sourceAfter);
        List<Write> applied = new ArrayList<>();
        try {
            // Each write is recorded before it is applied, so a write that throws is also
            // restored.
            applied.add(sourceWrite);
            sourceWrite.inventory().setItem(sourceWrite.slot(), sourceWrite.after());
            for (Write write : writes) {
                applied.add(write);
                write.inventory().setItem(write.slot(), write.after());
            }
            return moved;
        } catch (RuntimeException exception) {
            // Roll back every applied write in reverse order.
            Collections.reverse(applied);
            for (Write write : applied) {
                write.inventory().setItem(write.slot(), write.before());
            }
            // The original exception is rethrown after restoring, so the caller still sees the
            // failure.
            throw exception;
        }
    }
}
