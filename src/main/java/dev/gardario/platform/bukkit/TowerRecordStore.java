/*
 * Persists one tower's owner, energy and, for the lightning profile, charge ticks as a versioned
 * string in the persistent data container of the chunk holding the tower's controller. Each entry
 * is keyed by profile id and block position, so profiles sharing a chunk do not collide. A "1|"
 * record carries owner and energy, while "2|" adds charge ticks and is understood only by a
 * LIGHTNING store. A LIGHTNING store writes every save as "2|", so a version 1 entry is upgraded
 * on its next write. Unknown prefixes make read and write throw and make remove leave the entry in
 * place.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.lightning.LightningRules;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class TowerRecordStore {

    private final GardaRioPlugin plugin;
    private final TowerProfile profile;

    TowerRecordStore(GardaRioPlugin plugin, TowerProfile profile) {
        this.plugin = plugin;
        this.profile = profile;
    }

    Optional<Record> read(World world, BlockPos pos) {
        String saved = container(world, pos).get(key(pos), PersistentDataType.STRING);
        if(saved == null) return Optional.empty();
        if(!supported(saved)) throw new IllegalStateException("Unknown tower record version");
        boolean lightning = saved.startsWith("2|");
        // A split limit of -1 keeps trailing empty fields, so "1|uuid|" yields two parts with an
        // empty energy that fails parsing instead of being silently dropped.
        String[] parts = saved.substring(2).split("\\|", -1);
        if(parts.length != (lightning ? 3 : 2)) throw new IllegalStateException("Malformed tower record");
        try {
            // Bad UUID text, NumberFormatException and an out-of-range Record all surface as
            // IllegalArgumentException, which is rewrapped below; version 1 records read back with
            // zero charge.
            return Optional.of(new Record(UUID.fromString(parts[0]), Integer.parseInt(parts[1]),
                lightning ? Integer.parseInt(parts[2]) : 0));
        } catch(IllegalArgumentException e) {
            throw new IllegalStateException("Malformed tower record", e);
        }
    }

    void write(World world, BlockPos pos, Record record) {
        PersistentDataContainer values = container(world, pos);
        String current = values.get(key(pos), PersistentDataType.STRING);
        // Checked before writing so an entry in a format this store cannot read is not overwritten
        // and lost.
        if(current != null && !supported(current)) throw new IllegalStateException("Cannot overwrite unknown tower record version");
        // A non-lightning store writes version 1 and so drops chargeTicks.
        String encoded = profile == TowerProfile.LIGHTNING
            ? "2|" + record.owner() + "|" + record.energy() + "|" + record.chargeTicks()
            : "1|" + record.owner() + "|" + record.energy();
        values.set(key(pos), PersistentDataType.STRING, encoded);
    }

    void remove(World world, BlockPos pos) {
        PersistentDataContainer values = container(world, pos);
        String current = values.get(key(pos), PersistentDataType.STRING);
        if(current == null || supported(current)) values.remove(key(pos));
    }

    private boolean supported(String saved) {
        return saved.startsWith("1|") || (profile == TowerProfile.LIGHTNING && saved.startsWith("2|"));
    }

    private PersistentDataContainer container(World world, BlockPos pos) {
        // Shifting by 4 gives the 16-block chunk coordinate and floors negatives, e.g. x = -1
        // gives chunk -1; the loaded check keeps getChunkAt from loading a chunk just to reach its
        // data.
        if(!world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4)) throw new IllegalStateException("Tower controller chunk is unloaded");
        return world.getChunkAt(pos.x() >> 4, pos.z() >> 4).getPersistentDataContainer();
    }

    private NamespacedKey key(BlockPos pos) {
        return new NamespacedKey(plugin, profile.id + "_" + pos.x() + "_" + pos.y() + "_" + pos.z());
    }

    /**
     * Owner is required, energy stays within 0..1000 and chargeTicks within
     * 0..LightningRules.CHARGE_TICKS; the two-argument form uses zero charge, and each with-method
     * builds a new record, so its value is validated again.
     */
    record Record(UUID owner, int energy, int chargeTicks) {

        Record(UUID owner, int energy) { this(owner, energy, 0); }

        Record {
            if(owner == null || energy < 0 || energy > 1000 || chargeTicks < 0 || chargeTicks > LightningRules.CHARGE_TICKS) {
                throw new IllegalArgumentException("invalid tower record");
            }
        }

        Record withOwner(UUID owner) { return new Record(owner, energy, chargeTicks); }

        Record withEnergy(int energy) { return new Record(owner, energy, chargeTicks); }

        Record withCharge(int chargeTicks) { return new Record(owner, energy, chargeTicks); }
    }
}
