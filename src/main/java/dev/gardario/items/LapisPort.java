package dev.gardario.items;

import dev.gardario.core.BlockDirection;
import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;

import java.util.Objects;

/**
 * A lapis or container block together with the direction its crystal faces.
 */
public record LapisPort(
    BlockPos base,
    BlockDirection facing) {
    public LapisPort {
        Objects.requireNonNull(base);
        Objects.requireNonNull(facing);
    }

    /**
     * Converts a horizontal facing into a block direction.
     */
    public LapisPort(BlockPos base, HorizontalFacing facing) {
        this(base, BlockDirection.of(facing));
    }

    public BlockPos crystal() {
        // The crystal sits one block in front of the base, along the facing.
        return facing.relative(base, 1, 0, 0);
    }
}
