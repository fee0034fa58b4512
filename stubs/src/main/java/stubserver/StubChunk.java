/* Stand-in for the Bukkit server: a chunk that keeps its changed blocks, block entities and data in memory. */
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

public final class StubChunk implements Chunk {
    final StubWorld world;
    final int x, z;
    boolean loaded;
    /** Blocks that differ from the generated terrain, by {@link #index}. */
    final Map<Integer, BlockData> blocks = new HashMap<>();
    /** Block entities (container inventories, bee counts), by {@link #index}. */
    final Map<Integer, Object> tiles = new HashMap<>();
    /** Persistent entities saved while the chunk is unloaded. */
    final List<StubEntity> saved = new ArrayList<>();
    final Set<Plugin> tickets = new LinkedHashSet<>();
    private final StubPdc pdc = new StubPdc();

    StubChunk(StubWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    static int index(int x, int y, int z) { return (y - StubWorld.MIN_HEIGHT) << 8 | (x & 15) << 4 | (z & 15); }

    @Override
    public int getX() { return x; }

    @Override
    public int getZ() { return z; }

    @Override
    public World getWorld() { return world; }

    /** The entities standing in this chunk, players included; none while unloaded. */
    @Override
    public Entity[] getEntities() {
        if (!loaded) return new Entity[0];
        return world.getEntities().stream().filter(entity -> inside(entity.getLocation().getBlockX(),
                entity.getLocation().getBlockZ())).toArray(Entity[]::new);
    }

    boolean inside(int blockX, int blockZ) { return blockX >> 4 == x && blockZ >> 4 == z; }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override
    public boolean equals(Object other) {
        return other instanceof StubChunk chunk && chunk.world == world && chunk.x == x && chunk.z == z;
    }

    @Override
    public int hashCode() { return world.hashCode() * 31 + x * 65599 + z; }

    @Override
    public String toString() { return "Chunk{" + world.getName() + "," + x + "," + z + (loaded ? "" : ",unloaded") + "}"; }
}
