/*
 * Maps item materials to fuel kinds and gives the item left behind after one unit of a fuel stack
 * is burned.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.energy.FuelKind;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.inventory.ItemStack;

final class BukkitFuelItems {
    private BukkitFuelItems() {
    }

    static FuelKind kind(Material material) {
        return switch (material) {
            case COAL -> FuelKind.COAL;
            case CHARCOAL -> FuelKind.CHARCOAL;
            case BLAZE_ROD -> FuelKind.BLAZE_ROD;
            case DRIED_KELP_BLOCK -> FuelKind.DRIED_KELP_BLOCK;
            case LAVA_BUCKET -> FuelKind.LAVA_BUCKET;
            // Other materials count as WOOD only when they are fuel and tagged as logs or planks;
            // everything else returns null, meaning not a fuel.
            default -> material.isFuel() && (Tag.LOGS.isTagged(material) || Tag.PLANKS.isTagged(material))
                ? FuelKind.WOOD
                : null;
        };
    }

    /**
     * Returns one empty bucket when the stack is a lava bucket, whatever its amount; any other
     * fuel leaves nothing and returns null.
     */
    static ItemStack remainder(ItemStack stack) {
        if (stack.getType() != Material.LAVA_BUCKET) return null;
        ItemStack bucket = stack.clone();
        bucket.setAmount(1);
        bucket.setType(Material.BUCKET);
        return bucket;
    }
}
