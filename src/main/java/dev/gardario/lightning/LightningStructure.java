/*
 * Builds the lightning tower's layout relative to an anchor and a facing, and derives from that
 * same anchor and facing the cells other code needs: cable connectors, the gauge, the rods, the
 * muzzle and the lever. The layout is turned once into a RotatedPattern, which handles the facing
 * search, candidate anchors and world positions; the helpers here only add fixed offsets. Callers
 * find a facing for an anchor first, then pass that anchor and facing to the position helpers.
 */
package dev.gardario.lightning;

import dev.gardario.core.BlockKind;
import dev.gardario.core.BlockPos;
import dev.gardario.core.BlockView;
import dev.gardario.core.ControlState;
import dev.gardario.core.ControlView;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.multiblock.PatternBlock;
import dev.gardario.multiblock.RotatedPattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/** Copper tower pattern. Port axis is forward. */
public final class LightningStructure {

    /**
     * Built once when the class loads, and reused by every lookup below.
     */
    private static final RotatedPattern PATTERN = new RotatedPattern(pattern());

    private LightningStructure() {
    }

    public static List<PatternBlock> blueprint() {
        return PATTERN.blocks();
    }

    private static List<PatternBlock> pattern() {
        final List<PatternBlock> blocks = new ArrayList<>();
        for (int forward = 0; forward <= 2; forward++) {
            for (int right = -1; right <= 1; right++) {
                final BlockKind kind;
                // The base layer is a 3 by 3 grid, forward 0 to 2 and right -1 to 1: the whole
                // anchor row and the two forward 2 corners are amethyst, the centre is diamond,
                // and the other three cells are copper.
                if (forward == 0 || (forward == 2 && right != 0)) {
                    kind = BlockKind.AMETHYST;
                } else if (forward == 1 && right == 0) {
                    kind = BlockKind.DIAMOND_BLOCK;
                } else {
                    kind = BlockKind.COPPER_BLOCK;
                }
                blocks.add(new PatternBlock(forward, right, 0, kind));
            }
        }
        blocks.add(new PatternBlock(0, 0, 1, BlockKind.GLASS));
        // Same offset that control() returns, so the lever read by controlState is the pattern's
        // lever block.
        blocks.add(new PatternBlock(-1, 0, 0, BlockKind.LEVER));
        // The central column at forward 1 rises six levels; levels 2 and 4 are chains and the rest
        // copper, so the rods at levels 5 and 6 surround copper.
        for (int up = 1; up <= 6; up++) {
            final BlockKind kind = up == 2 || up == 4 ? BlockKind.CHAIN : BlockKind.COPPER_BLOCK;
            blocks.add(new PatternBlock(1, 0, up, kind));
        }
        // Eight rods, four around the column on each of its top two levels; rods() repeats these
        // offsets, so the two loops must be changed together.
        for (int up = 5; up <= 6; up++) {
            blocks.add(new PatternBlock(0, 0, up, BlockKind.LIGHTNING_ROD));
            blocks.add(new PatternBlock(2, 0, up, BlockKind.LIGHTNING_ROD));
            blocks.add(new PatternBlock(1, -1, up, BlockKind.LIGHTNING_ROD));
            blocks.add(new PatternBlock(1, 1, up, BlockKind.LIGHTNING_ROD));
        }
        return List.copyOf(blocks);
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

    /** Positions where cables may connect: the anchor row and the back corners. */
    public static List<BlockPos> connectors(final BlockPos anchor, final HorizontalFacing facing) {
        // These five cells are exactly the amethyst cells of the base layer.
        return List.of(
                facing.relative(anchor, 0, -1, 0),
                anchor,
                facing.relative(anchor, 0, 1, 0),
                facing.relative(anchor, 2, -1, 0),
                facing.relative(anchor, 2, 1, 0));
    }

    public static BlockPos gauge(final BlockPos anchor) {
        return anchor.add(0, 1, 0);
    }

    /** Lightning rods around the central column on its top two levels. */
    public static List<BlockPos> rods(final BlockPos anchor, final HorizontalFacing facing) {
        final List<BlockPos> rods = new ArrayList<>();
        for (int up = 5; up <= 6; up++) {
            rods.add(facing.relative(anchor, 0, 0, up));
            rods.add(facing.relative(anchor, 2, 0, up));
            rods.add(facing.relative(anchor, 1, -1, up));
            rods.add(facing.relative(anchor, 1, 1, up));
        }
        return List.copyOf(rods);
    }

    /** Muzzle point at the top of the central column. */
    public static BlockPos muzzle(final BlockPos anchor, final HorizontalFacing facing) {
        // The level 6 copper block, the last block of the column loop.
        return facing.relative(anchor, 1, 0, 6);
    }

    /** Lever position, one block behind the anchor. */
    public static BlockPos control(final BlockPos anchor, final HorizontalFacing facing) {
        return facing.relative(anchor, -1, 0, 0);
    }

    public static ControlState controlState(
            final ControlView world,
            final BlockPos anchor,
            final HorizontalFacing facing) {
        // The lever position and the opposite facing are handed to the ControlView, which decides
        // what state they yield.
        return world.stateAt(control(anchor, facing), facing.opposite());
    }
}
