/* Stand-in for the Bukkit server API: a player places a block. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final Player player;
    /**
     * Unlike Bukkit, which has setBuild and setCancelled, this stub cannot change canBuild and
     * never reports cancelled.
     */
    private boolean canBuild;
    private boolean cancelled;

    public BlockPlaceEvent(Block placedBlock, Player thePlayer, boolean canBuild) {
        super(placedBlock);
        this.player = thePlayer;
        this.canBuild = canBuild;
    }

    public Player getPlayer() { return player; }

    public Block getBlockPlaced() { return getBlock(); }

    public boolean canBuild() { return canBuild; }

    @Override
    public boolean isCancelled() { return cancelled; }
}
