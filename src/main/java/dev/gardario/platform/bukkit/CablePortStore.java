/*
 * Keeps a chunk's crystal ports as one string under the "crystal_ports" key in that chunk's
 * persistent data. The string is the "1|" prefix followed by ";"-separated "x,y,z,FACING" entries.
 * `read` parses the string, skips each malformed entry with a warning, and returns an unmodifiable
 * set. `write` sorts the ports and replaces the whole string, or removes the key when there are
 * none. Both methods refuse to touch a stored value without the prefix, so an index in an unknown
 * format survives unchanged.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockDirection;
import dev.gardario.core.BlockPos;
import dev.gardario.network.CrystalPort;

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

/** Stores the crystal ports of a chunk in that chunk's persistent data container. */
final class CablePortStore {
    private static final String V1_PREFIX = "1|";

    private final GardaRioPlugin plugin;
    private final NamespacedKey key;

    CablePortStore(GardaRioPlugin plugin) {
        this.plugin = plugin;
        key = new NamespacedKey(plugin, "crystal_ports");
    }

    Set<CrystalPort> read(Chunk chunk) {
        String encoded = chunk.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        if (encoded == null) {
            return Set.of();
        }
        if (!encoded.startsWith(V1_PREFIX)) {
            plugin.getLogger().warning("Unknown crystal-port index version in chunk "
                    + chunk.getX() + "," + chunk.getZ() + "; leaving it untouched.");
            return Set.of();
        }
        Set<CrystalPort> ports = new HashSet<>();
        String entries = encoded.substring(V1_PREFIX.length());
        // split(";") drops trailing empty strings, and the check below skips inner ones such as
        // those from ";;".
        for (String entry : entries.split(";")) {
            if (entry.isEmpty()) {
                continue;
            }
            // A limit of -1 keeps trailing empty fields, so "1,2,3," yields four parts with an
            // empty facing, and valueOf then rejects that facing.
            String[] parts = entry.split(",", -1);
            // NumberFormatException extends IllegalArgumentException, so non-numeric coordinates
            // and unknown facings both land in the one catch.
            try {
                if (parts.length != 4) {
                    throw new IllegalArgumentException("expected x,y,z,facing");
                }
                BlockPos position = new BlockPos(
                        Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                // Reject entries whose position lies outside this chunk or the world's height range.
                if (position.x() >> 4 != chunk.getX() || position.z() >> 4 != chunk.getZ()
                        || position.y() < chunk.getWorld().getMinHeight()
                        || position.y() >= chunk.getWorld().getMaxHeight()) {
                    throw new IllegalArgumentException("position outside chunk");
                }
                ports.add(new CrystalPort(position, BlockDirection.valueOf(parts[3])));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Skipping invalid crystal port '" + entry
                        + "' in chunk " + chunk.getX() + "," + chunk.getZ());
            }
        }
        return Set.copyOf(ports);
    }

    void write(Chunk chunk, Collection<CrystalPort> ports) {
        PersistentDataContainer container = chunk.getPersistentDataContainer();
        String existing = container.get(key, PersistentDataType.STRING);
        // An absent value may be written; only a present value with a foreign prefix blocks the
        // write.
        if (existing != null && !existing.startsWith(V1_PREFIX)) {
            // Leave an index in an unknown encoding untouched.
            plugin.getLogger().warning("Cannot update unknown crystal-port index version in chunk "
                    + chunk.getX() + "," + chunk.getZ());
            return;
        }
        if (ports.isEmpty()) {
            // Removing the key makes a later read return an empty set through the null check.
            container.remove(key);
            return;
        }
        List<CrystalPort> ordered = new ArrayList<>(ports);
        // Sorting by x, y, z and then facing name yields the same string for the same ports,
        // whatever order the collection iterates in.
        ordered.sort(Comparator
                .comparingInt((CrystalPort port) -> port.base().x())
                .thenComparingInt(port -> port.base().y())
                .thenComparingInt(port -> port.base().z())
                .thenComparing(port -> port.facing().name()));
        StringBuilder encoded = new StringBuilder(V1_PREFIX);
        for (CrystalPort port : ordered) {
            // The separator goes before every entry except the first, giving for example
            // "1|0,64,0,A;1,64,0,B", where A and B are facing names.
            if (encoded.length() > V1_PREFIX.length()) {
                encoded.append(';');
            }
            encoded.append(port.base().x()).append(',').append(port.base().y()).append(',')
                    .append(port.base().z()).append(',').append(port.facing().name());
        }
        container.set(key, PersistentDataType.STRING, encoded.toString());
    }
}
