/* Stand-in for the Bukkit server API: leaves data, with the distance to a log and whether placed by a player. */
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

public interface Leaves extends Waterlogged {
    boolean isPersistent();
}
