/* Stand-in for the Bukkit server: block state snapshots, with container and beehive kinds. */
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Beehive;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Bee;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.Inventory;

public class StubBlockState implements BlockState {
    protected final StubWorld world;
    protected final int x, y, z;
    protected BlockData data;

    StubBlockState(StubWorld world, int x, int y, int z, BlockData data) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.data = data.clone();
    }

    /** The snapshot of a placed block, of the kind its type takes. */
    static BlockState of(StubWorld world, int x, int y, int z, BlockData data) {
        return switch (data.getMaterial()) {
            case CHEST, TRAPPED_CHEST -> new ChestState(world, x, y, z, data);
            case BARREL -> new BarrelState(world, x, y, z, data);
            case FURNACE -> new FurnaceState(world, x, y, z, data);
            case BLAST_FURNACE -> new BlastFurnaceState(world, x, y, z, data);
            case SMOKER -> new SmokerState(world, x, y, z, data);
            // Hoppers, dispensers, droppers and shulker boxes all get the plain container state in
            // this stub. Checks such as instanceof Hopper or instanceof ShulkerBox therefore fail
            // here, whereas Bukkit gives each of these blocks its own state type.
            case HOPPER, DISPENSER, DROPPER, SHULKER_BOX -> new ContainerState(world, x, y, z, data);
            case BEEHIVE, BEE_NEST -> new Hive(world, x, y, z, data, 0);
            default -> new StubBlockState(world, x, y, z, data);
        };
    }

    /** An unplaced beehive state holding bees, as kept by a silk-touched hive item. */
    public static Hive hive(Material type, int bees) { return new Hive(null, 0, 0, 0, type.createBlockData(), bees); }

    public Block getBlock() {
        if (world == null) throw new IllegalStateException("The blockState must be placed to call this method");
        return world.getBlockAt(x, y, z);
    }

    @Override
    public Location getLocation() { return new Location(world, x, y, z); }

    @Override
    public Material getType() { return data.getMaterial(); }

    @Override
    public BlockData getBlockData() { return data.clone(); }

    @Override
    public void setBlockData(BlockData data) { this.data = data.clone(); }

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + x + "," + y + "," + z + "," + data.getAsString() + "}"; }

    /** A block with an inventory; the inventory is the live one of the placed block. */
    public static class ContainerState extends StubBlockState implements Container {
        ContainerState(StubWorld world, int x, int y, int z, BlockData data) { super(world, x, y, z, data); }

        @Override
        public Inventory getInventory() { return world.inventory(x, y, z); }
    }

    public static final class ChestState extends ContainerState implements Chest {
        ChestState(StubWorld world, int x, int y, int z, BlockData data) { super(world, x, y, z, data); }

        /** Both halves of a double chest, the right half first; this block's own otherwise. */
        @Override
        public Inventory getInventory() {
            org.bukkit.block.data.type.Chest chest = (org.bukkit.block.data.type.Chest) data;
            if (chest.getType() == org.bukkit.block.data.type.Chest.Type.SINGLE) return getBlockInventory();
            int[] side = switch (chest.getFacing()) {
                case NORTH -> new int[] {1, 0};
                case EAST -> new int[] {0, 1};
                case SOUTH -> new int[] {-1, 0};
                default -> new int[] {0, -1};
            };
            boolean left = chest.getType() == org.bukkit.block.data.type.Chest.Type.LEFT;
            int ox = x + (left ? side[0] : -side[0]), oz = z + (left ? side[1] : -side[1]);
            if (!world.isChunkLoaded(ox >> 4, oz >> 4) || world.getBlockAt(ox, y, oz).getType() != getType()
                    || !(world.getBlockAt(ox, y, oz).getBlockData() instanceof org.bukkit.block.data.type.Chest other)
                    || other.getType() == chest.getType() || other.getType() == org.bukkit.block.data.type.Chest.Type.SINGLE) {
                return getBlockInventory();
            }
            StubInventory mine = world.inventory(x, y, z), theirs = world.inventory(ox, y, oz);
            // A double chest's inventory here is a plain inventory whose holder is this chest
            // state. In Bukkit it is a DoubleChestInventory whose holder is a DoubleChest.
            return left ? StubInventory.combined(theirs, mine, this) : StubInventory.combined(mine, theirs, this);
        }

        @Override
        public Inventory getBlockInventory() { return world.inventory(x, y, z); }
    }

    public static final class BarrelState extends ContainerState implements Barrel {
        BarrelState(StubWorld world, int x, int y, int z, BlockData data) { super(world, x, y, z, data); }
    }

    /**
     * Furnace states in this stub implement only Container, not Bukkit's Furnace interface, and
     * the subclasses do not implement BlastFurnace or Smoker. Casts to those interfaces fail here,
     * where on Bukkit they would succeed.
     */
    public static class FurnaceState extends ContainerState {
        FurnaceState(StubWorld world, int x, int y, int z, BlockData data) { super(world, x, y, z, data); }

        @Override
        public FurnaceInventory getInventory() { return (FurnaceInventory) world.inventory(x, y, z); }
    }

    public static final class BlastFurnaceState extends FurnaceState {
        BlastFurnaceState(StubWorld world, int x, int y, int z, BlockData data) { super(world, x, y, z, data); }
    }

    public static final class SmokerState extends FurnaceState {
        SmokerState(StubWorld world, int x, int y, int z, BlockData data) { super(world, x, y, z, data); }
    }

    /** A beehive or bee nest; placed ones read and empty the block's bees. */
    public static final class Hive extends StubBlockState implements Beehive {
        private final int bees;

        Hive(StubWorld world, int x, int y, int z, BlockData data, int bees) {
            super(world, x, y, z, data);
            this.bees = world == null ? bees : world.bees(x, y, z);
        }

        @Override
        public int getEntityCount() { return bees; }

        /** Spawns the hive's bees in front of it; they stay inside when that block is not passable. */
        @Override
        public List<Bee> releaseEntities() {
            List<Bee> released = new ArrayList<>();
            if (world == null) throw new IllegalStateException("The blockState must be placed to call this method");
            Block front = getBlock().getRelative(((Directional) world.getBlockAt(x, y, z).getBlockData()).getFacing());
            if (!front.isPassable()) return released;
            for (int i = world.bees(x, y, z); i > 0; i--) {
                released.add(world.spawn(front.getLocation().add(0.5, 0, 0.5), Bee.class));
            }
            world.setBees(x, y, z, 0);
            return released;
        }
    }
}
