/*
 * Limits how many items a port moves based on what it already holds. remaining caps how many it
 * takes in and exportable caps how many it gives out. AUTO sets no limit, ONE keeps one item and
 * STACK keeps a full stack.
 */
package dev.gardario.items;

import java.util.Locale;
import java.util.Optional;

public enum ItemFillMode {
    AUTO,
    ONE,
    STACK;

    /**
     * For example, STACK with held 10 and stackSize 64 gives 54, and ONE with held 3 gives 0. AUTO
     * returns Integer.MAX_VALUE, so callers must clamp it.
     */
    public int remaining(int held, int stackSize) {
        if (held < 0 || stackSize < 1) {
            throw new IllegalArgumentException("Invalid stock");
        }
        return switch (this) {
            case AUTO -> Integer.MAX_VALUE;
            case ONE -> Math.max(0, 1 - held);
            case STACK -> Math.max(0, stackSize - held);
        };
    }

    /**
     * For example, ONE with held 5 gives 4, and STACK with held 70 and stackSize 64 gives 6.
     */
    public int exportable(int held, int stackSize) {
        if (held < 0 || stackSize < 1) {
            throw new IllegalArgumentException("Invalid stock");
        }
        return switch (this) {
            case AUTO -> held;
            case ONE -> Math.max(0, held - 1);
            case STACK -> Math.max(0, held - stackSize);
        };
    }

    /**
     * Matches names in any case and returns empty for null or unknown names instead of throwing.
     */
    public static Optional<ItemFillMode> parse(String text) {
        if (text == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(valueOf(text.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ex) {
            return Optional.empty();
        }
    }
}
