/*
 * Holds the lightning cannon's fixed tuning values and two pure helpers: one tells whether a
 * stored energy amount can pay for a shot, and one advances a charge counter by elapsed ticks up
 * to a fixed cap.
 */
package dev.gardario.lightning;

/** All tuning numbers for the lightning cannon live here. */
public final class LightningRules {

    public static final int ENERGY_CAPACITY = 1_000;

    public static final int CHARGE_TICKS = 20 * 10;

    public static final int READY_DELAY_TICKS = 10;

    public static final int WORK_PERIOD_TICKS = 200;

    public static final double RANGE = 16.0;
    public static final double DAMAGE = 20.0;
    public static final double SPLASH_DAMAGE = 10.0;
    public static final double SPLASH_RANGE = 3.0;

    public static final int MAX_SPLASH_TARGETS = 16;

    public static final int ENERGY_PER_SHOT = 180;

    private LightningRules() {
    }

    public static boolean canFire(final int energy) {
        // Energy above ENERGY_CAPACITY is refused too, so 180 and 1_000 can fire while 179 and
        // 1_001 cannot.
        return energy >= ENERGY_PER_SHOT && energy <= ENERGY_CAPACITY;
    }

    /** Adds elapsed ticks to the charge while charging, capped at CHARGE_TICKS. */
    public static int advanceCharge(final int charge, final long elapsedTicks, final boolean charging) {
        if (charge < 0 || charge > CHARGE_TICKS || elapsedTicks < 0L) {
            throw new IllegalArgumentException("Invalid lightning charge state");
        }
        // Example: charge 150 with 80 elapsed ticks adds min(80, 50) = 50, landing exactly on 200;
        // the min never exceeds 200, so the int cast cannot lose digits.
        return !charging ? charge : charge + (int) Math.min(elapsedTicks, CHARGE_TICKS - charge);
    }
}
