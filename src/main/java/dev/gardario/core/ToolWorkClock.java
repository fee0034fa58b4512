/*
 * Spaces repeated work by a tool tier's interval, so ready returns true at most once per interval.
 */
package dev.gardario.core;

public final class ToolWorkClock {
    private ToolTier tier;
    private long nextTick;
    private long lastTick;

    public boolean ready(long tick, ToolTier currentTier, int baseTicks) {
        if (tick < 0 || currentTier == null) throw new IllegalArgumentException("invalid work clock input");
        int interval = currentTier.intervalTicks(baseTicks);
        // Restart the countdown when the tier changes or the tick counter went backwards.
        if (tier != currentTier || tick < lastTick) {
            // The first call and any call after pause wait a full interval: at tick 100 with
            // interval 25, the first true comes at 125.
            tier = currentTier;
            nextTick = tick + interval;
        }
        lastTick = tick;
        if (tick < nextTick) return false;
        nextTick = tick + interval;
        return true;
    }

    public void pause() { tier = null; }
}
