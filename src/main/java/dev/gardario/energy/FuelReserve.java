/*
 * Immutable fuel store where burned fuel first becomes credit, and settle moves credit into the
 * visible amount as far as capacity allows.
 */
package dev.gardario.energy;

public record FuelReserve(int visible, int credit, int capacity) {
    private static final int CREDIT_LIMIT = 1_000_000;

    public FuelReserve {
        if (capacity < 1 || visible < 0 || visible > capacity || credit < 0 || credit > CREDIT_LIMIT)
            throw new IllegalArgumentException("invalid fuel reserve");
    }

    public FuelReserve settle() {
        int move = Math.min(capacity - visible, credit);
        return new FuelReserve(visible + move, credit - move, capacity);
    }

    // New fuel may only be burned once all earlier credit has been settled.
    public FuelReserve burn(int amount) {
        // Capacity 100 with 80 visible, burning 50, yields 100 visible and 30 credit, so another
        // burn throws until the credit reaches zero.
        if (amount < 1 || credit > 0 || amount > CREDIT_LIMIT - credit)
            throw new IllegalArgumentException("invalid fuel burn");
        return new FuelReserve(visible, credit + amount, capacity).settle();
    }
}
