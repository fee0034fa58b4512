/*
 * Stores each chunk's item port settings as one string in the chunk's persistent data, under the
 * key item_crystal_ports. The text is the prefix "1|" followed by semicolon-separated records of
 * x,y,z,facing,mode,fill,materials,END. Materials are joined by "+", or written as "-" when there
 * are none. read turns this into an immutable map and skips bad records with a warning. write
 * rebuilds the whole string, and compatible reports whether a chunk holds no data or data with
 * that prefix.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockDirection;
import dev.gardario.core.BlockPos;
import dev.gardario.items.ItemFillMode;
import dev.gardario.items.ItemMaterialFilter;
import dev.gardario.items.ItemPortMode;
import dev.gardario.items.ItemPortSettings;
import dev.gardario.items.LapisPort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;

final class ItemCrystalPortStore {
    private final GardaRioPlugin plugin;
    private final NamespacedKey key;

    ItemCrystalPortStore(GardaRioPlugin plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "item_crystal_ports");
    }

    boolean compatible(Chunk chunk) {
        String value = chunk.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        // A chunk with no data counts as compatible, so a first write can go ahead.
        return value == null || value.startsWith("1|");
    }

    Map<LapisPort, ItemPortSettings> read(Chunk chunk) {
        String value = chunk.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        if (value == null) return Map.of();
        // Data under another prefix is not parsed here and is left untouched by write.
        if (!value.startsWith("1|")) {
            plugin.getLogger().warning("Unknown item crystal schema in chunk " + chunk.getX() + "," + chunk.getZ());
            return Map.of();
        }

        Map<LapisPort, ItemPortSettings> result = new HashMap<>();
        for (String record : value.substring(2).split(";")) {
            if (record.isEmpty()) continue;
            // NumberFormatException, enum valueOf failures and duplicate materials in Set.of all
            // raise IllegalArgumentException, so one bad record is skipped without losing the
            // others.
            try {
                // The -1 limit keeps trailing empty fields, so a record with a blank last field
                // still counts 8 parts and is rejected by the END check instead.
                String[] parts = record.split(",", -1);
                if (parts.length != 8) throw new IllegalArgumentException();
                BlockPos base = new BlockPos(Integer.parseInt(parts[0]),
                    Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                // The base must lie in this chunk and within the world's build height; e.g. x = 35
                // shifts to chunk 2, so it is accepted only in a chunk whose getX() is 2.
                if (base.x() >> 4 != chunk.getX() || base.z() >> 4 != chunk.getZ()
                    || base.y() < chunk.getWorld().getMinHeight()
                    || base.y() >= chunk.getWorld().getMaxHeight()) {
                    throw new IllegalArgumentException();
                }
                Set<String> materials = parts[6].equals("-")
                    ? Set.of() : Set.of(parts[6].split("\\+"));
                // A record whose eighth field is not the literal END is rejected.
                if (!parts[7].equals("END")) throw new IllegalArgumentException();
                result.put(
                    new LapisPort(base, BlockDirection.valueOf(parts[3])),
                    new ItemPortSettings(ItemPortMode.valueOf(parts[4]),
                        new ItemMaterialFilter(materials), ItemFillMode.valueOf(parts[5])));
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Skipping invalid item crystal record");
            }
        }
        return Map.copyOf(result);
    }

    void write(Chunk chunk, Map<LapisPort, ItemPortSettings> ports) {
        String current = chunk.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        // Data under an unknown prefix is never overwritten.
        if (current != null && !current.startsWith("1|")) return;
        // An empty map removes the key instead of storing a bare prefix.
        if (ports.isEmpty()) {
            chunk.getPersistentDataContainer().remove(key);
            return;
        }
        // Sorting by x, y, z and facing name makes the same ports always produce the same string,
        // whatever the map's iteration order.
        List<LapisPort> ordered = ports.keySet().stream()
            .sorted(Comparator.comparingInt((LapisPort value) -> value.base().x())
                .thenComparingInt(value -> value.base().y())
                .thenComparingInt(value -> value.base().z())
                .thenComparing(value -> value.facing().name()))
            .toList();
        List<String> records = new ArrayList<>();
        for (LapisPort port : ordered) {
            ItemPortSettings settings = ports.get(port);
            // Material names are sorted as well, for the same stable output.
            String materials = settings.filter().materials().isEmpty()
                ? "-" : String.join("+", settings.filter().materials().stream().sorted().toList());
            records.add(port.base().x() + "," + port.base().y() + "," + port.base().z() + ","
                + port.facing() + "," + settings.mode() + "," + settings.fill() + "," + materials
                + ",END");
        }
        chunk.getPersistentDataContainer().set(key,
            PersistentDataType.STRING, "1|" + String.join(";", records));
    }
}
