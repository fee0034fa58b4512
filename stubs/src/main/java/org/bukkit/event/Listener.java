/* Stand-in for the Bukkit server API: marks classes with event handlers. */
package org.bukkit.event;

public interface Listener {
}
