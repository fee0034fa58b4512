package dev.gardario.visual.animation;

/** Piston head pose for a given extension. */
public final class PistonHead {
  /** Fixed clearance between the rendered head and static column. */
  public static final float CLEARANCE = 0.01F;

  /** Head pose in model units: inset, bottom and width. */
  public record Pose(float inset, float bottom, float width) {
  }

  private PistonHead() {
  }

  public static Pose pose(float extension) {
    if (!Float.isFinite(extension) || extension < 0 || extension > 1) {
      throw new IllegalArgumentException("invalid piston extension");
    }
    // Full extension puts the bottom at 1.01. Inset 0.01 plus width 0.98 leaves 0.01 on each side
    // of a unit column.
    return new Pose(CLEARANCE, extension + CLEARANCE, 0.98F);
  }
}
