/*
 * An immutable pair of crystal ports. The constructor rejects two identical ports and puts the
 * endpoints in base order, so a link built from either side compares equal.
 */
package dev.gardario.network;

import dev.gardario.core.BlockPos;

import java.util.Objects;

/** A stored endpoint pair, ordered canonically by base position. */
public record CrystalLink(CrystalPort first, CrystalPort second) {
    public CrystalLink {
        Objects.requireNonNull(first);
        Objects.requireNonNull(second);
        if (first.equals(second)) throw new IllegalArgumentException("link endpoints must differ");
        // Bases are compared by x, then y, then z. For example, bases (2,5,0) and (1,9,9) are
        // swapped so that (1,9,9) comes first. Equal bases keep the given order.
        if (compare(first.base(), second.base()) > 0) {
            var swap = first;
            first = second;
            second = swap;
        }
    }

    private static int compare(BlockPos left, BlockPos right) {
        int byX = Integer.compare(left.x(), right.x());
        if (byX != 0) return byX;
        int byY = Integer.compare(left.y(), right.y());
        return byY != 0 ? byY : Integer.compare(left.z(), right.z());
    }
}
