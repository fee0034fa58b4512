/*
 * Classifies the block at a position into the BlockKind categories the structure code matches on,
 * reporting UNLOADED instead of loading any chunk, including neighbour chunks it must inspect.
 * Some kinds depend on orientation or on a supporting block: lightning rods need a horizontal
 * facing with copper behind them, levers must hang on a wall of an amethyst block, amethyst
 * clusters must face up, and pistons must face up and be retracted. All other materials fall
 * through a fixed table, and anything unlisted is OTHER.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockKind;
import dev.gardario.core.BlockPos;
import dev.gardario.core.BlockView;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.FaceAttachable;
import org.bukkit.block.data.type.AmethystCluster;
import org.bukkit.block.data.type.LightningRod;
import org.bukkit.block.data.type.Piston;
import org.bukkit.block.data.type.Switch;

public final class BukkitBlockView implements BlockView {
    private final World world; public BukkitBlockView(World world) { this.world = world; }
    @Override public BlockKind kindAt(BlockPos position) {
        if (!world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) return BlockKind.UNLOADED;
        Block block = world.getBlockAt(position.x(), position.y(), position.z()); Material material = block.getType();
        if (material.name().endsWith("LIGHTNING_ROD") && block.getBlockData() instanceof LightningRod data) {
            BlockFace face = data.getFacing(); if (face == BlockFace.UP || face == BlockFace.DOWN) return BlockKind.OTHER;
            // The block behind is one step against the rod's facing; a rod at x = 10 facing east
            // checks x = 9.
            BlockPos behind = position.add(-face.getModX(), 0, -face.getModZ()); if (!world.isChunkLoaded(behind.x() >> 4, behind.z() >> 4)) return BlockKind.UNLOADED;
            return isCopper(world.getBlockAt(behind.x(), behind.y(), behind.z()).getType()) ? BlockKind.LIGHTNING_ROD : BlockKind.OTHER;
        }
        if (material == Material.LEVER) {
            if (!(block.getBlockData() instanceof Switch data) || data.getAttachedFace() != FaceAttachable.AttachedFace.WALL) return BlockKind.OTHER;
            // The supporting block lies opposite the lever's facing; its chunk may differ from the
            // lever's chunk, so it is checked separately.
            Block support = block.getRelative(data.getFacing().getOppositeFace()); if (!world.isChunkLoaded(support.getX() >> 4, support.getZ() >> 4)) return BlockKind.UNLOADED;
            return support.getType() == Material.AMETHYST_BLOCK ? BlockKind.LEVER : BlockKind.OTHER;
        }
        return switch (material) {
            case AMETHYST_BLOCK -> BlockKind.AMETHYST;
            case AMETHYST_CLUSTER -> block.getBlockData() instanceof AmethystCluster cluster && cluster.getFacing() == BlockFace.UP ? BlockKind.UP_AMETHYST_CLUSTER : BlockKind.OTHER;
            case CHEST -> BlockKind.CHEST; case BARREL -> BlockKind.BARREL; case GLASS -> BlockKind.GLASS; case MAGMA_BLOCK -> BlockKind.MAGMA;
            case COMPOSTER -> BlockKind.COMPOSTER; case CAULDRON, WATER_CAULDRON, LAVA_CAULDRON, POWDER_SNOW_CAULDRON -> BlockKind.CAULDRON;
            case PISTON -> block.getBlockData() instanceof Piston data && data.getFacing() == BlockFace.UP && !data.isExtended() ? BlockKind.UP_PISTON : BlockKind.OTHER;
            case OAK_LOG -> BlockKind.OAK_LOG; case STONECUTTER -> BlockKind.STONECUTTER; case BLAST_FURNACE -> BlockKind.BLAST_FURNACE;
            case DIAMOND_BLOCK -> BlockKind.DIAMOND_BLOCK; case REDSTONE_BLOCK -> BlockKind.REDSTONE_BLOCK; case REDSTONE_WIRE -> BlockKind.REDSTONE_WIRE;
            // Every weathering stage, waxed or not, counts as the same copper block kind.
            case IRON_BLOCK -> BlockKind.IRON_BLOCK; case COPPER_BLOCK, EXPOSED_COPPER, WEATHERED_COPPER, OXIDIZED_COPPER,
                    WAXED_COPPER_BLOCK, WAXED_EXPOSED_COPPER, WAXED_WEATHERED_COPPER, WAXED_OXIDIZED_COPPER -> BlockKind.COPPER_BLOCK;
            case IRON_CHAIN -> BlockKind.CHAIN; default -> BlockKind.OTHER;
        };
    }
    /**
     * Uses the same eight copper materials as the table above; it tests the block behind a
     * lightning rod.
     */
    private static boolean isCopper(Material material) { return switch (material) { case COPPER_BLOCK, EXPOSED_COPPER, WEATHERED_COPPER, OXIDIZED_COPPER,
            WAXED_COPPER_BLOCK, WAXED_EXPOSED_COPPER, WAXED_WEATHERED_COPPER, WAXED_OXIDIZED_COPPER -> true; default -> false; }; }
}
