package dev.gardario.visual.animation;

import dev.gardario.core.BlockPos;

/** Crossing rails and hanging crystal pose between two flat rim corners. */
public final class GantryFrame {
  /** Axis-aligned world-space box in block coordinates. */
  public record Box(
      double x,
      double y,
      double z,
      double width,
      double height,
      double depth) {
    public Box {
      if (!Double.isFinite(x + y + z + width + height + depth)
          || width <= 0 || height <= 0 || depth <= 0) {
        throw new IllegalArgumentException("Invalid gantry box");
      }
    }
  }

  /** Parts of the gantry. */
  public record Frame(Box xRail, Box zRail, Box crystal, Box beam) {
  }

  private GantryFrame() {
  }

  /** Builds the gantry whose beam reaches from below the rim down to {@code target}. */
  public static Frame at(BlockPos first, BlockPos second, BlockPos target) {
    int minX = Math.min(first.x(), second.x());
    int maxX = Math.max(first.x(), second.x());
    int minZ = Math.min(first.z(), second.z());
    int maxZ = Math.max(first.z(), second.z());
    // Corners must share a height. The target must be strictly below them and strictly inside in x
    // and z, so the corners differ by at least 2 on both axes.
    if (first.y() != second.y() || target.y() >= first.y()
        || target.x() <= minX || target.x() >= maxX
        || target.z() <= minZ || target.z() >= maxZ) {
      throw new IllegalArgumentException("Target must be below and inside the flat rim");
    }

    double x = target.x() + 0.5;
    double z = target.z() + 0.5;
    double rimY = first.y() - 0.12;
    double crystalY = rimY - 0.37;
    double beamTop = target.y() + 0.12;
    // The z rail sits 0.025 lower than the x rail. The beam top, rimY - 0.32, overlaps the crystal
    // bottom by 0.05. With the target one block down, the beam height is 0.44, so the Box check
    // passes.
    return new Frame(
        new Box(minX + 0.5, rimY - 0.05, z - 0.05, maxX - minX, 0.1, 0.1),
        new Box(x - 0.05, rimY - 0.075, minZ + 0.5, 0.1, 0.1, maxZ - minZ),
        new Box(x - 0.18, crystalY, z - 0.18, 0.36, 0.34, 0.36),
        new Box(x - 0.03, beamTop, z - 0.03, 0.06, rimY - 0.32 - beamTop, 0.06));
  }
}
