/* Stand-in for the Bukkit server API: a barrel block state. */
package org.bukkit.block;

public interface Barrel extends Container {
}
