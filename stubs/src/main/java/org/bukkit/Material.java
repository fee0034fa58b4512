/* Stand-in for the Bukkit server API: block and item types, with their plain game properties. */
package org.bukkit;

import java.util.Locale;
import java.util.Set;

import org.bukkit.block.data.BlockData;

import stubserver.StubBlockData;

/**
 * Only these constants exist here, a small part of Bukkit's materials, so looking up any other
 * material name fails.
 */
public enum Material implements Keyed {
    AIR, AMETHYST_BLOCK, AMETHYST_CLUSTER, AMETHYST_SHARD, APPLE, ATTACHED_MELON_STEM, ATTACHED_PUMPKIN_STEM,
    BAKED_POTATO, BAMBOO, BAMBOO_SAPLING, BARREL, BARRIER, BEDROCK, BEEHIVE, BEETROOT, BEETROOTS,
    BEETROOT_SEEDS, BEE_NEST, BIRCH_LEAVES, BIRCH_LOG, BIRCH_PLANKS, BIRCH_SAPLING, BLACK_STAINED_GLASS,
    BLAST_FURNACE, BLAZE_POWDER, BLAZE_ROD, BLUE_STAINED_GLASS, BLUE_STAINED_GLASS_PANE, BONE_MEAL, BOOK,
    BUCKET, CACTUS, CACTUS_FLOWER, CARROT, CARROTS, CAULDRON, CAVE_VINES, CAVE_VINES_PLANT, CHARCOAL, CHEST,
    COAL, COAL_ORE, COARSE_DIRT, COBBLED_DEEPSLATE, COBBLESTONE, COMPASS, COMPOSTER, COPPER_AXE, COPPER_BLOCK,
    COPPER_HOE, COPPER_INGOT, COPPER_PICKAXE, DEEPSLATE, DEEPSLATE_IRON_ORE, DIAMOND, DIAMOND_AXE,
    DIAMOND_BLOCK, DIAMOND_HOE, DIAMOND_PICKAXE, DIRT, DIRT_PATH, DISPENSER, DRIED_KELP_BLOCK, DROPPER,
    EXPOSED_COPPER, FARMLAND, FIRE, FURNACE, GLASS, GLOW_BERRIES, GOLDEN_AXE, GOLDEN_HOE, GOLDEN_PICKAXE,
    GOLD_INGOT, GOLD_NUGGET, GRASS_BLOCK, GRAVEL, GRAY_STAINED_GLASS_PANE, GREEN_DYE, HOPPER, IRON_AXE,
    IRON_BLOCK, IRON_CHAIN, IRON_HOE, IRON_INGOT, IRON_NUGGET, IRON_ORE, IRON_PICKAXE, LAPIS_BLOCK,
    LARGE_AMETHYST_BUD, LAVA, LAVA_BUCKET, LAVA_CAULDRON, LEVER, LIGHTNING_ROD, LIGHT_BLUE_STAINED_GLASS,
    LIME_STAINED_GLASS, MAGENTA_STAINED_GLASS, MAGMA_BLOCK, MANGROVE_LEAVES, MANGROVE_LOG, MANGROVE_PROPAGULE,
    MANGROVE_ROOTS, MEDIUM_AMETHYST_BUD, MELON, MELON_SEEDS, MELON_SLICE, MELON_STEM, NETHERITE_AXE,
    NETHERITE_HOE, NETHERITE_PICKAXE, NETHER_WART, OAK_LEAVES, OAK_LOG, OAK_PLANKS, OAK_SAPLING,
    ORANGE_STAINED_GLASS, OXIDIZED_COPPER, PISTON, PISTON_HEAD, POISONOUS_POTATO, POTATO, POTATOES,
    POWDER_SNOW_CAULDRON, PUMPKIN, PUMPKIN_SEEDS, PUMPKIN_STEM, PURPLE_STAINED_GLASS,
    PURPLE_STAINED_GLASS_PANE, RAW_IRON, REDSTONE, REDSTONE_BLOCK, REDSTONE_TORCH, REDSTONE_WIRE, SAND, SHEARS,
    SHULKER_BOX, SMALL_AMETHYST_BUD, SMOKER, SOUL_SAND, SPRUCE_LEAVES, SPRUCE_LOG, SPRUCE_PLANKS,
    SPRUCE_SAPLING, STICK, STONE, STONECUTTER, STONE_AXE, STONE_HOE, STONE_PICKAXE, SUGAR_CANE, SWEET_BERRIES,
    SWEET_BERRY_BUSH, TINTED_GLASS, TORCHFLOWER, TORCHFLOWER_CROP, TORCHFLOWER_SEEDS, TRAPPED_CHEST, VINE,
    WATER, WATER_BUCKET, WATER_CAULDRON, WAXED_COPPER_BLOCK, WAXED_EXPOSED_COPPER, WAXED_OXIDIZED_COPPER,
    WAXED_WEATHERED_COPPER, WEATHERED_COPPER, WHEAT, WHEAT_SEEDS, WOODEN_AXE, WOODEN_HOE, WOODEN_PICKAXE,
    WRITTEN_BOOK;

    private static final class Rules {
        static final Set<String> ITEMS_ONLY = Set.of("AMETHYST_SHARD", "APPLE", "BAKED_POTATO", "BEETROOT",
                "BEETROOT_SEEDS", "BLAZE_POWDER", "BLAZE_ROD", "BONE_MEAL", "BOOK", "BUCKET", "CARROT", "CHARCOAL",
                "COAL", "COMPASS", "COPPER_INGOT", "DIAMOND", "GLOW_BERRIES", "GOLD_INGOT", "GOLD_NUGGET",
                "GREEN_DYE", "IRON_INGOT", "IRON_NUGGET", "LAVA_BUCKET", "MELON_SEEDS", "MELON_SLICE",
                "POISONOUS_POTATO", "POTATO", "PUMPKIN_SEEDS", "RAW_IRON", "REDSTONE", "SHEARS", "STICK",
                "SWEET_BERRIES", "TORCHFLOWER_SEEDS", "WATER_BUCKET", "WHEAT_SEEDS", "WRITTEN_BOOK");
        static final Set<String> BLOCKS_ONLY = Set.of("AIR", "ATTACHED_MELON_STEM", "ATTACHED_PUMPKIN_STEM",
                "BAMBOO_SAPLING", "BEETROOTS", "CARROTS", "CAVE_VINES", "CAVE_VINES_PLANT", "FIRE", "LAVA",
                "LAVA_CAULDRON", "MELON_STEM", "PISTON_HEAD", "POTATOES", "POWDER_SNOW_CAULDRON", "PUMPKIN_STEM",
                "REDSTONE_WIRE", "SWEET_BERRY_BUSH", "TORCHFLOWER_CROP", "WATER", "WATER_CAULDRON");
        static final Set<String> NOT_SOLID = Set.of("AIR", "ATTACHED_MELON_STEM", "ATTACHED_PUMPKIN_STEM",
                "BAMBOO_SAPLING", "BEETROOTS", "BIRCH_SAPLING", "CACTUS_FLOWER", "MANGROVE_PROPAGULE", "CARROTS", "CAVE_VINES",
                "CAVE_VINES_PLANT", "FIRE", "LAVA", "LEVER", "MELON_STEM", "NETHER_WART", "OAK_SAPLING",
                "POTATOES", "PUMPKIN_STEM", "REDSTONE_TORCH", "REDSTONE_WIRE", "SPRUCE_SAPLING", "SUGAR_CANE",
                "SWEET_BERRY_BUSH", "TORCHFLOWER", "TORCHFLOWER_CROP", "VINE", "WATER", "WHEAT");
        static final Set<String> FUEL = Set.of("BAMBOO", "BARREL", "BIRCH_LOG", "BIRCH_PLANKS", "BIRCH_SAPLING",
                "BLAZE_ROD", "CHARCOAL", "CHEST", "COAL", "COMPOSTER", "DRIED_KELP_BLOCK", "LAVA_BUCKET", "MANGROVE_LOG", "MANGROVE_ROOTS", "OAK_LOG",
                "OAK_PLANKS", "OAK_SAPLING", "SPRUCE_LOG", "SPRUCE_PLANKS", "SPRUCE_SAPLING", "STICK",
                "TRAPPED_CHEST", "WOODEN_AXE", "WOODEN_HOE", "WOODEN_PICKAXE");
        static final Set<String> SIXTEEN = Set.of("BUCKET", "WRITTEN_BOOK");
        static final Set<String> SINGLE = Set.of("LAVA_BUCKET", "WATER_BUCKET", "SHEARS");
    }

    private NamespacedKey key;

    public NamespacedKey getKey() {
        if (key == null) key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
        return key;
    }

    public boolean isBlock() { return !Rules.ITEMS_ONLY.contains(name()); }

    public boolean isItem() { return !Rules.BLOCKS_ONLY.contains(name()); }

    public boolean isAir() { return this == AIR; }

    /** True for blocks that entities collide with. */
    public boolean isSolid() { return isBlock() && !Rules.NOT_SOLID.contains(name()); }

    public boolean isFuel() { return Rules.FUEL.contains(name()); }

    public int getMaxStackSize() {
        if (!isItem()) return 0;
        if (getMaxDurability() > 0 || Rules.SINGLE.contains(name())) return 1;
        return Rules.SIXTEEN.contains(name()) ? 16 : 64;
    }

    /** Uses of a tool, by its tier; 0 for everything else. */
    public short getMaxDurability() {
        String name = name();
        if (this == SHEARS) return 238;
        if (!name.endsWith("_PICKAXE") && !name.endsWith("_AXE") && !name.endsWith("_HOE")) return 0;
        return switch (name.substring(0, name.indexOf('_'))) {
            case "WOODEN" -> 59;
            case "STONE" -> 131;
            case "COPPER" -> 190;
            case "IRON" -> 250;
            case "GOLDEN" -> 32;
            case "DIAMOND" -> 1561;
            case "NETHERITE" -> 2031;
            default -> 0;
        };
    }

    /**
     * Bukkit's createBlockData goes through the installed server, but this stub builds the data
     * with StubBlockData and never consults the Server.
     */
    public BlockData createBlockData() { return StubBlockData.create(this); }

    /** Block data of this type with the bracketed properties given, e.g. {@code [facing=north]}. */
    public BlockData createBlockData(String data) {
        return StubBlockData.parse(getKey() + (data == null ? "" : data), this);
    }

    /** Looks a material up by its name or key, ignoring case; null when unknown. */
    public static Material matchMaterial(String name) {
        // A null name gives null here, whereas Bukkit rejects it with an exception.
        if (name == null) return null;
        String plain = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        try {
            // Only spaces and hyphens become underscores here. Bukkit turns runs of whitespace
            // into underscores and drops other non-word characters, so an input such as "oak-log"
            // matches here but not in Bukkit.
            return valueOf(plain.trim().toUpperCase(Locale.ROOT).replaceAll("[ -]", "_"));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
