/* Stand-in for the Bukkit server API: a bee let out of a hive. */
package org.bukkit.entity;

public interface Bee extends LivingEntity {
}
