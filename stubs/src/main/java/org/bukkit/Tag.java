/* Stand-in for the Bukkit server API: named sets of materials. */
package org.bukkit;

import stubserver.MaterialTag;

public interface Tag<T extends Keyed> extends Keyed {
    /**
     * These tags hold only the listed materials, fewer than Bukkit's.
     */
    Tag<Material> LOGS = new MaterialTag("logs", Material.OAK_LOG, Material.BIRCH_LOG, Material.SPRUCE_LOG,
            Material.MANGROVE_LOG);
    Tag<Material> PLANKS = new MaterialTag("planks", Material.OAK_PLANKS, Material.BIRCH_PLANKS, Material.SPRUCE_PLANKS);
    Tag<Material> LEAVES = new MaterialTag("leaves", Material.OAK_LEAVES, Material.BIRCH_LEAVES, Material.SPRUCE_LEAVES,
            Material.MANGROVE_LEAVES);
    Tag<Material> SHULKER_BOXES = new MaterialTag("shulker_boxes", Material.SHULKER_BOX);

    boolean isTagged(T item);
}
