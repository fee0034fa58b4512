package dev.gardario.network;

import dev.gardario.core.BlockPos;

import java.util.Objects;
import java.util.Optional;

/**
 * Applies the Bukkit-independent transmission rule: two compatible ports are joined
 * only by an exact contiguous span of air at most sixteen blocks long.
 */
public final class CableRules {
    public static final int MAX_AIR_GAP = 16;
    private CableRules() {}

    /**
     * A port is valid only when its base is amethyst, the next block along facing is a crystal,
     * and that crystal faces the port's own direction.
     */
    public static boolean validPort(CableView view, CrystalPort port) {
        Objects.requireNonNull(view);
        Objects.requireNonNull(port);
        return view.kindAt(port.base()) == CableBlockKind.AMETHYST
                && view.kindAt(port.crystal()) == CableBlockKind.CRYSTAL
                && view.crystalFacingAt(port.crystal()).filter(port.facing()::equals).isPresent();
    }

    /** Returns the link to the facing port, or empty when no valid facing port lies across the air gap. */
    public static Optional<CrystalLink> findLink(CableView view, CrystalPort source) {
        if (!validPort(view, source)) return Optional.empty();
        BlockPos crystal = source.crystal();
        // Distance runs to MAX_AIR_GAP + 1 so that sixteen air blocks can be followed by the far
        // crystal at distance 17. A crystal at distance 1 is adjacent, which gives a zero-length
        // gap.
        for (int distance = 1; distance <= MAX_AIR_GAP + 1; distance++) {
            BlockPos candidate = source.facing().relative(crystal, distance, 0, 0);
            CableBlockKind kind = view.kindAt(candidate);
            if (kind == CableBlockKind.AIR) {
                continue;
            }
            // Anything other than air or a crystal, including an unloaded block, breaks the span
            // and gives no link.
            if (kind != CableBlockKind.CRYSTAL) {
                return Optional.empty();
            }
            var oppositeFacing = view.crystalFacingAt(candidate);
            // The far crystal must face back toward the source. No facing, or any other facing,
            // gives no link.
            if (oppositeFacing.isEmpty() || !oppositeFacing.get().equals(source.facing().opposite())) {
                return Optional.empty();
            }
            // The far base lies one step past its crystal, so that crystal is the target port's
            // crystal() when it faces the opposite way.
            BlockPos otherBase = source.facing().relative(candidate, 1, 0, 0);
            var target = new CrystalPort(otherBase, source.facing().opposite());
            return validPort(view, target) ? Optional.of(new CrystalLink(source, target)) : Optional.empty();
        }
        return Optional.empty();
    }
}
