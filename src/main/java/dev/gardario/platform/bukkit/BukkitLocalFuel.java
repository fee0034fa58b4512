/*
 * Moves fuel items out of an inventory into a machine's stored fuel credit, keeping the item edits
 * and the persisted credit in step. refill first persists any change that FuelReserve.settle()
 * makes. Then, while there is no credit and the reserve is below maximum, it picks the first
 * burnable slot, plans the slot edits with plan, and applies them with commit. commit checks that
 * every planned slot still holds what was planned, writes the items and the new reserve, and on a
 * runtime exception restores both before rethrowing. consume does one such commit for a slot the
 * caller chooses, and attached finds a chest or barrel next to a block.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.energy.FuelReserve;

import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

import org.bukkit.World;
import org.bukkit.block.Barrel;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class BukkitLocalFuel {
    private BukkitLocalFuel() {}

    static void refill(GardaRioPlugin plugin, World world, BlockPos pos, MachineConfiguration.Type type,
            Inventory inventory, int energy, int maximum, BooleanSupplier mayMutate, IntConsumer display) {
        // Delegates with a predicate that allows every slot, both for the burned item and for any
        // returned item.
        refill(plugin, world, pos, type, inventory, energy, maximum, slot -> true, mayMutate, display);
    }

    static void refill(GardaRioPlugin plugin, World world, BlockPos pos, MachineConfiguration.Type type,
            Inventory inventory, int energy, int maximum, IntPredicate canChange,
            BooleanSupplier mayMutate, IntConsumer display) {
        FuelCreditStore store = new FuelCreditStore(plugin);
        // The reserve combines the caller's current energy with the credit stored for this block
        // position and the type's storage key.
        FuelReserve reserve = new FuelReserve(energy, store.read(world, pos, type.storageKey()), maximum);
        // Writes the credit and then reports the visible value. Both the forward paths and the
        // rollbacks use it, so the display may be shown a restored state after a failure.
        Consumer<FuelReserve> persist = state -> {
            store.write(world, pos, type.storageKey(), state.credit());
            display.accept(state.visible());
        };
        FuelReserve settled = reserve.settle();
        // The reserve is persisted only when settle changes it. If that write fails, the original
        // is written back, any second failure is attached as suppressed, and the first exception
        // is rethrown.
        if (!settled.equals(reserve)) {
            try {
                persist.accept(settled);
                reserve = settled;
            } catch (RuntimeException exception) {
                try {
                    persist.accept(reserve);
                } catch (RuntimeException rollbackFailure) {
                    exception.addSuppressed(rollbackFailure);
                }
                throw exception;
            }
        }
        // Uses the settled reserve. Refill stops early when there is no inventory, local fuel is
        // off for this type, credit is already positive, or visible energy is at the maximum.
        if (inventory == null || !plugin.settings().localFuel(type) || reserve.credit() > 0 || reserve.visible() == maximum) return;
        int size = inventory.getStorageContents().length;
        // The 4096 cap bounds the number of burns per call, so the loop ends even if burns keep
        // leaving credit at zero below the maximum.
        for (int operation = 0; operation < 4096; operation++) {
            List<SlotChange> changes = null;
            int fuelYield = 0;
            // Slots are scanned in index order. A slot is skipped when canChange rejects it, it is
            // empty, its fuel value is not positive, or plan finds no room for a returned item.
            for (int slot = 0; slot < size; slot++) {
                if (!canChange.test(slot)) continue;
                ItemStack item = inventory.getItem(slot);
                if (item == null || item.getAmount() < 1) continue;
                int yield = plugin.settings().fuelValue(BukkitFuelItems.kind(item.getType()));
                if (yield <= 0) continue;
                List<SlotChange> candidate = plan(inventory, slot, canChange);
                if (candidate == null) continue;
                changes = candidate;
                fuelYield = yield;
                break;
            }
            // These checks run after the scan and just before any mutation. Nothing is changed
            // when no slot qualified, when ClaimSafety.unavailable reports true, or when mayMutate
            // returns false.
            if (changes == null || ClaimSafety.unavailable(plugin) || !mayMutate.getAsBoolean()) return;
            FuelReserve attempted = reserve.burn(fuelYield);
            // A false result means a planned slot changed after planning; nothing was written, so
            // refill stops.
            if (!commit(inventory, changes, reserve, attempted, persist)) return;
            reserve = attempted;
            if (reserve.credit() > 0 || reserve.visible() == maximum) return;
        }
    }

    static boolean consume(GardaRioPlugin plugin, World world, BlockPos pos, MachineConfiguration.Type type,
            Inventory inventory, int slot, int energy, int maximum, int fuelCredit, IntConsumer display) {
        // A non-positive fuelCredit is rejected outright. Unlike refill, consume skips settle, the
        // local-fuel setting and the burnable-item scan, and it returns false when credit is
        // already positive.
        if (fuelCredit <= 0) throw new IllegalArgumentException("invalid fuel yield");
        FuelCreditStore store = new FuelCreditStore(plugin);
        FuelReserve reserve = new FuelReserve(energy, store.read(world, pos, type.storageKey()), maximum);
        if (reserve.credit() > 0) return false;
        Consumer<FuelReserve> persist = state -> {
            store.write(world, pos, type.storageKey(), state.credit());
            display.accept(state.visible());
        };
        List<SlotChange> changes = plan(inventory, slot, candidate -> true);
        return changes != null && commit(inventory, changes, reserve, reserve.burn(fuelCredit), persist);
    }

    /**
     * A null `after` clears the slot. `before` is the snapshot that commit compares against.
     */
    private record SlotChange(int slot, ItemStack before, ItemStack after) {}

    /**
     * Returns one change, or two when a returned item needs another slot. Returns null when the
     * source is empty or when no allowed slot can take the returned item.
     */
    private static List<SlotChange> plan(Inventory inventory, int source, IntPredicate canChange) {
        ItemStack current = inventory.getItem(source);
        if (current == null || current.getAmount() < 1) return null;
        ItemStack before = current.clone();
        ItemStack remainder = before.clone();
        // Example: a stack of 5 leaves 4 in place. A stack of 1 leaves 0, so the remainder becomes
        // null and the slot is cleared.
        remainder.setAmount(before.getAmount() - 1);
        if (remainder.getAmount() == 0) remainder = null;
        ItemStack returned = BukkitFuelItems.remainder(before);
        if (returned == null) return List.of(new SlotChange(source, before, remainder));
        // When the last item burns, the returned item takes over the emptied source slot, so no
        // second slot is needed.
        if (remainder == null) return List.of(new SlotChange(source, before, returned));
        int size = inventory.getStorageContents().length;
        // First try to merge the returned item into an existing stack, then fall back to an empty slot.
        for (boolean merge : new boolean[] {true, false}) {
            for (int slot = 0; slot < size; slot++) {
                if (slot == source || !canChange.test(slot)) continue;
                ItemStack other = inventory.getItem(slot);
                ItemStack after;
                if (merge) {
                    if (other == null || !other.isSimilar(returned)) continue;
                    // The cap is the smaller of the inventory and item limits. With an inventory
                    // limit of 64 and an item limit of 16, only stacks below 16 receive the item.
                    int limit = Math.min(inventory.getMaxStackSize(), returned.getMaxStackSize());
                    if (other.getAmount() >= limit) continue;
                    after = other.clone();
                    after.setAmount(other.getAmount() + 1);
                } else {
                    // Both a null item and air count as empty.
                    if (other != null && !other.getType().isAir()) continue;
                    after = returned;
                }
                return List.of(
                        new SlotChange(source, before, remainder),
                        new SlotChange(slot, other == null ? null : other.clone(), after));
            }
        }
        return null;
    }

    private static boolean commit(Inventory inventory, List<SlotChange> changes, FuelReserve previousReserve,
            FuelReserve nextReserve, Consumer<FuelReserve> persist) {
        // Every slot is verified before anything is written. Any difference according to ItemStack
        // equality, such as amount or meta, aborts with no side effects.
        for (SlotChange change : changes)
            if (!Objects.equals(inventory.getItem(change.slot()), change.before())) return false;
        try {
            // Items are written before the reserve is persisted. If persisting throws, the catch
            // below puts the items back.
            for (SlotChange change : changes) inventory.setItem(change.slot(), change.after());
            persist.accept(nextReserve);
            return true;
        } catch (RuntimeException exception) {
            // Each slot is restored in its own try, so one failed restore does not skip the
            // others; failures are attached as suppressed.
            for (SlotChange change : changes) {
                try {
                    inventory.setItem(change.slot(), change.before());
                } catch (RuntimeException rollbackFailure) {
                    exception.addSuppressed(rollbackFailure);
                }
            }
            try {
                persist.accept(previousReserve);
            } catch (RuntimeException rollbackFailure) {
                exception.addSuppressed(rollbackFailure);
            }
            throw exception;
        }
    }

    /**
     * The six neighbours are checked in the order below, west, east, north, south, above, and the
     * first chest or barrel wins. For a chest this returns only that block's own inventory.
     */
    static Inventory attached(World world, BlockPos pos) {
        BlockPos[] neighbors = {new BlockPos(0, -1, 0), new BlockPos(-1, 0, 0), new BlockPos(1, 0, 0),
                new BlockPos(0, 0, -1), new BlockPos(0, 0, 1), new BlockPos(0, 1, 0)};
        for (BlockPos offset : neighbors) {
            BlockPos candidate = pos.add(offset.x(), offset.y(), offset.z());
            // Positions outside the world height, or in unloaded chunks, are skipped so no chunk
            // is loaded. `>> 4` turns a block coordinate into a chunk coordinate, for example x =
            // -1 gives -1 and x = 17 gives 1.
            if (candidate.y() < world.getMinHeight() || candidate.y() >= world.getMaxHeight()
                    || !world.isChunkLoaded(candidate.x() >> 4, candidate.z() >> 4)) continue;
            BlockState state = world.getBlockAt(candidate.x(), candidate.y(), candidate.z()).getState();
            if (state instanceof Chest chest) return chest.getBlockInventory();
            if (state instanceof Barrel barrel) return barrel.getInventory();
        }
        return null;
    }
}
