/* Stand-in for the Bukkit server API: amethyst cluster and bud data. */
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Waterlogged;

public interface AmethystCluster extends Directional, Waterlogged {
}
