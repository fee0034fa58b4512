/* Stand-in for the Bukkit server API: block data with a fluid or fill level. */
package org.bukkit.block.data;

public interface Levelled extends BlockData {
    int getLevel();
}
