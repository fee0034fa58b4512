/*
 * Computes two world-space boxes for a gauge inside a glass block: a filled part whose height
 * follows level/maxLevel, and an empty part stacked on top, both placed and turned from an inward
 * facing.
 */
package dev.gardario.visual;

import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;

public final class GaugeLayout {
  private static final BlockPos ORIGIN = new BlockPos(0, 0, 0);
  private static final double FILL_BASE = 0.07;
  private static final double FILL_HEIGHT = 0.85;
  private static final double FILL_DEPTH = 0.86;
  private static final double MIN_DISPLAY_HEIGHT = 0.001;

  private GaugeLayout() {
  }

  public record Box(double x, double y, double z, double sizeX, double sizeY, double sizeZ) {
  }

  public record Shape(Box fill, Box empty) {
  }

  public static Shape insideGlass(
    BlockPos pos,
    HorizontalFacing inward,
    double lateral,
    double width,
    int level,
    int maxLevel) {
    // With width 0.5, the lateral check allows |lateral| up to 0.22, keeping the box 0.03 inside
    // the block's half-width.
    if (pos == null
      || inward == null
      || !Double.isFinite(lateral)
      || !Double.isFinite(width)
      || width < 0.1
      || width > FILL_DEPTH
      || Math.abs(lateral) + width / 2 > 0.47
      || maxLevel < 1
      || maxLevel > 20
      || level < 0
      || level > maxLevel) {
      throw new IllegalArgumentException("invalid gauge placement or level");
    }

    // Level 3 of 5 gives 0.51, so the fill runs from 0.07 to 0.58 and the empty box takes the
    // remaining 0.34.
    double fillSize = FILL_HEIGHT * level / maxLevel;
    double fillBox = Math.max(MIN_DISPLAY_HEIGHT, fillSize);
    // Both heights are floored at 0.001 so neither box is empty at level 0 or full, yet the empty
    // box still starts at FILL_BASE + fillSize.
    double emptyBox = Math.max(MIN_DISPLAY_HEIGHT, FILL_HEIGHT - fillSize);
    return new Shape(
      box(pos, inward, lateral, 0, width, FILL_BASE, fillBox, FILL_DEPTH),
      box(pos, inward, lateral, 0, width, FILL_BASE + fillSize, emptyBox, FILL_DEPTH));
  }

  private static Box box(
    BlockPos pos,
    HorizontalFacing inward,
    double lateral,
    double startOffset,
    double width,
    double bottom,
    double height,
    double span) {
    var side = inward.relative(ORIGIN, 1, 0, 0);
    var depth = inward.relative(ORIGIN, 0, 1, 0);
    // The span lies along the axis that side moves on, and the width along the other; the returned
    // x and z are the centre minus half the size.
    boolean spanX = side.x() != 0;
    double sizeX = spanX ? span : width;
    double sizeZ = spanX ? width : span;
    double centerX = pos.x() + 0.5 + side.x() * startOffset + depth.x() * lateral;
    double centerZ = pos.z() + 0.5 + side.z() * startOffset + depth.z() * lateral;
    return new Box(centerX - sizeX / 2, pos.y() + bottom, centerZ - sizeZ / 2, sizeX, height, sizeZ);
  }
}
