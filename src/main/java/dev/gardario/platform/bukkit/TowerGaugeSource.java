/*
 * Supplies GlassGaugeService with one battery-style reading for each tower location that
 * TowerMachineService reports. It skips a location when its world is missing or its chunk is
 * unloaded, when findFacing finds nothing, or when the snapshot is null. The list is rebuilt on
 * every readings call and returned as an unmodifiable copy.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;

final class TowerGaugeSource implements GlassGaugeService.Source {
    private final TowerMachineService machines;

    TowerGaugeSource(TowerMachineService machines) { this.machines = machines; }

    @Override
    public List<GlassGaugeService.Reading> readings() {
        List<GlassGaugeService.Reading> readings = new ArrayList<>();
        for (TowerMachineService.LocationKey key : machines.locations()) {
            World world = Bukkit.getWorld(key.worldId());
            BlockPos anchor = key.anchor();
            // Shifting right by 4 gives the chunk coordinate, and it floors negative values as
            // well: x = -1 gives chunk -1.
            if (world == null || !world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)) continue;
            if (machines.findFacing(world, anchor).isEmpty()) continue;
            TowerMachineService.Snapshot snapshot = machines.snapshot(world, anchor);
            if (snapshot == null) continue;
            // Energy is capped at 950 so the reported level never exceeds the 950 maximum. The
            // reading is placed one block above the anchor.
            readings.add(new GlassGaugeService.Reading(
                    key.worldId(), anchor, anchor.add(0, 1, 0), "battery",
                    snapshot.rear(), Math.min(snapshot.energy(), 950), 950, 10, 0, .83,
                    Material.PURPLE_STAINED_GLASS, Material.BLACK_STAINED_GLASS));
        }
        return List.copyOf(readings);
    }
}
