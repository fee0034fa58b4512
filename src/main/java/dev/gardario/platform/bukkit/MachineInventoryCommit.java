/*
 * Moves items between machine inventories as a single step that is undone on failure. commit takes
 * one submitted item from an input slot and puts a result into the output, while harvest only
 * inserts drops into the output. Both snapshot inventory contents first and run afterCommit only
 * after the insert succeeds. On any RuntimeException they restore the snapshots, run refund and
 * rethrow.
 */
package dev.gardario.platform.bukkit;

import java.util.List;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class MachineInventoryCommit {
    private final InventoryTransfer transfer;

    MachineInventoryCommit(InventoryTransfer transfer) {
        this.transfer = transfer;
    }

    boolean canFit(Inventory inventory, ItemStack stack) {
        return transfer.canFit(inventory, List.of(stack));
    }

    boolean commit(
            Inventory input,
            int slot,
            ItemStack submitted,
            Inventory output,
            ItemStack crystal,
            Runnable afterCommit,
            Runnable refund) {
        ItemStack current = input.getItem(slot);
        // The slot must still hold exactly the submitted stack and the output must have room;
        // otherwise nothing changes and false is returned.
        if (!submitted.equals(current) || !canFit(output, crystal)) {
            return false;
        }
        // Cloned stacks, so later changes to the live items do not alter the snapshot.
        ItemStack[] beforeOutput = copy(output.getStorageContents());
        try {
            BukkitHarvesterItems.consumeOne(input, slot);
            // canFit passed just above, so leftover items mean the output changed in between; the
            // exception sends control into the rollback.
            if (!transfer.insert(output, List.of(crystal)).isEmpty()) {
                throw new IllegalStateException("Output changed during commit");
            }
            // afterCommit runs inside the try, so an exception from it also undoes the inventory
            // moves.
            afterCommit.run();
            return true;
        } catch (RuntimeException exception) {
            // Puts the whole submitted stack back, undoing consumeOne.
            input.setItem(slot, submitted.clone());
            output.setStorageContents(beforeOutput);
            try {
                refund.run();
            } catch (RuntimeException rollback) {
                exception.addSuppressed(rollback);
            }
            throw exception;
        }
    }

    boolean harvest(
            Inventory source,
            Inventory output,
            List<ItemStack> drops,
            Runnable afterCommit,
            Runnable refund) {
        if (!transfer.canFit(output, drops)) {
            return false;
        }
        // harvest never edits source itself, but it is still snapshotted so a rollback returns it
        // to its state at this point.
        ItemStack[] beforeSource = copy(source.getStorageContents());
        ItemStack[] beforeOutput = copy(output.getStorageContents());
        try {
            if (!transfer.insert(output, drops).isEmpty()) {
                throw new IllegalStateException("Output changed during harvest");
            }
            afterCommit.run();
            return true;
        } catch (RuntimeException exception) {
            source.setStorageContents(beforeSource);
            output.setStorageContents(beforeOutput);
            try {
                refund.run();
            } catch (RuntimeException rollback) {
                exception.addSuppressed(rollback);
            }
            throw exception;
        }
    }

    private static ItemStack[] copy(ItemStack[] contents) {
        ItemStack[] result = new ItemStack[contents.length];
        for (int index = 0; index < contents.length; index++) {
            // Empty slots stay null and every stack is cloned.
            result[index] = contents[index] == null ? null : contents[index].clone();
        }
        return result;
    }
}
