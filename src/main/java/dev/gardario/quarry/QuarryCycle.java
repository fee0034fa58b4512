/*
 * Timing of one quarry cycle in ticks: moving for moveTicks, firing until startedAt + duration,
 * then complete. Example startedAt 100, duration 20: moves until 105, fires until 120.
 */
package dev.gardario.quarry;

public record QuarryCycle(long startedAt, int duration) {

    public enum Phase { MOVING, FIRING, COMPLETE }

    public QuarryCycle {
        if(startedAt < 0 || duration < 5) throw new IllegalArgumentException("Invalid quarry cycle");
    }

    public int moveTicks() { return Math.min(5, duration / 2); }

    public long fireAt() { return startedAt + moveTicks(); }

    public long breakAt() { return startedAt + duration; }

    public Phase phase(long now) {
        if(now < fireAt()) return Phase.MOVING;
        if(now < breakAt()) return Phase.FIRING;
        return Phase.COMPLETE;
    }
}
