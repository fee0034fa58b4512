/* Stand-in for the Bukkit server: a fixed tag of materials. */
package stubserver;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;

public final class MaterialTag implements Tag<Material> {
    private final NamespacedKey key;
    private final Set<Material> values;

    public MaterialTag(String key, Material first, Material... rest) {
        this.key = NamespacedKey.minecraft(key);
        this.values = EnumSet.of(first, rest);
    }

    @Override
    public boolean isTagged(Material item) { return values.contains(item); }

    @Override
    public String toString() { return "Tag[" + key + "]"; }
}
