/* Stand-in for the Bukkit server API: a player breaks a block. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockBreakEvent extends BlockEvent implements Cancellable {
    private boolean dropItems = true;
    private boolean cancelled;

    public BlockBreakEvent(Block block) {
        super(block);
    }

    public boolean isDropItems() { return dropItems; }

    @Override
    public boolean isCancelled() { return cancelled; }
}
