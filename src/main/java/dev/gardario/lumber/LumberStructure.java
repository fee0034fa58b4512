/*
 * Defines the lumber machine's twelve-block layout and the fixed anchor offsets of its input
 * chest, output barrel, cable connector, gauge, lever and work-field cells. Matching and world
 * positions come from one shared RotatedPattern. The position helpers assume the caller already
 * holds a matching anchor and facing.
 */
package dev.gardario.lumber;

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

/** Lumber pattern, port axis is forward, blade axis is right. */
public final class LumberStructure {

    /**
     * The anchor row runs chest, iron, amethyst, iron, barrel from right -2 to 2; the forward row
     * is iron, amethyst, iron, with stonecutters above both irons; glass sits on the anchor and
     * the lever behind it.
     */
    private static final RotatedPattern PATTERN = new RotatedPattern(List.of(
            new PatternBlock(0, 0, 0, BlockKind.AMETHYST),
            new PatternBlock(0, -2, 0, BlockKind.CHEST), new PatternBlock(0, 2, 0, BlockKind.BARREL),
            new PatternBlock(0, -1, 0, BlockKind.IRON_BLOCK), new PatternBlock(0, 1, 0, BlockKind.IRON_BLOCK),
            new PatternBlock(1, 0, 0, BlockKind.AMETHYST),
            new PatternBlock(1, -1, 0, BlockKind.IRON_BLOCK), new PatternBlock(1, 1, 0, BlockKind.IRON_BLOCK),
            new PatternBlock(0, 0, 1, BlockKind.GLASS), new PatternBlock(-1, 0, 0, BlockKind.LEVER),
            new PatternBlock(1, 1, 1, BlockKind.STONECUTTER),
            new PatternBlock(1, -1, 1, BlockKind.STONECUTTER)));

    private LumberStructure() {
    }

    public static List<PatternBlock> blueprint() {
        return PATTERN.blocks();
    }

    public static Optional<HorizontalFacing> findFacing(final BlockView world, final BlockPos triggered) {
        return PATTERN.findFacing(world, triggered);
    }

    public static Set<BlockPos> candidateAnchors(final BlockPos triggered) {
        return PATTERN.candidateAnchors(triggered);
    }

    public static List<BlockPos> positions(final BlockPos anchor, final HorizontalFacing facing) {
        return PATTERN.positions(anchor, facing);
    }

    public static BlockPos input(final BlockPos anchor, final HorizontalFacing facing) {
        // The chest cell of the pattern.
        return facing.relative(anchor, 0, -2, 0);
    }

    public static BlockPos output(final BlockPos anchor, final HorizontalFacing facing) {
        // The barrel cell of the pattern.
        return facing.relative(anchor, 0, 2, 0);
    }

    /** Cable connector position, one block forward of the anchor. */
    public static BlockPos connector(final BlockPos anchor, final HorizontalFacing facing) {
        // Matches the forward amethyst cell.
        return facing.relative(anchor, 1, 0, 0);
    }

    public static BlockPos gauge(final BlockPos anchor) {
        return anchor.add(0, 1, 0);
    }

    /** Reads the lever one block behind the anchor. */
    public static ControlState controlState(
            final ControlView world,
            final BlockPos anchor,
            final HorizontalFacing facing) {
        // Same offset as the LEVER block in the pattern.
        return world.stateAt(facing.relative(anchor, -1, 0, 0), facing.opposite());
    }

    /**
     * Does not check that the structure is present; any anchor and facing give a cell.
     */
    public static BlockPos fieldCell(
            final BlockPos anchor, final HorizontalFacing facing, final int radius, final int index) {
        // Rows begin at FIRST_FIELD_ROW in front of the anchor; radius and index are passed
        // through unchanged.
        return ForwardWorkPlane.cell(anchor, facing, radius, LumberRules.FIRST_FIELD_ROW, index);
    }
}
