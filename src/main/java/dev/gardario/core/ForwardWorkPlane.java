/*
 * Maps a flat index onto a square, level grid of cells laid out ahead of a position along a
 * facing.
 */
package dev.gardario.core;

import java.util.Objects;

public final class ForwardWorkPlane {
    private ForwardWorkPlane() {}

    public static int cellCount(int radius) {
        if (radius < 0 || radius > 16) throw new IllegalArgumentException("invalid work radius");
        int width = radius * 2 + 1;
        return width * width;
    }

    public static BlockPos cell(BlockPos position, HorizontalFacing facing, int radius, int forward, int index) {
        Objects.requireNonNull(position); Objects.requireNonNull(facing);
        int count = cellCount(radius);
        if (forward < 1 || index < 0 || index >= count) throw new IllegalArgumentException("invalid work plane cell");
        int width = radius * 2 + 1;
        // Each row of width cells runs sideways and later rows lie further forward: radius 1,
        // forward 1, index 4 gives two steps straight ahead.
        return facing.relative(position, forward + index / width, index % width - radius, 0);
    }
}
