package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.incubator.IncubatorRules;

import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Menu for one crystal incubator: the 27-slot status menu of its live figures, refreshed every 5
 * ticks while open. It only shows; the incubator has no settings. stop() must be called to cancel
 * the timer.
 */
final class InventoryIncubatorSettingsPresenter {
    private static final String TITLE = MachineConfiguration.Type.INCUBATOR.label();
    private final InventoryMachineStatusPresenter menu;

    InventoryIncubatorSettingsPresenter(GardaRioPlugin plugin, IncubatorMachineService machines) {
        menu = new InventoryMachineStatusPresenter(plugin, TITLE, (world, pos) -> {
            IncubatorMachineService.Snapshot snapshot = machines.snapshot(world, pos);
            // A null snapshot means the crystal incubator is not active, and the menu does not open
            // or closes.
            return snapshot == null ? null : new InventoryMachineStatusPresenter.View(
                MachineMenuTopBar.lever(TITLE, snapshot.status().toString(), snapshot.owner(),
                    snapshot.control(), snapshot.energy(), IncubatorRules.ENERGY_CAPACITY,
                    "Fuel in the input chest, or power at its power port."),
                Map.of(
                    9, MachineMenuTopBar.progress(Material.WATER_BUCKET,
                        ChatColor.AQUA + "Water: " + snapshot.water() + "/1000",
                        snapshot.water(), IncubatorRules.WATER_CAPACITY,
                        ChatColor.GRAY + "Uses 2 water per stage."),
                    // Growth sums the stage of each of the nine cells, 0 to 4, so the maximum is 36.
                    10, MachineMenuTopBar.progress(Material.AMETHYST_CLUSTER,
                        ChatColor.LIGHT_PURPLE + "Growth: " + snapshot.growth() + "/36",
                        snapshot.growth(), 36,
                        ChatColor.GRAY + "Energy: " + plugin.settings().cost(MachineConfiguration.Type.INCUBATOR, IncubatorRules.ENERGY_PER_STAGE)
                            + " resonance/stage."),
                    18, MachineMenuTopBar.guide(
                        ChatColor.GRAY + "3x3 crystal chamber behind controls; keep it clear.",
                        ChatColor.GRAY + "Rear center floor or external pylon is the power port.",
                        ChatColor.GRAY + "Water buckets go in the chest; clusters go to the barrel.")));
        });
    }

    void open(Player player, BlockPos pos) {
        menu.open(player, pos);
    }

    void stop() {
        menu.stop();
    }
}
