/* Stand-in for the Bukkit server API: a smoker block state. */
package org.bukkit.block;

public interface Smoker extends Furnace {
}
