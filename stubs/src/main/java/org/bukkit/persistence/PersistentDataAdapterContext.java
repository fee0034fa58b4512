/* Stand-in for the Bukkit server API: context handed to data type conversions. */
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {
}
