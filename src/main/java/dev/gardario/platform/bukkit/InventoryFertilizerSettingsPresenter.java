package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.fertilizer.FertilizerRules;

import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Menu for one fertilizer: the 27-slot status menu of its live figures, refreshed every 5 ticks
 * while open. It only shows; the fertilizer has no settings. stop() must be called to cancel the
 * timer.
 */
final class InventoryFertilizerSettingsPresenter {
    private static final String TITLE = MachineConfiguration.Type.FERTILIZER.label();
    private final InventoryMachineStatusPresenter menu;

    InventoryFertilizerSettingsPresenter(GardaRioPlugin plugin, FertilizerMachineService machines) {
        menu = new InventoryMachineStatusPresenter(plugin, TITLE, (world, pos) -> {
            FertilizerMachineService.Snapshot snapshot = machines.snapshot(world, pos);
            // A null snapshot means the fertilizer is not active, and the menu does not open or
            // closes.
            return snapshot == null ? null : new InventoryMachineStatusPresenter.View(
                MachineMenuTopBar.lever(TITLE, snapshot.status().toString(), snapshot.owner(),
                    snapshot.control(), snapshot.energy(), FertilizerRules.ENERGY_CAPACITY, MachineMenuTopBar.FUEL_HINT),
                Map.of(
                    // One bone meal gives 10 uses, so 10 is a full bar.
                    9, MachineMenuTopBar.progress(Material.BONE_MEAL,
                        ChatColor.YELLOW + "Bone meal uses left: " + snapshot.credits() + "/10",
                        snapshot.credits(), FertilizerRules.USES_PER_BONE_MEAL,
                        ChatColor.GRAY + "Output: 10 growth uses per bone meal."),
                    17, MachineMenuTopBar.field("Field", 7, snapshot.front(),
                        ChatColor.GRAY + "One growth stage every half second."),
                    18, MachineMenuTopBar.guide(
                        ChatColor.GRAY + "Put bone meal and fuel in the chest, then turn the lever ON.",
                        ChatColor.GRAY + "Energy: " + plugin.settings().cost(MachineConfiguration.Type.FERTILIZER, FertilizerRules.ENERGY_PER_USE)
                            + " resonance/use.",
                        ChatColor.GRAY + "Grows the field. Pair with a farmer.")));
        });
    }

    void open(Player player, BlockPos pos) {
        menu.open(player, pos);
    }

    void stop() {
        menu.stop();
    }
}
