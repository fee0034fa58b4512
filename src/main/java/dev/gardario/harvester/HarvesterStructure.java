/*
 * Describes the harvester multiblock as twelve blocks offset from an amethyst controller at the
 * origin. Matching, nearest-match search, candidate anchors and position listing are delegated to
 * one shared RotatedPattern. Part locators turn a controller position and facing into world
 * positions with facing.relative, reusing the pattern's offsets. The control and energy connector
 * are placed along directions derived from HarvesterField.frontFacing rather than along the
 * structure facing itself.
 */
package dev.gardario.harvester;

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

/** The harvester multiblock pattern and the positions of its parts. */
public final class HarvesterStructure {

    /**
     * Offsets are relative to the controller at (0, 0, 0). The chest at (-2, 0, 0), the barrel at
     * (2, 0, 0) and the composter at (-1, -1, 1) are the same offsets that input, output and
     * composters use below.
     */
    private static final RotatedPattern PATTERN = new RotatedPattern(List.of(
            new PatternBlock(0, 0, 0, BlockKind.AMETHYST),
            new PatternBlock(-2, 0, 0, BlockKind.CHEST),
            new PatternBlock(2, 0, 0, BlockKind.BARREL),
            new PatternBlock(-1, 0, 0, BlockKind.IRON_BLOCK),
            new PatternBlock(1, 0, 0, BlockKind.IRON_BLOCK),
            new PatternBlock(0, -1, 0, BlockKind.AMETHYST),
            new PatternBlock(-1, -1, 0, BlockKind.IRON_BLOCK),
            new PatternBlock(1, -1, 0, BlockKind.IRON_BLOCK),
            new PatternBlock(0, 0, 1, BlockKind.GLASS),
            new PatternBlock(0, 1, 0, BlockKind.LEVER),
            new PatternBlock(1, -1, 1, BlockKind.CAULDRON),
            new PatternBlock(-1, -1, 1, BlockKind.COMPOSTER)));

    private HarvesterStructure() {}

    public static List<PatternBlock> blueprint() {
        return PATTERN.blocks();
    }

    public static Optional<HorizontalFacing> findFacing(BlockView view, BlockPos position) {
        return PATTERN.findFacing(view, position);
    }

    public static List<PatternMatch> closest(BlockView view, BlockPos position) {
        return PATTERN.closest(view, position);
    }

    public static Set<BlockPos> candidateAnchors(BlockPos inserted) {
        return PATTERN.candidateAnchors(inserted);
    }

    public static List<BlockPos> positions(BlockPos controller, HorizontalFacing facing) {
        return PATTERN.positions(controller, facing);
    }

    /**
     * Same offset as the CHEST entry, rotated by the facing.
     */
    public static BlockPos input(BlockPos controller, HorizontalFacing facing) {
        return facing.relative(controller, -2, 0, 0);
    }

    /**
     * Same offset as the BARREL entry, rotated by the facing.
     */
    public static BlockPos output(BlockPos controller, HorizontalFacing facing) {
        return facing.relative(controller, 2, 0, 0);
    }

    /**
     * Single-element list built from the COMPOSTER entry's offset.
     */
    public static List<BlockPos> composters(BlockPos controller, HorizontalFacing facing) {
        return List.of(facing.relative(controller, -1, -1, 1));
    }

    /**
     * Independent of facing: always directly controller.add(0, 1, 0).
     */
    public static BlockPos gaugePosition(BlockPos controller) {
        return controller.add(0, 1, 0);
    }

    public static BlockPos controlPosition(BlockPos controller, HorizontalFacing facing) {
        // One step along controlFacing, which points away from the crop plane.
        return controlFacing(facing).relative(controller, 1, 0, 0);
    }

    /** The control faces away from the crop plane. */
    public static HorizontalFacing controlFacing(HorizontalFacing facing) {
        return HarvesterField.frontFacing(facing).opposite();
    }

    public static ControlState controlState(
            ControlView view,
            BlockPos controller,
            HorizontalFacing facing
    ) {
        // Reads the control at controlPosition, passing controlFacing as the side it faces.
        return view.stateAt(
                controlPosition(controller, facing),
                controlFacing(facing));
    }

    public static BlockPos energyConnector(BlockPos controller, HorizontalFacing facing) {
        // One step from the controller toward the crop plane, the opposite side from the control.
        return HarvesterField.frontFacing(facing).relative(controller, 1, 0, 0);
    }

    public static boolean hasEnergyConnector(BlockView view, BlockPos controller, HorizontalFacing facing) {
        // Only an AMETHYST block at that position counts as a connector.
        return view.kindAt(energyConnector(controller, facing)) == BlockKind.AMETHYST;
    }
}
