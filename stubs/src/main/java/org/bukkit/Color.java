/* Stand-in for the Bukkit server API: RGB colours. */
package org.bukkit;

/**
 * An RGB colour whose three channels must each lie in 0 to 255; toString lists the channels,
 * unlike Bukkit's hexadecimal form.
 */
public final class Color {
    private final int red, green, blue;

    private Color(int red, int green, int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) {
            throw new IllegalArgumentException("Colour out of range: " + red + "," + green + "," + blue);
        }
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromRGB(int red, int green, int blue) { return new Color(red, green, blue); }

    @Override
    public String toString() { return "Color[" + red + "," + green + "," + blue + "]"; }
}
