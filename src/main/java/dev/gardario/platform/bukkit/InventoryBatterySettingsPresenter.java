package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitTask;

/**
 * Menu for one battery: a 27-slot view per viewer that updates itself every 5 ticks while open. It
 * only shows; the battery has no settings. It registers itself as a listener on creation, and
 * stop() must be called to cancel the timer.
 */
final class InventoryBatterySettingsPresenter implements Listener {
    private static final String TITLE = MachineConfiguration.Type.BATTERY.label();
    private final GardaRioPlugin plugin;
    private final BatteryMachineService machines;
    private final BukkitTask refreshTask;

    InventoryBatterySettingsPresenter(GardaRioPlugin plugin, BatteryMachineService machines) {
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
        BatteryMachineService.Snapshot snapshot = machines.snapshot(world, pos);
        if (snapshot == null) return null;

        MachineMenuTopBar.MenuHolder holder =
            new MachineMenuTopBar.MenuHolder(this, world.getUID(), pos, viewerId);
        Inventory inventory = MachineMenuTopBar.menu(holder, TITLE);
        refresh(holder, snapshot);
        inventory.setItem(18, MachineMenuTopBar.guide(
            ChatColor.GRAY + "Connect amethyst cables and turn the front lever ON.",
            ChatColor.GRAY + "Energy: stores " + snapshot.capacity() + " resonance.",
            ChatColor.GRAY + "Output: resonance to connected machines. No battery links."));
        return inventory;
    }

    private void refresh(MachineMenuTopBar.MenuHolder holder, BatteryMachineService.Snapshot snapshot) {
        Inventory inventory = holder.getInventory();
        MachineMenuTopBar.render(inventory, holder.viewerId, MachineMenuTopBar.lever(TITLE,
            snapshot.status().toString(), snapshot.owner(), snapshot.control(), snapshot.energy(),
            snapshot.capacity(), "Cable power, or fuel in a chest or barrel touching it."),
            plugin.settings().ownership);

        // Both counters reset every cycle; 160 is the limit in each direction.
        MachineMenuTopBar.setIfChanged(inventory, 9, MachineMenuTopBar.progress(Material.HOPPER,
            ChatColor.YELLOW + "Recent input: " + snapshot.recentInput() + "/160",
            snapshot.recentInput(), 160,
            ChatColor.GRAY + "Receives up to 160 resonance/s."));
        MachineMenuTopBar.setIfChanged(inventory, 10, MachineMenuTopBar.progress(Material.DROPPER,
            ChatColor.YELLOW + "Recent output: " + snapshot.recentOutput() + "/160",
            snapshot.recentOutput(), 160,
            ChatColor.GRAY + "Provides up to 160 resonance/s."));
    }

    private void refreshOpenMenus() {
        for (Player player : Bukkit.getOnlinePlayers()) refreshOpenMenu(player);
    }

    private void refreshOpenMenu(Player player) {
        MachineMenuTopBar.MenuHolder holder = MachineMenuTopBar.refreshable(player, this);
        if (holder == null) return;
        BatteryMachineService.Snapshot snapshot = machines.snapshot(player.getWorld(), holder.anchor);
        // A null snapshot means the battery is no longer active, so the menu is closed instead of
        // showing stale data.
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
