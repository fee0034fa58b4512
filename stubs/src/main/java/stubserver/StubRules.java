/* Stand-in for the Bukkit server: plain game rules for drops, tools, replacing and redstone. */
package stubserver;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.type.CaveVinesPlant;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public final class StubRules {
    private static final Set<Material> AXE = EnumSet.of(Material.OAK_LOG, Material.BIRCH_LOG, Material.SPRUCE_LOG,
            Material.MANGROVE_LOG, Material.MANGROVE_ROOTS,
            Material.OAK_PLANKS, Material.BIRCH_PLANKS, Material.SPRUCE_PLANKS, Material.CHEST, Material.TRAPPED_CHEST,
            Material.BARREL, Material.BEEHIVE, Material.BEE_NEST, Material.COMPOSTER, Material.MELON, Material.PUMPKIN,
            Material.BAMBOO, Material.VINE, Material.ATTACHED_MELON_STEM, Material.ATTACHED_PUMPKIN_STEM,
            Material.MELON_STEM, Material.PUMPKIN_STEM);
    private static final Set<Material> HOE = EnumSet.of(Material.OAK_LEAVES, Material.BIRCH_LEAVES,
            Material.SPRUCE_LEAVES, Material.MANGROVE_LEAVES, Material.DRIED_KELP_BLOCK);
    private static final Set<Material> SHOVEL = EnumSet.of(Material.DIRT, Material.GRASS_BLOCK, Material.COARSE_DIRT,
            Material.FARMLAND, Material.DIRT_PATH, Material.SAND, Material.GRAVEL, Material.SOUL_SAND);
    private static final Set<Material> STONE_TIER = EnumSet.of(Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE,
            Material.IRON_BLOCK, Material.LAPIS_BLOCK, Material.COPPER_BLOCK, Material.EXPOSED_COPPER,
            Material.WEATHERED_COPPER, Material.OXIDIZED_COPPER, Material.WAXED_COPPER_BLOCK,
            Material.WAXED_EXPOSED_COPPER, Material.WAXED_WEATHERED_COPPER, Material.WAXED_OXIDIZED_COPPER,
            Material.LIGHTNING_ROD);
    /**
     * Only these blocks react to a click here; in the game, doors, buttons and crafting tables
     * react as well.
     */
    private static final Set<Material> INTERACTABLE = EnumSet.of(Material.CHEST, Material.TRAPPED_CHEST,
            Material.BARREL, Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER, Material.HOPPER,
            Material.DISPENSER, Material.DROPPER, Material.LEVER, Material.SHULKER_BOX, Material.STONECUTTER,
            Material.COMPOSTER);
    /**
     * Short grass and single snow layers are not replaceable here, though the game lets a placed
     * block take their place.
     */
    private static final Set<Material> REPLACEABLE = EnumSet.of(Material.AIR, Material.WATER, Material.LAVA,
            Material.FIRE, Material.VINE);

    private StubRules() {}

    /** Inventory size of a container block; 0 for other blocks. */
    public static int containerSize(Material material) {
        return switch (material) {
            case CHEST, TRAPPED_CHEST, BARREL, SHULKER_BOX -> 27;
            case FURNACE, BLAST_FURNACE, SMOKER -> 3;
            case HOPPER -> 5;
            case DISPENSER, DROPPER -> 9;
            default -> 0;
        };
    }

    public static boolean interactable(Material material) { return INTERACTABLE.contains(material); }

    /** Blocks a placed block may take the place of. */
    public static boolean replaceable(Material material) { return REPLACEABLE.contains(material); }

    /** Whether this block powers its six neighbours. */
    public static boolean powerSource(BlockData data) {
        Material type = data.getMaterial();
        return type == Material.REDSTONE_BLOCK
                || (type == Material.LEVER || type == Material.LIGHTNING_ROD) && ((Powerable) data).isPowered()
                || type == Material.REDSTONE_TORCH && ((Lightable) data).isLit();
    }

    public static boolean passable(Material material) { return !material.isSolid(); }

    /** The tool class that mines a block fastest: pickaxe, axe, hoe, shovel, or null. */
    public static String toolClass(Material material) {
        if (material.createBlockData().requiresCorrectToolForDrops()) return "PICKAXE";
        if (AXE.contains(material)) return "AXE";
        if (HOE.contains(material)) return "HOE";
        if (SHOVEL.contains(material)) return "SHOVEL";
        return null;
    }

    private static int tier(Material tool) {
        String name = tool.name();
        if (name.startsWith("STONE_") || name.startsWith("COPPER_")) return 1;
        if (name.startsWith("IRON_")) return 2;
        if (name.startsWith("DIAMOND_")) return 3;
        if (name.startsWith("NETHERITE_")) return 4;
        return 0;
    }

    /** Whether the tool is of the block's class and, for pickaxe blocks, of a high enough tier. */
    public static boolean correctTool(Material block, ItemStack tool) {
        String kind = toolClass(block);
        if (kind == null || tool == null || !tool.getType().name().endsWith("_" + kind)) return false;
        if (!kind.equals("PICKAXE")) return true;
        // Only the diamond block needs an iron pickaxe here; in the game obsidian needs diamond,
        // and ores such as diamond and gold ore need iron, yet here a wooden pickaxe mines them.
        int needed = block == Material.DIAMOND_BLOCK ? 2 : STONE_TIER.contains(block) ? 1 : 0;
        return tier(tool.getType()) >= needed;
    }

    /** Bukkit's rule: any tool when none is required, else a correct one. */
    public static boolean preferredTool(BlockData data, ItemStack tool) {
        return !data.requiresCorrectToolForDrops() || correctTool(data.getMaterial(), tool);
    }

    /** What breaking a block with the tool drops; the hive's bee count goes into a silk-touched hive. */
    public static List<ItemStack> drops(BlockData data, ItemStack tool, Random random, int bees) {
        Material type = data.getMaterial();
        List<ItemStack> drops = new ArrayList<>();
        // Fortune is never applied here, unlike the game, where it raises ore and crop drops.
        boolean silk = tool != null && tool.containsEnchantment(Enchantment.SILK_TOUCH);
        boolean shears = tool != null && tool.getType() == Material.SHEARS;
        if (type.isAir() || type == Material.WATER || type == Material.LAVA || type == Material.FIRE
                || type == Material.BEDROCK || type == Material.BARRIER || type == Material.PISTON_HEAD) {
            return drops;
        }
        if (data.requiresCorrectToolForDrops() && !correctTool(type, tool)) return drops;
        if (silk && type.isItem() && type != Material.BEEHIVE && type != Material.BEE_NEST) {
            drops.add(new ItemStack(type));
            return drops;
        }
        int age = data instanceof Ageable ageable ? ageable.getAge() : 0;
        boolean ripe = data instanceof Ageable ageable && ageable.getAge() == ageable.getMaximumAge();
        switch (type) {
            case STONE -> drops.add(new ItemStack(Material.COBBLESTONE));
            case DEEPSLATE -> drops.add(new ItemStack(Material.COBBLED_DEEPSLATE));
            case IRON_ORE, DEEPSLATE_IRON_ORE -> drops.add(new ItemStack(Material.RAW_IRON));
            case COAL_ORE -> drops.add(new ItemStack(Material.COAL));
            case GRASS_BLOCK, FARMLAND, DIRT_PATH -> drops.add(new ItemStack(Material.DIRT));
            case WHEAT -> {
                if (ripe) drops.add(new ItemStack(Material.WHEAT));
                drops.add(new ItemStack(Material.WHEAT_SEEDS, ripe ? 1 + binomial(random, 3) : 1));
            }
            case BEETROOTS -> {
                if (ripe) drops.add(new ItemStack(Material.BEETROOT));
                drops.add(new ItemStack(Material.BEETROOT_SEEDS, ripe ? 1 + binomial(random, 3) : 1));
            }
            // A mature crop gives 1 to 4 here; in the game, mature carrots and potatoes drop 2 to
            // 5.
            case CARROTS -> drops.add(new ItemStack(Material.CARROT, ripe ? 1 + binomial(random, 3) : 1));
            case POTATOES -> {
                drops.add(new ItemStack(Material.POTATO, ripe ? 1 + binomial(random, 3) : 1));
                if (ripe && random.nextInt(50) == 0) drops.add(new ItemStack(Material.POISONOUS_POTATO));
            }
            case NETHER_WART -> drops.add(new ItemStack(Material.NETHER_WART, ripe ? 2 + random.nextInt(3) : 1));
            case TORCHFLOWER_CROP -> drops.add(new ItemStack(Material.TORCHFLOWER_SEEDS));
            case MELON_STEM, PUMPKIN_STEM, ATTACHED_MELON_STEM, ATTACHED_PUMPKIN_STEM -> {
                Material seeds = type.name().contains("MELON") ? Material.MELON_SEEDS : Material.PUMPKIN_SEEDS;
                int count = binomial(random, 3, (age + 1) / 15.0);
                if (type.name().startsWith("ATTACHED")) count = binomial(random, 3, 8 / 15.0);
                if (count > 0) drops.add(new ItemStack(seeds, count));
            }
            case SWEET_BERRY_BUSH -> {
                if (age >= 2) drops.add(new ItemStack(Material.SWEET_BERRIES, age == 3 ? 2 + random.nextInt(2) : 1 + random.nextInt(2)));
            }
            case CAVE_VINES, CAVE_VINES_PLANT -> {
                if (((CaveVinesPlant) data).isBerries()) drops.add(new ItemStack(Material.GLOW_BERRIES));
            }
            case MELON -> drops.add(new ItemStack(Material.MELON_SLICE, 3 + random.nextInt(5)));
            case BAMBOO_SAPLING -> drops.add(new ItemStack(Material.BAMBOO));
            case REDSTONE_WIRE -> drops.add(new ItemStack(Material.REDSTONE));
            case WATER_CAULDRON, LAVA_CAULDRON, POWDER_SNOW_CAULDRON -> drops.add(new ItemStack(Material.CAULDRON));
            case AMETHYST_CLUSTER -> drops.add(new ItemStack(Material.AMETHYST_SHARD,
                    tool != null && tool.getType().name().endsWith("_PICKAXE") ? 4 : 2));
            // Glass colours not named here fall to the default and drop themselves, while in the
            // game all glass broken without silk touch drops nothing.
            case SMALL_AMETHYST_BUD, MEDIUM_AMETHYST_BUD, LARGE_AMETHYST_BUD, VINE, GLASS, BLACK_STAINED_GLASS,
                 BLUE_STAINED_GLASS, LIGHT_BLUE_STAINED_GLASS, LIME_STAINED_GLASS, MAGENTA_STAINED_GLASS,
                 ORANGE_STAINED_GLASS, PURPLE_STAINED_GLASS, BLUE_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE,
                 PURPLE_STAINED_GLASS_PANE -> {
                if (shears && type == Material.VINE) drops.add(new ItemStack(Material.VINE));
            }
            case BEEHIVE, BEE_NEST -> {
                if (silk) {
                    ItemStack hive = new ItemStack(type);
                    StubItemMeta.StateMeta meta = (StubItemMeta.StateMeta) hive.getItemMeta();
                    meta.setBlockState(StubBlockState.hive(type, bees));
                    hive.setItemMeta(meta);
                    drops.add(hive);
                } else if (type == Material.BEEHIVE) {
                    drops.add(new ItemStack(type));
                }
            }
            case COMPOSTER -> drops.add(new ItemStack(Material.COMPOSTER));
            default -> {
                if (Tag.LEAVES.isTagged(type)) {
                    if (shears) {
                        drops.add(new ItemStack(type));
                        break;
                    }
                    Material sapling = type == Material.MANGROVE_LEAVES ? null : Material.valueOf(type.name().replace("LEAVES", "SAPLING"));
                    if (sapling != null && random.nextInt(20) == 0) drops.add(new ItemStack(sapling));
                    if (random.nextInt(50) == 0) drops.add(new ItemStack(Material.STICK, 1 + random.nextInt(2)));
                    if (type == Material.OAK_LEAVES && random.nextInt(200) == 0) drops.add(new ItemStack(Material.APPLE));
                } else if (type.isItem()) {
                    drops.add(new ItemStack(type));
                }
            }
        }
        return drops;
    }

    private static int binomial(Random random, int tries) { return binomial(random, tries, 4 / 7.0); }

    private static int binomial(Random random, int tries, double chance) {
        int count = 0;
        for (int i = 0; i < tries; i++) if (random.nextDouble() < chance) count++;
        return count;
    }
}
