/*
 * Limits geyser animation to one firing per 40 ticks.
 */
package dev.gardario.visual.animation;

/** Fixed cadence for animating a geyser. */
public final class GeyserCadence {
  public static final int PERIOD_TICKS = 40;

  private long lastTick = -1;

  public boolean due(long tick) {
    if (tick < 0) {
      throw new IllegalArgumentException("negative tick");
    }
    // A tick before the last one fires and restarts the cadence; -1 means never fired.
    if (lastTick >= 0 && tick >= lastTick && tick - lastTick < PERIOD_TICKS) {
      return false;
    }
    lastTick = tick;
    return true;
  }
}
