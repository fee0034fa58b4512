/* Stand-in for the Bukkit server API: a player arrived in another world. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerChangedWorldEvent extends PlayerEvent {
    public PlayerChangedWorldEvent(Player player) {
        super(player);
    }
}
