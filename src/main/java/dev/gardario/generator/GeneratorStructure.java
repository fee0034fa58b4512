/*
 * Holds the Generator shell as 18 pattern entries, given as offsets from the amethyst anchor at
 * (0,0,0), and maps its ports onto world positions. Matching, rotation, anchor search and
 * near-match lookup through closest go straight to RotatedPattern. The locators take the anchor
 * and a facing, such as one from findFacing, and rotate fixed offsets with facing.relative.
 * energyConnector also reads the world to choose between two ports.
 */
package dev.gardario.generator;

import dev.gardario.core.BlockKind;
import dev.gardario.core.BlockPos;
import dev.gardario.core.BlockView;
import dev.gardario.core.ControlState;
import dev.gardario.core.ControlView;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.multiblock.PatternBlock;
import dev.gardario.multiblock.PatternMatch;
import dev.gardario.multiblock.RotatedPattern;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/** Reusable facade for the Generator shell. */
public final class GeneratorStructure {
    /**
     * Two magma cells at x=1 and x=2 each sit between an up-piston at y=-1 and one at y=1, and a
     * glass layer covers all six cells at z=1.
     */
    private static final RotatedPattern PATTERN = new RotatedPattern(List.of(
            new PatternBlock(0, 0, 0, BlockKind.AMETHYST),
            new PatternBlock(0, -2, 0, BlockKind.CHEST),
            new PatternBlock(0, -1, 0, BlockKind.IRON_BLOCK),
            new PatternBlock(0, 1, 0, BlockKind.IRON_BLOCK),
            new PatternBlock(-1, 0, 0, BlockKind.LEVER),
            new PatternBlock(0, 0, 1, BlockKind.GLASS),
            new PatternBlock(1, 0, 0, BlockKind.MAGMA),
            new PatternBlock(2, 0, 0, BlockKind.MAGMA),
            new PatternBlock(1, -1, 0, BlockKind.UP_PISTON),
            new PatternBlock(1, 1, 0, BlockKind.UP_PISTON),
            new PatternBlock(2, -1, 0, BlockKind.UP_PISTON),
            new PatternBlock(2, 1, 0, BlockKind.UP_PISTON),
            new PatternBlock(1, -1, 1, BlockKind.GLASS),
            new PatternBlock(1, 0, 1, BlockKind.GLASS),
            new PatternBlock(1, 1, 1, BlockKind.GLASS),
            new PatternBlock(2, -1, 1, BlockKind.GLASS),
            new PatternBlock(2, 0, 1, BlockKind.GLASS),
            new PatternBlock(2, 1, 1, BlockKind.GLASS)));

    private GeneratorStructure() {
    }

    public static List<PatternBlock> blueprint() {
        return PATTERN.blocks();
    }

    public static Optional<HorizontalFacing> findFacing(BlockView view, BlockPos anchor) {
        return PATTERN.findFacing(view, anchor);
    }

    public static List<PatternMatch> closest(BlockView view, BlockPos placed) {
        return PATTERN.closest(view, placed);
    }

    public static Set<BlockPos> candidateAnchors(BlockPos placed) {
        return PATTERN.candidateAnchors(placed);
    }

    public static List<BlockPos> positions(BlockPos anchor, HorizontalFacing facing) {
        return PATTERN.positions(anchor, facing);
    }

    /**
     * Same offset as the chest entry.
     */
    public static BlockPos fuelChest(BlockPos anchor, HorizontalFacing facing) {
        return facing.relative(anchor, 0, -2, 0);
    }

    /**
     * Returns the anchor itself for every facing; facing is ignored.
     */
    public static BlockPos connector(BlockPos anchor, HorizontalFacing facing) {
        return anchor;
    }

    /**
     * Offset x=3 lies past the second magma cell and is not among PATTERN's entries.
     */
    public static BlockPos rearConnector(BlockPos anchor, HorizontalFacing facing) {
        return facing.relative(anchor, 3, 0, 0);
    }

    /// Energy port: the rear connector behind the magma row when it is amethyst, otherwise the anchor.
    public static BlockPos energyConnector(BlockView view, BlockPos anchor, HorizontalFacing facing) {
        // Because the rear cell is not in PATTERN, it is checked here at call time: amethyst there
        // makes it the port, and any other kind leaves the anchor.
        BlockPos rear = rearConnector(anchor, facing);
        return view.kindAt(rear) == BlockKind.AMETHYST ? rear : anchor;
    }

    /**
     * Added to the anchor without rotation.
     */
    public static BlockPos gauge(BlockPos anchor) {
        return anchor.add(0, 1, 0);
    }

    /**
     * The four up-piston offsets, ordered as two diagonal pairs: (1,-1) with (2,1), then (1,1)
     * with (2,-1).
     */
    public static List<BlockPos> pistons(BlockPos anchor, HorizontalFacing facing) {
        return List.of(
                facing.relative(anchor, 1, -1, 0),
                facing.relative(anchor, 2, 1, 0),
                facing.relative(anchor, 1, 1, 0),
                facing.relative(anchor, 2, -1, 0));
    }

    public static BlockPos control(BlockPos anchor, HorizontalFacing facing) {
        return facing.relative(anchor, -1, 0, 0);
    }

    /**
     * Reads the lever entry's position from the facing opposite the structure's.
     */
    public static ControlState controlState(ControlView view, BlockPos anchor, HorizontalFacing facing) {
        return view.stateAt(control(anchor, facing), facing.opposite());
    }
}
