package dev.gardario.platform.bukkit;

import dev.gardario.battery.BatteryRules;
import dev.gardario.core.BlockPos;

import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Menu for one battery: the 27-slot status menu of its live figures, refreshed every 5 ticks while
 * open. It only shows; the battery has no settings. stop() must be called to cancel the timer.
 */
final class InventoryBatterySettingsPresenter {
    private static final String TITLE = MachineConfiguration.Type.BATTERY.label();
    private final InventoryMachineStatusPresenter menu;

    InventoryBatterySettingsPresenter(GardaRioPlugin plugin, BatteryMachineService machines) {
        menu = new InventoryMachineStatusPresenter(plugin, TITLE, (world, pos) -> {
            BatteryMachineService.Snapshot snapshot = machines.snapshot(world, pos);
            // A null snapshot means the battery is not active, and the menu does not open or
            // closes.
            return snapshot == null ? null : new InventoryMachineStatusPresenter.View(
                MachineMenuTopBar.lever(TITLE, snapshot.status().toString(), snapshot.owner(),
                    snapshot.control(), snapshot.energy(), snapshot.capacity(),
                    "Cable power, or fuel in a chest or barrel touching it."),
                Map.of(
                    // Both counters reset every cycle; 160 is the limit in each direction.
                    9, MachineMenuTopBar.progress(Material.HOPPER,
                        ChatColor.YELLOW + "Recent input: " + snapshot.recentInput() + "/160",
                        snapshot.recentInput(), BatteryRules.MAX_INPUT_PER_CYCLE,
                        ChatColor.GRAY + "Receives up to 160 resonance/s."),
                    10, MachineMenuTopBar.progress(Material.DROPPER,
                        ChatColor.YELLOW + "Recent output: " + snapshot.recentOutput() + "/160",
                        snapshot.recentOutput(), BatteryRules.MAX_OUTPUT_PER_CYCLE,
                        ChatColor.GRAY + "Provides up to 160 resonance/s."),
                    18, MachineMenuTopBar.guide(
                        ChatColor.GRAY + "Connect amethyst cables and turn the front lever ON.",
                        ChatColor.GRAY + "Energy: stores " + snapshot.capacity() + " resonance.",
                        ChatColor.GRAY + "Output: resonance to connected machines. No battery links.")));
        });
    }

    void open(Player player, BlockPos pos) {
        menu.open(player, pos);
    }

    void stop() {
        menu.stop();
    }
}
