/*
 * Describes the tesla tower as block offsets around an anchor and wraps them once in a
 * RotatedPattern, to which facing detection, nearest matches, candidate anchors and world
 * positions are passed straight through. The other methods derive named spots from an anchor and
 * facing: the five connectors, the gauge, the muzzle and the control lever, whose state is read
 * through a ControlView.
 */
package dev.gardario.tesla;

import dev.gardario.core.BlockKind;
import dev.gardario.core.BlockPos;
import dev.gardario.core.BlockView;
import dev.gardario.core.ControlState;
import dev.gardario.core.ControlView;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.multiblock.PatternBlock;
import dev.gardario.multiblock.PatternMatch;
import dev.gardario.multiblock.RotatedPattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class TeslaStructure {
  /**
   * Built once at class load and shared by every lookup.
   */
  private static final RotatedPattern PATTERN = new RotatedPattern(pattern());

  private TeslaStructure() {
  }

  public static List<PatternBlock> blueprint() {
    return PATTERN.blocks();
  }

  /**
   * Offsets are relative to the anchor argument of positions(). The control block sits at (-1,0,0),
   * matching control().
   */
  private static List<PatternBlock> pattern() {
    var blocks = new ArrayList<PatternBlock>();

    for (int x = 0; x <= 2; x++) {
      for (int y = -1; y <= 1; y++) {
        // Iron fills the middle column x=1 plus (2,0,0), and the rest of the 3x3 face is amethyst;
        // e.g. (2,1,0) is amethyst since x is 2 and y is not 0.
        blocks.add(new PatternBlock(x, y, 0,
          x != 0 && (x != 2 || y == 0) ? BlockKind.IRON_BLOCK : BlockKind.AMETHYST));
      }
    }

    blocks.add(new PatternBlock(0, 0, 1, BlockKind.GLASS));
    blocks.add(new PatternBlock(-1, 0, 0, BlockKind.LEVER));

    // Shaft along x=1, y=0: iron, chain, iron, chain, then magma at z=5.
    for (int z = 1; z <= 5; z++) {
      blocks.add(new PatternBlock(1, 0, z, switch (z) {
        case 1, 3 -> BlockKind.IRON_BLOCK;
        case 2, 4 -> BlockKind.CHAIN;
        default -> BlockKind.MAGMA;
      }));
    }

    for (int x = 0; x <= 2; x++) {
      for (int y = -1; y <= 1; y++) {
        // Keeps only the plus shape of the 3x3 layer, five magma blocks.
        if (x == 1 || y == 0) {
          blocks.add(new PatternBlock(x, y, 6, BlockKind.MAGMA));
        }
      }
    }

    blocks.add(new PatternBlock(1, 0, 7, BlockKind.MAGMA));
    return List.copyOf(blocks);
  }

  public static Optional<HorizontalFacing> findFacing(BlockView worldView, BlockPos pos) {
    return PATTERN.findFacing(worldView, pos);
  }

  public static List<PatternMatch> closest(BlockView worldView, BlockPos pos) {
    return PATTERN.closest(worldView, pos);
  }

  public static Set<BlockPos> candidateAnchors(BlockPos pos) {
    return PATTERN.candidateAnchors(pos);
  }

  public static List<BlockPos> positions(BlockPos anchor, HorizontalFacing facing) {
    return PATTERN.positions(anchor, facing);
  }

  public static List<BlockPos> connectors(BlockPos anchor, HorizontalFacing facing) {
    // These five offsets are exactly the amethyst blocks of the z=0 face.
    return List.of(
      facing.relative(anchor, 0, -1, 0),
      anchor,
      facing.relative(anchor, 0, 1, 0),
      facing.relative(anchor, 2, -1, 0),
      facing.relative(anchor, 2, 1, 0));
  }

  /**
   * Plain world offset one block up; facing is not applied.
   */
  public static BlockPos gauge(BlockPos anchor) {
    return anchor.add(0, 1, 0);
  }

  public static BlockPos muzzle(BlockPos anchor, HorizontalFacing facing) {
    // The lone magma block at the tip, z=7.
    return facing.relative(anchor, 1, 0, 7);
  }

  public static BlockPos control(BlockPos anchor, HorizontalFacing facing) {
    return facing.relative(anchor, -1, 0, 0);
  }

  public static ControlState controlState(ControlView worldView, BlockPos anchor, HorizontalFacing facing) {
    return worldView.stateAt(control(anchor, facing), facing.opposite());
  }
}
