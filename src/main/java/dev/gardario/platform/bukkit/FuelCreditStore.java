/*
 * Keeps one integer fuel credit per machine name and anchor block in the persistent data of the
 * anchor's chunk, as a string "1|" followed by the number. Each operation needs that chunk loaded
 * and throws otherwise. Values with another prefix are never overwritten or removed, and a credit
 * of zero is stored by removing the key.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Stores per-machine fuel credit in the persistent data of the anchor's chunk.
 */
final class FuelCreditStore {
  private final GardaRioPlugin plugin;

  FuelCreditStore(GardaRioPlugin plugin) {
    this.plugin = plugin;
  }

  /**
   * A missing key reads as 0; "1|250" reads as 250; an unknown prefix, a non-number or a value
   * outside 0 to 1,000,000 throws IllegalStateException.
   */
  int read(World world, BlockPos anchor, String machine) {
    PersistentDataContainer chunk = container(world, anchor);
    String value = chunk.get(key(anchor, machine), PersistentDataType.STRING);
    if (value == null) return 0;
    if (!value.startsWith("1|"))
      throw new IllegalStateException("Unknown fuel credit version");
    try {
      int credit = Integer.parseInt(value.substring(2));
      // Throwing NumberFormatException routes out-of-range values through the same
      // malformed-credit error.
      if (credit < 0 || credit > 1_000_000) throw new NumberFormatException();
      return credit;
    } catch (NumberFormatException exception) {
      throw new IllegalStateException("Malformed fuel credit", exception);
    }
  }

  void write(World world, BlockPos anchor, String machine, int credit) {
    if (credit < 0 || credit > 1_000_000)
      throw new IllegalArgumentException("invalid fuel credit");
    PersistentDataContainer chunk = container(world, anchor);
    NamespacedKey key = key(anchor, machine);
    String old = chunk.get(key, PersistentDataType.STRING);
    // Refuses to replace a value written in another format.
    if (old != null && !old.startsWith("1|"))
      throw new IllegalStateException("Cannot overwrite unknown fuel credit version");
    // Removing the key for zero keeps the chunk data small, and read still returns 0 for a missing
    // key.
    if (credit == 0) chunk.remove(key);
    else chunk.set(key, PersistentDataType.STRING, "1|" + credit);
  }

  void remove(World world, BlockPos anchor, String machine) {
    PersistentDataContainer chunk = container(world, anchor);
    NamespacedKey key = key(anchor, machine);
    String old = chunk.get(key, PersistentDataType.STRING);
    // Entries with an unknown prefix are left in place without error.
    if (old == null || old.startsWith("1|")) chunk.remove(key);
  }

  private PersistentDataContainer container(World world, BlockPos anchor) {
    int chunkX = anchor.x() >> 4;
    int chunkZ = anchor.z() >> 4;
    if (!world.isChunkLoaded(chunkX, chunkZ))
      throw new IllegalStateException("Fuel credit anchor chunk is unloaded");
    return world.getChunkAt(chunkX, chunkZ).getPersistentDataContainer();
  }

  private NamespacedKey key(BlockPos anchor, String machine) {
    // The key is unique per machine name and block position, so several machines can share one
    // chunk.
    return new NamespacedKey(plugin, "fuel_credit_" + machine + "_"
        + anchor.x() + "_" + anchor.y() + "_" + anchor.z());
  }
}
