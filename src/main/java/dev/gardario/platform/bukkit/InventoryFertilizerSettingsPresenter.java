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
 * Menu for one fertilizer: a 27-slot view per viewer that updates itself every 5 ticks while open.
 * It only shows; the fertilizer has no settings. It registers itself as a listener on creation, and
 * stop() must be called to cancel the timer.
 */
final class InventoryFertilizerSettingsPresenter implements Listener {
    private static final String TITLE = MachineConfiguration.Type.FERTILIZER.label();
    private final GardaRioPlugin plugin;
    private final FertilizerMachineService machines;
    private final BukkitTask refreshTask;

    InventoryFertilizerSettingsPresenter(GardaRioPlugin plugin, FertilizerMachineService machines) {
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
        FertilizerMachineService.Snapshot snapshot = machines.snapshot(world, pos);
        if (snapshot == null) return null;

        MachineMenuTopBar.MenuHolder holder =
            new MachineMenuTopBar.MenuHolder(this, world.getUID(), pos, viewerId);
        Inventory inventory = MachineMenuTopBar.menu(holder, TITLE);
        refresh(holder, snapshot);
        inventory.setItem(18, MachineMenuTopBar.guide(
            ChatColor.GRAY + "Put bone meal and fuel in the chest, then turn the lever ON.",
            ChatColor.GRAY + "Energy: " + plugin.settings().cost(MachineConfiguration.Type.FERTILIZER, 1)
                + " resonance/use.",
            ChatColor.GRAY + "Grows the field. Pair with a farmer."));
        return inventory;
    }

    private void refresh(MachineMenuTopBar.MenuHolder holder, FertilizerMachineService.Snapshot snapshot) {
        Inventory inventory = holder.getInventory();
        MachineMenuTopBar.render(inventory, holder.viewerId, MachineMenuTopBar.lever(TITLE,
            snapshot.status().toString(), snapshot.owner(), snapshot.control(), snapshot.energy(),
            1000, MachineMenuTopBar.FUEL_HINT),
            plugin.settings().ownership);

        // One bone meal gives 10 uses, so 10 is a full bar.
        MachineMenuTopBar.setIfChanged(inventory, 9, MachineMenuTopBar.progress(Material.BONE_MEAL,
            ChatColor.YELLOW + "Bone meal uses left: " + snapshot.credits() + "/10",
            snapshot.credits(), 10,
            ChatColor.GRAY + "Output: 10 growth uses per bone meal."));
        MachineMenuTopBar.setIfChanged(inventory, 17, MachineMenuTopBar.field("Field", 7, snapshot.front(),
            ChatColor.GRAY + "One growth stage every half second."));
    }

    private void refreshOpenMenus() {
        for (Player player : Bukkit.getOnlinePlayers()) refreshOpenMenu(player);
    }

    private void refreshOpenMenu(Player player) {
        MachineMenuTopBar.MenuHolder holder = MachineMenuTopBar.refreshable(player, this);
        if (holder == null) return;
        FertilizerMachineService.Snapshot snapshot = machines.snapshot(player.getWorld(), holder.anchor);
        // A null snapshot means the fertilizer is no longer active, so the menu is closed instead
        // of showing stale data.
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
