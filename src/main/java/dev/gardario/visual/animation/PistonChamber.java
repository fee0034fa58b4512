package dev.gardario.visual.animation;

/** Fill geometry of a piston chamber. */
public final class PistonChamber {
  public enum Medium {
    NONE,
    WATER,
    LAVA,
    COMBUSTION,
  }

  /** Chamber fill box for one medium. */
  public record Fill(float inset, float bottom, float width, float height) {
  }

  private PistonChamber() {
  }

  /** Fill box for the given medium and fill fraction between 0 and 1. */
  public static Fill fill(Medium medium, float fraction) {
    // NONE has no fill geometry and is rejected.
    if (medium == null || medium == Medium.NONE || !Float.isFinite(fraction)
        || fraction < 0 || fraction > 1) {
      throw new IllegalArgumentException("invalid chamber fill");
    }
    // Combustion is narrower and shorter. The inset centres the fill, for example (1 - 0.84) / 2 =
    // 0.08.
    float scale = medium == Medium.COMBUSTION ? 0.70F : 0.84F;
    float height = medium == Medium.COMBUSTION ? 0.48F : 0.72F;
    // A height of 0.02 keeps an empty chamber visible. WATER at 0.5 gives 0.02 + 0.36 = 0.38.
    return new Fill((1 - scale) / 2, 0.96F,
        scale, 0.02F + height * fraction);
  }

  /** Tick whose rendered pose reaches full compression. */
  public static int compressionTick(PistonSequence.Frame activationFrame) {
    return compressionTick(activationFrame, PistonSequence.DEFAULT_TIMING);
  }

  public static int compressionTick(PistonSequence.Frame activationFrame, PistonSequence.Timing timing) {
    // Only compression frames (extension 0) qualify. The result is the tick that movement ends.
    if (activationFrame.extension() != 0) {
      throw new IllegalArgumentException("not a compression frame");
    }
    return activationFrame.tick() + timing.moveTicks();
  }
}
