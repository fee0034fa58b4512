package dev.gardario.core;

/** One of the six face neighbours; the names match Bukkit's BlockFace names. */
public enum BlockDirection {
    NORTH(0, 0, -1),
    EAST(1, 0, 0),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    UP(0, 1, 0),
    DOWN(0, -1, 0);

    private final int dx;
    private final int dy;
    private final int dz;

    BlockDirection(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public static BlockDirection of(HorizontalFacing facing) {
        return valueOf(facing.name());
    }

    public BlockDirection opposite() {
        return switch (this) {
            case NORTH -> SOUTH;
            case EAST -> WEST;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case UP -> DOWN;
            case DOWN -> UP;
        };
    }

    public BlockPos step(BlockPos from, int distance) {
        return from.add(dx * distance, dy * distance, dz * distance);
    }

    /**
     * Matches HorizontalFacing.relative for the horizontal directions. For UP and DOWN, right is
     * taken along x and up along the direction's own axis is forward.
     */
    public BlockPos relative(BlockPos anchor, int forward, int right, int up) {
        if (dy != 0) {
            return anchor.add(right, dy * forward + up, 0);
        }
        return anchor.add(dx * forward - dz * right, up, dz * forward + dx * right);
    }
}
