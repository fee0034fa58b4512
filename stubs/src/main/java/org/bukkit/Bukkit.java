/* Stand-in for the Bukkit server API: static access to the installed server. */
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

public final class Bukkit {
    /**
     * Bukkit refuses to replace a server once one is installed, but this field can be overwritten
     * or cleared at any time.
     */
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** Installs the server behind these static methods; null uninstalls it. */
    public static void setServer(Server server) { Bukkit.server = server; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static World getWorld(UUID uid) { return server.getWorld(uid); }

    public static List<World> getWorlds() { return server.getWorlds(); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }

    public static Iterator<Recipe> recipeIterator() { return server.recipeIterator(); }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return server.createInventory(owner, size, title);
    }

    public static BlockData createBlockData(Material material) { return server.createBlockData(material); }
}
