/* Stand-in for the Bukkit server API: a block forms by itself (e.g. lava meets water). */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockFormEvent extends BlockEvent implements Cancellable {
    private boolean cancelled;

    public BlockFormEvent(Block block) {
        super(block);
    }

    @Override
    public boolean isCancelled() { return cancelled; }
}
