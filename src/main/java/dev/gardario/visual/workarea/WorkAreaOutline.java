/*
 * Builds the four edges of a rectangular work area spanned by two block corners. Each edge is a
 * Segment centred on its midpoint, running along X or Z, and lifted slightly above the corners'
 * shared height.
 */
package dev.gardario.visual.workarea;

import dev.gardario.core.BlockPos;

import java.util.List;

/** Pure geometry for drawing a two-corner work area. */
public final class WorkAreaOutline {
    /** Raise the outline enough to stay visible on the field itself. */
    private static final double HEIGHT_ABOVE_FIELD = 0.22;

    private WorkAreaOutline() {}

    public enum Axis { X, Z }

    public static List<Segment> rectangle(BlockPos first, BlockPos second) {
        if (first.y() != second.y()) {
            throw new IllegalArgumentException("work area corners must be at the same height");
        }
        double west = Math.min(first.x(), second.x());
        // Adding 1 covers the far block whole: corners at x 2 and 5 give west 2, east 6, length 4,
        // centreX 4.0.
        double east = Math.max(first.x(), second.x()) + 1;
        double north = Math.min(first.z(), second.z());
        double south = Math.max(first.z(), second.z()) + 1;
        double y = first.y() + HEIGHT_ABOVE_FIELD;
        double centreX = (west + east) / 2.0;
        double centreZ = (north + south) / 2.0;
        // The edges come in the order north, south, west, east.
        return List.of(
                new Segment(centreX, y, north, east - west, Axis.X),
                new Segment(centreX, y, south, east - west, Axis.X),
                new Segment(west, y, centreZ, south - north, Axis.Z),
                new Segment(east, y, centreZ, south - north, Axis.Z));
    }

    public record Segment(double x, double y, double z, double length, Axis axis) {
        public Segment {
            // Rejects non-finite values, a length of zero or less, and a null axis.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || !Double.isFinite(length) || length <= 0.0 || axis == null) {
                throw new IllegalArgumentException("invalid work area segment");
            }
        }
    }
}
