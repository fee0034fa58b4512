package dev.gardario.platform.bukkit;

import dev.gardario.core.ControlState;
import dev.gardario.core.OwnershipPolicy;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Fills top slots 0, 1 and 2 with machine info, the control switch and the resonance gauge.
 */
final class MachineMenuTopBar {
    record MachineInfo(Material icon, String name, String state, UUID owner) {
    }

    record ControlInfo(Material offIcon, Material onIcon, String name, ControlState state, String hint) {
    }

    record ResonanceInfo(int stored, int capacity, String hint) {
    }

    record Snapshot(MachineInfo machine, ControlInfo control, ResonanceInfo resonance) {
    }

    private MachineMenuTopBar() {
    }

    static void render(Inventory inventory, UUID viewer, Snapshot snapshot) {
        render(inventory, viewer, snapshot, new OwnershipPolicy(true));
    }

    static void render(
            Inventory inventory,
            UUID viewer,
            Snapshot snapshot,
            OwnershipPolicy ownership) {
        MachineInfo machine = snapshot.machine();
        // When the owner is not claimable it must be non-null, since equals is called on it.
        String owner = ownership.claimable(machine.owner())
                ? "Unclaimed"
                : machine.owner().equals(viewer) ? "You" : "Another player";
        setIfChanged(inventory, 0, item(
                machine.icon(),
                ChatColor.LIGHT_PURPLE + machine.name(),
                ChatColor.GRAY + "State: " + machine.state(),
                ChatColor.GRAY + (ownership.enforced() ? "Owner: " + owner : "Access: Everyone")));
        ControlInfo control = snapshot.control();
        boolean on = control.state() == ControlState.ON;
        ChatColor tone = on ? ChatColor.GREEN : ChatColor.RED;
        setIfChanged(inventory, 1, item(
                on ? control.onIcon() : control.offIcon(),
                tone + control.name() + ": " + control.state(),
                ChatColor.GRAY + control.hint()));

        setIfChanged(inventory, 2, resonanceItem(snapshot.resonance()));
    }

    /**
     * Writes only when the slot differs, so repeated renders leave unchanged slots alone.
     */
    static void setIfChanged(Inventory inventory, int slot, ItemStack value) {
        if (!Objects.equals(inventory.getItem(slot), value)) {
            inventory.setItem(slot, value);
        }
    }

    static ItemStack item(Material material, String name, String... lore) {
        ItemStack result = new ItemStack(material);
        ItemMeta meta = result.getItemMeta();
        meta.setDisplayName(name);
        // Lore is set only when some is given. tool always sets it, even when the list is empty.
        if (lore.length > 0) {
            meta.setLore(Arrays.asList(lore));
        }
        result.setItemMeta(meta);
        return result;
    }

    static ItemStack tool(BukkitMachineTools.Display icon, String name, String... lore) {
        ItemStack result = icon.item();
        // A display with no item falls back to a barrier carrying the same text.
        if (result == null) {
            return item(Material.BARRIER, name, lore);
        }
        result.setAmount(1);
        ItemMeta meta = result.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(Arrays.asList(lore));
        result.setItemMeta(meta);
        return result;
    }

    static ItemStack progress(
            Material material,
            String name,
            int value,
            int capacity,
            String... lore) {
        return durabilityBar(item(material, name, lore), value, capacity);
    }

    private static ItemStack resonanceItem(ResonanceInfo resonance) {
        ItemStack resonanceItem = item(
                Material.AMETHYST_SHARD,
                ChatColor.YELLOW + "Resonance",
                ChatColor.GRAY.toString() + resonance.stored()
                        + "/" + resonance.capacity(),
                ChatColor.GRAY + resonance.hint());
        return durabilityBar(
                resonanceItem, resonance.stored(), resonance.capacity());
    }

    static ItemStack durabilityBar(ItemStack icon, int value, int capacity) {
        // Capacity must be at least 1. The value is clamped, so out-of-range values are not an
        // error.
        if (capacity < 1) {
            throw new IllegalArgumentException("invalid menu gauge capacity");
        }
        int clamped = Math.max(0, Math.min(value, capacity));
        if (!(icon.getItemMeta() instanceof Damageable damage)) {
            throw new IllegalStateException("Menu icon has no damage metadata");
        }
        // A damageable menu icon needs a max stack size of 1.
        damage.setMaxStackSize(1);
        // Damage stays within 1..capacity+1 and never reaches 0 or the maximum. Example: capacity
        // 1000 and value 250 give max 1002 and damage 751. addExact throws near Integer.MAX_VALUE.
        damage.setMaxDamage(Math.addExact(capacity, 2));
        damage.setDamage(capacity - clamped + 1);
        icon.setItemMeta(damage);
        return icon;
    }
}
