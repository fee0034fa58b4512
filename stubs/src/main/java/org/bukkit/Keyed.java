/* Stand-in for the Bukkit server API: things with a namespaced key. */
package org.bukkit;

public interface Keyed {
}
