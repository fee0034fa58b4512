/* Stand-in for the Bukkit server: a block position of a world; reads load its chunk. */
package stubserver;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public final class StubBlock implements Block {
    private final StubWorld world;
    private final int x, y, z;

    StubBlock(StubWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public World getWorld() { return world; }

    @Override
    public int getX() { return x; }

    @Override
    public int getY() { return y; }

    @Override
    public int getZ() { return z; }

    @Override
    public Location getLocation() { return new Location(world, x, y, z); }

    @Override
    public Material getType() { return world.data(x, y, z).getMaterial(); }

    @Override
    public BlockData getBlockData() { return world.data(x, y, z).clone(); }

    @Override
    public void setType(Material type, boolean applyPhysics) { world.put(x, y, z, type.createBlockData(), applyPhysics); }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) { world.put(x, y, z, data, applyPhysics); }

    @Override
    public Block getRelative(BlockFace face) { return getRelative(face, 1); }

    public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) { return world.getBlockAt(x + modX, y + modY, z + modZ); }

    @Override
    public BlockState getState() { return StubBlockState.of(world, x, y, z, world.data(x, y, z)); }

    @Override
    public Collection<ItemStack> getDrops(ItemStack tool) {
        BlockData data = world.data(x, y, z);
        Material type = data.getMaterial();
        int bees = type == Material.BEEHIVE || type == Material.BEE_NEST ? world.bees(x, y, z) : 0;
        return StubRules.drops(data, tool, world.random, bees);
    }

    @Override
    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }

    @Override
    public boolean isPassable() { return StubRules.passable(getType()); }

    @Override
    public boolean isPreferredTool(ItemStack tool) { return StubRules.preferredTool(world.data(x, y, z), tool); }

    @Override
    public boolean isBlockIndirectlyPowered() {
        world.data(x, y, z);
        return world.powered(x, y, z);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StubBlock block && block.world == world && block.x == x && block.y == y && block.z == z;
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x + world.hashCode(); }

    @Override
    public String toString() {
        return "StubBlock{world=" + world.getName() + ",x=" + x + ",y=" + y + ",z=" + z + ",type=" + (world.peek(x, y, z) == null ? "unloaded" : world.peek(x, y, z).getMaterial()) + "}";
    }
}
