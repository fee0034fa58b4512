/*
 * Persists each pump's owner, energy and scan cursor as a versioned string in the persistent data
 * container of the chunk holding its anchor, one key per anchor position. Reads, writes and
 * removals need that chunk loaded and throw IllegalStateException otherwise. Only values starting
 * with the prefix 1| are parsed, overwritten or removed; any other value makes read and write
 * throw and is left in place by remove.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.ForwardWorkPlane;
import dev.gardario.pump.PumpRules;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class PumpRecordStore {
    /**
     * Construction rejects a null owner, energy outside 0 to ENERGY_CAPACITY, and a cursor outside
     * the plane of MAX_RADIUS, so a cursor for any radius up to the maximum fits.
     */
    record Record(UUID owner, int energy, int cursor) {
        Record {
            if (owner == null || energy < 0 || energy > PumpRules.ENERGY_CAPACITY
                    || cursor < 0 || cursor >= ForwardWorkPlane.cellCount(PumpRules.MAX_RADIUS)) {
                throw new IllegalArgumentException("invalid pump record");
            }
        }

        Record withOwner(UUID replacement) {
            return new Record(replacement, energy, cursor);
        }
    }

    private final GardaRioPlugin plugin;

    PumpRecordStore(GardaRioPlugin plugin) {
        this.plugin = plugin;
    }

    Optional<Record> read(World world, BlockPos anchor) {
        PersistentDataContainer container = container(world, anchor);
        String raw = container.get(key(anchor), PersistentDataType.STRING);
        if (raw == null) {
            return Optional.empty();
        }
        if (!raw.startsWith("1|")) {
            throw new IllegalStateException("Unknown pump record version");
        }
        // A limit of -1 keeps trailing empty fields, so 1|owner|5| splits into 4 parts and then
        // fails number parsing rather than the count check.
        String[] parts = raw.split("\\|", -1);
        try {
            if (parts.length != 4) {
                throw new IllegalArgumentException("field count");
            }
            return Optional.of(new Record(UUID.fromString(parts[1]),
                    Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
        } catch (IllegalArgumentException exception) {
            // Bad UUIDs, bad numbers (NumberFormatException is a subclass) and Record validation
            // all arrive as IllegalArgumentException and are rewrapped as IllegalStateException.
            throw new IllegalStateException("Malformed pump record", exception);
        }
    }

    void write(World world, BlockPos anchor, Record record) {
        PersistentDataContainer container = container(world, anchor);
        String old = container.get(key(anchor), PersistentDataType.STRING);
        if (old != null && !old.startsWith("1|")) {
            throw new IllegalStateException("Cannot overwrite unknown pump record");
        }
        // Stored as 1|owner|energy|cursor, for example 1|<owner uuid>|40|3.
        container.set(key(anchor), PersistentDataType.STRING,
                "1|" + record.owner() + "|" + record.energy() + "|" + record.cursor());
    }

    void remove(World world, BlockPos anchor) {
        PersistentDataContainer container = container(world, anchor);
        String old = container.get(key(anchor), PersistentDataType.STRING);
        if (old == null || old.startsWith("1|")) {
            container.remove(key(anchor));
        }
    }

    private PersistentDataContainer container(World world, BlockPos anchor) {
        if (!world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)) {
            throw new IllegalStateException("Anchor chunk is unloaded");
        }
        return world.getChunkAt(anchor.x() >> 4, anchor.z() >> 4).getPersistentDataContainer();
    }

    /**
     * Example: anchor (10, 64, -5) gives the key pump_10_64_-5 in this plugin's namespace.
     */
    private NamespacedKey key(BlockPos anchor) {
        return new NamespacedKey(plugin, "pump_" + anchor.x()
                + "_" + anchor.y() + "_" + anchor.z());
    }
}
