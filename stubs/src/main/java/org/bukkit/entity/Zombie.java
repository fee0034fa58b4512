/* Stand-in for the Bukkit server API: the hostile mob the stand-in spawns. */
package org.bukkit.entity;

public interface Zombie extends LivingEntity, Enemy {
}
