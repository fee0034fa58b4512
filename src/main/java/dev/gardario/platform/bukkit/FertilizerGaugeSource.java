/*
 * For each fertilizer machine whose chunk is loaded and whose structure still has a facing, two
 * readings are built for the same gauge block: stored energy out of a 950 maximum, and bone meal
 * credits out of USES_PER_BONE_MEAL. They differ only in key, values, the sign of one offset and
 * their glass colours.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.fertilizer.FertilizerRules;
import dev.gardario.fertilizer.FertilizerStructure;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;

final class FertilizerGaugeSource implements GlassGaugeService.Source {
    private final FertilizerMachineService machines;

    FertilizerGaugeSource(FertilizerMachineService machines) {
        this.machines = machines;
    }

    @Override
    public List<GlassGaugeService.Reading> readings() {
        List<GlassGaugeService.Reading> readings = new ArrayList<>();
        for (FertilizerMachineService.Location location : machines.locations()) {
            World world = Bukkit.getWorld(location.worldId());
            BlockPos anchor = location.anchor();
            // Block coordinates shift right by 4 to give chunk coordinates, so x = -17 gives chunk
            // -2. Unloaded chunks are skipped instead of being read.
            if (world == null || !world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)) continue;
            if (FertilizerStructure.findFacing(new BukkitBlockView(world), anchor).isEmpty()) continue;
            FertilizerMachineService.Snapshot snapshot = machines.snapshot(world, anchor);
            if (snapshot == null) continue;
            BlockPos gauge = FertilizerStructure.gauge(anchor);
            HorizontalFacing facing = snapshot.front().opposite();
            // Energy is clamped to 950, so a value above the maximum shows as a full gauge.
            readings.add(new GlassGaugeService.Reading(location.worldId(), anchor, gauge, "battery", facing,
                    Math.min(snapshot.energy(), 950), 950, 10, -0.22D, 0.38D,
                    Material.PURPLE_STAINED_GLASS, Material.BLACK_STAINED_GLASS));
            readings.add(new GlassGaugeService.Reading(location.worldId(), anchor, gauge, "bonemeal", facing,
                    snapshot.credits(), FertilizerRules.USES_PER_BONE_MEAL, 10, 0.22D, 0.38D,
                    Material.LIME_STAINED_GLASS, Material.BLACK_STAINED_GLASS));
        }
        // Returns an immutable copy of the collected readings.
        return List.copyOf(readings);
    }
}
