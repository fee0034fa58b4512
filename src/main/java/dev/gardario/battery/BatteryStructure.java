/*
 * Defines the battery multiblock as one fixed pattern of blocks around an anchor, and turns its
 * named parts into world positions for a horizontal facing. Matching a built structure, finding
 * its facing and listing anchors worth checking after a placement are all handed to a single
 * RotatedPattern. The part helpers compute their offsets directly with HorizontalFacing.relative.
 */
package dev.gardario.battery;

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

public final class BatteryStructure {
    /**
     * Read as forward, right and up offsets from the anchor, the lever entry and the upright
     * cluster entry land exactly where control and gaugeInterior compute them.
     */
    private static final RotatedPattern PATTERN = new RotatedPattern(List.of(
            new PatternBlock(-1, 0, 0, BlockKind.LEVER),
            new PatternBlock(0, 0, 0, BlockKind.AMETHYST),
            new PatternBlock(1, 0, 0, BlockKind.AMETHYST),
            new PatternBlock(1, -1, 0, BlockKind.REDSTONE_BLOCK),
            new PatternBlock(1, 1, 0, BlockKind.REDSTONE_BLOCK),
            new PatternBlock(2, 0, 0, BlockKind.REDSTONE_BLOCK),
            new PatternBlock(0, 0, 1, BlockKind.GLASS),
            new PatternBlock(1, -1, 1, BlockKind.GLASS),
            new PatternBlock(1, 1, 1, BlockKind.GLASS),
            new PatternBlock(2, 0, 1, BlockKind.GLASS),
            new PatternBlock(1, 0, 1, BlockKind.UP_AMETHYST_CLUSTER),
            new PatternBlock(0, 0, 2, BlockKind.AMETHYST),
            new PatternBlock(1, -1, 2, BlockKind.AMETHYST),
            new PatternBlock(1, 0, 2, BlockKind.AMETHYST),
            new PatternBlock(1, 1, 2, BlockKind.AMETHYST),
            new PatternBlock(2, 0, 2, BlockKind.AMETHYST)));

    private BatteryStructure() {}

    public static List<PatternBlock> blueprint() { return PATTERN.blocks(); }
    public static Optional<HorizontalFacing> findFacing(BlockView view, BlockPos anchor) { return PATTERN.findFacing(view, anchor); }
    public static Set<BlockPos> candidateAnchors(BlockPos placed) { return PATTERN.candidateAnchors(placed); }
    public static List<BlockPos> positions(BlockPos anchor, HorizontalFacing facing) { return PATTERN.positions(anchor, facing); }
    /**
     * Straight above the anchor whatever the facing, since only the vertical coordinate changes.
     */
    public static BlockPos gauge(BlockPos anchor) { return anchor.add(0, 1, 0); }
    public static BlockPos gaugeInterior(BlockPos anchor, HorizontalFacing facing) { return facing.relative(anchor, 1, 0, 1); }
    public static BlockPos control(BlockPos anchor, HorizontalFacing facing) { return facing.relative(anchor, -1, 0, 0); }
    public static ControlState controlState(ControlView blocks, BlockPos anchor, HorizontalFacing facing) {
        // The lever sits one step behind the anchor, and the opposite facing points from the
        // anchor toward it.
        return blocks.stateAt(control(anchor, facing), facing.opposite());
    }
    public static List<BlockPos> connectors(BlockPos anchor, HorizontalFacing facing) {
        // The anchor, the block one step forward and the five-block plus shape on the top layer,
        // which are exactly the seven amethyst entries of the pattern.
        return List.of(anchor, facing.relative(anchor, 1, 0, 0), anchor.add(0, 2, 0),
                facing.relative(anchor, 1, -1, 2), facing.relative(anchor, 1, 0, 2),
                facing.relative(anchor, 1, 1, 2), facing.relative(anchor, 2, 0, 2));
    }
}
