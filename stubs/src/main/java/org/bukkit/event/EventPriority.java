/* Stand-in for the Bukkit server API: the order event handlers run in. */
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
