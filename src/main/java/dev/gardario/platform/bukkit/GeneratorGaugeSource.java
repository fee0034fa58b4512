/*
 * For each known generator whose world exists, whose anchor chunk is loaded and whose structure
 * still matches, this builds two readings for the same gauge block. One shows stored energy capped
 * at 950 against a maximum of 950; the other shows recent output against the rule's per-cycle
 * maximum. The two differ in label, value, maximum, an offset of opposite sign and glass colours.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.generator.GeneratorRules;
import dev.gardario.generator.GeneratorStructure;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;

/** Feeds generator stored energy and recent output to the glass gauges. */
final class GeneratorGaugeSource implements GlassGaugeService.Source {
    private final GeneratorMachineService generators;

    GeneratorGaugeSource(GeneratorMachineService generators) { this.generators = generators; }

    @Override public List<GlassGaugeService.Reading> readings() {
        List<GlassGaugeService.Reading> result = new ArrayList<>();
        for (GeneratorMachineService.Location location : generators.locations()) {
            World world = Bukkit.getWorld(location.worldId());
            BlockPos anchor = location.anchor();
            // A generator is skipped when findFacing finds no valid orientation at the anchor, or
            // when no snapshot is available.
            if (world == null || !world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)
                || GeneratorStructure.findFacing(new BukkitBlockView(world), anchor).isEmpty()) continue;
            GeneratorMachineService.Snapshot snapshot = generators.snapshot(world, anchor);
            if (snapshot == null) continue;
            BlockPos gauge = GeneratorStructure.gauge(anchor);
            result.add(new GlassGaugeService.Reading(location.worldId(), anchor, gauge, "battery",
                snapshot.rear(), Math.min(snapshot.energy(), 950),
                950, 10, -0.22, 0.38,
                Material.PURPLE_STAINED_GLASS, Material.BLACK_STAINED_GLASS));
            result.add(new GlassGaugeService.Reading(location.worldId(), anchor, gauge, "output",
                snapshot.rear(), snapshot.recentOutput(), GeneratorRules.MAX_OUTPUT_PER_CYCLE, 10,
                0.22, 0.38, Material.MAGENTA_STAINED_GLASS, Material.BLACK_STAINED_GLASS));
        }
        // The caller receives an unmodifiable copy of the readings.
        return List.copyOf(result);
    }
}
