/*
 * Checks that a harvester radius lies within the HarvesterRules bounds, then passes cell counting
 * and cell lookup to ForwardWorkPlane. Cell lookup first turns the structure facing into the
 * crop-plane direction and starts the plane FIRST_ROW rows out.
 */
package dev.gardario.harvester;

import dev.gardario.core.BlockPos;
import dev.gardario.core.ForwardWorkPlane;
import dev.gardario.core.HorizontalFacing;

/** Maps an attached harvester to its relative crop work plane. */
public final class HarvesterField {

    /**
     * Row offset passed to ForwardWorkPlane.cell, so the plane starts this many rows in front of
     * the controller.
     */
    public static final int FIRST_ROW = 3;

    private HarvesterField() {}

    /**
     * Throws for a radius outside BASE_RADIUS..MAX_RADIUS before ForwardWorkPlane is consulted.
     */
    public static int cellCount(int radius) {
        checkRadius(radius);
        return ForwardWorkPlane.cellCount(radius);
    }

    /** Rotates the structure facing to the direction in which the crop plane lies. */
    public static HorizontalFacing frontFacing(HorizontalFacing facing) {
        // Each facing maps to its left-hand neighbour, for example NORTH to WEST and WEST to
        // SOUTH, so four applications return the input.
        return switch (facing) {
            case NORTH -> HorizontalFacing.WEST;
            case SOUTH -> HorizontalFacing.EAST;
            case EAST -> HorizontalFacing.NORTH;
            case WEST -> HorizontalFacing.SOUTH;
        };
    }

    public static BlockPos cell(
            BlockPos controller,
            HorizontalFacing facing,
            int radius,
            int index) {
        // Validated here as well, so an out-of-range radius throws instead of reaching
        // ForwardWorkPlane.
        checkRadius(radius);
        return ForwardWorkPlane.cell(
                controller,
                frontFacing(facing),
                radius,
                FIRST_ROW,
                index);
    }

    private static void checkRadius(int radius) {
        // Both bounds are inclusive: 3 and 8 pass, while 2 and 9 throw.
        if (radius < HarvesterRules.BASE_RADIUS
                || radius > HarvesterRules.MAX_RADIUS) {
            throw new IllegalArgumentException("invalid harvester radius");
        }
    }
}
