package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/** Draws a live link as one thin block display between the centres of its two bases. */
final class CrystalBeam {
    /** Thickness of the beam across the link, in blocks. */
    private static final float WIDTH = 0.125f;

    private CrystalBeam() {}

    static BlockDisplay spawn(World world, BlockPos from, BlockPos to, Material material, NamespacedKey tag) {
        // Links run along one axis, so an unrotated box from centre to centre is the beam.
        Vector3f scale = new Vector3f(
                Math.abs(to.x() - from.x()) + WIDTH,
                Math.abs(to.y() - from.y()) + WIDTH,
                Math.abs(to.z() - from.z()) + WIDTH);
        Vector3f corner = new Vector3f(
                Math.min(from.x(), to.x()) - from.x() + (1 - WIDTH) / 2,
                Math.min(from.y(), to.y()) - from.y() + (1 - WIDTH) / 2,
                Math.min(from.z(), to.z()) - from.z() + (1 - WIDTH) / 2);
        return world.spawn(new Location(world, from.x(), from.y(), from.z()), BlockDisplay.class, beam -> {
            beam.setBlock(material.createBlockData());
            beam.setTransformation(new Transformation(corner, new AxisAngle4f(), scale, new AxisAngle4f()));
            beam.setBrightness(new Display.Brightness(15, 15));
            beam.setShadowRadius(0f);
            // Beams are redrawn from the saved links, so their displays are not saved with the chunk.
            beam.setPersistent(false);
            beam.getPersistentDataContainer().set(tag, PersistentDataType.BYTE, (byte) 1);
        });
    }

    /** True when any block on the straight segment, ends included, lies in the chunk. */
    static boolean crossesChunk(BlockPos from, BlockPos to, Chunk chunk) {
        int steps = Math.max(Math.abs(to.x() - from.x()), Math.abs(to.z() - from.z()));
        for (int step = 0; step <= steps; step++) {
            int x = from.x() + (steps == 0 ? 0 : (to.x() - from.x()) * step / steps);
            int z = from.z() + (steps == 0 ? 0 : (to.z() - from.z()) * step / steps);
            if (x >> 4 == chunk.getX() && z >> 4 == chunk.getZ()) return true;
        }
        return false;
    }
}
