/* Stand-in for the Bukkit server API: a piston moves. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
    private final BlockFace direction;
    private boolean cancelled;

    protected BlockPistonEvent(Block piston, BlockFace direction) {
        super(piston);
        this.direction = direction;
    }

    public BlockFace getDirection() { return direction; }

    @Override
    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
