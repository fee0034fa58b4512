/*
 * Fixed battery limits: the total energy it can store and the most energy accepted or released per
 * cycle.
 */
package dev.gardario.battery;

public final class BatteryRules {
    public static final int CAPACITY = 10_000;
    public static final int MAX_INPUT_PER_CYCLE = 160;
    public static final int MAX_OUTPUT_PER_CYCLE = 160;
    private BatteryRules() {}
}
