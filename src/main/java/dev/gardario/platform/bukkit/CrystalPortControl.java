package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;

import org.bukkit.World;

/** Redstone gates crystal ports: a port is on unless its supporting block receives power. */
final class CrystalPortControl {
    private CrystalPortControl() {}

    /** A base in an unloaded chunk is off, and the check never loads it. */
    static boolean enabled(World world, BlockPos base) {
        return world.isChunkLoaded(base.x() >> 4, base.z() >> 4)
                && !world.getBlockAt(base.x(), base.y(), base.z()).isBlockIndirectlyPowered();
    }
}
