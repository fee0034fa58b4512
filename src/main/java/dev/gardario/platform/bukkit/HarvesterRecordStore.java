/*
 * Stores each harvester's owner, mode and energy in the persistent data container of the chunk
 * that holds its anchor, keyed by the anchor's coordinates. Records are written as
 * "2|owner|MODE|energy". read also accepts the "1|" prefix with the same three fields, so a write
 * turns such a record into the "2|" form. Any other prefix makes read and write throw, while
 * remove leaves it untouched. Every access needs the anchor chunk loaded.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.harvester.HarvesterMode;
import dev.gardario.harvester.HarvesterRules;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class HarvesterRecordStore {
    private static final String V1_PREFIX = "1|";
    private static final String V2_PREFIX = "2|";

    private final GardaRioPlugin plugin;

    HarvesterRecordStore(GardaRioPlugin plugin) {
        this.plugin = plugin;
    }

    Optional<Record> read(World world, BlockPos anchor) {
        String raw = container(world, anchor).get(key(anchor), PersistentDataType.STRING);
        if (raw == null) {
            return Optional.empty();
        }
        boolean legacy = raw.startsWith(V1_PREFIX);
        if (!legacy && !raw.startsWith(V2_PREFIX)) {
            throw new IllegalStateException("Unknown harvester record version");
        }
        // The -1 limit keeps trailing empty fields, so "2|id|MODE|" still gives three parts and
        // then fails to parse.
        String[] parts = raw.substring(legacy ? V1_PREFIX.length() : V2_PREFIX.length()).split("\\|", -1);
        if (parts.length != 3) {
            throw new IllegalStateException("Malformed harvester record");
        }
        // The IllegalArgumentException catch also covers NumberFormatException and the Record
        // check, so a bad UUID, a bad number or an out-of-range energy all surface as
        // IllegalStateException.
        try {
            return Optional.of(new Record(UUID.fromString(parts[0]),
                    HarvesterMode.fromSaved(parts[1]), Integer.parseInt(parts[2])));
        } catch (IllegalArgumentException exception) {
            throw new IllegalStateException("Malformed harvester record", exception);
        }
    }

    void write(World world, BlockPos anchor, Record record) {
        PersistentDataContainer container = container(world, anchor);
        String previous = container.get(key(anchor), PersistentDataType.STRING);
        if (previous != null && !previous.startsWith(V1_PREFIX) && !previous.startsWith(V2_PREFIX)) {
            throw new IllegalStateException("Cannot overwrite unknown harvester record version");
        }
        container.set(key(anchor), PersistentDataType.STRING, V2_PREFIX + record.owner()
                + "|" + record.mode().name() + "|" + record.energy());
    }

    void remove(World world, BlockPos anchor) {
        PersistentDataContainer container = container(world, anchor);
        String raw = container.get(key(anchor), PersistentDataType.STRING);
        if (raw != null && !raw.startsWith(V1_PREFIX) && !raw.startsWith(V2_PREFIX)) {
            // Unknown formats are left in place silently here, whereas write throws on them.
            return;
        }
        container.remove(key(anchor));
    }

    private PersistentDataContainer container(World world, BlockPos anchor) {
        int chunkX = anchor.x() >> 4;
        int chunkZ = anchor.z() >> 4;
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            throw new IllegalStateException("Anchor chunk is unloaded");
        }
        return world.getChunkAt(chunkX, chunkZ).getPersistentDataContainer();
    }

    private NamespacedKey key(BlockPos anchor) {
        // e.g. anchor (10, 64, -3) gives the key harvester_10_64_-3 in the plugin's namespace.
        return new NamespacedKey(plugin, "harvester_" + anchor.x() + "_" + anchor.y()
                + "_" + anchor.z());
    }

    record Record(UUID owner, HarvesterMode mode, int energy) {
        Record {
            // Energy must lie within 0 to HarvesterRules.ENERGY_CAPACITY, both inclusive.
            if (owner == null || mode == null || energy < 0
                    || energy > HarvesterRules.ENERGY_CAPACITY) {
                throw new IllegalArgumentException("invalid harvester record");
            }
        }

        Record withOwner(UUID newOwner) {
            return new Record(newOwner, mode, energy);
        }
    }
}
