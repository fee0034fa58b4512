/*
 * An immutable whitelist of at most nine item type names, where an empty set allows every type.
 */
package dev.gardario.items;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public record ItemMaterialFilter(Set<String> materials) {
    public static final int MAX_MATERIALS = 9;
    public static final ItemMaterialFilter ALL = new ItemMaterialFilter(Set.of());

    public ItemMaterialFilter {
        Objects.requireNonNull(materials);
        // Set.copyOf throws NullPointerException on null elements and returns an unmodifiable
        // copy, so later changes to the caller's set do not reach the filter.
        Set<String> copy = Set.copyOf(materials);
        if (copy.size() > MAX_MATERIALS) {
            throw new IllegalArgumentException("Too many item types");
        }
        for (String material : copy) {
            // Names must be 1 to 64 uppercase letters, digits or underscores: for example,
            // "IRON_INGOT" passes and "iron" throws.
            if (material == null || !material.matches("[A-Z0-9_]{1,64}")) {
                throw new IllegalArgumentException("Invalid item type: " + material);
            }
        }
        materials = copy;
    }

    public boolean allows(String material) {
        return materials.isEmpty() || materials.contains(material);
    }

    /**
     * add and remove rebuild through the constructor, so the checks run again. Adding a tenth type
     * throws, and removing the last type leaves an empty set that allows everything.
     */
    public ItemMaterialFilter add(String material) {
        Set<String> copy = new HashSet<>(materials);
        copy.add(material);
        return new ItemMaterialFilter(copy);
    }

    public ItemMaterialFilter remove(String material) {
        Set<String> copy = new HashSet<>(materials);
        copy.remove(material);
        return new ItemMaterialFilter(copy);
    }
}
