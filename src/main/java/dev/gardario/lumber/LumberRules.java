/*
 * Collects the lumber machine's limits, turns a redstone level into a work radius, and turns a
 * tree's block counts into an energy cost. Counts outside the limits raise an exception instead of
 * being clamped.
 */
package dev.gardario.lumber;

import dev.gardario.core.RedstoneWorkRange;

public final class LumberRules {

    public static final int ENERGY_CAPACITY = 4_000;
    public static final int ENERGY_PER_LOG = 6;
    public static final int ENERGY_PER_LEAF_QUARTET = 1;
    public static final int WORK_PERIOD_TICKS = 40;
    public static final int BASE_RADIUS = 3;
    public static final int MAX_RADIUS = 8;
    public static final int FIRST_FIELD_ROW = 3;
    public static final int MAX_LOGS = 512;
    public static final int MAX_LEAVES = 1_536;
    public static final int MAX_ATTACHMENTS = 512;
    public static final int MAX_HEIGHT = 64;
    public static final int MAX_HORIZONTAL_REACH = 16;
    public static final int MAX_ROOT_BELOW_FIELD = 4;
    public static final int NEAR_TRUNK_ABOVE_FIELD = 6;
    public static final int MAX_MANGROVE_TRUNK_OFFSET = 16;
    public static final int MAX_MANGROVE_ROOT_REACH = 8;
    public static final int MAX_MANGROVE_ROOTS = 256;

    private LumberRules() {
    }

    public static int radius(final int level) {
        // Delegates to the shared range helper with bounds 3 and 8; how the level maps between
        // them is decided there.
        return RedstoneWorkRange.radius(BASE_RADIUS, MAX_RADIUS, level);
    }

    public static int energyCost(final int logs, final int leaves) {
        return energyCost(logs, leaves, 0);
    }

    /** Logs cost per block; leaves and attachments are charged per started group of four. */
    public static int energyCost(final int logs, final int leaves, final int attachments) {
        // A tree needs at least one log, while leaves and attachments may be zero.
        if (logs < 1 || logs > MAX_LOGS
                || leaves < 0 || leaves > MAX_LEAVES
                || attachments < 0 || attachments > MAX_ATTACHMENTS) {
            throw new IllegalArgumentException("tree is outside supported bounds");
        }
        // Leaves and attachments share one pool rounded up to groups of four: 10 logs, 5 leaves
        // and 2 attachments cost 60 + (7 + 3) / 4 = 60 + 2 = 62. At the bounds the total is 3072 +
        // 512 = 3584.
        return logs * ENERGY_PER_LOG + ((leaves + attachments + 3) / 4) * ENERGY_PER_LEAF_QUARTET;
    }

    public static int orphanedFoliageCost(final int leaves) {
        if (leaves < 1 || leaves > MAX_LEAVES)
            throw new IllegalArgumentException("foliage is outside supported bounds");
        // Same rounding without logs: 1 to 4 leaves cost 1, and 5 leaves cost 2.
        return ((leaves + 3) / 4) * ENERGY_PER_LEAF_QUARTET;
    }
}
