/*
 * Identifies pickaxe, axe and hoe items by material name, finds the first usable one in an
 * inventory or in a chest at a position, and turns its tier into display items, icons, timing and
 * text. find scans storage slots in order through usable, which needs the kind suffix, a known
 * tier and enough remaining durability. selected and display are built on find.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.ToolTier;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Chest;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

final class BukkitMachineTools {
    enum Kind { PICKAXE, AXE, HOE }

    private BukkitMachineTools() {}

    /**
     * The tier comes from the name part before the first underscore: GOLDEN_HOE gives GOLDEN,
     * which maps to GOLD. Other names, and unknown prefixes, give null.
     */
    static ToolTier tier(Material material) {
        String name = material.name();
        if (!name.endsWith("_PICKAXE") && !name.endsWith("_AXE") && !name.endsWith("_HOE")) return null;
        return switch (name.substring(0, name.indexOf('_'))) {
            case "WOODEN" -> ToolTier.WOOD;
            case "STONE" -> ToolTier.STONE;
            case "COPPER" -> ToolTier.COPPER;
            case "IRON" -> ToolTier.IRON;
            case "GOLDEN" -> ToolTier.GOLD;
            case "DIAMOND" -> ToolTier.DIAMOND;
            case "NETHERITE" -> ToolTier.NETHERITE;
            default -> null;
        };
    }

    static int find(Inventory inventory, Kind kind) {
        return find(inventory, kind, 1);
    }

    /**
     * Returns the index of the first storage slot that is usable for at least requiredUses uses,
     * or -1 if there is none.
     */
    static int find(Inventory inventory, Kind kind, int requiredUses) {
        if (requiredUses < 1) throw new IllegalArgumentException("required uses must be positive");
        ItemStack[] contents = inventory.getStorageContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (usable(contents[slot], kind, requiredUses)) return slot;
        }
        return -1;
    }

    static boolean usable(ItemStack stack, Kind kind, int requiredUses) {
        // The leading underscore keeps AXE from matching pickaxe names, since "DIAMOND_PICKAXE"
        // does not end with "_AXE".
        return stack != null && stack.getAmount() > 0 && stack.getType().name().endsWith("_" + kind.name())
                && tier(stack.getType()) != null && remainingUses(stack) >= requiredUses;
    }

    static int remainingUses(ItemStack stack) {
        // Empty stacks and materials without durability count as having no uses.
        if (stack == null || stack.getAmount() < 1 || stack.getType().getMaxDurability() < 1) return 0;
        ItemMeta meta = stack.getItemMeta();
        if (meta.isUnbreakable()) return Integer.MAX_VALUE;
        if (meta instanceof Damageable damageable) {
            // A per-item maximum damage overrides the material default. Example: maximum 250 with
            // damage 240 leaves 10 uses, and the result never drops below zero.
            int max = damageable.hasMaxDamage()
                    ? damageable.getMaxDamage() : stack.getType().getMaxDurability();
            return Math.max(0, max - damageable.getDamage());
        }
        return 0;
    }

    static ToolTier selected(Inventory inventory, Kind kind) {
        int slot = find(inventory, kind);
        // find returned a valid slot here, so the item at that slot is non-null.
        return slot < 0 ? null : tier(inventory.getItem(slot).getType());
    }

    static ToolTier selected(World world, BlockPos position, Kind kind) {
        // Unloaded chunks and non-chest blocks give null, so no chunk is loaded by this lookup.
        if (!world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) return null;
        if (!(world.getBlockAt(position.x(), position.y(), position.z()).getState() instanceof Chest chest)) return null;
        return selected(chest.getBlockInventory(), kind);
    }

    /** Snapshot of a tool item for display; the item is copied on construction and on access. */
    record Display(ItemStack item) {
        Display(ItemStack item) { this.item = item == null ? null : item.clone(); }
        @Override public ItemStack item() { return item == null ? null : item.clone(); }
    }

    static Display display(Inventory inventory, Kind kind) {
        int slot = find(inventory, kind);
        return new Display(slot < 0 ? null : inventory.getItem(slot));
    }

    static Display display(World world, BlockPos position, Kind kind) {
        // An unloaded chunk or a non-chest block gives an empty display rather than null.
        if (!world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) return new Display(null);
        if (!(world.getBlockAt(position.x(), position.y(), position.z()).getState() instanceof Chest chest)) return new Display(null);
        return display(chest.getBlockInventory(), kind);
    }

    static Material icon(ToolTier tier, Kind kind) {
        // With no tier, the diamond icon is shown. WOOD and GOLD map to the WOODEN and GOLDEN
        // prefixes, and other tiers use their enum name, so IRON with AXE gives IRON_AXE.
        String material = tier == null ? "DIAMOND" : switch (tier) {
            case WOOD -> "WOODEN";
            case GOLD -> "GOLDEN";
            default -> tier.name();
        };
        return Material.valueOf(material + "_" + kind.name());
    }

    static int period(ToolTier tier, int baseTicks) {
        // A period of 0 means there is no tool. Otherwise ToolTier derives the interval from the
        // base ticks.
        return tier == null ? 0 : tier.intervalTicks(baseTicks);
    }

    static String description(ToolTier tier, int baseTicks) {
        // Converts ticks to seconds at 20 ticks per second, so 100 base ticks is shown as "5.0s".
        return tier == null ? "No tool" : tier + " - one process every " + baseTicks / 20.0 + "s";
    }
}
