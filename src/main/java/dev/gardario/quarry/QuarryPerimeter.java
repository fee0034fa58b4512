/*
 * Finds and checks the redstone ring marking a quarry's footprint and maps between the cells
 * inside it and linear indices. discover reads a ring from the world into Bounds, and valid
 * rechecks a stored Bounds against the world. cell and indexOf convert between an index and a
 * position inside the ring. Offsets everywhere are (forward, lateral) passed to facing.relative.
 */
package dev.gardario.quarry;

import dev.gardario.core.BlockKind;
import dev.gardario.core.BlockPos;
import dev.gardario.core.BlockView;
import dev.gardario.core.HorizontalFacing;

import java.util.Optional;

public final class QuarryPerimeter {

    /**
     * left and right are the lateral distances of the side wires, and depth is the forward offset
     * of the closing row minus one; each must be at least 2 and at most its QuarryRules limit.
     */
    public record Bounds(int left, int right, int depth) {

        public Bounds {
            if(left < 2 || left > QuarryRules.MAX_HALF_WIDTH || right < 2 || right > QuarryRules.MAX_HALF_WIDTH
                || depth < 2 || depth > QuarryRules.MAX_DEPTH) {
                throw new IllegalArgumentException("invalid quarry boundary");
            }
        }

        /**
         * Counts only cells strictly inside the ring, e.g. left 2, right 3, depth 4 gives (2 + 3 -
         * 1) * 3 = 12.
         */
        public int cellsPerLayer() { return (left + right - 1) * (depth - 1); }
    }

    private static final int NEAR_ROW = 1;

    private QuarryPerimeter() {}

    public static Optional<Bounds> discover(BlockView view, BlockPos controller, HorizontalFacing facing) {
        // Both redstone blocks at forward 1, lateral ±1, and wires at lateral ±2 on the near row
        // must be present before any scanning.
        if(!endpoint(view, controller, facing, -1) || !endpoint(view, controller, facing, 1)
            || !wire(view, controller, facing, NEAR_ROW, -2) || !wire(view, controller, facing, NEAR_ROW, 2)) {
            return Optional.empty();
        }

        // Widths grow outward from 2 and stop at the first gap, so wire beyond a gap is ignored;
        // the cap keeps them within the Bounds limit.
        int left = 2;
        int right = 2;
        while(left < QuarryRules.MAX_HALF_WIDTH && wire(view, controller, facing, NEAR_ROW, -(left + 1))) left++;
        while(right < QuarryRules.MAX_HALF_WIDTH && wire(view, controller, facing, NEAR_ROW, right + 1)) right++;

        // Side wires must continue on every row; the first row from forward 3 on whose inner
        // positions are all wire closes the ring, so the smallest depth is 2. A missing side wire,
        // or no closing row by MAX_DEPTH + 1, yields empty. Example: closing at forward 5 gives
        // depth 4.
        for(int forward = 2; forward <= QuarryRules.MAX_DEPTH + 1; forward++) {
            if(!wire(view, controller, facing, forward, -left) || !wire(view, controller, facing, forward, right)) {
                return Optional.empty();
            }
            if(forward < 3) continue;

            boolean complete = true;
            for(int lateral = -left + 1; lateral < right; lateral++) {
                if(!wire(view, controller, facing, forward, lateral)) {
                    complete = false;
                    break;
                }
            }
            if(complete) return Optional.of(new Bounds(left, right, forward - 1));
        }
        return Optional.empty();
    }

    /**
     * Does not search: it checks exactly the near row, side wires and closing row implied by
     * bounds, and a missing wire anywhere on them fails.
     */
    public static boolean valid(BlockView view, BlockPos controller, HorizontalFacing facing, Bounds bounds) {
        if(!endpoint(view, controller, facing, -1) || !endpoint(view, controller, facing, 1)) return false;
        for(int lateral = 2; lateral <= bounds.left(); lateral++) {
            if(!wire(view, controller, facing, NEAR_ROW, -lateral)) return false;
        }
        for(int lateral = 2; lateral <= bounds.right(); lateral++) {
            if(!wire(view, controller, facing, NEAR_ROW, lateral)) return false;
        }

        for(int forward = 2; forward <= 1 + bounds.depth(); forward++) {
            if(!wire(view, controller, facing, forward, -bounds.left())
                || !wire(view, controller, facing, forward, bounds.right())) {
                return false;
            }
        }
        for(int lateral = 1 - bounds.left(); lateral < bounds.right(); lateral++) {
            if(!wire(view, controller, facing, 1 + bounds.depth(), lateral)) return false;
        }
        return true;
    }

    public static BlockPos cell(BlockPos controller, HorizontalFacing facing, Bounds bounds, int index, int y) {
        // Indices run row by row from forward 2, each row covering lateral 1 - left up to right -
        // 1; y comes from the caller. Example left 2, right 3, depth 4: index 5 is forward 2 + 5/4
        // = 3, lateral 1 - 2 + 5%4 = 0.
        if(index < 0 || index >= bounds.cellsPerLayer()) throw new IllegalArgumentException("cell index");
        int width = bounds.left() + bounds.right() - 1;
        BlockPos panel = facing.relative(controller, 2 + index / width, 1 - bounds.left() + index % width, 0);
        return new BlockPos(panel.x(), y, panel.z());
    }

    // Projects a block back onto the discovered ground grid; blocks on or outside the wire ring give -1.
    public static int indexOf(BlockPos controller, HorizontalFacing facing, Bounds bounds, BlockPos pos) {
        BlockPos forward = facing.relative(controller, 1, 0, 0);
        BlockPos side = facing.relative(controller, 0, 1, 0);
        int dx = pos.x() - controller.x();
        int dz = pos.z() - controller.z();
        // Dot products with the one-block forward and lateral steps, found by rotating (1, 0, 0)
        // and (0, 1, 0), turn the world offset into forward and lateral distances; y is ignored.
        int depth = dx * (forward.x() - controller.x()) + dz * (forward.z() - controller.z());
        int width = dx * (side.x() - controller.x()) + dz * (side.z() - controller.z());
        if(depth <= 1 || depth >= 1 + bounds.depth() || width <= -bounds.left() || width >= bounds.right()) return -1;
        // Inverse of cell: forward 3, lateral 0 with left 2, right 3 gives (3 - 2) * 4 + 0 + 2 - 1
        // = 5.
        return (depth - 1 - 1) * (bounds.left() + bounds.right() - 1) + width + bounds.left() - 1;
    }

    private static boolean wire(BlockView view, BlockPos controller, HorizontalFacing facing,
                                int forward, int lateral) {
        return view.kindAt(facing.relative(controller, forward, lateral, 0)) == BlockKind.REDSTONE_WIRE;
    }

    private static boolean endpoint(BlockView view, BlockPos controller, HorizontalFacing facing, int lateral) {
        return view.kindAt(facing.relative(controller, 1, lateral, 0)) == BlockKind.REDSTONE_BLOCK;
    }
}
