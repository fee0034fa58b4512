/*
 * Fixed Generator numbers plus two checks: fuel resonance is the fuel's base value doubled, and
 * burning is allowed while the battery is below capacity.
 */
package dev.gardario.generator;

import dev.gardario.energy.FuelKind;

import java.util.Objects;

/** Pure Generator accounting for battery energy and fuel resonance. */
public final class GeneratorRules {
    public static final int BATTERY_CAPACITY = 1000;
    public static final int FUEL_MULTIPLIER = 2;
    public static final int WORK_PERIOD_TICKS = 40;
    public static final int MAX_OUTPUT_PER_CYCLE = 40;

    private GeneratorRules() {
    }

    public static int resonanceFrom(FuelKind fuel) {
        return Objects.requireNonNull(fuel).baseResonance() * FUEL_MULTIPLIER;
    }

    public static boolean canBurn(int batteryEnergy, FuelKind fuel) {
        // Out-of-range energy is rejected before the fuel check. For example, 999 returns true and
        // 1000 returns false, and the fuel only has to be non-null, not any particular kind.
        if (batteryEnergy < 0 || batteryEnergy > BATTERY_CAPACITY) {
            throw new IllegalArgumentException("invalid battery");
        }
        Objects.requireNonNull(fuel);
        return batteryEnergy < BATTERY_CAPACITY;
    }
}
