/*
 * Checks whether a port is well formed and finds the port facing it across a straight air gap. A
 * port is valid when its base is lapis or a container and the block in front of it is a crystal
 * turned the same way as the port. findLink walks outward from that crystal along the facing and
 * skips air. The first block that is not air must be a crystal facing back, with a valid port
 * behind it.
 */
package dev.gardario.items;

import dev.gardario.core.BlockPos;

import java.util.Objects;
import java.util.Optional;

public final class ItemCableRules {
    public static final int MAX_AIR_GAP = 16;
    public static final int MAX_ITEMS_PER_CYCLE = 64;

    private ItemCableRules() {}

    public static boolean validPort(ItemCableView view, LapisPort port) {
        Objects.requireNonNull(view);
        Objects.requireNonNull(port);
        ItemCableKind kind = view.kindAt(port.base());
        return (kind == ItemCableKind.LAPIS || kind == ItemCableKind.CONTAINER)
            && view.kindAt(port.crystal()) == ItemCableKind.CRYSTAL
            && view.crystalFacingAt(port.crystal()).filter(port.facing()::equals).isPresent();
    }

    public static Optional<LapisLink> findLink(ItemCableView view, LapisPort port) {
        if (!validPort(view, port)) {
            return Optional.empty();
        }
        BlockPos crystal = port.crystal();
        // Steps 1 to 17 allow up to 16 air blocks between the crystals; the far crystal may sit at
        // step 17 at most.
        for (int step = 1; step <= MAX_AIR_GAP + 1; step++) {
            BlockPos cell = port.facing().relative(crystal, step, 0, 0);
            ItemCableKind kind = view.kindAt(cell);
            if (kind == ItemCableKind.AIR) {
                continue;
            }
            // Any block that is not air and not a crystal facing back ends the search, so the gap
            // must be pure air.
            if (kind != ItemCableKind.CRYSTAL
                || view.crystalFacingAt(cell).filter(port.facing().opposite()::equals).isEmpty()) {
                return Optional.empty();
            }

            // The far base lies one block past its crystal, so the opposite-facing port's
            // crystal() is this cell.
            BlockPos base = port.facing().relative(cell, 1, 0, 0);
            LapisPort other = new LapisPort(base, port.facing().opposite());
            return validPort(view, other) ? Optional.of(new LapisLink(port, other)) : Optional.empty();
        }
        // Reached only when all 17 cells are air.
        return Optional.empty();
    }
}
