/* Stand-in for the Bukkit server API: the running server. */
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Server entry points the plug-in calls: plug-ins, scheduling, worlds, players, recipes, menus and
 * block data.
 */
public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    World getWorld(UUID uid);

    List<World> getWorlds();

    Collection<? extends Player> getOnlinePlayers();

    boolean isPrimaryThread();

    Iterator<Recipe> recipeIterator();

    Inventory createInventory(InventoryHolder owner, int size, String title);

    BlockData createBlockData(Material material);
}
