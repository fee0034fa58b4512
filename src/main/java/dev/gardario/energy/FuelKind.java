/*
 * Fuel kinds, each carrying a fixed base resonance that baseResonance returns unchanged.
 */
package dev.gardario.energy;

public enum FuelKind {
    COAL(150),
    CHARCOAL(150),
    WOOD(25),
    BLAZE_ROD(250),
    DRIED_KELP_BLOCK(50),
    LAVA_BUCKET(500);

    private final int baseResonance;

    FuelKind(int baseResonance) {
        this.baseResonance = baseResonance;
    }

    public int baseResonance() {
        return baseResonance;
    }
}
