package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.lumber.LumberRules;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitTask;

/**
 * Menu for one lumber cutter: a 27-slot view per viewer that updates itself every 5 ticks while
 * open. It only shows; the field follows the redstone dust in the input chest. It registers itself
 * as a listener on creation, and stop() must be called to cancel the timer.
 */
final class InventoryLumberSettingsPresenter implements Listener {
    private static final String TITLE = MachineConfiguration.Type.LUMBER.label();
    private final GardaRioPlugin plugin;
    private final LumberMachineService machines;
    private final BukkitTask refreshTask;

    InventoryLumberSettingsPresenter(GardaRioPlugin plugin, LumberMachineService machines) {
        this.plugin = plugin;
        this.machines = machines;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // 5-tick delay and period means about four refreshes per second of every open menu.
        refreshTask = Bukkit.getScheduler().runTaskTimer(plugin, this::refreshOpenMenus, 5L, 5L);
    }

    void stop() {
        refreshTask.cancel();
    }

    void open(Player player, BlockPos pos) {
        Inventory menu = createMenu(player.getWorld(), pos, player.getUniqueId());
        if (menu == null) {
            player.sendMessage(TITLE + " is not active. Use /arw inspect on its controller.");
            return;
        }
        player.openInventory(menu);
    }

    private Inventory createMenu(World world, BlockPos pos, UUID viewerId) {
        LumberMachineService.Snapshot snapshot = machines.snapshot(world, pos);
        if (snapshot == null) return null;

        MachineMenuTopBar.MenuHolder holder =
            new MachineMenuTopBar.MenuHolder(this, world.getUID(), pos, viewerId);
        Inventory inventory = MachineMenuTopBar.menu(holder, TITLE);
        refresh(holder, snapshot);
        inventory.setItem(18, MachineMenuTopBar.guide(
            ChatColor.GRAY + "Put an axe and fuel in the chest; saplings replant cut trees.",
            ChatColor.GRAY + "Cuts whole trees and replants. Silk Touch keeps hive bees.",
            ChatColor.GRAY + "Drops go in the barrel."));
        return inventory;
    }

    private void refresh(MachineMenuTopBar.MenuHolder holder, LumberMachineService.Snapshot snapshot) {
        Inventory inventory = holder.getInventory();
        MachineMenuTopBar.render(inventory, holder.viewerId, MachineMenuTopBar.lever(TITLE,
            snapshot.status().toString(), snapshot.owner(), snapshot.control(), snapshot.energy(),
            LumberRules.ENERGY_CAPACITY, MachineMenuTopBar.FUEL_HINT),
            plugin.settings().ownership);

        MachineMenuTopBar.setIfChanged(inventory, 9, MachineMenuTopBar.tool(snapshot.toolDisplay(),
            ChatColor.GOLD + "Axe",
            ChatColor.GRAY + BukkitMachineTools.description(snapshot.toolTier(), snapshot.workTicks()),
            ChatColor.GRAY + "6 resonance/log + 1/four leaves, vines or hives."));
        // Radius 3 gives a 7x7 field of tree roots.
        MachineMenuTopBar.setIfChanged(inventory, 17, MachineMenuTopBar.field("Tree roots",
            snapshot.radius() * 2 + 1, snapshot.front(),
            ChatColor.GRAY + "Input chest redstone dust read: " + snapshot.rangeDust(),
            ChatColor.GRAY + "Range: 3 (7x7), up to 17x17."));
    }

    private void refreshOpenMenus() {
        for (Player player : Bukkit.getOnlinePlayers()) refreshOpenMenu(player);
    }

    private void refreshOpenMenu(Player player) {
        MachineMenuTopBar.MenuHolder holder = MachineMenuTopBar.refreshable(player, this);
        if (holder == null) return;
        LumberMachineService.Snapshot snapshot = machines.snapshot(player.getWorld(), holder.anchor);
        // A null snapshot means the lumber cutter is no longer active, so the menu is closed
        // instead of showing stale data.
        if (snapshot == null) player.closeInventory();
        else refresh(holder, snapshot);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        MachineMenuTopBar.click(plugin, event, this);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        MachineMenuTopBar.drag(event, this);
    }
}
