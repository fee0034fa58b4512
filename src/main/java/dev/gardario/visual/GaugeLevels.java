/*
 * Maps a stored amount to whole gauge steps, rounding down.
 */
package dev.gardario.visual;

public final class GaugeLevels {
  private GaugeLevels() {
  }

  public static int filledSteps(int level, int capacity, int maxSteps) {
    if (capacity <= 0 || level < 0 || level > capacity
      || maxSteps < 1 || maxSteps > 20) {
      throw new IllegalArgumentException("invalid gauge reading");
    }

    // The long product avoids overflow; 999 of 1000 at 10 steps gives 9.
    return (int) ((long) level * maxSteps / capacity);
  }
}
