/*
 * Plays an electric spark effect at each horizontal lightning rod in a set of positions and
 * returns how many sparked. Positions in unloaded chunks, positions no longer holding a rod, and
 * rods pointing up or down are skipped.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;

import java.util.Set;

import org.bukkit.Axis;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.LightningRod;

final class TowerRodEffects {

    private static final int VIEW_RADIUS = 48;

    private TowerRodEffects() {
    }

    static int flash(World world, Set<BlockPos> rodPositions) {
        int flashed = 0;
        for(BlockPos pos : rodPositions) {
            if(!world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4)) continue;
            org.bukkit.block.Block block = world.getBlockAt(pos.x(), pos.y(), pos.z());
            if(!(block.getBlockData() instanceof LightningRod rod)) continue;
            BlockFace facing = rod.getFacing();
            if(facing.getModY() != 0) continue;
            // An east or west facing has a nonzero X step and gets the X axis; north or south gets
            // Z.
            Axis axis = facing.getModX() != 0 ? Axis.X : Axis.Z;
            world.playEffect(new Location(world, pos.x(), pos.y(), pos.z()), Effect.ELECTRIC_SPARK, axis, VIEW_RADIUS);
            flashed++;
        }
        return flashed;
    }
}
