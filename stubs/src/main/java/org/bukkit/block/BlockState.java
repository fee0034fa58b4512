/* Stand-in for the Bukkit server API: a snapshot of a block. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Location getLocation();

    Material getType();

    BlockData getBlockData();

    void setBlockData(BlockData data);
}
