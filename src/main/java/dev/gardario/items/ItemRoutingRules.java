/*
 * Decides which way items move over a link from the modes at its two ends. OFF at either end stops
 * flow. A single PUSH end sends and a single PULL end receives. Two AUTO ends send from first to
 * second. PUSH/PUSH and PULL/PULL give no flow.
 */
package dev.gardario.items;

import java.util.Objects;
import java.util.Optional;

public final class ItemRoutingRules {
    public enum Flow {
        FIRST_TO_SECOND,
        SECOND_TO_FIRST
    }

    private ItemRoutingRules() {}

    public static Optional<Flow> flow(ItemPortMode first, ItemPortMode second) {
        Objects.requireNonNull(first);
        Objects.requireNonNull(second);
        if (first == ItemPortMode.OFF || second == ItemPortMode.OFF) {
            return Optional.empty();
        }
        // With both ends PUSH, no check matches until the final return, which gives empty.
        if (first == ItemPortMode.PUSH && second != ItemPortMode.PUSH) {
            return Optional.of(Flow.FIRST_TO_SECOND);
        }
        if (second == ItemPortMode.PUSH && first != ItemPortMode.PUSH) {
            return Optional.of(Flow.SECOND_TO_FIRST);
        }
        if (first == ItemPortMode.PULL && second != ItemPortMode.PULL) {
            return Optional.of(Flow.SECOND_TO_FIRST);
        }
        // For example, AUTO first and PULL second gives FIRST_TO_SECOND.
        if (second == ItemPortMode.PULL && first != ItemPortMode.PULL) {
            return Optional.of(Flow.FIRST_TO_SECOND);
        }
        // Reached for AUTO/AUTO, PUSH/PUSH and PULL/PULL; only the first of these flows.
        return first == ItemPortMode.AUTO && second == ItemPortMode.AUTO
            ? Optional.of(Flow.FIRST_TO_SECOND)
            : Optional.empty();
    }
}
