/*
 * The four horizontal directions, which turn facing-relative offsets into world positions.
 */
package dev.gardario.core;

public enum HorizontalFacing {
    NORTH(0, -1),
    EAST(1, 0),
    SOUTH(0, 1),
    WEST(-1, 0);

    private final int dx;
    private final int dz;

    HorizontalFacing(int dx, int dz) {
        this.dx = dx;
        this.dz = dz;
    }

    public BlockPos relative(BlockPos anchor, int forward, int right, int up) {
        // For EAST, forward 2 and right 1 give x+2, z+1, so right of east is positive z.
        return anchor.add(dx * forward - dz * right, up, dz * forward + dx * right);
    }

    public HorizontalFacing opposite() {
        // Relies on declaration order, where the opposite lies two places on.
        return values()[(ordinal() + 2) % values().length];
    }
}
