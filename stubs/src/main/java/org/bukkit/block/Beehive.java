/* Stand-in for the Bukkit server API: a beehive or bee nest block state. */
package org.bukkit.block;

import java.util.List;

import org.bukkit.entity.Bee;

public interface Beehive extends BlockState {
    int getEntityCount();

    /** Lets every bee out in front of the hive and returns them. */
    List<Bee> releaseEntities();
}
