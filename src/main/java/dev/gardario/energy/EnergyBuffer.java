/*
 * Holds energy between zero and a fixed capacity; add fills only up to the free room, and consume
 * takes all or nothing.
 */
package dev.gardario.energy;

public final class EnergyBuffer {
    private final int capacity;
    private int stored;

    public EnergyBuffer(int capacity, int stored) {
        if (capacity <= 0 || stored < 0 || stored > capacity)
            throw new IllegalArgumentException("invalid energy buffer bounds");
        this.capacity = capacity;
        this.stored = stored;
    }

    public int capacity() {
        return capacity;
    }

    public int stored() {
        return stored;
    }

    public int add(int amount) {
        if (amount < 0) throw new IllegalArgumentException("negative energy");
        // With capacity 100 and 90 stored, adding 25 accepts 10, and the caller keeps the other
        // 15.
        int accepted = Math.min(amount, capacity - stored);
        stored += accepted;
        return accepted;
    }

    public boolean consume(int amount) {
        if (amount < 0) throw new IllegalArgumentException("negative energy");
        // A request larger than the stored amount changes nothing and returns false.
        if (amount > stored) return false;
        stored -= amount;
        return true;
    }
}
