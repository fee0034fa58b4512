/*
 * Quarry tuning constants; MAX_HALF_WIDTH and MAX_DEPTH cap the ring sizes QuarryPerimeter
 * discovers and Bounds accepts.
 */
package dev.gardario.quarry;

public final class QuarryRules {

    public static final int ENERGY_CAPACITY = 1000;
    public static final int ENERGY_PER_BLOCK = 5;
    public static final int WORK_PERIOD_TICKS = 20;
    public static final int MAX_HALF_WIDTH = 16;
    public static final int MAX_DEPTH = 32;
    public static final int MAX_SCAN_CELLS_PER_CYCLE = 128;

    private QuarryRules() {}
}
