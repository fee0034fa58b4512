/*
 * Serializes each incubator's owner, energy, water and cursor as a version-prefixed string in the
 * persistent data container of the chunk holding the anchor, under one key per anchor position.
 * Read, write and remove each fetch the container afresh and throw IllegalStateException when that
 * chunk is unloaded. Values without the v1 prefix are never parsed or overwritten, and remove
 * leaves them in place.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.incubator.IncubatorRules;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/// Persistence for crystal incubators, stored in the anchor chunk's
/// persistent data container.
final class IncubatorRecordStore {
    /**
     * Prefix of every stored value; the whole format is 1|owner|energy|water|cursor, e.g.
     * 1|<uuid>|250|500|3.
     */
    private static final String V1_PREFIX = "1|";
    private final GardaRioPlugin plugin;

    IncubatorRecordStore(GardaRioPlugin plugin) { this.plugin = plugin; }

    record Record(UUID owner, int energy, int water, int cursor) {
        /**
         * Every record, read or built in memory, needs an owner, energy and water within their
         * capacities, and a cursor that is a valid cell index; anything else throws
         * IllegalArgumentException.
         */
        Record { if (owner == null || energy < 0 || energy > IncubatorRules.ENERGY_CAPACITY
                || water < 0 || water > IncubatorRules.WATER_CAPACITY || cursor < 0 || cursor >= IncubatorRules.CELL_COUNT) {
            throw new IllegalArgumentException("invalid incubator record");
        } }
        Record withOwner(UUID replacement) { return new Record(replacement, energy, water, cursor); }
    }

    Optional<Record> read(World world, BlockPos anchor) {
        String value = container(world, anchor).get(key(anchor), PersistentDataType.STRING);
        if (value == null) return Optional.empty();
        if (!value.startsWith(V1_PREFIX)) {
            throw new IllegalStateException("Unknown incubator record version");
        }
        // The -1 limit keeps trailing empty fields, so a value ending in an extra | counts one
        // more part and fails the length check.
        String[] parts = value.substring(V1_PREFIX.length()).split("\\|", -1);
        if (parts.length != 4) throw new IllegalStateException("Malformed incubator record");
        // Bad UUIDs, bad numbers and the record's own range check all throw
        // IllegalArgumentException, so each reaches the caller as IllegalStateException.
        try {
            return Optional.of(new Record(UUID.fromString(parts[0]),
                    Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3])));
        } catch (IllegalArgumentException exception) {
            throw new IllegalStateException("Malformed incubator record", exception);
        }
    }

    void write(World world, BlockPos anchor, Record record) {
        PersistentDataContainer container = container(world, anchor);
        String current = container.get(key(anchor), PersistentDataType.STRING);
        // A value from another version is left untouched and the write fails instead.
        if (current != null && !current.startsWith(V1_PREFIX)) {
            throw new IllegalStateException("Cannot overwrite unknown incubator record version");
        }
        container.set(key(anchor), PersistentDataType.STRING,
                V1_PREFIX + record.owner() + "|" + record.energy() + "|"
                        + record.water() + "|" + record.cursor());
    }

    void remove(World world, BlockPos anchor) {
        PersistentDataContainer container = container(world, anchor);
        String current = container.get(key(anchor), PersistentDataType.STRING);
        // Missing or v1 values are removed; any other version is kept.
        if (current == null || current.startsWith(V1_PREFIX)) {
            container.remove(key(anchor));
        }
    }

    private PersistentDataContainer container(World world, BlockPos anchor) {
        // The chunk is never loaded here, so callers must check first, as disassemble does.
        if (!world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)) {
            throw new IllegalStateException("Anchor chunk is unloaded");
        }
        return world.getChunkAt(anchor.x() >> 4, anchor.z() >> 4)
                .getPersistentDataContainer();
    }

    /**
     * One key per anchor lets several incubators share a chunk; anchor (10, 64, -3) gives
     * incubator_10_64_-3 in the plugin's namespace.
     */
    private NamespacedKey key(BlockPos anchor) {
        return new NamespacedKey(plugin, "incubator_" + anchor.x() + "_"
                + anchor.y() + "_" + anchor.z());
    }
}
