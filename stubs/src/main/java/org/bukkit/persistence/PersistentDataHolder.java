/* Stand-in for the Bukkit server API: something that carries custom persistent data. */
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
