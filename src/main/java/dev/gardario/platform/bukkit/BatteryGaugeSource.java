/*
 * Supplies one glass-gauge reading per tracked battery that has a loaded world, a structure that
 * still resolves to a facing, and a runtime snapshot. The reading is filled from the snapshot's
 * energy, capacity and rear facing.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.battery.BatteryStructure;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;

final class BatteryGaugeSource implements GlassGaugeService.Source {
    private final BatteryMachineService batteries;

    BatteryGaugeSource(BatteryMachineService batteries) { this.batteries = batteries; }

    @Override public List<GlassGaugeService.Reading> readings() {
        var readings = new ArrayList<GlassGaugeService.Reading>();
        for (var location : batteries.locations()) {
            var world = Bukkit.getWorld(location.worldId());
            // Skips batteries whose world is gone or whose structure no longer resolves, so no
            // gauge is drawn for a broken battery.
            if (world == null || BatteryStructure.findFacing(new BukkitBlockView(world),
                    location.anchor()).isEmpty()) continue;
            var snapshot = batteries.snapshot(world, location.anchor());
            if (snapshot == null) continue;
            // The gauge interior is placed from the snapshot's rear facing, so the gauge follows
            // the battery's orientation.
            readings.add(new GlassGaugeService.Reading(location.worldId(), location.anchor(),
                    BatteryStructure.gauge(location.anchor()), "storage", snapshot.rear(),
                    snapshot.energy(), snapshot.capacity(), 20, 0.0, 0.86,
                    Material.PURPLE_STAINED_GLASS, Material.BLACK_STAINED_GLASS,
                    BatteryStructure.gaugeInterior(location.anchor(), snapshot.rear())));
        }
        // Returns an unmodifiable copy, so callers cannot change the list.
        return List.copyOf(readings);
    }
}
