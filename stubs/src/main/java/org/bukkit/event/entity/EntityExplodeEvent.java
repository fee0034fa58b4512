/* Stand-in for the Bukkit server API: an entity explodes. */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {
    private final List<Block> blocks;
    private boolean cancelled;

    public EntityExplodeEvent(Entity what, List<Block> blocks) {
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
