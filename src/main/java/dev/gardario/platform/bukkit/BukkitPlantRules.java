/*
 * Maps Bukkit materials to plant types and back. For each growth style it decides which block is
 * harvested, what drops, and what block data should follow a harvest or a growth step.
 * harvestTarget dispatches on style: stems are never targets, column plants yield the highest
 * block above their base, hanging berries are searched downward, and everything else must be fully
 * mature. The methods return block data or targets; applying them is left to the caller.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.plants.PlantType;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.CaveVinesPlant;
import org.bukkit.inventory.ItemStack;

/** Bukkit adapter for the platform-neutral plant rules. */
final class BukkitPlantRules {
    /**
     * `plant` can differ from the crop's own type, as when a cactus flower is found on top of a
     * cactus.
     */
    record Target(Block block, PlantType plant) {}

    private BukkitPlantRules() {}

    static PlantType plant(Material material) {
        // Both growth forms of a plant map to the same type, for example TORCHFLOWER_CROP and
        // TORCHFLOWER. Non-plant materials give null.
        return switch (material) {
            case WHEAT -> PlantType.WHEAT; case CARROTS -> PlantType.CARROT; case POTATOES -> PlantType.POTATO;
            case BEETROOTS -> PlantType.BEETROOT; case NETHER_WART -> PlantType.NETHER_WART;
            case TORCHFLOWER_CROP, TORCHFLOWER -> PlantType.TORCHFLOWER;
            case MELON_STEM, ATTACHED_MELON_STEM -> PlantType.MELON;
            case PUMPKIN_STEM, ATTACHED_PUMPKIN_STEM -> PlantType.PUMPKIN;
            case SWEET_BERRY_BUSH -> PlantType.SWEET_BERRIES;
            case CAVE_VINES, CAVE_VINES_PLANT -> PlantType.GLOW_BERRIES;
            case SUGAR_CANE -> PlantType.SUGAR_CANE;
            case BAMBOO, BAMBOO_SAPLING -> PlantType.BAMBOO;
            case CACTUS -> PlantType.CACTUS;
            case CACTUS_FLOWER -> PlantType.CACTUS_FLOWER;
            default -> null;
        };
    }

    /**
     * Maps item materials to the plant they put down. Item and block names differ for some crops,
     * such as CARROT for the item versus CARROTS for the block.
     */
    static PlantType seed(Material material) {
        return switch (material) {
            case NETHER_WART -> PlantType.NETHER_WART;
            case SUGAR_CANE -> PlantType.SUGAR_CANE;
            case BAMBOO -> PlantType.BAMBOO;
            case CACTUS -> PlantType.CACTUS;
            case WHEAT_SEEDS -> PlantType.WHEAT;
            case CARROT -> PlantType.CARROT;
            case POTATO -> PlantType.POTATO;
            case BEETROOT_SEEDS -> PlantType.BEETROOT;
            case TORCHFLOWER_SEEDS -> PlantType.TORCHFLOWER;
            case MELON_SEEDS -> PlantType.MELON;
            case PUMPKIN_SEEDS -> PlantType.PUMPKIN;
            case SWEET_BERRIES -> PlantType.SWEET_BERRIES;
            case GLOW_BERRIES -> PlantType.GLOW_BERRIES;
            default -> null;
        };
    }

    static Material seedItem(PlantType type) {
        return switch (type) {
            case WHEAT -> Material.WHEAT_SEEDS; case CARROT -> Material.CARROT; case POTATO -> Material.POTATO;
            case BEETROOT -> Material.BEETROOT_SEEDS; case TORCHFLOWER -> Material.TORCHFLOWER_SEEDS;
            case MELON -> Material.MELON_SEEDS; case PUMPKIN -> Material.PUMPKIN_SEEDS;
            // The default depends on the PlantType name matching a Material name, as with
            // NETHER_WART; otherwise valueOf throws.
            default -> Material.valueOf(type.name());
        };
    }

    static Material blockMaterial(PlantType type) {
        return switch (type) {
            case CARROT -> Material.CARROTS; case POTATO -> Material.POTATOES; case BEETROOT -> Material.BEETROOTS;
            case TORCHFLOWER -> Material.TORCHFLOWER_CROP; case MELON -> Material.MELON_STEM;
            case PUMPKIN -> Material.PUMPKIN_STEM; case SWEET_BERRIES -> Material.SWEET_BERRY_BUSH;
            // This is the block placed when planting, so bamboo starts as BAMBOO_SAPLING and glow
            // berries as CAVE_VINES.
            case GLOW_BERRIES -> Material.CAVE_VINES; case BAMBOO -> Material.BAMBOO_SAPLING;
            default -> Material.valueOf(type.name());
        };
    }

    static boolean neighborhoodLoaded(Block block) {
        World world = block.getWorld();
        // Both the bottom layer and the top two layers are rejected. With heights -64 to 320, only
        // y = -63 to 318 pass.
        if (block.getY() <= world.getMinHeight() || block.getY() >= world.getMaxHeight() - 1) return false;
        // The four diagonal neighbours cover every chunk that the surrounding 3x3 columns can
        // touch.
        for (int dx = -1; dx <= 1; dx += 2) for (int dz = -1; dz <= 1; dz += 2)
            if (!world.isChunkLoaded((block.getX() + dx) >> 4, (block.getZ() + dz) >> 4)) return false;
        return true;
    }

    static boolean canPlant(Block soil, PlantType type) {
        // `soil` is the space the plant would occupy. It must be air, with a loaded neighbourhood,
        // and must support the plant's block data.
        return soil.getType() == Material.AIR && neighborhoodLoaded(soil)
                && Bukkit.createBlockData(blockMaterial(type)).isSupported(soil);
    }

    static boolean needsFarmland(PlantType type) {
        // Since && binds tighter than ||, this means any REPLANT type except nether wart, or any
        // STEM type.
        return type.style() == PlantType.Style.REPLANT && type != PlantType.NETHER_WART
                || type.style() == PlantType.Style.STEM;
    }

    static Target harvestTarget(Block crop) {
        PlantType type = plant(crop.getType());
        if (type == null) return null;
        if (type.style() == PlantType.Style.STEM) return null;
        if (type.style() == PlantType.Style.COLUMN) {
            // Only the base of a column is a valid start: it must be supported and must not have
            // the same plant below it.
            if (!neighborhoodLoaded(crop) || !crop.getBlockData().isSupported(crop)) return null;
            if (plant(crop.getRelative(0, -1, 0).getType()) == type) return null;
            Block last = crop;
            // Climbs to the highest block of the same type. Example: cane at y = 60 to 62 with the
            // base at 60 targets y = 62. A base standing alone gives null, so the bottom block
            // always remains.
            for (int dy = 1; dy <= PlantType.MAX_VERTICAL_SEARCH; dy++) {
                if (crop.getY() + dy >= crop.getWorld().getMaxHeight()) return last == crop ? null : new Target(last, type);
                Block candidate = crop.getRelative(0, dy, 0);
                // A cactus flower above a cactus column is returned at once as its own target
                // type.
                if (type == PlantType.CACTUS && candidate.getType() == Material.CACTUS_FLOWER)
                    return new Target(candidate, PlantType.CACTUS_FLOWER);
                if (plant(candidate.getType()) != type) return last == crop ? null : new Target(last, type);
                last = candidate;
            }
            // Reaching the search limit without finding the top gives no target.
            return null;
        }
        if (type.style() == PlantType.Style.HANGING_BERRIES) {
            // Searches downward from the crop, up to the search limit and not below the minimum
            // height. It stops at the first block that is not glow berry vine and returns the
            // first block bearing berries.
            for (int dy = 0; dy < PlantType.MAX_VERTICAL_SEARCH && crop.getY() - dy >= crop.getWorld().getMinHeight(); dy++) {
                Block candidate = crop.getRelative(0, -dy, 0);
                if (plant(candidate.getType()) != type) break;
                if (candidate.getBlockData() instanceof CaveVinesPlant data && data.isBerries())
                    return new Target(candidate, type);
            }
            return null;
        }
        return mature(crop, type) ? new Target(crop, type) : null;
    }

    static boolean mature(Block crop, PlantType type) {
        // Cactus flower and torchflower are mature by block material, and glow berries by the
        // berries flag. Other plants need an Ageable at its maximum age; non-Ageable data gives
        // false.
        if (type == PlantType.CACTUS_FLOWER) return crop.getType() == Material.CACTUS_FLOWER;
        if (type == PlantType.TORCHFLOWER) return crop.getType() == Material.TORCHFLOWER;
        if (type == PlantType.GLOW_BERRIES) return crop.getBlockData() instanceof CaveVinesPlant data && data.isBerries();
        return crop.getBlockData() instanceof Ageable data && data.getAge() == data.getMaximumAge();
    }

    static List<ItemStack> drops(Block crop, PlantType type, ItemStack tool) {
        if (type == PlantType.SWEET_BERRIES)
            return List.of(new ItemStack(Material.SWEET_BERRIES, ThreadLocalRandom.current().nextInt(2, 4)));
        if (type == PlantType.GLOW_BERRIES) return List.of(new ItemStack(Material.GLOW_BERRIES));
        return BukkitHarvesterItems.copyDrops(crop.getDrops(tool));
    }

    static BlockData afterHarvest(Block crop, PlantType type, boolean replant) {
        if (type == PlantType.SWEET_BERRIES) {
            // Sweet berry bushes go back to age 1 and glow vines lose their berries, so the plant
            // stays in place.
            Ageable data = (Ageable) crop.getBlockData();
            data.setAge(1);
            return data;
        }
        if (type == PlantType.GLOW_BERRIES) {
            CaveVinesPlant data = (CaveVinesPlant) crop.getBlockData();
            data.setBerries(false);
            return data;
        }
        // Only REPLANT-style plants are replanted, as fresh block data at its default state. Every
        // other case becomes air.
        Material result = replant && type != null && type.style() == PlantType.Style.REPLANT
                ? blockMaterial(type) : Material.AIR;
        return Bukkit.createBlockData(result);
    }

    static boolean growable(Block crop) {
        PlantType type = plant(crop.getType());
        // A torchflower crop at maximum age still counts as growable, since its next step turns it
        // into the TORCHFLOWER block. The finished TORCHFLOWER block is excluded.
        return type != null && type.stagedFertilizer() && crop.getType() != Material.TORCHFLOWER
                && crop.getBlockData() instanceof Ageable data
                && (type == PlantType.TORCHFLOWER || data.getAge() < data.getMaximumAge());
    }

    static BlockData nextGrowth(Block crop) {
        // Callers must pass a crop for which growable is true; the Ageable cast below relies on
        // that check.
        if (!growable(crop)) throw new IllegalArgumentException("not a staged growth target");
        Ageable data = (Ageable) crop.getBlockData();
        if (plant(crop.getType()) == PlantType.TORCHFLOWER && data.getAge() == data.getMaximumAge())
            return Bukkit.createBlockData(Material.TORCHFLOWER);
        // Example: age 2 becomes 3. The modified data is returned, not applied to the block.
        data.setAge(data.getAge() + 1);
        return data;
    }
}
