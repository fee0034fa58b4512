/*
 * Stores furnace lapis port settings per chunk as one string in the chunk's persistent data, under
 * the furnace_item_ports key. The format is "1|" followed by ';'-separated tokens, each with eight
 * comma fields: x, y, z, facing, flow, mode, fill and materials. Materials are '+'-joined, or
 * written as '-' when there are none. read parses the tokens and merges each port's flows onto the
 * default settings, while write serialises every configured port in a fixed order. Both leave any
 * string with a different prefix unchanged, and compatible lets callers check for that case
 * beforehand.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockDirection;
import dev.gardario.core.BlockPos;
import dev.gardario.items.FurnacePortSettings;
import dev.gardario.items.ItemFillMode;
import dev.gardario.items.ItemFlow;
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

final class FurnaceItemPortStore {
    private final NamespacedKey key;
    private final GardaRioPlugin plugin;

    FurnaceItemPortStore(GardaRioPlugin plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "furnace_item_ports");
    }

    boolean compatible(Chunk chunk) {
        String raw = chunk.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        // True when no data exists yet or the data has the "1|" prefix this code understands.
        return raw == null || raw.startsWith("1|");
    }

    Map<LapisPort, FurnacePortSettings> read(Chunk chunk) {
        String raw = chunk.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        if (raw == null) return Map.of();
        if (!raw.startsWith("1|")) {
            plugin.getLogger().warning("Unknown furnace item port schema; leaving it untouched");
            return Map.of();
        }
        Map<LapisPort, FurnacePortSettings> result = new HashMap<>();
        // substring(2) strips the "1|" prefix, and empty tokens from stray separators are skipped.
        for (String token : raw.substring(2).split(";")) {
            if (token.isEmpty()) continue;
            try {
                // The -1 limit keeps trailing empty fields, so the field count check sees every
                // comma.
                String[] parts = token.split(",", -1);
                if (parts.length != 8) throw new IllegalArgumentException();
                BlockPos base = new BlockPos(Integer.parseInt(parts[0]),
                    Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                // A token whose base lies outside this chunk or outside the world's height range
                // is rejected.
                if (base.x() >> 4 != chunk.getX() || base.z() >> 4 != chunk.getZ()
                    || base.y() < chunk.getWorld().getMinHeight()
                    || base.y() >= chunk.getWorld().getMaxHeight()) {
                    throw new IllegalArgumentException();
                }
                LapisPort port = new LapisPort(base, BlockDirection.valueOf(parts[3]));
                ItemFlow flow = ItemFlow.valueOf(parts[4]);
                ItemPortSettings settings = new ItemPortSettings(ItemPortMode.valueOf(parts[5]),
                    new ItemMaterialFilter(parts[7].equals("-") ? Set.of() : Set.of(parts[7].split("\\+"))),
                    ItemFillMode.valueOf(parts[6]));
                // A port appears in up to three tokens, one per flow. Each token layers its flow
                // onto the settings gathered so far, starting from DEFAULT.
                result.put(port, result.getOrDefault(port, FurnacePortSettings.DEFAULT)
                    .withFlow(flow, settings));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Skipping invalid furnace item flow");
            }
        }
        return Map.copyOf(result);
    }

    void write(Chunk chunk, Map<LapisPort, FurnacePortSettings> configured) {
        String raw = chunk.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        // Leave data this build cannot interpret untouched.
        if (raw != null && !raw.startsWith("1|")) return;
        // An empty configuration deletes the key instead of writing a bare prefix.
        if (configured.isEmpty()) { chunk.getPersistentDataContainer().remove(key); return; }
        List<String> tokens = new ArrayList<>();
        // Ports are sorted by base position and then facing name, and materials are sorted too, so
        // the same configuration always produces the same string.
        configured.keySet().stream()
            .sorted(Comparator.comparing(LapisPort::base, ItemCableService.POSITION_ORDER)
                .thenComparing(port -> port.facing().name()))
            .forEach(port -> {
                // Each port writes three tokens, one per flow. A port based at (17, 64, -3) yields
                // tokens beginning "17,64,-3," followed by its facing and that flow.
                for (ItemFlow flow : List.of(ItemFlow.INPUT, ItemFlow.OUTPUT,
                    ItemFlow.FUEL)) {
                    ItemPortSettings settings = configured.get(port).flow(flow);
                    String materials = settings.filter().materials().isEmpty()
                        ? "-" : String.join("+", settings.filter().materials().stream().sorted().toList());
                    tokens.add(port.base().x() + "," + port.base().y() + ","
                        + port.base().z() + "," + port.facing() + "," + flow + ","
                        + settings.mode() + "," + settings.fill() + "," + materials);
                }
            });
        chunk.getPersistentDataContainer().set(key, PersistentDataType.STRING,
            "1|" + String.join(";", tokens));
    }
}
