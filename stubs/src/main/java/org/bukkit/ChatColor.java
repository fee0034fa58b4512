/* Stand-in for the Bukkit server API: chat colour codes. */
package org.bukkit;

public enum ChatColor {
    DARK_BLUE('1'), DARK_PURPLE('5'), GOLD('6'), GRAY('7'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00A7" + code; }
}
