/* Stand-in for the Bukkit server API: an entity explodes. */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {
    private final List<Block> blocks;
    private boolean cancelled;

    public EntityExplodeEvent(Entity what, Location location, List<Block> blocks, float yield) {
        super(what);
        this.blocks = blocks;
    }

    public List<Block> blockList() { return blocks; }

    @Override
    public boolean isCancelled() { return cancelled; }
}
