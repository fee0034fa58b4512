package dev.gardario.visual.animation;

import java.util.ArrayList;
import java.util.List;

/** Fixed piston movement cadence for one engine work cycle. */
public final class PistonSequence {
  public static final int MOVE_TICKS = 4;
  /**
   * By default the first movement starts at tick 1.
   */
  public static final Timing DEFAULT_TIMING = new Timing(MOVE_TICKS, 1);

  /** Movement duration and first activation offset for one cycle. */
  public record Timing(int moveTicks, int firstFrameTick) {
    public Timing {
      // firstFrameTick may only be 0 or 1, and moveTicks only 1..20.
      if (moveTicks < 1 || moveTicks > 20 || firstFrameTick < 0 || firstFrameTick > 1) {
        throw new IllegalArgumentException("invalid piston timing");
      }
    }
  }

  /** One extension or compression movement of a piston, starting at {@code tick}. */
  public record Frame(int tick, int piston, float extension) {
  }

  private PistonSequence() {
  }

  /** Fits whole evenly spaced movements into a cadence without leftover animation time. */
  public static Timing fitCycle(int pistons, int cycleTicks) {
    validateCount(pistons);
    // 4 pistons over 40 ticks gives moveTicks 5. 1 piston over 60 ticks gives 30, which Timing
    // rejects.
    if (cycleTicks < 1 || cycleTicks % (pistons * 2) != 0) {
      throw new IllegalArgumentException("cycle must contain complete equal movements");
    }
    return new Timing(cycleTicks / (pistons * 2), 0);
  }

  public static List<Frame> frames(int pistons) {
    return frames(pistons, DEFAULT_TIMING);
  }

  /** Fully extends then compresses each piston once, in piston index order. */
  public static List<Frame> frames(int pistons, Timing timing) {
    validateCount(pistons);
    var frames = new ArrayList<Frame>(pistons * 2);
    for (int i = 0; i < pistons; i++) {
      // Each piston owns 2 × moveTicks ticks with no overlap. By default piston 2 extends at tick
      // 9 and compresses at 13.
      int start = timing.firstFrameTick() + i * 2 * timing.moveTicks();
      frames.add(new Frame(start, i, 1));
      frames.add(new Frame(start + timing.moveTicks(), i, 0));
    }
    return List.copyOf(frames);
  }

  public static int duration(int pistons) {
    return duration(pistons, DEFAULT_TIMING);
  }

  public static int duration(int pistons, Timing timing) {
    validateCount(pistons);
    // Ends when the last compression finishes. 4 pistons with default timing gives 1 + 32 = 33.
    return timing.firstFrameTick() + pistons * 2 * timing.moveTicks();
  }

  private static void validateCount(int pistons) {
    if (pistons < 1 || pistons > 16) {
      throw new IllegalArgumentException("invalid piston count");
    }
  }
}
