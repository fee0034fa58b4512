/*
 * Fixed tuning values for tesla towers, with a check that an energy level can pay for one shot.
 */
package dev.gardario.tesla;

public final class TeslaRules {
  public static final int ENERGY_CAPACITY = 1000;
  public static final int WORK_PERIOD_TICKS = 20;
  public static final int MAX_TOWERS_PER_CYCLE = 16;
  public static final double RANGE = 16;
  public static final double DAMAGE = 3;
  public static final int FIRE_TICKS = 60;
  public static final int ENERGY_PER_SHOT = 20;

  private TeslaRules() {
  }

  /**
   * Example: 19 or 1001 give false, 20 gives true.
   */
  public static boolean canFire(int energy) {
    return energy >= ENERGY_PER_SHOT && energy <= ENERGY_CAPACITY;
  }
}
