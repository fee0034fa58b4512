/* Stand-in for the Bukkit server API: a block's type and properties. */
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.Block;

public interface BlockData extends Cloneable {
    Material getMaterial();

    String getAsString();

    BlockData clone();

    boolean isSupported(Block block);

    boolean requiresCorrectToolForDrops();
}
