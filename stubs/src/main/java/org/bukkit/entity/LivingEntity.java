/* Stand-in for the Bukkit server API: an entity with health and eyes. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.Block;

public interface LivingEntity extends Entity {
    double getHealth();

    void damage(double amount);

    void damage(double amount, Entity source);

    Location getEyeLocation();

    Block getTargetBlockExact(int maxDistance);
}
