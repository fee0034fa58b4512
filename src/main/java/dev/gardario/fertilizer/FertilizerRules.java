/*
 * Fixed fertilizer numbers plus the credit rule: each use spends one credit, and zero credits must
 * first be refilled from bone meal.
 */
package dev.gardario.fertilizer;

/** Pure run accounting for the fertilizer. */
public final class FertilizerRules {
    public static final int ENERGY_CAPACITY = 1000;
    public static final int ENERGY_PER_USE = 1;
    public static final int USES_PER_BONE_MEAL = 10;
    public static final int WORK_PERIOD_TICKS = 10;
    public static final int FIELD_RADIUS = 3;
    public static final int FIRST_FIELD_ROW = 3;

    private FertilizerRules() {
    }

    public static int creditsAfterUse(int credits, boolean hasBoneMeal) {
        if (credits < 0 || credits > USES_PER_BONE_MEAL) throw new IllegalArgumentException("invalid bone meal credits");
        if (credits == 0 && !hasBoneMeal) throw new IllegalArgumentException("bone meal required");
        // At zero a bone meal refills to ten, so credits 0 returns 9, while credits 1 returns 0
        // without needing bone meal.
        int available = credits == 0 ? USES_PER_BONE_MEAL : credits;
        return available - 1;
    }
}
