/*
 * Defines the pump multiblock as one rotatable 15-block pattern around an amethyst controller and
 * turns a controller position plus facing into world positions of its parts. findFacing,
 * candidateAnchors and positions delegate to the pattern. The part helpers repeat the pattern's
 * offsets through facing.relative, so moving a block in PATTERN needs the matching helper changed
 * too. Work field cells come from ForwardWorkPlane, and the lever gives the control state.
 */
package dev.gardario.pump;

import dev.gardario.core.BlockKind;
import dev.gardario.core.BlockPos;
import dev.gardario.core.BlockView;
import dev.gardario.core.ControlState;
import dev.gardario.core.ControlView;
import dev.gardario.core.ForwardWorkPlane;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.multiblock.PatternBlock;
import dev.gardario.multiblock.RotatedPattern;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class PumpStructure {

    /**
     * Offsets follow the order facing.relative takes; the chest at (0, -2, 0) and barrel at (0, 2,
     * 0) are what input and output return.
     */
    private static final RotatedPattern PATTERN = new RotatedPattern(List.of(
        new PatternBlock(-1, 0, 0, BlockKind.LEVER),
        new PatternBlock(0, -2, 0, BlockKind.CHEST),
        new PatternBlock(0, -1, 0, BlockKind.IRON_BLOCK),
        new PatternBlock(0, 0, 0, BlockKind.AMETHYST),
        new PatternBlock(0, 1, 0, BlockKind.IRON_BLOCK),
        new PatternBlock(0, 2, 0, BlockKind.BARREL),
        new PatternBlock(1, -2, 0, BlockKind.AMETHYST),
        new PatternBlock(1, -1, 0, BlockKind.UP_PISTON),
        new PatternBlock(1, 0, 0, BlockKind.UP_PISTON),
        new PatternBlock(1, 1, 0, BlockKind.UP_PISTON),
        new PatternBlock(1, 2, 0, BlockKind.AMETHYST),
        new PatternBlock(0, 0, 1, BlockKind.GLASS),
        new PatternBlock(1, -1, 1, BlockKind.GLASS),
        new PatternBlock(1, 0, 1, BlockKind.GLASS),
        new PatternBlock(1, 1, 1, BlockKind.GLASS)
    ));

    private PumpStructure() {}

    public static List<PatternBlock> blueprint() { return PATTERN.blocks(); }

    public static Optional<HorizontalFacing> findFacing(BlockView view, BlockPos controller) {
        return PATTERN.findFacing(view, controller);
    }

    public static Set<BlockPos> candidateAnchors(BlockPos changedBlock) { return PATTERN.candidateAnchors(changedBlock); }

    public static List<BlockPos> positions(BlockPos controller, HorizontalFacing facing) {
        return PATTERN.positions(controller, facing);
    }

    public static BlockPos input(BlockPos controller, HorizontalFacing facing) {
        return facing.relative(controller, 0, -2, 0);
    }

    public static BlockPos output(BlockPos controller, HorizontalFacing facing) {
        return facing.relative(controller, 0, 2, 0);
    }

    /**
     * Uses BlockPos.add, not facing.relative, so this offset is the same for every facing.
     */
    public static BlockPos gauge(BlockPos controller) {
        return controller.add(0, 1, 0);
    }

    public static List<BlockPos> connectors(BlockPos controller, HorizontalFacing facing) {
        // The two amethyst blocks at offsets (1, -2, 0) and (1, 2, 0), at either end of the piston
        // column.
        return List.of(facing.relative(controller, 1, -2, 0), facing.relative(controller, 1, 2, 0));
    }

    /**
     * The three UP_PISTON entries of the pattern, listed from offset -1 to 1.
     */
    public static List<BlockPos> pistons(BlockPos controller, HorizontalFacing facing) {
        return List.of(
            facing.relative(controller, 1, -1, 0),
            facing.relative(controller, 1, 0, 0),
            facing.relative(controller, 1, 1, 0)
        );
    }

    public static BlockPos fieldCell(BlockPos controller, HorizontalFacing facing, int radius, int depth) {
        // No bounds are checked here; radius and depth pass straight to ForwardWorkPlane along
        // with the constant 3.
        return ForwardWorkPlane.cell(controller, facing, radius, 3, depth);
    }

    public static BlockPos extractionCell(BlockPos controller, HorizontalFacing facing, int radius, int depth) {
        // One block lower on y than the field cell, since add is applied after the rotation.
        return fieldCell(controller, facing, radius, depth).add(0, -1, 0);
    }

    public static BlockPos control(BlockPos controller, HorizontalFacing facing) {
        return facing.relative(controller, -1, 0, 0);
    }

    public static ControlState controlState(ControlView view, BlockPos controller, HorizontalFacing facing) {
        // Reads the lever at the control position and passes the opposite of the machine's facing
        // to the view.
        return view.stateAt(control(controller, facing), facing.opposite());
    }
}
