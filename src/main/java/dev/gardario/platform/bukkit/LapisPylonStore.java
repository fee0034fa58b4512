/*
 * Stores crystal port (pylon) state for a chunk as one string in the chunk's persistent data
 * container. read accepts four prefixed formats, keeps positions inside the chunk and skips
 * malformed entries with a warning. write always produces the v4 format in sorted order, removes
 * the key when no pylons remain and leaves unknown formats untouched. Pylon is an immutable record
 * whose with-methods return updated copies that keep its face rules.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockDirection;
import dev.gardario.core.BlockPos;
import dev.gardario.items.ItemMaterialFilter;
import dev.gardario.items.ItemPortMode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;

final class LapisPylonStore {
  /**
   * Each format prefix sets how many comma-separated fields an entry has: 5, 6, 7 or 9.
   */
  private static final String V1_PREFIX = "1|";
  private static final String V2_PREFIX = "2|";
  private static final String V3_PREFIX = "3|";
  private static final String V4_PREFIX = "4|";
  private final GardaRioPlugin plugin;
  /**
   * The key is namespaced to the plugin, so every chunk holds a single index for this store.
   */
  private final NamespacedKey key;

  /**
   * Stored state for one crystal port. Virtual faces must also be saved faces and require a direct support.
   */
  record Pylon(UUID owner, Set<BlockDirection> faces, ItemPortMode mode,
      ItemMaterialFilter filter, boolean direct, Set<BlockDirection> virtualFaces) {
    /**
     * Copies both face sets, which also makes them immutable. The owner may be null, but mode and
     * filter may not.
     */
    Pylon {
      faces = Set.copyOf(faces);
      virtualFaces = Set.copyOf(virtualFaces);
      Objects.requireNonNull(mode);
      Objects.requireNonNull(filter);
      if (!faces.containsAll(virtualFaces) || (!direct && !virtualFaces.isEmpty())) {
        throw new IllegalArgumentException("Virtual crystals require a direct support and a saved face");
      }
    }

    Pylon(UUID owner, Set<BlockDirection> faces) {
      // Shorter constructors default to AUTO, the ALL filter, no direct support and no virtual
      // faces.
      this(owner, faces, ItemPortMode.AUTO, ItemMaterialFilter.ALL);
    }

    Pylon(UUID owner, Set<BlockDirection> faces, ItemPortMode mode) {
      this(owner, faces, mode, ItemMaterialFilter.ALL);
    }

    Pylon(UUID owner, Set<BlockDirection> faces, ItemPortMode mode, ItemMaterialFilter filter) {
      this(owner, faces, mode, filter, false, Set.of());
    }

    Pylon withOwner(UUID uuid) {
      return new Pylon(uuid, faces, mode, filter, direct, virtualFaces);
    }

    Pylon withMode(ItemPortMode next) {
      return new Pylon(owner, faces, next, filter, direct, virtualFaces);
    }

    Pylon withFilter(ItemMaterialFilter next) {
      return new Pylon(owner, faces, mode, next, direct, virtualFaces);
    }

    Pylon withFace(BlockDirection direction) {
      var next = new HashSet<>(faces);
      next.add(direction);
      return new Pylon(owner, next, mode, filter, direct, virtualFaces);
    }

    /**
     * Also adds the face to faces and turns on direct support, so the new record passes the
     * constructor's check.
     */
    Pylon withVirtualFace(BlockDirection direction) {
      var next = new HashSet<>(faces);
      next.add(direction);
      var virtual = new HashSet<>(virtualFaces);
      virtual.add(direction);
      return new Pylon(owner, next, mode, filter, true, virtual);
    }

    /**
     * Removes the face from both sets, so virtual faces remain a subset of faces; direct support
     * is left as it was.
     */
    Pylon withoutFace(BlockDirection direction) {
      var next = new HashSet<>(faces);
      next.remove(direction);
      var virtual = new HashSet<>(virtualFaces);
      virtual.remove(direction);
      return new Pylon(owner, next, mode, filter, direct, virtual);
    }
  }

  LapisPylonStore(GardaRioPlugin plugin) {
    this.plugin = plugin;
    this.key = new NamespacedKey(plugin, "lapis_pylons");
  }

  /** Empty, v1, v2, v3, and v4 chunks are supported. */
  boolean compatible(Chunk chunk) {
    // Null means the chunk has no index yet, which counts as compatible.
    String text = chunk.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    return text == null || text.startsWith(V1_PREFIX) || text.startsWith(V2_PREFIX)
        || text.startsWith(V3_PREFIX) || text.startsWith(V4_PREFIX);
  }

  Map<BlockPos, Pylon> read(Chunk chunk) {
    String text = chunk.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    if (text == null) {
      return Map.of();
    }
    boolean v1 = text.startsWith(V1_PREFIX);
    boolean v2 = text.startsWith(V2_PREFIX);
    boolean v3 = text.startsWith(V3_PREFIX);
    boolean v4 = text.startsWith(V4_PREFIX);
    if (!v1 && !v2 && !v3 && !v4) {
      plugin.getLogger().warning("Unknown lapis pylon index in chunk "
          + chunk.getX() + "," + chunk.getZ());
      return Map.of();
    }
    var result = new HashMap<BlockPos, Pylon>();
    String body = text.substring(v1 ? V1_PREFIX.length()
        : v2 ? V2_PREFIX.length() : v3 ? V3_PREFIX.length() : V4_PREFIX.length());
    // Entries are separated by ';'. Empty pieces, such as one left by a trailing separator, are
    // skipped.
    for (String entry : body.split(";")) {
      if (entry.isEmpty()) {
        continue;
      }
      // The -1 limit keeps trailing empty fields, so "1,2,3,-,-," yields 6 fields and is checked
      // against the count for its format.
      String[] fields = entry.split(",", -1);
      try {
          // v1 has 5 fields, v2 adds mode (6), v3 adds the filter (7) and v4 adds the support kind
          // and virtual faces (9).
          if (fields.length != (v1 ? 5 : v2 ? 6 : v3 ? 7 : 9)) {
          throw new IllegalArgumentException("pylon fields");
        }
        BlockPos position = new BlockPos(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
            Integer.parseInt(fields[2]));
        // Shifting right by 4 gives the chunk coordinate, including for negatives (-1 becomes
        // chunk -1). y must lie in [minHeight, maxHeight).
        if (position.x() >> 4 != chunk.getX() || position.z() >> 4 != chunk.getZ()
            || position.y() < chunk.getWorld().getMinHeight()
            || position.y() >= chunk.getWorld().getMaxHeight()) {
          throw new IllegalArgumentException("pylon outside chunk");
        }
        // "-" stands for no owner, and likewise for an empty face, filter or virtual list.
        UUID owner = fields[3].equals("-") ? null : UUID.fromString(fields[3]);
        var faces = new HashSet<BlockDirection>();
        if (!fields[4].equals("-")) {
          for (String face : fields[4].split("\\+")) {
            faces.add(BlockDirection.valueOf(face));
          }
        }
        // v1 has no mode field, so its pylons read as AUTO.
        ItemPortMode mode = v1 ? ItemPortMode.AUTO : ItemPortMode.valueOf(fields[5]);
        var filter = new HashSet<String>();
        if ((v3 || v4) && !fields[6].equals("-")) {
          for (String material : fields[6].split("\\+")) {
            filter.add(material);
          }
        }
        var virtualFaces = new HashSet<BlockDirection>();
        if ((v4) && !fields[8].equals("-")) {
          for (String face : fields[8].split("\\+")) {
            virtualFaces.add(BlockDirection.valueOf(face));
          }
        }
        // Only v4 records support, so pylons from older formats load with direct false and no
        // virtual faces.
        result.put(position, new Pylon(owner, faces, mode, new ItemMaterialFilter(filter),
            v4 && fields[7].equals("DIRECT"), virtualFaces));
      } catch (IllegalArgumentException error) {
        plugin.getLogger().warning("Skipping invalid lapis pylon '" + entry + "'");
      }
    }
    return Map.copyOf(result);
  }

  /** Writes the index in the v4 format. */
  void write(Chunk chunk, Map<BlockPos, Pylon> pylons) {
    String current = chunk.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    // An index with an unknown prefix is kept as it is rather than replaced.
    if (current != null && !current.startsWith(V1_PREFIX) && !current.startsWith(V2_PREFIX)
        && !current.startsWith(V3_PREFIX) && !current.startsWith(V4_PREFIX)) {
      plugin.getLogger().warning("Cannot overwrite unknown lapis pylon index");
      return;
    }
    if (pylons.isEmpty()) {
      chunk.getPersistentDataContainer().remove(key);
      return;
    }
    List<BlockPos> positions = new ArrayList<>(pylons.keySet());
    // Sorting positions by x, then y, then z, and sorting each name list, makes equal maps always
    // produce the same string.
    positions.sort(Comparator.comparingInt(BlockPos::x).thenComparingInt(BlockPos::y)
        .thenComparingInt(BlockPos::z));
    StringBuilder value = new StringBuilder(V4_PREFIX);
    for (BlockPos position : positions) {
      Pylon pylon = pylons.get(position);
      // Adds a separator before every entry except the first.
      if (value.length() > V4_PREFIX.length()) {
        value.append(';');
      }
      value.append(position.x()).append(',').append(position.y()).append(',')
          .append(position.z()).append(',')
          .append(pylon.owner() == null ? "-" : pylon.owner());
      List<String> faces = pylon.faces().stream().map(Enum::name).sorted().toList();
      value.append(',').append(faces.isEmpty() ? "-" : String.join("+", faces));
      value.append(',').append(pylon.mode().name());
      List<String> filter = pylon.filter().materials().stream().sorted().toList();
      value.append(',').append(filter.isEmpty() ? "-" : String.join("+", filter));
      // The support kind is written as DIRECT or LAPIS; read treats anything but DIRECT as not
      // direct.
      value.append(',').append(pylon.direct() ? "DIRECT" : "LAPIS");
      value.append(',')
          .append(pylon.virtualFaces().isEmpty() ? "-" : String.join("+",
              pylon.virtualFaces().stream().map(Enum::name).sorted().toList()));
    }
    chunk.getPersistentDataContainer().set(key, PersistentDataType.STRING, value.toString());
  }
}
