/* Stand-in for the Bukkit server API: marks hostile entities. */
package org.bukkit.entity;

public interface Enemy extends Entity {
}
