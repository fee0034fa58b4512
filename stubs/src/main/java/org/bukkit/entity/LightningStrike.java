/* Stand-in for the Bukkit server API: a lightning strike. */
package org.bukkit.entity;

public interface LightningStrike extends Entity {
}
