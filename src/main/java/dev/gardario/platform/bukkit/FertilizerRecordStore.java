/*
 * Keeps one fertilizer's owner, energy and credits as a string in the persistent data container of
 * the chunk holding its anchor, under a key built from the anchor coordinates. Values are stored
 * as "1|owner|energy|credits"; any value without that prefix makes read and write throw and is
 * left in place by remove. Every call requires the anchor chunk to be loaded.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.fertilizer.FertilizerRules;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Chunk-scoped persistent ownership and bounded resonance buffer for one fertilizer.
 */
final class FertilizerRecordStore {
    private static final String V1_PREFIX = "1|";
    private final GardaRioPlugin plugin;

    FertilizerRecordStore(GardaRioPlugin plugin) { this.plugin = plugin; }

    Optional<Record> read(World world, BlockPos anchor) {
        PersistentDataContainer container = container(world, anchor);
        String encoded = container.get(key(anchor), PersistentDataType.STRING);
        if (encoded == null) return Optional.empty();
        if (!encoded.startsWith(V1_PREFIX))
            throw new IllegalStateException("Unknown fertilizer record version");
        // The -1 limit keeps trailing empty fields, so an extra trailing separator adds a field
        // and fails the count check.
        String[] fields = encoded.substring(V1_PREFIX.length()).split("\\|", -1);
        if (fields.length != 3) throw new IllegalStateException("Malformed fertilizer record");
        try {
            return Optional.of(new Record(UUID.fromString(fields[0]),
                    Integer.parseInt(fields[1]), Integer.parseInt(fields[2])));
        } catch (IllegalArgumentException exception) {
            throw new IllegalStateException("Malformed fertilizer record", exception);
        }
    }

    void write(World world, BlockPos anchor, Record record) {
        PersistentDataContainer container = container(world, anchor);
        String existing = container.get(key(anchor), PersistentDataType.STRING);
        if (existing != null && !existing.startsWith(V1_PREFIX))
            throw new IllegalStateException("Cannot overwrite unknown fertilizer record version");
        container.set(key(anchor), PersistentDataType.STRING,
                V1_PREFIX + record.owner() + "|" + record.energy() + "|" + record.credits());
    }

    void remove(World world, BlockPos anchor) {
        PersistentDataContainer container = container(world, anchor);
        String existing = container.get(key(anchor), PersistentDataType.STRING);
        if (existing == null || existing.startsWith(V1_PREFIX)) container.remove(key(anchor));
    }

    private PersistentDataContainer container(World world, BlockPos anchor) {
        if (!world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4))
            throw new IllegalStateException("Anchor chunk is unloaded");
        // Chunk coordinates come from an arithmetic shift, which floors: x = -17 gives chunk -2.
        return world.getChunkAt(anchor.x() >> 4, anchor.z() >> 4).getPersistentDataContainer();
    }

    private NamespacedKey key(BlockPos anchor) {
        // One key per anchor, so several fertilizers can share a chunk container.
        return new NamespacedKey(plugin, "fertilizer_" + anchor.x() + "_" + anchor.y() + "_" + anchor.z());
    }

    record Record(UUID owner, int energy, int credits) {
        Record {
            // Energy must lie in 0 to ENERGY_CAPACITY and credits in 0 to USES_PER_BONE_MEAL,
            // which holds for every record written or read.
            if (owner == null || energy < 0 || energy > FertilizerRules.ENERGY_CAPACITY || credits < 0 || credits > FertilizerRules.USES_PER_BONE_MEAL)
                throw new IllegalArgumentException("invalid fertilizer record");
        }
        Record withOwner(UUID newOwner) { return new Record(newOwner, energy, credits); }
    }
}
