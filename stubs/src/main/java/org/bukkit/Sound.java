/* Stand-in for the Bukkit server API: the sounds the plug-in plays. */
package org.bukkit;

public enum Sound {
    BLOCK_AMETHYST_CLUSTER_PLACE, BLOCK_BLASTFURNACE_FIRE_CRACKLE, BLOCK_PISTON_CONTRACT, BLOCK_PISTON_EXTEND,
    ENTITY_GENERIC_EXPLODE, ITEM_BUCKET_FILL, ITEM_BUCKET_FILL_LAVA
}
