/* Stand-in for the Bukkit server API: a world of blocks, chunks and entities. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * A world as the plug-in sees it: blocks, chunks and their load tickets, nearby entities, spawned
 * items, effects, sounds and block ray traces; only those calls are declared.
 */
public interface World extends PersistentDataHolder {
    String getName();

    UUID getUID();

    int getMinHeight();

    int getMaxHeight();

    long getGameTime();

    Block getBlockAt(int x, int y, int z);

    Chunk getChunkAt(int x, int z);

    Chunk[] getLoadedChunks();

    boolean isChunkLoaded(int x, int z);

    boolean isChunkGenerated(int x, int z);

    boolean loadChunk(int x, int z, boolean generate);

    boolean addPluginChunkTicket(int x, int z, Plugin plugin);

    boolean removePluginChunkTicket(int x, int z, Plugin plugin);

    List<Player> getPlayers();

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z,
            Predicate<? super Entity> filter);

    Item dropItemNaturally(Location location, ItemStack item);

    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);

    LightningStrike strikeLightningEffect(Location location);

    <T> void playEffect(Location location, Effect effect, T data, int radius);

    void playSound(Location location, Sound sound, float volume, float pitch);

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);
}
