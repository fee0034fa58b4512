/* Stand-in for the Bukkit server API: a block explodes. */
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
    private boolean cancelled;

    public BlockExplodeEvent(Block what, List<Block> blocks) {
        super(what);
        this.blocks = blocks;
    }

    public List<Block> blockList() { return blocks; }

    /**
     * Always false, because this stub lacks Bukkit's setCancelled.
     */
    @Override
    public boolean isCancelled() { return cancelled; }
}
