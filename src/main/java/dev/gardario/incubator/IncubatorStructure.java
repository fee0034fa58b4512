/*
 * Describes the incubator multiblock: a controller with chest, barrel, glass and lever neighbours,
 * plus a five-by-five chamber on the positive x side. The pattern is built once during class
 * loading and shared through a RotatedPattern. findFacing runs two cheap block checks before the
 * full rotated match. Part locators map a controller and facing to world positions, and the energy
 * connector prefers an amethyst block just outside the chamber.
 */
package dev.gardario.incubator;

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

/** The incubator multiblock pattern and the positions of its parts. */
public final class IncubatorStructure {

    /**
     * pattern() runs during static initialisation and yields 87 entries: 5 around the controller,
     * 25 amethyst, 25 top glass and 16 rim positions on each of the two middle layers.
     */
    private static final RotatedPattern PATTERN = new RotatedPattern(pattern());

    private IncubatorStructure() {}

    public static List<PatternBlock> blueprint() {
        return PATTERN.blocks();
    }

    private static List<PatternBlock> pattern() {
        List<PatternBlock> blocks = new ArrayList<>();
        // The controller is the origin every other offset is measured from.
        blocks.add(new PatternBlock(0, 0, 0, BlockKind.AMETHYST));
        blocks.add(new PatternBlock(0, -1, 0, BlockKind.CHEST));
        blocks.add(new PatternBlock(0, 1, 0, BlockKind.BARREL));
        blocks.add(new PatternBlock(0, 0, 1, BlockKind.GLASS));
        blocks.add(new PatternBlock(-1, 0, 0, BlockKind.LEVER));

        // A five-by-five amethyst layer, a glass layer three above it and
        // glass around the rim of the two layers in between.
        for (int x = 1; x <= 5; x++) {
            for (int y = -2; y <= 2; y++) {
                blocks.add(new PatternBlock(x, y, 0, BlockKind.AMETHYST));
                blocks.add(new PatternBlock(x, y, 3, BlockKind.GLASS));
                // Interior positions, such as x = 3, y = 0, get no glass on layers 1 and 2. This
                // leaves a hollow 3×3 space that matches the growth cells.
                if (x == 1 || x == 5 || y == -2 || y == 2) {
                    blocks.add(new PatternBlock(x, y, 1, BlockKind.GLASS));
                    blocks.add(new PatternBlock(x, y, 2, BlockKind.GLASS));
                }
            }
        }
        // Returns an unmodifiable copy of the list.
        return List.copyOf(blocks);
    }

    public static Optional<HorizontalFacing> findFacing(BlockView view, BlockPos position) {
        // A non-amethyst block at the position rules out a match without scanning the whole
        // pattern.
        if (view.kindAt(position) != BlockKind.AMETHYST) {
            return Optional.empty();
        }
        // The glass gauge above the controller must be present before the full pattern is checked.
        if (view.kindAt(gauge(position)) != BlockKind.GLASS) {
            return Optional.empty();
        }
        return PATTERN.findFacing(view, position);
    }

    public static Set<BlockPos> candidateAnchors(BlockPos inserted) {
        return PATTERN.candidateAnchors(inserted);
    }

    public static List<BlockPos> positions(BlockPos controller, HorizontalFacing facing) {
        return PATTERN.positions(controller, facing);
    }

    public static BlockPos input(BlockPos controller, HorizontalFacing facing) {
        return facing.relative(controller, 0, -1, 0);
    }

    public static BlockPos output(BlockPos controller, HorizontalFacing facing) {
        return facing.relative(controller, 0, 1, 0);
    }

    public static BlockPos connector(BlockPos controller, HorizontalFacing facing) {
        // Offset (5, 0, 0) is an amethyst entry on the far edge of the chamber floor.
        return facing.relative(controller, 5, 0, 0);
    }

    public static BlockPos externalPylon(BlockPos controller, HorizontalFacing facing) {
        // One step beyond the chamber edge; this position is not part of the pattern.
        return facing.relative(controller, 6, 0, 0);
    }

    public static BlockPos energyConnector(BlockView view, BlockPos controller, HorizontalFacing facing) {
        BlockPos external = externalPylon(controller, facing);
        // Uses the external pylon only if it holds amethyst; otherwise it falls back to the
        // in-pattern connector.
        return view.kindAt(external) == BlockKind.AMETHYST ? external : connector(controller, facing);
    }

    public static BlockPos gauge(BlockPos controller) {
        return controller.add(0, 1, 0);
    }

    public static BlockPos growthCell(BlockPos controller, HorizontalFacing facing, int cell) {
        // Cells run from 0 to 8, the same numbering as IncubatorRules.randomCell.
        if (cell < 0 || cell >= IncubatorRules.CELL_COUNT) {
            throw new IllegalArgumentException("cell");
        }
        // Rows of three along x 2..4 and columns along y -1..1 at z = 1, the hollow inside the
        // glass rim. For example, cell 5 gives (2 + 1, -1 + 2, 1) = (3, 1, 1).
        return facing.relative(controller, 2 + (cell / 3), -1 + (cell % 3), 1);
    }

    public static ControlState controlState(ControlView view, BlockPos controller, HorizontalFacing facing) {
        // Same position as the LEVER entry, read as facing the opposite way from the structure.
        return view.stateAt(facing.relative(controller, -1, 0, 0), facing.opposite());
    }
}
