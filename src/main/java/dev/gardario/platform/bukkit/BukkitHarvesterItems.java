/*
 * Inventory helpers for harvesting machines that scan storage slots for seeds, tools, redstone and
 * other items, and change one slot at a time. The lookups give a slot index (findItem returns -1
 * and findPlantingSeed returns null when nothing matches), and consumeOne and damageTool take that
 * index back. A caller therefore finds a slot first, then consumes from it or wears it. Only
 * storage contents are scanned, and copyDrops turns block drops into independent copies.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.plants.PlantType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

final class BukkitHarvesterItems {
    private BukkitHarvesterItems() {
    }

    /**
     * Only pumpkin and melon blocks count as harvest fruit.
     */
    static boolean isHarvestFruit(Material material) {
        return material == Material.PUMPKIN || material == Material.MELON;
    }

    /**
     * Pairs the storage slot holding a seed with the crop it plants, so the caller can consume
     * from that exact slot.
     */
    record PlantingSeed(int slot, PlantType crop) {
    }

    /**
     * Returns the first slot, in storage order, whose seed can be planted in the given cell. A
     * seed that does not suit the cell is skipped rather than ending the search, and null means no
     * slot qualified.
     */
    static PlantingSeed findPlantingSeed(Inventory inventory, Block cell) {
        ItemStack[] contents = inventory.getStorageContents();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (item == null || item.getAmount() < 1) continue;
            PlantType plant = BukkitPlantRules.seed(item.getType());
            if (plant != null && BukkitPlantRules.canPlant(cell, plant)) return new PlantingSeed(slot, plant);
        }
        return null;
    }

    /**
     * True as soon as any stored seed belongs to a plant that needs farmland; no cell is
     * consulted.
     */
    static boolean hasFarmlandSeed(Inventory inventory) {
        for (ItemStack item : inventory.getStorageContents()) {
            if (item == null || item.getAmount() < 1) {
                continue;
            }
            PlantType plant = BukkitPlantRules.seed(item.getType());
            if (plant != null && BukkitPlantRules.needsFarmland(plant)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums amounts across all redstone stacks, e.g. stacks of 64 and 5 give 69.
     */
    static int redstoneCount(Inventory inventory) {
        int count = 0;
        for (ItemStack item : inventory.getStorageContents()) {
            if (item != null && item.getType() == Material.REDSTONE) count += item.getAmount();
        }
        return count;
    }

    static int findHoe(Inventory inventory) {
        return BukkitMachineTools.find(inventory, BukkitMachineTools.Kind.HOE);
    }

    static int findAxe(Inventory inventory) {
        return BukkitMachineTools.find(inventory, BukkitMachineTools.Kind.AXE);
    }

    static int findPickaxe(Inventory inventory) {
        return BukkitMachineTools.find(inventory, BukkitMachineTools.Kind.PICKAXE);
    }

    /**
     * Same summation as redstoneCount, for any material.
     */
    static int count(Inventory inventory, Material material) {
        int count = 0;
        for (ItemStack item : inventory.getStorageContents()) {
            if (item != null && item.getType() == material) count += item.getAmount();
        }
        return count;
    }

    /**
     * Returns the first slot holding a positive amount of the material, or -1.
     */
    static int findItem(Inventory inventory, Material material) {
        ItemStack[] contents = inventory.getStorageContents();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (item != null && item.getType() == material && item.getAmount() > 0) return slot;
        }
        return -1;
    }

    /**
     * Removes one item, clearing the slot when it held the last one; otherwise a clone with one
     * fewer is written back. Throws if the slot is empty, so callers look the slot up just before.
     */
    static void consumeOne(Inventory inventory, int slot) {
        ItemStack item = inventory.getItem(slot);
        if (item == null || item.getAmount() <= 0) throw new IllegalStateException("Missing input item");
        if (item.getAmount() == 1) {
            inventory.setItem(slot, null);
        } else {
            ItemStack updated = item.clone();
            updated.setAmount(item.getAmount() - 1);
            inventory.setItem(slot, updated);
        }
    }

    /**
     * Applies one use of wear to the tool in the slot. Items without Damageable meta, or marked
     * unbreakable, are left unchanged.
     */
    static void damageTool(Inventory inventory, int slot) {
        ItemStack item = inventory.getItem(slot);
        if (item == null) throw new IllegalStateException("Missing hoe");
        ItemStack updated = item.clone();
        ItemMeta meta = updated.getItemMeta();
        if (!(meta instanceof Damageable damageable) || meta.isUnbreakable()) return;
        if (BukkitMachineTools.remainingUses(updated) < 1) throw new IllegalStateException("Tool has no durability");
        int unbreaking = updated.getEnchantmentLevel(Enchantment.UNBREAKING);
        // With Unbreaking level n, damage is applied with chance 1/(n+1). At level 3, nextInt(4)
        // must return 0, so on average three uses in four cost nothing.
        if (unbreaking > 0 && ThreadLocalRandom.current().nextInt(unbreaking + 1) != 0) return;
        int next = damageable.getDamage() + 1;
        // The item's own max damage value takes precedence over the material's default durability.
        int maximum = damageable.hasMaxDamage()
            ? damageable.getMaxDamage()
            : updated.getType().getMaxDurability();
        // Reaching the maximum breaks the tool and empties the slot. For example, damage 249 with
        // a maximum of 250 becomes 250 and the slot is cleared.
        if (next >= maximum) {
            inventory.setItem(slot, null);
        } else {
            damageable.setDamage(next);
            updated.setItemMeta(meta);
            inventory.setItem(slot, updated);
        }
    }

    /**
     * Keeps only non-null, non-air stacks with a positive amount, and clones each so later changes
     * to the drops leave the list alone.
     */
    static List<ItemStack> copyDrops(Iterable<ItemStack> drops) {
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack drop : drops) {
            if (drop != null && drop.getAmount() > 0 && drop.getType() != Material.AIR) {
                copies.add(drop.clone());
            }
        }
        return copies;
    }

}
