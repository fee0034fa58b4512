/*
 * Stores one lumber record per anchor block in the persistent data container of the chunk that
 * holds the block, as the text "1|<owner>|<energy>". read parses that text back into a Record,
 * write replaces it and remove deletes it. All three go through container, which throws when the
 * anchor's chunk is not loaded, so callers must only touch anchors in loaded chunks. A value
 * without the version prefix makes read throw, makes write throw and is left in place by remove.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.lumber.LumberRules;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class LumberRecordStore {
    /**
     * Version tag at the start of every stored value; it is checked before a value is parsed,
     * overwritten or removed.
     */
    private static final String V1_PREFIX = "1|";

    private final GardaRioPlugin plugin;

    LumberRecordStore(GardaRioPlugin plugin) {
        this.plugin = plugin;
    }

    Optional<Record> read(World world, BlockPos pos) {
        PersistentDataContainer data = container(world, pos);
        // A missing key means this anchor has no record.
        String raw = data.get(key(pos), PersistentDataType.STRING);
        if (raw == null) {
            return Optional.empty();
        }
        if (!raw.startsWith(V1_PREFIX)) {
            throw new IllegalStateException("Unknown lumber record version");
        }
        // The -1 limit keeps trailing empty fields, so "1|uuid|5|" splits into three parts and is
        // rejected rather than quietly read as two.
        String[] parts = raw.substring(V1_PREFIX.length()).split("\\|", -1);
        if (parts.length != 2) {
            throw new IllegalStateException("Malformed lumber record");
        }
        try {
            // A bad UUID and a bad number both throw IllegalArgumentException, and so does Record
            // for energy out of range; all of them become the malformed-record error.
            return Optional.of(new Record(UUID.fromString(parts[0]), Integer.parseInt(parts[1])));
        } catch (IllegalArgumentException exception) {
            throw new IllegalStateException("Malformed lumber record", exception);
        }
    }

    void write(World world, BlockPos pos, Record record) {
        PersistentDataContainer data = container(world, pos);
        String current = data.get(key(pos), PersistentDataType.STRING);
        // Only an absent value or a version 1 value may be replaced.
        if (current != null && !current.startsWith(V1_PREFIX)) {
            throw new IllegalStateException("Cannot overwrite unknown lumber record version");
        }
        data.set(key(pos), PersistentDataType.STRING, V1_PREFIX + record.owner() + "|" + record.energy());
    }

    void remove(World world, BlockPos pos) {
        PersistentDataContainer data = container(world, pos);
        String current = data.get(key(pos), PersistentDataType.STRING);
        // A value of an unknown version is left as it is rather than deleted.
        if (current == null || current.startsWith(V1_PREFIX)) {
            data.remove(key(pos));
        }
    }

    private PersistentDataContainer container(World world, BlockPos pos) {
        // ">> 4" floors a block coordinate to a chunk coordinate, e.g. x = 35 gives chunk 2 and x
        // = -1 gives chunk -1; the loaded check runs before getChunkAt.
        if (!world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4)) {
            throw new IllegalStateException("Anchor chunk is unloaded");
        }
        return world.getChunkAt(pos.x() >> 4, pos.z() >> 4).getPersistentDataContainer();
    }

    private NamespacedKey key(BlockPos pos) {
        // One key per block position in the plugin's namespace, e.g. lumber_10_64_-3; y is
        // included because one chunk container covers the chunk's full height.
        return new NamespacedKey(plugin, "lumber_" + pos.x() + "_" + pos.y() + "_" + pos.z());
    }

    record Record(UUID owner, int energy) {
        Record {
            // Owner is required and energy must lie between 0 and LumberRules.ENERGY_CAPACITY,
            // both ends included.
            if (owner == null || energy < 0 || energy > LumberRules.ENERGY_CAPACITY) {
                throw new IllegalArgumentException("invalid lumber record");
            }
        }

        /**
         * Keeps the energy and swaps the owner; a null nextOwner is rejected by the compact
         * constructor.
         */
        Record withOwner(UUID nextOwner) {
            return new Record(nextOwner, energy);
        }
    }
}
