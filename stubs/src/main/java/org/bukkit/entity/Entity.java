/* Stand-in for the Bukkit server API: anything that lives in a world apart from blocks. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;

public interface Entity extends CommandSender, PersistentDataHolder {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean isDead();

    boolean isValid();

    void remove();

    int getFireTicks();

    void setFireTicks(int ticks);

    boolean isPersistent();

    void setPersistent(boolean persistent);

    boolean isVisibleByDefault();

    void setVisibleByDefault(boolean visible);
}
