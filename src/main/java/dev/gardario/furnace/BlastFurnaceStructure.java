/*
 * Describes the Blast Furnace shell as 25 pattern entries, given as offsets from the amethyst
 * anchor at (0,0,0), and maps named ports onto them. Matching, rotation and anchor search go
 * straight to RotatedPattern. Every port locator except gauge needs the anchor and a facing, such
 * as one from findFacing, and rotates its offset through facing.relative. The chest input and
 * barrel output sit two steps on either side of the anchor along y, and the furnace and connectors
 * lie at x=1 and x=2.
 */
package dev.gardario.furnace;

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

/** Reusable facade for the vanilla Blast Furnace shell. */
public final class BlastFurnaceStructure {
    /**
     * For z from 1 to 3, x=0 holds glass and iron blocks ring the cell (1,0,z); at z=1 that cell
     * is the blast furnace, and at z=2 and z=3 it is left out of the pattern.
     */
    private static final RotatedPattern PATTERN = new RotatedPattern(List.of(
            new PatternBlock(-1, 0, 0, BlockKind.LEVER),
            new PatternBlock(0, -2, 0, BlockKind.CHEST),
            new PatternBlock(0, -1, 0, BlockKind.IRON_BLOCK),
            new PatternBlock(0, 0, 0, BlockKind.AMETHYST),
            new PatternBlock(0, 1, 0, BlockKind.IRON_BLOCK),
            new PatternBlock(0, 2, 0, BlockKind.BARREL),
            new PatternBlock(1, -1, 0, BlockKind.IRON_BLOCK),
            new PatternBlock(1, 0, 0, BlockKind.MAGMA),
            new PatternBlock(1, 1, 0, BlockKind.IRON_BLOCK),
            new PatternBlock(2, -1, 0, BlockKind.AMETHYST),
            new PatternBlock(2, 0, 0, BlockKind.IRON_BLOCK),
            new PatternBlock(2, 1, 0, BlockKind.AMETHYST),
            new PatternBlock(0, 0, 1, BlockKind.GLASS),
            new PatternBlock(1, -1, 1, BlockKind.IRON_BLOCK),
            new PatternBlock(1, 0, 1, BlockKind.BLAST_FURNACE),
            new PatternBlock(1, 1, 1, BlockKind.IRON_BLOCK),
            new PatternBlock(2, 0, 1, BlockKind.IRON_BLOCK),
            new PatternBlock(0, 0, 2, BlockKind.GLASS),
            new PatternBlock(1, -1, 2, BlockKind.IRON_BLOCK),
            new PatternBlock(1, 1, 2, BlockKind.IRON_BLOCK),
            new PatternBlock(2, 0, 2, BlockKind.IRON_BLOCK),
            new PatternBlock(0, 0, 3, BlockKind.GLASS),
            new PatternBlock(1, -1, 3, BlockKind.IRON_BLOCK),
            new PatternBlock(1, 1, 3, BlockKind.IRON_BLOCK),
            new PatternBlock(2, 0, 3, BlockKind.IRON_BLOCK)));

    private BlastFurnaceStructure() {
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
     * Same offset as the chest entry.
     */
    public static BlockPos input(BlockPos anchor, HorizontalFacing facing) {
        return facing.relative(anchor, 0, -2, 0);
    }

    /**
     * Same offset as the barrel entry.
     */
    public static BlockPos output(BlockPos anchor, HorizontalFacing facing) {
        return facing.relative(anchor, 0, 2, 0);
    }

    /**
     * Added to the anchor without rotation, so no facing is needed.
     */
    public static BlockPos gauge(BlockPos anchor) {
        return anchor.add(0, 1, 0);
    }

    /**
     * Same offset as the BLAST_FURNACE entry.
     */
    public static BlockPos furnace(BlockPos anchor, HorizontalFacing facing) {
        return facing.relative(anchor, 1, 0, 1);
    }

    /**
     * This is one step past the furnace along z; the offset is not among PATTERN's entries and is
     * ringed by the z=2 iron blocks.
     */
    public static BlockPos molten(BlockPos anchor, HorizontalFacing facing) {
        return facing.relative(anchor, 1, 0, 2);
    }

    /**
     * Both amethyst entries at x=2, with the y=-1 one first.
     */
    public static List<BlockPos> connectors(BlockPos anchor, HorizontalFacing facing) {
        return List.of(facing.relative(anchor, 2, -1, 0), facing.relative(anchor, 2, 1, 0));
    }

    /**
     * Same offset as the lever entry; controlState reads it from the opposite facing.
     */
    public static BlockPos control(BlockPos anchor, HorizontalFacing facing) {
        return facing.relative(anchor, -1, 0, 0);
    }

    public static ControlState controlState(ControlView view, BlockPos anchor, HorizontalFacing facing) {
        return view.stateAt(control(anchor, facing), facing.opposite());
    }
}
