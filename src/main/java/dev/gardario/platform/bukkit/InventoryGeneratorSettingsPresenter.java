package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.generator.GeneratorRules;

import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Menu for one generator: the 27-slot status menu of its live figures, refreshed every 5 ticks
 * while open. It only shows; the generator has no settings. stop() must be called to cancel the
 * timer.
 */
final class InventoryGeneratorSettingsPresenter {
    private static final String TITLE = MachineConfiguration.Type.GENERATOR.label();
    private final InventoryMachineStatusPresenter menu;

    InventoryGeneratorSettingsPresenter(GardaRioPlugin plugin, GeneratorMachineService machines) {
        menu = new InventoryMachineStatusPresenter(plugin, TITLE, (world, pos) -> {
            GeneratorMachineService.Snapshot snapshot = machines.snapshot(world, pos);
            // A null snapshot means the generator is not active, and the menu does not open or
            // closes.
            return snapshot == null ? null : new InventoryMachineStatusPresenter.View(
                MachineMenuTopBar.lever(TITLE, snapshot.status().toString(), snapshot.owner(),
                    snapshot.control(), snapshot.energy(), snapshot.capacity(),
                    "Fuel burns below full; paid surplus waits behind the gauge."),
                Map.of(
                    // 40 is the output allowance per cycle that every taker shares.
                    9, MachineMenuTopBar.progress(Material.REDSTONE,
                        ChatColor.YELLOW + "Recent output: " + snapshot.recentOutput() + "/40",
                        snapshot.recentOutput(), GeneratorRules.MAX_OUTPUT_PER_CYCLE,
                        ChatColor.GRAY + "Output: up to 40 resonance/s."),
                    18, MachineMenuTopBar.guide(
                        ChatColor.GRAY + "Put fuel in its chest and turn the front lever ON.",
                        ChatColor.GRAY + "Energy: stores " + snapshot.capacity() + " resonance.",
                        ChatColor.GRAY + "Every amethyst on a device is a power port.")));
        });
    }

    void open(Player player, BlockPos pos) {
        menu.open(player, pos);
    }

    void stop() {
        menu.stop();
    }
}
