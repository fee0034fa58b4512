package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;

import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Status menu for a machine without settings, such as the pump or the blast furnace: a 27-slot
 * view per viewer that asks its source again every 5 ticks while open. One instance serves one
 * machine type and matches only the menus it built. It registers itself as a listener on
 * creation, and stop() must be called to cancel the timer.
 */
final class InventoryMachineStatusPresenter implements Listener {
    /**
     * What the menu shows: the top bar, and items by slot. Slot 18 holds the view's own book, so
     * Close at 22 stays free.
     */
    record View(MachineMenuTopBar.Snapshot top, Map<Integer, ItemStack> display) {
    }

    private final GardaRioPlugin plugin;
    private final String title;
    private final BiFunction<World, BlockPos, View> source;
    private final BukkitTask refreshTask;

    InventoryMachineStatusPresenter(GardaRioPlugin plugin, String title, BiFunction<World, BlockPos, View> source) {
        this.plugin = plugin;
        this.title = title;
        this.source = source;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // The source is called again on every refresh, so live items such as the furnace's
        // cooking bar follow the machine.
        refreshTask = Bukkit.getScheduler().runTaskTimer(plugin, this::refreshOpenMenus, 5L, 5L);
    }

    void stop() {
        refreshTask.cancel();
    }

    void open(Player player, BlockPos pos) {
        Inventory menu = createMenu(player.getWorld(), pos, player.getUniqueId());
        if (menu == null) {
            player.sendMessage(title + " is not active. Use /arw inspect on its controller.");
            return;
        }
        player.openInventory(menu);
    }

    private Inventory createMenu(World world, BlockPos pos, UUID viewerId) {
        View view = source.apply(world, pos);
        // The source returns null when the machine is not active.
        if (view == null) return null;

        MachineMenuTopBar.MenuHolder holder =
            new MachineMenuTopBar.MenuHolder(this, world.getUID(), pos, viewerId);
        Inventory inventory = MachineMenuTopBar.menu(holder, title);
        refresh(holder, view);
        return inventory;
    }

    private void refresh(MachineMenuTopBar.MenuHolder holder, View view) {
        Inventory inventory = holder.getInventory();
        MachineMenuTopBar.render(inventory, holder.viewerId, view.top(), plugin.settings().ownership);
        for (Map.Entry<Integer, ItemStack> entry : view.display().entrySet()) {
            MachineMenuTopBar.setIfChanged(inventory, entry.getKey(), entry.getValue());
        }
    }

    private void refreshOpenMenus() {
        for (Player player : Bukkit.getOnlinePlayers()) refreshOpenMenu(player);
    }

    private void refreshOpenMenu(Player player) {
        // Only menus this instance built, so the pump's presenter leaves blast-furnace menus alone.
        MachineMenuTopBar.MenuHolder holder = MachineMenuTopBar.refreshable(player, this);
        if (holder == null) return;
        View view = source.apply(player.getWorld(), holder.anchor);
        // A null view means the machine is no longer active, so the menu is closed instead of
        // showing stale data.
        if (view == null) player.closeInventory();
        else refresh(holder, view);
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
