/* Stand-in for the Bukkit server API: a 16x16 column of a world. */
package org.bukkit;

import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataHolder;

public interface Chunk extends PersistentDataHolder {
    int getX();

    int getZ();

    World getWorld();

    Entity[] getEntities();
}
