/* Stand-in for the Bukkit server API: a block is updated because a neighbour changed. */
package org.bukkit.event.block;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.Cancellable;

public class BlockPhysicsEvent extends BlockEvent implements Cancellable {
    private final BlockData changed;
    private final Block sourceBlock;
    private boolean cancelled;

    public BlockPhysicsEvent(Block block, BlockData changed) { this(block, changed, block); }

    public BlockPhysicsEvent(Block block, BlockData changed, Block sourceBlock) {
        super(block);
        this.changed = changed;
        this.sourceBlock = sourceBlock;
    }

    public Block getSourceBlock() { return sourceBlock; }

    public Material getChangedType() { return changed.getMaterial(); }

    public BlockData getChangedBlockData() { return changed.clone(); }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
