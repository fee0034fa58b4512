/* Stand-in for the Bukkit server API: an entity explodes. */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {
    private final Location location;
    private final List<Block> blocks;
    private float yield;
    private boolean cancelled;

    public EntityExplodeEvent(Entity what, Location location, List<Block> blocks, float yield) {
        super(what);
        this.location = location;
        this.blocks = blocks;
        this.yield = yield;
    }

    public Location getLocation() { return location.clone(); }

    public List<Block> blockList() { return blocks; }

    public float getYield() { return yield; }

    public void setYield(float yield) { this.yield = yield; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
