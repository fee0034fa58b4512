/* Stand-in for the Bukkit server API: how ray traces treat fluids. */
package org.bukkit;

public enum FluidCollisionMode { NEVER, SOURCE_ONLY, ALWAYS }
