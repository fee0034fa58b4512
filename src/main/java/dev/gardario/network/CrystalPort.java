/*
 * Gives a port's crystal position: one block from its base along its facing, with horizontal
 * facings converted through BlockDirection.of.
 */
package dev.gardario.network;

import dev.gardario.core.BlockDirection;
import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;

import java.util.Objects;

/** A machine base and the direction of its one crystal lane. */
public record CrystalPort(BlockPos base, BlockDirection facing) {
    public CrystalPort {
        Objects.requireNonNull(base);
        Objects.requireNonNull(facing);
    }

    public CrystalPort(BlockPos base, HorizontalFacing facing) {
        this(base, BlockDirection.of(facing));
    }

    public BlockPos crystal() {
        return facing.relative(base, 1, 0, 0);
    }
}
