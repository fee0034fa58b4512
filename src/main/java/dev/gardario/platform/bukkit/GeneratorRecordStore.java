/*
 * Persists each generator's owner and stored charge as a versioned string in the persistent data
 * container of the chunk holding its anchor, with one key per anchor. Every access needs that
 * chunk to be loaded and throws IllegalStateException otherwise. read also throws on an unknown
 * version or a malformed value, write refuses to replace a value with another version prefix, and
 * remove skips such a value.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.generator.GeneratorRules;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Strict persistence for one generator, stored in its anchor chunk's persistent data. */
final class GeneratorRecordStore {
    /**
     * Stored values take the form prefix, owner UUID, "|" and energy.
     */
    private static final String V1_PREFIX = "1|";

    private final GardaRioPlugin plugin;


    GeneratorRecordStore(GardaRioPlugin plugin) {
        this.plugin = plugin;
    }

    Optional<Record> read(World world, BlockPos anchor) {
        String value = container(world, anchor).get(key(anchor), PersistentDataType.STRING);
        if (value == null) return Optional.empty();
        if (!value.startsWith(V1_PREFIX)) throw new IllegalStateException("Unknown generator record version");
        // The -1 limit keeps a trailing empty field, so a value ending in "|" still yields two
        // parts and then fails in parseInt.
        String[] parts = value.substring(V1_PREFIX.length()).split("\\|", -1);
        if (parts.length != 2) throw new IllegalStateException("Malformed generator record");
        // Bad UUIDs, non-numeric energy and out-of-range energy rejected by Record all raise
        // IllegalArgumentException, reported here as one malformed-record error.
        try {
            return Optional.of(new Record(UUID.fromString(parts[0]), Integer.parseInt(parts[1])));
        } catch (IllegalArgumentException exception) {
            throw new IllegalStateException("Malformed generator record", exception);
        }
    }

    void write(World world, BlockPos anchor, Record record) {
        PersistentDataContainer container = container(world, anchor);
        String current = container.get(key(anchor), PersistentDataType.STRING);
        // Fail closed on unknown data: downgrading or overwriting it could strand an owner's energy.
        if (current != null && !current.startsWith(V1_PREFIX))
            throw new IllegalStateException("Cannot overwrite unknown generator record version");
        container.set(key(anchor), PersistentDataType.STRING,
            V1_PREFIX + record.owner() + "|" + record.energy());
    }

    void remove(World world, BlockPos anchor) {
        PersistentDataContainer container = container(world, anchor);
        String current = container.get(key(anchor), PersistentDataType.STRING);
        // Only the current version is ours to delete. Clearing an unknown (newer) record would
        // strand its owner's saved energy with no path to read it back.
        if (current == null || current.startsWith(V1_PREFIX)) container.remove(key(anchor));
    }

    private PersistentDataContainer container(World world, BlockPos anchor) {
        // The arithmetic shift floors toward negative infinity, so x = -1 maps to chunk -1 and x =
        // 17 to chunk 1.
        int chunkX = anchor.x() >> 4, chunkZ = anchor.z() >> 4;
        if (!world.isChunkLoaded(chunkX, chunkZ)) throw new IllegalStateException("Anchor chunk is unloaded");
        return world.getChunkAt(chunkX, chunkZ).getPersistentDataContainer();
    }

    /**
     * Coordinates in the key give each anchor its own entry within the chunk, in the plugin's
     * namespace.
     */
    private NamespacedKey key(BlockPos anchor) {
        return new NamespacedKey(plugin, "generator_" + anchor.x() + "_" + anchor.y()
            + "_" + anchor.z());
    }

    record Record(UUID owner, int energy) {
        /**
         * Rejects a null owner and energy outside 0 to BATTERY_CAPACITY, so every stored or
         * returned record is within range.
         */
        Record {
            if (owner == null || energy < 0 || energy > GeneratorRules.BATTERY_CAPACITY) {
                throw new IllegalArgumentException("invalid generator record");
            }
        }

        Record withOwner(UUID nextOwner) {
            return new Record(nextOwner, energy);
        }
    }
}
