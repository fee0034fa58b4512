/* Stand-in for the Bukkit server API: a block is updated because a neighbour changed. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockPhysicsEvent extends BlockEvent implements Cancellable {
    private boolean cancelled;

    public BlockPhysicsEvent(Block block) {
        super(block);
    }

    @Override
    public boolean isCancelled() { return cancelled; }
}
