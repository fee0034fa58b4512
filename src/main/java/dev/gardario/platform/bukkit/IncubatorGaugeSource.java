/*
 * Builds the gauge readings for GlassGaugeService from the incubators the machine service knows
 * about. A location is skipped when its world is missing, its anchor chunk is unloaded, its
 * structure no longer matches or it has no snapshot. Each remaining incubator yields a battery
 * reading and a water reading on the same gauge block.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.incubator.IncubatorRules;
import dev.gardario.incubator.IncubatorStructure;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;

final class IncubatorGaugeSource implements GlassGaugeService.Source {
    private final IncubatorMachineService machines;

    IncubatorGaugeSource(IncubatorMachineService machines) {
        this.machines = machines;
    }

    @Override
    public List<GlassGaugeService.Reading> readings() {
        List<GlassGaugeService.Reading> readings = new ArrayList<>();
        for (IncubatorMachineService.Location location : machines.locations()) {
            World world = Bukkit.getWorld(location.worldId());
            BlockPos anchor = location.anchor();
            if (world == null || !world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)) {
                continue;
            }
            if (IncubatorStructure.findFacing(
                new BukkitBlockView(world),
                anchor
            ).isEmpty()) {
                continue;
            }
            IncubatorMachineService.Snapshot snapshot = machines.snapshot(world, anchor);
            if (snapshot == null) {
                continue;
            }
            BlockPos gauge = IncubatorStructure.gauge(anchor);
            // Energy is clamped to the 950 maximum, so an energy of 1200 shows as 950 of 950.
            readings.add(new GlassGaugeService.Reading(
                location.worldId(),
                anchor,
                gauge,
                "battery",
                snapshot.rear(),
                Math.min(snapshot.energy(), 950),
                950,
                10,
                -0.22D,
                0.38D,
                Material.PURPLE_STAINED_GLASS,
                Material.BLACK_STAINED_GLASS
            ));
            // Water is passed unclamped against IncubatorRules.WATER_CAPACITY. This reading
            // differs from the battery one in the sign of the ninth argument and in the fill
            // colour.
            readings.add(new GlassGaugeService.Reading(
                location.worldId(),
                anchor,
                gauge,
                "water",
                snapshot.rear(),
                snapshot.water(),
                IncubatorRules.WATER_CAPACITY,
                10,
                0.22D,
                0.38D,
                Material.LIGHT_BLUE_STAINED_GLASS,
                Material.BLACK_STAINED_GLASS
            ));
        }
        // Returns an unmodifiable copy, so callers cannot change the collected list.
        return List.copyOf(readings);
    }
}
