/* Stand-in for the Bukkit server API: a crafting or cooking recipe. */
package org.bukkit.inventory;

public interface Recipe {
}
