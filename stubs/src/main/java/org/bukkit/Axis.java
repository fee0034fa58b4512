/* Stand-in for the Bukkit server API: block axes. */
package org.bukkit;

public enum Axis { X, Y, Z }
