/*
 * Provides Glass Gauge readings of the battery charge of formed lumber machines. It skips a
 * machine whose world is missing, whose anchor chunk is not loaded, whose structure no longer
 * forms or that has no snapshot. Each reading clamps the energy to a fixed capacity of 3950 and
 * places the gauge facing opposite the machine's front.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.lumber.LumberStructure;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;

/** Formed lumber machines' battery charge, read-only for Glass Gauges. */
final class LumberGaugeSource implements GlassGaugeService.Source {
  private final LumberMachineService machines;

  LumberGaugeSource(LumberMachineService machines) {
    this.machines = machines;
  }

  @Override
  public List<GlassGaugeService.Reading> readings() {
    var entries = new ArrayList<GlassGaugeService.Reading>();
    for (var location : machines.locations()) {
      World world = Bukkit.getWorld(location.worldId());
      BlockPos anchor = location.anchor();
      // Checking that the chunk is loaded first avoids reading blocks in unloaded chunks when
      // finding the structure.
      if (world == null || !world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)
          || LumberStructure.findFacing(new BukkitBlockView(world), anchor).isEmpty()) {
        continue;
      }
      var snapshot = machines.snapshot(world, anchor);
      if (snapshot == null) {
        continue;
      }
      BlockPos gauge = LumberStructure.gauge(anchor);
      HorizontalFacing facing = snapshot.front().opposite();
      entries.add(new GlassGaugeService.Reading(location.worldId(), anchor, gauge,
          "battery", facing,
          Math.min(snapshot.energy(), 3950),
          3950, 10, 0.0D, 0.86D,
          Material.PURPLE_STAINED_GLASS, Material.BLACK_STAINED_GLASS));
    }
    // Returns an immutable copy, so callers cannot change the list.
    return List.copyOf(entries);
  }
}
