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
 * Menu for one crystal incubator: a 27-slot view per viewer that updates itself every 5 ticks while
 * open. It only shows; the incubator has no settings. It registers itself as a listener on
 * creation, and stop() must be called to cancel the timer.
 */
final class InventoryIncubatorSettingsPresenter implements Listener {
    private static final String TITLE = MachineConfiguration.Type.INCUBATOR.label();
    private final GardaRioPlugin plugin;
    private final IncubatorMachineService machines;
    private final BukkitTask refreshTask;

    InventoryIncubatorSettingsPresenter(GardaRioPlugin plugin, IncubatorMachineService machines) {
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
        IncubatorMachineService.Snapshot snapshot = machines.snapshot(world, pos);
        if (snapshot == null) return null;

        MachineMenuTopBar.MenuHolder holder =
            new MachineMenuTopBar.MenuHolder(this, world.getUID(), pos, viewerId);
        Inventory inventory = MachineMenuTopBar.menu(holder, TITLE);
        refresh(holder, snapshot);
        inventory.setItem(18, MachineMenuTopBar.guide(
            ChatColor.GRAY + "3x3 crystal chamber behind controls; keep it clear.",
            ChatColor.GRAY + "Rear center floor or external pylon is the power port.",
            ChatColor.GRAY + "Water buckets go in the chest; clusters go to the barrel."));
        return inventory;
    }

    private void refresh(MachineMenuTopBar.MenuHolder holder, IncubatorMachineService.Snapshot snapshot) {
        Inventory inventory = holder.getInventory();
        MachineMenuTopBar.render(inventory, holder.viewerId, MachineMenuTopBar.lever(TITLE,
            snapshot.status().toString(), snapshot.owner(), snapshot.control(), snapshot.energy(),
            1000, "Fuel in the input chest, or power at its power port."),
            plugin.settings().ownership);

        MachineMenuTopBar.setIfChanged(inventory, 9, MachineMenuTopBar.progress(Material.WATER_BUCKET,
            ChatColor.AQUA + "Water: " + snapshot.water() + "/1000",
            snapshot.water(), 1000,
            ChatColor.GRAY + "Uses 2 water per stage."));
        // Growth sums the stage of each of the nine cells, 0 to 4, so the maximum is 36.
        MachineMenuTopBar.setIfChanged(inventory, 10, MachineMenuTopBar.progress(Material.AMETHYST_CLUSTER,
            ChatColor.LIGHT_PURPLE + "Growth: " + snapshot.growth() + "/36",
            snapshot.growth(), 36,
            ChatColor.GRAY + "Energy: " + plugin.settings().cost(MachineConfiguration.Type.INCUBATOR, 5)
                + " resonance/stage."));
    }

    private void refreshOpenMenus() {
        for (Player player : Bukkit.getOnlinePlayers()) refreshOpenMenu(player);
    }

    private void refreshOpenMenu(Player player) {
        MachineMenuTopBar.MenuHolder holder = MachineMenuTopBar.refreshable(player, this);
        if (holder == null) return;
        IncubatorMachineService.Snapshot snapshot = machines.snapshot(player.getWorld(), holder.anchor);
        // A null snapshot means the incubator is no longer active, so the menu is closed instead of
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
