/*
 * Tool tiers scale a reference work interval by a fixed fraction and round the result up to whole
 * multiples of the poll period.
 */
package dev.gardario.core;

public enum ToolTier {
    WOOD(4, 1),
    STONE(2, 1),
    COPPER(3, 2),
    IRON(5, 4),
    DIAMOND(1, 1),
    NETHERITE(1, 2),
    GOLD(3, 4);

    public static final int POLL_TICKS = 5;

    private final int numerator;
    private final int denominator;

    ToolTier(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public int intervalTicks(int baseTicks) {
        if (baseTicks < 10 || baseTicks > 1200) throw new IllegalArgumentException("invalid reference interval");
        // GOLD at 22 ticks: 66 over 4 rounds up to 17, which then rounds up to 20.
        int ideal = Math.max(POLL_TICKS, (baseTicks * numerator + denominator - 1) / denominator);
        return ((ideal + POLL_TICKS - 1) / POLL_TICKS) * POLL_TICKS;
    }
}
