/* Stand-in for the Bukkit server API: particles and their data types. */
package org.bukkit;

/**
 * Each particle names the data class its spawn calls expect; dust takes a colour and a size.
 */
public enum Particle {
    DRIPPING_LAVA(Void.class), DRIPPING_WATER(Void.class), DUST(DustOptions.class), GEYSER(Integer.class),
    POOF(Void.class), SMALL_FLAME(Void.class);

    private final Class<?> dataType;

    Particle(Class<?> dataType) { this.dataType = dataType; }

    public Class<?> getDataType() { return dataType; }

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        @Override
        public String toString() { return "DustOptions[" + color + "," + size + "]"; }
    }
}
