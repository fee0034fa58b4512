/* Stand-in for the Bukkit server API: a player moves. */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerMoveEvent extends PlayerEvent implements Cancellable {
    private Location to;
    private boolean cancelled;

    public PlayerMoveEvent(Player player, Location to) {
        super(player);
        this.to = to;
    }

    public Location getTo() { return to; }

    /**
     * Always false, because this stub lacks Bukkit's setCancelled.
     */
    @Override
    public boolean isCancelled() { return cancelled; }
}
