/* Stand-in for the Bukkit server API: a block's redstone power changes. */
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockRedstoneEvent extends BlockEvent {
    public BlockRedstoneEvent(Block block) {
        super(block);
    }
}
