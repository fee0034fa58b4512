/*
 * Holds the harvester's energy capacity, per-action energy costs and radius bounds. radius
 * delegates to RedstoneWorkRange using those bounds.
 */
package dev.gardario.harvester;

import dev.gardario.core.RedstoneWorkRange;

/** Adjustable radius and energy limits for crop seeding and harvesting. */
public final class HarvesterRules {

    public static final int ENERGY_CAPACITY = 1000;
    public static final int ENERGY_PER_CROP = 5;
    public static final int ENERGY_PER_TILL = 5;
    public static final int ENERGY_PER_PLANT = 5;

    /**
     * These bounds also limit the radii HarvesterField accepts, which throws outside 3..8.
     */
    public static final int BASE_RADIUS = 3;
    public static final int MAX_RADIUS = 8;

    private HarvesterRules() {}

    public static int radius(int requestedRadius) {
        return RedstoneWorkRange.radius(
                BASE_RADIUS,
                MAX_RADIUS,
                requestedRadius);
    }
}
