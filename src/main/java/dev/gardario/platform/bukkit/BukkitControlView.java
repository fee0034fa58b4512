/*
 * Reads a wall-mounted lever at a position and reports ON or OFF, but only when the lever faces
 * the direction the caller expects. An unloaded chunk, a block that is not a lever, a lever on a
 * floor or ceiling, or a wrong facing all give UNAVAILABLE.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.ControlState;
import dev.gardario.core.ControlView;
import dev.gardario.core.HorizontalFacing;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.FaceAttachable;
import org.bukkit.block.data.type.Switch;

public final class BukkitControlView implements ControlView {
    private final World world;

    public BukkitControlView(World world) {
        this.world = world;
    }

    @Override
    public ControlState stateAt(BlockPos position, HorizontalFacing expectedFacing) {
        if (!world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) return ControlState.UNAVAILABLE;
        var block = world.getBlockAt(position.x(), position.y(), position.z());
        // The attached-face check rejects floor and ceiling levers, so only wall levers are
        // compared by facing.
        if (block.getType() != Material.LEVER || !(block.getBlockData() instanceof Switch lever)
                || lever.getAttachedFace() != FaceAttachable.AttachedFace.WALL) {
            return ControlState.UNAVAILABLE;
        }
        BlockFace expected = switch (expectedFacing) {
            case NORTH -> BlockFace.NORTH;
            case EAST -> BlockFace.EAST;
            case SOUTH -> BlockFace.SOUTH;
            case WEST -> BlockFace.WEST;
        };
        // The powered flag is read only when the facing matches. For example, a lever expected to
        // face EAST that faces NORTH is UNAVAILABLE even when powered.
        return lever.getFacing() == expected
                ? lever.isPowered() ? ControlState.ON : ControlState.OFF
                : ControlState.UNAVAILABLE;
    }
}
