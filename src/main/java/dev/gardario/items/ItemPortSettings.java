/*
 * Immutable settings of one port: mode, material filter and fill mode. Each with method returns a
 * copy with one field changed.
 */
package dev.gardario.items;

import java.util.Objects;

public record ItemPortSettings(
    ItemPortMode mode,
    ItemMaterialFilter filter,
    ItemFillMode fill
) {
    /**
     * Uses AUTO mode, which FurnacePortSettings validation would reject for every furnace role.
     */
    public static final ItemPortSettings DEFAULT = new ItemPortSettings(
        ItemPortMode.AUTO, ItemMaterialFilter.ALL, ItemFillMode.AUTO);

    public ItemPortSettings {
        Objects.requireNonNull(mode);
        Objects.requireNonNull(filter);
        Objects.requireNonNull(fill);
    }

    public ItemPortSettings withMode(ItemPortMode mode) {
        return new ItemPortSettings(mode, filter, fill);
    }

    public ItemPortSettings withFilter(ItemMaterialFilter filter) {
        return new ItemPortSettings(mode, filter, fill);
    }

    public ItemPortSettings withFill(ItemFillMode fill) {
        return new ItemPortSettings(mode, filter, fill);
    }
}
