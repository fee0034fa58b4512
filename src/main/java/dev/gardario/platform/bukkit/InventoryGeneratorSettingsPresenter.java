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
 * Menu for one generator: a 27-slot view per viewer that updates itself every 5 ticks while open.
 * It only shows; the generator has no settings. It registers itself as a listener on creation, and
 * stop() must be called to cancel the timer.
 */
final class InventoryGeneratorSettingsPresenter implements Listener {
    private static final String TITLE = MachineConfiguration.Type.GENERATOR.label();
    private final GardaRioPlugin plugin;
    private final GeneratorMachineService machines;
    private final BukkitTask refreshTask;

    InventoryGeneratorSettingsPresenter(GardaRioPlugin plugin, GeneratorMachineService machines) {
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
        GeneratorMachineService.Snapshot snapshot = machines.snapshot(world, pos);
        if (snapshot == null) return null;

        MachineMenuTopBar.MenuHolder holder =
            new MachineMenuTopBar.MenuHolder(this, world.getUID(), pos, viewerId);
        Inventory inventory = MachineMenuTopBar.menu(holder, TITLE);
        refresh(holder, snapshot);
        inventory.setItem(18, MachineMenuTopBar.guide(
            ChatColor.GRAY + "Put fuel in its chest and turn the front lever ON.",
            ChatColor.GRAY + "Energy: stores " + snapshot.capacity() + " resonance.",
            ChatColor.GRAY + "Every amethyst on a device is a power port."));
        return inventory;
    }

    private void refresh(MachineMenuTopBar.MenuHolder holder, GeneratorMachineService.Snapshot snapshot) {
        Inventory inventory = holder.getInventory();
        MachineMenuTopBar.render(inventory, holder.viewerId, MachineMenuTopBar.lever(TITLE,
            snapshot.status().toString(), snapshot.owner(), snapshot.control(), snapshot.energy(),
            snapshot.capacity(), "Fuel burns below full; paid surplus waits behind the gauge."),
            plugin.settings().ownership);

        // 40 is the output allowance per cycle that every taker shares.
        MachineMenuTopBar.setIfChanged(inventory, 9, MachineMenuTopBar.progress(Material.REDSTONE,
            ChatColor.YELLOW + "Recent output: " + snapshot.recentOutput() + "/40",
            snapshot.recentOutput(), 40,
            ChatColor.GRAY + "Output: up to 40 resonance/s."));
    }

    private void refreshOpenMenus() {
        for (Player player : Bukkit.getOnlinePlayers()) refreshOpenMenu(player);
    }

    private void refreshOpenMenu(Player player) {
        MachineMenuTopBar.MenuHolder holder = MachineMenuTopBar.refreshable(player, this);
        if (holder == null) return;
        GeneratorMachineService.Snapshot snapshot = machines.snapshot(player.getWorld(), holder.anchor);
        // A null snapshot means the generator is no longer active, so the menu is closed instead of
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
