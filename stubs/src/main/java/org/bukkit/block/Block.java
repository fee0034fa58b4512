/* Stand-in for the Bukkit server API: one block position of a world. */
package org.bukkit.block;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/**
 * One world position, read and changed through its material, block data, snapshot state,
 * neighbours, drops and power.
 */
public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    BlockData getBlockData();

    void setType(Material type, boolean applyPhysics);

    void setBlockData(BlockData data, boolean applyPhysics);

    Block getRelative(BlockFace face);

    Block getRelative(int modX, int modY, int modZ);

    BlockState getState();

    Collection<ItemStack> getDrops(ItemStack tool);

    boolean isLiquid();

    boolean isPassable();

    boolean isPreferredTool(ItemStack tool);

    boolean isBlockIndirectlyPowered();
}
