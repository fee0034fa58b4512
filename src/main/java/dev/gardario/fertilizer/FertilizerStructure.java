/*
 * Wraps one fixed six-block pattern, given as offsets from the amethyst anchor at (0,0,0), and
 * turns its named ports into world positions. Matching, rotation and anchor search go straight to
 * RotatedPattern. The locators need the anchor and a facing, such as one from findFacing, and
 * rotate their offsets through facing.relative. The gauge ignores facing, and the field is laid
 * out toward the opposite facing.
 */
package dev.gardario.fertilizer;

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

/** Reusable facade for the six-block exact fertilizer blueprint. */
public final class FertilizerStructure {
    private static final RotatedPattern PATTERN = new RotatedPattern(List.of(
            new PatternBlock(0, 0, 0, BlockKind.AMETHYST),
            new PatternBlock(0, -1, 0, BlockKind.CHEST),
            new PatternBlock(1, 0, 0, BlockKind.COMPOSTER),
            new PatternBlock(2, 0, 0, BlockKind.AMETHYST),
            new PatternBlock(0, 0, 1, BlockKind.GLASS),
            new PatternBlock(-1, 0, 0, BlockKind.LEVER)));

    private FertilizerStructure() {
    }

    public static List<PatternBlock> blueprint() {
        return PATTERN.blocks();
    }

    public static Optional<HorizontalFacing> findFacing(BlockView view, BlockPos anchor) {
        return PATTERN.findFacing(view, anchor);
    }

    public static Set<BlockPos> candidateAnchors(BlockPos placed) {
        return PATTERN.candidateAnchors(placed);
    }

    public static List<BlockPos> positions(BlockPos anchor, HorizontalFacing facing) {
        return PATTERN.positions(anchor, facing);
    }

    /**
     * Same offset as the chest entry in PATTERN.
     */
    public static BlockPos input(BlockPos anchor, HorizontalFacing facing) {
        return facing.relative(anchor, 0, -1, 0);
    }

    /**
     * Same offset as the second amethyst entry, two steps along x from the anchor.
     */
    public static BlockPos connector(BlockPos anchor, HorizontalFacing facing) {
        return facing.relative(anchor, 2, 0, 0);
    }

    /**
     * Not rotated: (0,1,0) is added to the anchor directly, so no facing is needed.
     */
    public static BlockPos gauge(BlockPos anchor) {
        return anchor.add(0, 1, 0);
    }

    /**
     * Uses the lever entry's offset and asks for its state from the facing opposite the
     * structure's.
     */
    public static ControlState controlState(ControlView view, BlockPos anchor, HorizontalFacing facing) {
        return view.stateAt(facing.relative(anchor, -1, 0, 0), facing.opposite());
    }

    /**
     * Cells are counted from the anchor toward the opposite facing, within radius 3 and starting
     * at row 3; ordinal picks the cell.
     */
    public static BlockPos fieldCell(BlockPos anchor, HorizontalFacing facing, int ordinal) {
        return ForwardWorkPlane.cell(anchor, facing.opposite(), FertilizerRules.FIELD_RADIUS, FertilizerRules.FIRST_FIELD_ROW, ordinal);
    }
}
