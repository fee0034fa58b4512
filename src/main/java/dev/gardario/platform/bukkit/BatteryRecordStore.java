/*
 * Saves one battery's owner and energy as a versioned text entry in its anchor chunk's persistent
 * data, keyed by the anchor coordinates. Reads and writes refuse entries without the known version
 * prefix, and every access needs the chunk to be loaded.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.battery.BatteryRules;
import dev.gardario.core.BlockPos;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class BatteryRecordStore {
    private static final String V1_PREFIX = "1|";

    record Record(UUID owner, int energy) {
        Record {
            // Rejects a null owner and any energy outside zero to capacity, including values
            // parsed from storage.
            if (owner == null || energy < 0 || energy > BatteryRules.CAPACITY)
                throw new IllegalArgumentException("invalid battery record");
        }

        Record withOwner(UUID claimant) { return new Record(claimant, energy); }
    }

    private final GardaRioPlugin plugin;

    BatteryRecordStore(GardaRioPlugin plugin) { this.plugin = plugin; }

    Optional<Record> read(World world, BlockPos anchor) {
        // A missing entry means no record has been written yet.
        var text = container(world, anchor).get(key(anchor), PersistentDataType.STRING);
        if (text == null) return Optional.empty();
        if (!text.startsWith(V1_PREFIX)) {
            throw new IllegalStateException("Unknown battery record version");
        }
        // The entry is the prefix, the owner UUID, a bar, then the energy. The -1 limit keeps
        // trailing empty fields, so a text that ends with the bar still gives two fields and then
        // fails on the number.
        var fields = text.substring(V1_PREFIX.length()).split("\\|", -1);
        if (fields.length != 2) throw new IllegalStateException("Malformed battery record");
        try {
            return Optional.of(new Record(UUID.fromString(fields[0]), Integer.parseInt(fields[1])));
        } catch (IllegalArgumentException exception) {
            throw new IllegalStateException("Malformed battery record", exception);
        }
    }

    void write(World world, BlockPos anchor, Record record) {
        var container = container(world, anchor);
        var existing = container.get(key(anchor), PersistentDataType.STRING);
        // Refuses to overwrite an entry in a format it does not recognise.
        if (existing != null && !existing.startsWith(V1_PREFIX)) {
            throw new IllegalStateException("Cannot overwrite unknown battery record version");
        }
        container.set(key(anchor), PersistentDataType.STRING,
                V1_PREFIX + record.owner() + "|" + record.energy());
    }

    void remove(World world, BlockPos anchor) {
        var container = container(world, anchor);
        var existing = container.get(key(anchor), PersistentDataType.STRING);
        // Leaves an unrecognised entry in place; only absent or known-format entries are removed.
        if (existing == null || existing.startsWith(V1_PREFIX)) container.remove(key(anchor));
    }

    private PersistentDataContainer container(World world, BlockPos anchor) {
        // Shifting right by four maps a block coordinate to its chunk and floors negatives; for
        // example, x = -1 gives chunk -1.
        int chunkX = anchor.x() >> 4;
        int chunkZ = anchor.z() >> 4;
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            throw new IllegalStateException("Anchor chunk is unloaded");
        }
        return world.getChunkAt(chunkX, chunkZ).getPersistentDataContainer();
    }

    private NamespacedKey key(BlockPos anchor) {
        // One key per anchor, so several batteries in the same chunk keep separate entries.
        return new NamespacedKey(plugin, "battery_" + anchor.x() + "_" + anchor.y()
                + "_" + anchor.z());
    }
}
