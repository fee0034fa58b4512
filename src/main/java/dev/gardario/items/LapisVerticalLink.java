/*
 * Joins a block with the block directly above it. For example, (3,10,7) and (3,11,7) pass, while
 * (3,10,7) and (3,12,7) throw.
 */
package dev.gardario.items;

import dev.gardario.core.BlockPos;

import java.util.Objects;

public record LapisVerticalLink(BlockPos lower, BlockPos upper) {
    public LapisVerticalLink {
        Objects.requireNonNull(lower);
        Objects.requireNonNull(upper);
        if (lower.x() != upper.x() || lower.z() != upper.z()
            || lower.y() + 1 != upper.y()) {
            throw new IllegalArgumentException("Lapis vertical links need adjacent blocks");
        }
    }
}
