/*
 * Stores a set of block positions for one chunk as a single versioned string under a PDC key and
 * reads it back with validation. The value is "1|" followed by x,y,z triples joined by ';'. read
 * skips malformed entries and positions outside the chunk or world height, logging a warning for
 * each. Both read and write leave a value with any other prefix untouched.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Fail-safe per-chunk anchor index stored in the chunk's PersistentDataContainer. */
final class ChunkAnchorStore {
    /**
     * Version tag at the start of every stored value.
     */
    private static final String V1_PREFIX = "1|";

    private final GardaRioPlugin plugin;
    private final NamespacedKey key;
    /**
     * Only shown in warning messages, to tell apart indexes that use different keys.
     */
    private final String label;

    /**
     * keyName becomes the PDC key name; label is used only in log messages.
     */
    ChunkAnchorStore(GardaRioPlugin plugin, String keyName, String label) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, keyName);
        this.label = label;
    }

    Set<BlockPos> read(Chunk chunk) {
        String encoded = chunk.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        // No stored value reads as an empty set.
        if (encoded == null) return Set.of();
        // An unknown version is treated as empty but is never overwritten; write refuses it as
        // well.
        if (!encoded.startsWith(V1_PREFIX)) {
            plugin.getLogger().warning("Unknown " + label + " anchor index version in chunk "
                    + chunk.getX() + "," + chunk.getZ() + "; leaving it untouched.");
            return Set.of();
        }
        Set<BlockPos> result = new HashSet<>();
        for (String part : encoded.substring(V1_PREFIX.length()).split(";")) {
            if (part.isEmpty()) continue;
            // With limit -1, trailing empty fields are kept, so "1,2,3," splits into four fields
            // and is rejected instead of being read as 1,2,3.
            String[] fields = part.split(",", -1);
            try {
                // Every rejection is thrown as NumberFormatException, so one catch logs it and
                // skips only that entry.
                if (fields.length != 3) throw new NumberFormatException("expected x,y,z");
                BlockPos position = new BlockPos(Integer.parseInt(fields[0]),
                        Integer.parseInt(fields[1]), Integer.parseInt(fields[2]));
                // Keeps only positions whose chunk coordinates match this chunk.
                if ((position.x() >> 4) != chunk.getX() || (position.z() >> 4) != chunk.getZ())
                    throw new NumberFormatException("position outside chunk");
                // Rejects y outside the world's height range; the maximum height is exclusive.
                if (position.y() < chunk.getWorld().getMinHeight()
                        || position.y() >= chunk.getWorld().getMaxHeight())
                    throw new NumberFormatException("position outside chunk");
                result.add(position);
            } catch (NumberFormatException invalid) {
                plugin.getLogger().warning("Skipping invalid " + label + " anchor '" + part
                        + "' in chunk " + chunk.getX() + "," + chunk.getZ());
            }
        }
        // The caller receives an immutable set.
        return Set.copyOf(result);
    }

    void write(Chunk chunk, Collection<BlockPos> positions) {
        PersistentDataContainer pdc = chunk.getPersistentDataContainer();
        String current = pdc.get(key, PersistentDataType.STRING);
        if (current != null && !current.startsWith(V1_PREFIX)) {
            plugin.getLogger().warning("Cannot update unknown " + label + " anchor index version in chunk "
                    + chunk.getX() + "," + chunk.getZ());
            return;
        }
        // An empty set removes the key rather than storing a bare "1|".
        if (positions.isEmpty()) {
            pdc.remove(key);
            return;
        }
        // Sorting by x, then y, then z means the same set always encodes to the same string.
        List<BlockPos> sorted = new ArrayList<>(positions);
        sorted.sort(Comparator.comparingInt(BlockPos::x)
                .thenComparingInt(BlockPos::y).thenComparingInt(BlockPos::z));
        StringBuilder encoded = new StringBuilder(V1_PREFIX);
        for (BlockPos position : sorted) {
            // A separator goes before every entry except the first: {(1,64,2), (0,70,5)} becomes
            // "1|0,70,5;1,64,2".
            if (encoded.length() > V1_PREFIX.length()) encoded.append(';');
            encoded.append(position.x()).append(',')
                    .append(position.y()).append(',').append(position.z());
        }
        pdc.set(key, PersistentDataType.STRING, encoded.toString());
    }
}
