/* Stand-in for the Bukkit server API: a blast furnace block state. */
package org.bukkit.block;

public interface BlastFurnace extends Furnace {
}
