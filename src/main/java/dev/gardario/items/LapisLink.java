/*
 * An undirected link between two ports. The constructor orders the ends by base x, then y, then z,
 * so the same pair given in either order makes equal records.
 */
package dev.gardario.items;

import dev.gardario.core.BlockPos;

import java.util.Objects;

public record LapisLink(LapisPort first, LapisPort second) {
    public LapisLink {
        Objects.requireNonNull(first);
        Objects.requireNonNull(second);
        if (first.equals(second)) {
            throw new IllegalArgumentException("same item port");
        }
        // For example, bases (5,0,0) and (2,0,0) are swapped so first is (2,0,0). Equal bases keep
        // the order given.
        if (compare(first.base(), second.base()) > 0) {
            LapisPort swap = first;
            first = second;
            second = swap;
        }
    }

    private static int compare(BlockPos a, BlockPos b) {
        int cmpX = Integer.compare(a.x(), b.x());
        if (cmpX != 0) {
            return cmpX;
        }
        int cmpY = Integer.compare(a.y(), b.y());
        return cmpY != 0 ? cmpY : Integer.compare(a.z(), b.z());
    }
}
