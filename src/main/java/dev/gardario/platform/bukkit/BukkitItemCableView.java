/*
 * Classifies blocks for the item transport network in the same way as the energy cable view. Lapis
 * blocks act as cable, supported containers as endpoints, and amethyst clusters as crystals. A
 * function supplied by the caller can also place virtual crystals in air, giving a facing where no
 * cluster block exists; the one-argument constructor supplies none.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockDirection;
import dev.gardario.core.BlockPos;
import dev.gardario.items.ItemCableKind;
import dev.gardario.items.ItemCableView;

import java.util.Optional;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.type.AmethystCluster;

final class BukkitItemCableView implements ItemCableView {
    private final World world;
    /**
     * Maps a position to the facing of a virtual crystal there, or empty; it is consulted only for
     * air blocks.
     */
    private final Function<BlockPos, Optional<BlockDirection>> virtual;

    BukkitItemCableView(World world) {
        this(world, position -> Optional.empty());
    }

    BukkitItemCableView(World world, Function<BlockPos, Optional<BlockDirection>> virtual) {
        this.world = world;
        this.virtual = virtual;
    }

    @Override
    public ItemCableKind kindAt(BlockPos position) {
        // The bounds and chunk checks match the energy cable view: y outside min inclusive to max
        // exclusive is blocked, and an unloaded chunk reports UNLOADED without reading the block.
        if (position.y() < world.getMinHeight() || position.y() >= world.getMaxHeight()) {
            return ItemCableKind.BLOCKED;
        }
        if (!world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
            return ItemCableKind.UNLOADED;
        }
        Material material = world.getBlockAt(position.x(), position.y(), position.z()).getType();
        if (material == Material.LAPIS_BLOCK) {
            return ItemCableKind.LAPIS;
        }
        // This check comes after lapis but before the crystal and air checks, so any supported
        // material other than lapis is a container.
        if (ItemSystemInventories.supported(material)) {
            return ItemCableKind.CONTAINER;
        }
        if (material == Material.AMETHYST_CLUSTER) {
            return ItemCableKind.CRYSTAL;
        }
        // Air positions can hold a virtual crystal supplied by the caller.
        if (material.isAir() && virtual.apply(position).isPresent()) {
            return ItemCableKind.CRYSTAL;
        }
        return material.isAir() ? ItemCableKind.AIR : ItemCableKind.BLOCKED;
    }

    @Override
    public Optional<BlockDirection> crystalFacingAt(BlockPos position) {
        if (position.y() < world.getMinHeight() || position.y() >= world.getMaxHeight()) return Optional.empty();
        if (!world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) return Optional.empty();
        var data = world.getBlockAt(position.x(), position.y(), position.z()).getBlockData();
        // Real clusters take priority, and their facing goes through the shared BlockFace mapping.
        if (data instanceof AmethystCluster cluster) return BukkitCableView.direction(cluster.getFacing());
        // Air falls back to the virtual lookup, as kindAt does, so any position reported as a
        // virtual CRYSTAL also has a facing.
        return data.getMaterial().isAir() ? virtual.apply(position) : Optional.empty();
    }
}
