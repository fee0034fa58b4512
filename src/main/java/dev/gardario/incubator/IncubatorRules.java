/*
 * Holds the incubator's energy and water capacities, per-stage costs and work period. canFillWater
 * checks whether a whole bucket still fits. randomCell picks one set bit of a nine-bit cell mask
 * uniformly at random.
 */
package dev.gardario.incubator;

import java.util.Objects;
import java.util.random.RandomGenerator;

/** Capacities, costs, cadence and cell selection for the incubator. */
public final class IncubatorRules {

    public static final int ENERGY_CAPACITY = 1_000;
    public static final int WATER_CAPACITY = 1_000;
    public static final int WATER_PER_BUCKET = 100;
    public static final int ENERGY_PER_STAGE = 5;
    public static final int WATER_PER_STAGE = 2;
    public static final int WORK_PERIOD_TICKS = 20;

    public static final int CELL_COUNT = 9;

    private IncubatorRules() {}

    public static boolean canFillWater(int currentAmount) {
        // A bucket fits only if the level after adding it stays within capacity: 900 passes (900 +
        // 100 = 1000), 901 fails, and any negative amount fails.
        return currentAmount >= 0 && currentAmount <= WATER_CAPACITY - WATER_PER_BUCKET;
    }

    /** Picks one uniformly random cell from the nine-bit candidate mask, or -1 if the mask is empty. */
    public static int randomCell(int candidateMask, RandomGenerator random) {
        Objects.requireNonNull(random);
        // 0x1ff covers bits 0..8, one per cell, so any higher bit set means an invalid mask.
        if ((candidateMask & ~0x1ff) != 0) {
            throw new IllegalArgumentException("invalid chamber cell mask");
        }
        if (candidateMask == 0) {
            return -1;
        }

        // Draws the rank of the chosen set bit, then walks the bits in order counting down. For
        // mask 0b101000010 (bits 1, 6, 8), bitCount is 3; with a draw of 2, bit 1 leaves 1, bit 6
        // leaves 0, and bit 8 returns 8.
        int selected = random.nextInt(Integer.bitCount(candidateMask));
        for (int cell = 0; cell < CELL_COUNT; cell++) {
            // The decrement runs only for set bits because && short-circuits, and the comparison
            // uses the value before decrementing.
            if ((candidateMask & (1 << cell)) != 0 && selected-- == 0) {
                return cell;
            }
        }
        // Reached only when nextInt returns a value outside 0..bitCount-1.
        throw new IllegalStateException("random generator returned an invalid cell ordinal");
    }
}
