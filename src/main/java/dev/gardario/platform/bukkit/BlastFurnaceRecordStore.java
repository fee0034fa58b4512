/*
 * Persists one blast furnace record per anchor in the chunk's persistent data container, as a
 * single pipe-separated string prefixed with the version tag "1|". read, write and remove all
 * refuse to touch a chunk that is not loaded and leave any value with another prefix untouched,
 * and read turns every parse or validation failure into IllegalStateException. The nested Record
 * validates its fields on construction, so an encoded string can only come from a Record that
 * already passed those checks.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.furnace.BlastFurnaceRules;

import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class BlastFurnaceRecordStore {
    private final GardaRioPlugin plugin;
    BlastFurnaceRecordStore(GardaRioPlugin plugin) { this.plugin = plugin; }

    Optional<Record> read(World world, BlockPos anchor) {
        String encoded = data(world, anchor).get(key(anchor), PersistentDataType.STRING); if (encoded == null) return Optional.empty();
        if (!encoded.startsWith("1|")) throw new IllegalStateException("Unknown blast furnace record version");
        // The -1 limit keeps trailing empty fields, so an empty recipe and input still yield six
        // parts: "1", owner, energy, progress, "", "".
        String[] parts = encoded.split("\\|", -1);
        try { if (parts.length != 6) throw new IllegalArgumentException("field count"); return Optional.of(new Record(UUID.fromString(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), parts[4], parts[5])); }
        catch (IllegalArgumentException ex) { throw new IllegalStateException("Malformed blast furnace record", ex); }
    }
    /**
     * Overwriting a value with an unknown prefix is refused so that data of another format is not
     * destroyed.
     */
    void write(World world, BlockPos anchor, Record record) { PersistentDataContainer data = data(world, anchor); String existing = data.get(key(anchor), PersistentDataType.STRING); if (existing != null && !existing.startsWith("1|")) throw new IllegalStateException("Cannot overwrite unknown blast furnace record"); data.set(key(anchor), PersistentDataType.STRING, "1|" + record.owner() + "|" + record.energy() + "|" + record.progress() + "|" + record.recipe() + "|" + record.input()); }
    /**
     * A missing value or one with an unknown prefix is left in place; only current-version data is
     * removed.
     */
    void remove(World world, BlockPos anchor) { PersistentDataContainer data = data(world, anchor); String encoded = data.get(key(anchor), PersistentDataType.STRING); if (encoded == null || encoded.startsWith("1|")) data.remove(key(anchor)); }
    /**
     * Throws rather than loading the chunk; callers check loaded first.
     */
    private PersistentDataContainer data(World world, BlockPos anchor) { if (!world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)) throw new IllegalStateException("Anchor chunk is unloaded"); return world.getChunkAt(anchor.x() >> 4, anchor.z() >> 4).getPersistentDataContainer(); }
    /**
     * The key includes all three coordinates, so several furnaces in one chunk each get their own
     * entry.
     */
    private NamespacedKey key(BlockPos anchor) { return new NamespacedKey(plugin, "blast_furnace_" + anchor.x() + "_" + anchor.y() + "_" + anchor.z()); }

    private static final Pattern FINGERPRINT = Pattern.compile("(?:bukkit-v1:[0-9a-f]{64}|[A-Za-z0-9+/]*={0,2})");

    record Record(UUID owner, int energy, int progress, String recipe, String input) {
        /**
         * The pipe is the field separator, so neither text field may contain it. Energy must lie
         * within 0 and ENERGY_CAPACITY, and progress must be below COOK_TICKS. Recipe and input
         * are either both empty or both set, and progress above 0 requires a recipe. A set recipe
         * must parse as a namespaced key, and its input must match FINGERPRINT.
         */
        Record { if (owner == null || energy < 0 || energy > BlastFurnaceRules.ENERGY_CAPACITY || progress < 0 || progress >= BlastFurnaceRules.COOK_TICKS || recipe == null || input == null || recipe.length() > 256 || input.length() > 131072 || recipe.contains("|") || input.contains("|") || recipe.isEmpty() != input.isEmpty() || progress > 0 && recipe.isEmpty()) throw new IllegalArgumentException("invalid blast furnace record"); if (!recipe.isEmpty() && (NamespacedKey.fromString(recipe) == null || !FINGERPRINT.matcher(input).matches())) throw new IllegalArgumentException("invalid recipe fingerprint"); }
        Record withOwner(UUID next) { return new Record(next, energy, progress, recipe, input); }
        Record reserve(int next) { return new Record(owner, next, progress, recipe, input); }
        /**
         * Clears progress and the recipe pair together, satisfying the both-empty rule, while
         * keeping the stored energy.
         */
        Record reset() { return new Record(owner, energy, 0, "", ""); }
    }
}
