/*
 * Gives each harvestable plant a harvest style and a staged-fertilizer flag, and works out replant
 * and base-keeping decisions from the style alone.
 */
package dev.gardario.plants;

public enum PlantType {
    WHEAT(Style.REPLANT, true), CARROT(Style.REPLANT, true), POTATO(Style.REPLANT, true),
    BEETROOT(Style.REPLANT, true), NETHER_WART(Style.REPLANT, false),
    TORCHFLOWER(Style.REPLANT, true), MELON(Style.STEM, false), PUMPKIN(Style.STEM, false),
    SWEET_BERRIES(Style.BERRIES, true), GLOW_BERRIES(Style.HANGING_BERRIES, false),
    SUGAR_CANE(Style.COLUMN, false), BAMBOO(Style.COLUMN, false), CACTUS(Style.COLUMN, false),
    CACTUS_FLOWER(Style.COLLECT, false);

    public static final int MAX_VERTICAL_SEARCH = 32;

    public enum Style { REPLANT, STEM, BERRIES, HANGING_BERRIES, COLUMN, COLLECT }
    private final Style style;
    private final boolean stagedFertilizer;

    PlantType(Style style, boolean stagedFertilizer) {
        this.style = style;
        this.stagedFertilizer = stagedFertilizer;
    }

    public Style style() { return style; }
    public boolean stagedFertilizer() { return stagedFertilizer; }
    /**
     * Only replant-style crops need a seed, and only when seed use is on. For example, WHEAT with
     * seeds on needs one, while MELON never does.
     */
    public boolean requiresReplantSeed(boolean seedEnabled) { return seedEnabled && style == Style.REPLANT; }
    /**
     * True for every style except REPLANT.
     */
    public boolean preservesBase() { return style != Style.REPLANT; }
}
