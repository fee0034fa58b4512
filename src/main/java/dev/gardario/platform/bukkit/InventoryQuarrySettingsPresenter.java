package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.quarry.QuarryRules;

import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Menu for one quarry: the 27-slot status menu of its live figures, refreshed every 5 ticks while
 * open. It only shows; the boundary follows the redstone dust behind it. stop() must be called to
 * cancel the timer.
 */
final class InventoryQuarrySettingsPresenter {
    private static final String TITLE = MachineConfiguration.Type.QUARRY.label();
    private final InventoryMachineStatusPresenter menu;

    InventoryQuarrySettingsPresenter(GardaRioPlugin plugin, QuarryMachineService machines) {
        menu = new InventoryMachineStatusPresenter(plugin, TITLE, (world, pos) -> {
            QuarryMachineService.Snapshot snapshot = machines.snapshot(world, pos);
            // A null snapshot means the quarry is not active, and the menu does not open or closes.
            return snapshot == null ? null : new InventoryMachineStatusPresenter.View(
                MachineMenuTopBar.lever(TITLE, snapshot.status().toString(), snapshot.owner(),
                    snapshot.control(), snapshot.energy(), QuarryRules.ENERGY_CAPACITY, MachineMenuTopBar.FUEL_HINT),
                Map.of(
                    9, MachineMenuTopBar.tool(snapshot.toolDisplay(),
                        ChatColor.GOLD + "Pickaxe",
                        ChatColor.GRAY + BukkitMachineTools.description(snapshot.toolTier(), snapshot.workTicks()),
                        ChatColor.GRAY + "" + plugin.settings().cost(MachineConfiguration.Type.QUARRY, QuarryRules.ENERGY_PER_BLOCK)
                            + " resonance/block; unsupported blocks stay in place."),
                    10, MachineMenuTopBar.item(Material.COBBLESTONE,
                        ChatColor.GOLD + "Mining Y " + snapshot.y() + ", cell " + snapshot.index(),
                        ChatColor.GRAY + "Mines to bedrock; rechecks new blocks."),
                    17, MachineMenuTopBar.item(Material.REDSTONE,
                        ChatColor.GREEN + "Boundary sides " + snapshot.left() + "/" + snapshot.right()
                            + ", depth " + snapshot.depth(),
                        ChatColor.GRAY + "Dust outside both rear redstone blocks forms",
                        ChatColor.GRAY + "a flat, closed rectangle behind the machine."),
                    18, MachineMenuTopBar.guide(
                        ChatColor.GRAY + "Close the rear redstone loop, then add a pickaxe and fuel to the chest.",
                        ChatColor.GRAY + "Outputs depend on the mined area.")));
        });
    }

    void open(Player player, BlockPos pos) {
        menu.open(player, pos);
    }

    void stop() {
        menu.stop();
    }
}
