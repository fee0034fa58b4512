/*
 * Fixed pump tuning values; radius passes a redstone signal to RedstoneWorkRange along with
 * BASE_RADIUS and MAX_RADIUS.
 */
package dev.gardario.pump;

import dev.gardario.core.RedstoneWorkRange;

public final class PumpRules {
    public static final int ENERGY_CAPACITY = 1000;
    public static final int ENERGY_PER_BUCKET = 5;
    public static final int WORK_PERIOD_TICKS = 40;
    public static final int BASE_RADIUS = 1;
    public static final int MAX_RADIUS = 8;

    private PumpRules() {}

    public static int radius(int redstoneSignal) {
        return RedstoneWorkRange.radius(BASE_RADIUS, MAX_RADIUS, redstoneSignal);
    }
}
