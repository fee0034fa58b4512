/*
 * Widens a base radius by the whole square root of the redstone count, capped at maximum: base 1,
 * maximum 4 and 10 blocks give 4.
 */
package dev.gardario.core;

public final class RedstoneWorkRange {
    private RedstoneWorkRange() {}

    public static int radius(int base, int maximum, int redstoneBlocks) {
        if (base < 0 || maximum < base || redstoneBlocks < 0)
            throw new IllegalArgumentException("invalid work range or redstone count");
        return Math.min(maximum, base + (int) Math.sqrt(redstoneBlocks));
    }
}
