/*
 * Defines each icon the guide can show and gives it a private-use character, so icons can travel
 * inside ordinary strings. A constant's token is 0xe000 plus its ordinal; at() maps a token back
 * to its constant, and fallback() turns tokenised text into plain text using each icon's symbol
 * letter. An icon either names a minecraft atlas and sprite, or carries a literal glyph and a hex
 * color. forBlock and forItem find constants by matching enum names.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockKind;

import org.bukkit.Material;

enum GuideIcon {
    /**
     * Constant order fixes each token, e.g. AMETHYST is 0xe000 and CHEST 0xe002, so reordering or
     * inserting constants changes every later token's character.
     */
    AMETHYST('A', "amethyst", "blocks", "block/amethyst_block"),
    UP_AMETHYST_CLUSTER('Q', "cluster", "blocks", "block/amethyst_cluster"),
    /**
     * Uses the glyph constructor, which leaves atlas and sprite null and renders the int as a hex
     * color.
     */
    CHEST('C', "chest", "⧈", 0xb77925),
    BARREL('B', "barrel", "blocks", "block/barrel_side"),
    GLASS('G', "clear glass", "blocks", "block/glass"),
    LEVER('L', "wall lever", "blocks", "block/lever"),
    MAGMA('M', "magma", "blocks", "block/magma"),
    COMPOSTER('P', "composter", "blocks", "block/composter_side"),
    CAULDRON('K', "cauldron", "items", "item/cauldron"),
    UP_PISTON('U', "piston, UP", "blocks", "block/piston_top"),
    BLAST_FURNACE('F', "blast furnace", "blocks", "block/blast_furnace_front"),
    OAK_LOG('o', "oak log", "blocks", "block/oak_log"),
    STONECUTTER('S', "stonecutter", "blocks", "block/stonecutter_side"),
    DIAMOND_BLOCK('D', "diamond block", "blocks", "block/diamond_block"),
    REDSTONE_BLOCK('R', "redstone block", "blocks", "block/redstone_block"),
    REDSTONE_WIRE('r', "redstone wire", "items", "item/redstone"),
    IRON_BLOCK('E', "iron block", "blocks", "block/iron_block"),
    COPPER_BLOCK('H', "copper block", "blocks", "block/copper_block"),
    LIGHTNING_ROD('T', "lightning rod", "blocks", "block/lightning_rod"),
    CHAIN('X', "iron chain", "items", "item/iron_chain"),
    AIR('_', "Air pocket (no required block)", "◎", 0x999999),
    ENERGY('*', "resonance (energy)", "items", "item/amethyst_shard"),

    LAPIS('b', "lapis", "blocks", "block/lapis_block"),
    ITEM_DIAMOND_HOE('h', "hoe (any tier)", "items", "item/diamond_hoe"),
    ITEM_REDSTONE('r', "Range upgrade: 1, 4, 9... redstone in input add 1, 2, 3... radius (max 8)",
            "items", "item/redstone"),

    ITEM_WHEAT_SEEDS('s', "wheat seeds", "items", "item/wheat_seeds"),
    ITEM_CARROT('c', "carrot", "items", "item/carrot"),
    ITEM_POTATO('p', "potato", "items", "item/potato"),

    ITEM_BEETROOT_SEEDS('s', "beetroot seeds", "items", "item/beetroot_seeds"),
    ITEM_MELON_SEEDS('s', "melon seeds", "items", "item/melon_seeds"),
    ITEM_PUMPKIN_SEEDS('s', "pumpkin seeds", "items", "item/pumpkin_seeds"),
    ITEM_NETHER_WART('n', "nether wart", "items", "item/nether_wart"),
    ITEM_TORCHFLOWER_SEEDS('s', "torchflower seeds", "items", "item/torchflower_seeds"),

    ITEM_SWEET_BERRIES('b', "sweet berries", "items", "item/sweet_berries"),
    ITEM_GLOW_BERRIES('b', "glow berries", "items", "item/glow_berries"),
    ITEM_SUGAR_CANE('s', "sugar cane", "items", "item/sugar_cane"),
    ITEM_BAMBOO('b', "bamboo", "items", "item/bamboo"),
    ITEM_CACTUS('c', "cactus", "blocks", "block/cactus_side"),

    ITEM_WHEAT('w', "wheat", "items", "item/wheat"),
    ITEM_POISONOUS_POTATO('p', "poisonous potato (rare drop)", "items",
            "item/poisonous_potato"),
    ITEM_BEETROOT('b', "beetroot", "items", "item/beetroot"),
    ITEM_TORCHFLOWER('t', "torchflower", "blocks", "block/torchflower"),
    ITEM_CACTUS_FLOWER('f', "cactus flower", "blocks", "block/cactus_flower"),
    ITEM_MELON('m', "melon (Silk Touch)", "blocks", "block/melon_side"),
    ITEM_MELON_SLICE('m', "melon slice", "items", "item/melon_slice"),
    ITEM_PUMPKIN('p', "pumpkin", "blocks", "block/pumpkin_side"),
    ITEM_IRON_ORE('i', "iron ore", "blocks", "block/iron_ore"),
    ITEM_DEEPSLATE_IRON_ORE('i', "deepslate iron ore", "blocks", "block/deepslate_iron_ore"),
    ITEM_RAW_IRON('i', "raw iron", "items", "item/raw_iron"),
    ITEM_COPPER_ORE('c', "copper ore", "blocks", "block/copper_ore"),
    ITEM_DEEPSLATE_COPPER_ORE('c', "deepslate copper ore", "blocks", "block/deepslate_copper_ore"),
    ITEM_RAW_COPPER('c', "raw copper", "items", "item/raw_copper"),
    ITEM_GOLD_ORE('g', "gold ore", "blocks", "block/gold_ore"),
    ITEM_DEEPSLATE_GOLD_ORE('g', "deepslate gold ore", "blocks", "block/deepslate_gold_ore"),
    ITEM_NETHER_GOLD_ORE('g', "nether gold ore", "blocks", "block/nether_gold_ore"),
    ITEM_RAW_GOLD('g', "raw gold", "items", "item/raw_gold"),
    ITEM_IRON_INGOT('i', "iron ingot", "items", "item/iron_ingot"),
    ITEM_COPPER_INGOT('c', "copper ingot", "items", "item/copper_ingot"),
    ITEM_GOLD_INGOT('g', "gold ingot", "items", "item/gold_ingot"),
    ITEM_COAL('c', "coal", "items", "item/coal"),
    ITEM_CHARCOAL('c', "charcoal", "items", "item/charcoal"),
    ITEM_OAK_PLANKS('p', "wood fuel (logs or planks)", "blocks", "block/oak_planks"),
    ITEM_DRIED_KELP_BLOCK('k', "dried kelp block", "blocks", "block/dried_kelp_block_top"),
    ITEM_BLAZE_ROD('b', "blaze rod", "items", "item/blaze_rod"),

    FUEL('f', "Local fuel: coal, charcoal, burnable wood, dried kelp block, blaze rod or lava bucket",
            "items", "item/blaze_powder"),

    ITEM_BONE_MEAL('b', "bone meal", "items", "item/bone_meal"),
    ITEM_DIAMOND_AXE('a', "axe (any tier)", "items", "item/diamond_axe"),
    ITEM_OAK_SAPLING('s', "saplings (matching tree)", "blocks", "block/oak_sapling"),
    ITEM_OAK_LOG('l', "logs (matching tree)", "blocks", "block/oak_log"),
    ITEM_OAK_LEAVES('l', "leaves (matching tree)", "blocks", "block/oak_leaves"),
    ITEM_VINE('v', "vines", "blocks", "block/vine"),
    ITEM_BEEHIVE('h', "bee nest or hive", "blocks", "block/beehive_front"),
    ITEM_DIAMOND_PICKAXE('p', "pickaxe (any tier)", "items", "item/diamond_pickaxe"),
    ITEM_COBBLESTONE('c', "mined stone", "blocks", "block/cobblestone"),
    ITEM_DIAMOND('d', "ore drops (example)", "items", "item/diamond"),
    ITEM_AMETHYST_CLUSTER('a', "amethyst cluster", "blocks", "block/amethyst_cluster"),
    ITEM_LAVA_BUCKET('l', "lava bucket", "items", "item/lava_bucket"),
    ITEM_BUCKET('b', "empty bucket", "items", "item/bucket"),
    ITEM_WATER_BUCKET('w', "water bucket", "items", "item/water_bucket");

    /**
     * Token of AIR, the icon labelled as a position with no required block.
     */
    static final char EMPTY = AIR.token();

    /**
     * Start of the Unicode Private Use Area, so tokens do not collide with ordinary text
     * characters.
     */
    private static final char FIRST = 0xe000;
    /**
     * values() returns a new array on each call, so it is cached once here for at() to index by
     * ordinal.
     */
    private static final GuideIcon[] ICONS = values();

    /**
     * Letter shown in fallback text. Letters repeat across constants, e.g. 's' for several seeds,
     * so a symbol is not a unique key.
     */
    private final char symbol;
    private final String label;
    private final String atlas;
    private final String sprite;
    private final String glyph;
    private final String color;

    /**
     * Both paths gain the minecraft: namespace, e.g. "blocks" becomes "minecraft:blocks"; glyph
     * stays null and color is white.
     */
    GuideIcon(char symbol, String label, String atlas, String sprite) {
        this.symbol = symbol;
        this.label = label;
        this.atlas = "minecraft:" + atlas;
        this.sprite = "minecraft:" + sprite;
        glyph = null;
        color = "white";
    }

    /**
     * %06x zero-pads to six hex digits, e.g. 0xb77925 becomes "#b77925" and 0x00ff00 becomes
     * "#00ff00".
     */
    GuideIcon(char symbol, String label, String glyph, int color) {
        this.symbol = symbol;
        this.label = label;
        this.glyph = glyph;
        atlas = null;
        sprite = null;
        this.color = String.format("#%06x", color);
    }

    char token() {
        return (char) (FIRST + ordinal());
    }

    char symbol() {
        return symbol;
    }

    String label() {
        return label;
    }

    String atlas() {
        return atlas;
    }

    String sprite() {
        return sprite;
    }

    String glyph() {
        return glyph;
    }

    String color() {
        return color;
    }

    /**
     * Relies on BlockKind names matching constant names exactly. OTHER and UNLOADED are rejected
     * up front, and any other unmatched name fails in valueOf with IllegalArgumentException.
     */
    static GuideIcon forBlock(BlockKind block) {
        return switch (block) {
            case OTHER, UNLOADED ->
                    throw new IllegalArgumentException("No guide icon for " + block);
            default -> GuideIcon.valueOf(block.name());
        };
    }

    /**
     * Prefixes ITEM_ to the material name, e.g. WHEAT_SEEDS becomes ITEM_WHEAT_SEEDS. A material
     * without a constant throws IllegalArgumentException from valueOf.
     */
    static GuideIcon forItem(Material material) {
        return GuideIcon.valueOf("ITEM_" + material.name());
    }

    /**
     * Returns null for any character outside the token range, which lets callers tell tokens from
     * plain text. Characters below FIRST give a negative index and are rejected too.
     */
    static GuideIcon at(char character) {
        int index = character - FIRST;
        return index >= 0 && index < ICONS.length ? ICONS[index] : null;
    }

    static String fallback(String text) {
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            // Skips an annotation up to its END marker, and the loop's increment then lands on the
            // icon token after it. So START, 5, END and the ENERGY token come out as just '*', and
            // the amount is dropped. Other tokens become their symbol letters, and non-token
            // characters pass through unchanged.
            if (character == GuideValue.START) {
                index = GuideValue.end(text, index);
                continue;
            }
            GuideIcon icon = at(character);
            result.append(icon != null ? icon.symbol : (character == EMPTY ? '_' : character));
        }
        return result.toString();
    }
}
