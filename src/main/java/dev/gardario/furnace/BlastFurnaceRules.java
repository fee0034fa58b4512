/*
 * Fixed Blast Furnace numbers and the ore byproduct rule: each listed raw ore or ore block gets a
 * multiplier of 2, and any other item id gets 1.
 */
package dev.gardario.furnace;

import java.util.Set;

/** Pure Blast Furnace run accounting and deterministic ore byproducts. */
public final class BlastFurnaceRules {
    public static final int ENERGY_CAPACITY = 1000;
    public static final int ENERGY_PER_RECIPE = 10;
    public static final int COOK_TICKS = 200;
    public static final int POLL_TICKS = 5;

    private static final Set<String> DOUBLED = Set.of(
            "raw_iron", "iron_ore", "deepslate_iron_ore",
            "raw_copper", "copper_ore", "deepslate_copper_ore",
            "raw_gold", "gold_ore", "deepslate_gold_ore", "nether_gold_ore");

    private BlastFurnaceRules() {
    }

    /**
     * This is an exact string match, so an id with a prefix, such as mod:raw_iron, gets 1.
     */
    public static int multiplier(String inputItemId) {
        return DOUBLED.contains(inputItemId) ? 2 : 1;
    }
}
