/*
 * Defines the quarry multiblock as a rotatable 10-block pattern around an amethyst controller and
 * turns a controller plus facing into positions of its parts. findFacing, candidateAnchors and
 * positions delegate to the pattern, while the part helpers repeat its offsets through
 * facing.relative, so both must change together. The redstone blocks at (1, ±1, 0) are the same
 * blocks QuarryPerimeter requires as ring endpoints.
 */
package dev.gardario.quarry;

import dev.gardario.core.BlockKind;
import dev.gardario.core.BlockPos;
import dev.gardario.core.BlockView;
import dev.gardario.core.ControlState;
import dev.gardario.core.ControlView;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.multiblock.PatternBlock;
import dev.gardario.multiblock.RotatedPattern;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class QuarryStructure {
    private static final RotatedPattern PATTERN = new RotatedPattern(List.of(
        new PatternBlock(0, 0, 0, BlockKind.AMETHYST),
        new PatternBlock(0, -2, 0, BlockKind.CHEST),
        new PatternBlock(0, 2, 0, BlockKind.BARREL),
        new PatternBlock(0, -1, 0, BlockKind.DIAMOND_BLOCK),
        new PatternBlock(0, 1, 0, BlockKind.DIAMOND_BLOCK),
        new PatternBlock(1, 0, 0, BlockKind.AMETHYST),
        new PatternBlock(1, -1, 0, BlockKind.REDSTONE_BLOCK),
        new PatternBlock(1, 1, 0, BlockKind.REDSTONE_BLOCK),
        new PatternBlock(0, 0, 1, BlockKind.GLASS),
        new PatternBlock(-1, 0, 0, BlockKind.LEVER)
    ));

    private QuarryStructure() {}
    public static List<PatternBlock> blueprint() { return PATTERN.blocks(); }
    public static Optional<HorizontalFacing> findFacing(BlockView view, BlockPos controller) { return PATTERN.findFacing(view, controller); }
    public static Set<BlockPos> candidateAnchors(BlockPos changedBlock) { return PATTERN.candidateAnchors(changedBlock); }
    public static List<BlockPos> positions(BlockPos controller, HorizontalFacing facing) { return PATTERN.positions(controller, facing); }
    public static BlockPos input(BlockPos controller, HorizontalFacing facing) { return facing.relative(controller, 0, -2, 0); }
    public static BlockPos output(BlockPos controller, HorizontalFacing facing) { return facing.relative(controller, 0, 2, 0); }
    /**
     * The amethyst at (1, 0, 0), between the two redstone blocks.
     */
    public static BlockPos connector(BlockPos controller, HorizontalFacing facing) { return facing.relative(controller, 1, 0, 0); }
    /**
     * BlockPos.add leaves this offset unrotated, the same for every facing.
     */
    public static BlockPos gauge(BlockPos controller) { return controller.add(0, 1, 0); }

    public static ControlState controlState(ControlView view, BlockPos controller, HorizontalFacing facing) {
        // Reads the lever at (-1, 0, 0) and passes the opposite of the machine's facing to the
        // view.
        return view.stateAt(facing.relative(controller, -1, 0, 0), facing.opposite());
    }
}
