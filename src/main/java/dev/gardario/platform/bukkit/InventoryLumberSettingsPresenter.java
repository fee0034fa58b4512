package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.lumber.LumberRules;

import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Menu for one lumber cutter: the 27-slot status menu of its live figures, refreshed every 5 ticks
 * while open. It only shows; the field follows the redstone dust in the input chest. stop() must be
 * called to cancel the timer.
 */
final class InventoryLumberSettingsPresenter {
    private static final String TITLE = MachineConfiguration.Type.LUMBER.label();
    private final InventoryMachineStatusPresenter menu;

    InventoryLumberSettingsPresenter(GardaRioPlugin plugin, LumberMachineService machines) {
        menu = new InventoryMachineStatusPresenter(plugin, TITLE, (world, pos) -> {
            LumberMachineService.Snapshot snapshot = machines.snapshot(world, pos);
            // A null snapshot means the lumber cutter is not active, and the menu does not open or
            // closes.
            return snapshot == null ? null : new InventoryMachineStatusPresenter.View(
                MachineMenuTopBar.lever(TITLE, snapshot.status().toString(), snapshot.owner(),
                    snapshot.control(), snapshot.energy(), LumberRules.ENERGY_CAPACITY, MachineMenuTopBar.FUEL_HINT),
                Map.of(
                    9, MachineMenuTopBar.tool(snapshot.toolDisplay(),
                        ChatColor.GOLD + "Axe",
                        ChatColor.GRAY + BukkitMachineTools.description(snapshot.toolTier(), snapshot.workTicks()),
                        ChatColor.GRAY + "6 resonance/log + 1/four leaves, vines or hives."),
                    // Radius 3 gives a 7x7 field of tree roots.
                    17, MachineMenuTopBar.field("Tree roots",
                        snapshot.radius() * 2 + 1, snapshot.front().opposite(),
                        ChatColor.GRAY + "Input chest redstone dust read: " + snapshot.rangeDust(),
                        ChatColor.GRAY + "Range: 3 (7x7), up to 17x17."),
                    18, MachineMenuTopBar.guide(
                        ChatColor.GRAY + "Put an axe and fuel in the chest; saplings replant cut trees.",
                        ChatColor.GRAY + "Cuts whole trees and replants. Silk Touch keeps hive bees.",
                        ChatColor.GRAY + "Drops go in the barrel.")));
        });
    }

    void open(Player player, BlockPos pos) {
        menu.open(player, pos);
    }

    void stop() {
        menu.stop();
    }
}
