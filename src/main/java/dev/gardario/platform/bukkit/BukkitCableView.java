/*
 * Classifies world blocks for the energy cable network by reading a Bukkit World. kindAt maps each
 * position to a CableBlockKind, and crystalFacingAt reports which way an amethyst cluster points.
 * Both methods check the height bounds first, then whether the chunk is loaded, and only then look
 * at the block. The static direction helper turns a Bukkit BlockFace into a BlockDirection and is
 * shared with the item cable view.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockDirection;
import dev.gardario.core.BlockPos;
import dev.gardario.network.CableBlockKind;
import dev.gardario.network.CableView;

import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.AmethystCluster;

final class BukkitCableView implements CableView {
    private final World world;

    BukkitCableView(World world) {
        this.world = world;
    }

    @Override
    public CableBlockKind kindAt(BlockPos position) {
        // Positions outside the world's vertical range count as blocked. The minimum is inclusive
        // and the maximum exclusive, so y equal to getMaxHeight is blocked.
        if (position.y() < world.getMinHeight() || position.y() >= world.getMaxHeight()) {
            return CableBlockKind.BLOCKED;
        }
        // Shifting right by 4 turns block coordinates into chunk coordinates, e.g. x = 37 gives
        // chunk 2 and x = -1 gives chunk -1. Unloaded chunks report UNLOADED instead of being
        // read.
        if (!world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
            return CableBlockKind.UNLOADED;
        }
        Material material = world.getBlockAt(position.x(), position.y(), position.z()).getType();
        if (material == Material.AMETHYST_BLOCK) {
            return CableBlockKind.AMETHYST;
        }
        if (material == Material.AMETHYST_CLUSTER) {
            return CableBlockKind.CRYSTAL;
        }
        // Any other non-air material, such as stone, is BLOCKED.
        return material.isAir() ? CableBlockKind.AIR : CableBlockKind.BLOCKED;
    }

    @Override
    public Optional<BlockDirection> crystalFacingAt(BlockPos position) {
        // These are the same bounds and loaded-chunk guards as kindAt; empty means no facing is
        // known here.
        if (position.y() < world.getMinHeight() || position.y() >= world.getMaxHeight()) {
            return Optional.empty();
        }
        if (!world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
            return Optional.empty();
        }
        // Only AmethystCluster block data carries a facing, so a plain amethyst block yields
        // empty.
        if (world.getBlockAt(position.x(), position.y(), position.z()).getBlockData() instanceof AmethystCluster cluster) {
            return direction(cluster.getFacing());
        }
        return Optional.empty();
    }

    /**
     * Maps the six axis faces; any other BlockFace, such as NORTH_EAST, yields empty.
     */
    static Optional<BlockDirection> direction(BlockFace face) {
        return switch (face) {
            case NORTH -> Optional.of(BlockDirection.NORTH);
            case EAST -> Optional.of(BlockDirection.EAST);
            case SOUTH -> Optional.of(BlockDirection.SOUTH);
            case WEST -> Optional.of(BlockDirection.WEST);
            case UP -> Optional.of(BlockDirection.UP);
            case DOWN -> Optional.of(BlockDirection.DOWN);
            default -> Optional.empty();
        };
    }
}
