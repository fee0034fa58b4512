/* Stand-in for the Bukkit server API: metadata of an item that keeps a block state (e.g. a beehive with bees). */
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    BlockState getBlockState();
}
