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
 * Menu for one quarry: a 27-slot view per viewer that updates itself every 5 ticks while open. It
 * only shows; the boundary follows the redstone dust behind the machine. It registers itself as a
 * listener on creation, and stop() must be called to cancel the timer.
 */
final class InventoryQuarrySettingsPresenter implements Listener {
    private static final String TITLE = MachineConfiguration.Type.QUARRY.label();
    private final GardaRioPlugin plugin;
    private final QuarryMachineService machines;
    private final BukkitTask refreshTask;

    InventoryQuarrySettingsPresenter(GardaRioPlugin plugin, QuarryMachineService machines) {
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
        QuarryMachineService.Snapshot snapshot = machines.snapshot(world, pos);
        if (snapshot == null) return null;

        MachineMenuTopBar.MenuHolder holder =
            new MachineMenuTopBar.MenuHolder(this, world.getUID(), pos, viewerId);
        Inventory inventory = MachineMenuTopBar.menu(holder, TITLE);
        refresh(holder, snapshot);
        inventory.setItem(18, MachineMenuTopBar.guide(
            ChatColor.GRAY + "Close the rear redstone loop, then add a pickaxe and fuel to the chest.",
            ChatColor.GRAY + "Outputs depend on the mined area."));
        return inventory;
    }

    private void refresh(MachineMenuTopBar.MenuHolder holder, QuarryMachineService.Snapshot snapshot) {
        Inventory inventory = holder.getInventory();
        MachineMenuTopBar.render(inventory, holder.viewerId, MachineMenuTopBar.lever(TITLE,
            snapshot.status().toString(), snapshot.owner(), snapshot.control(), snapshot.energy(),
            1000, MachineMenuTopBar.FUEL_HINT),
            plugin.settings().ownership);

        MachineMenuTopBar.setIfChanged(inventory, 9, MachineMenuTopBar.tool(snapshot.toolDisplay(),
            ChatColor.GOLD + "Pickaxe",
            ChatColor.GRAY + BukkitMachineTools.description(snapshot.toolTier(), snapshot.workTicks()),
            ChatColor.GRAY + "" + plugin.settings().cost(MachineConfiguration.Type.QUARRY, 5)
                + " resonance/block; unsupported blocks stay in place."));
        MachineMenuTopBar.setIfChanged(inventory, 10, MachineMenuTopBar.item(Material.COBBLESTONE,
            ChatColor.GOLD + "Mining Y " + snapshot.y() + ", cell " + snapshot.index(),
            ChatColor.GRAY + "Mines to bedrock; rechecks new blocks."));
        MachineMenuTopBar.setIfChanged(inventory, 17, MachineMenuTopBar.item(Material.REDSTONE,
            ChatColor.GREEN + "Boundary sides " + snapshot.left() + "/" + snapshot.right()
                + ", depth " + snapshot.depth(),
            ChatColor.GRAY + "Dust outside both rear redstone blocks forms",
            ChatColor.GRAY + "a flat, closed rectangle behind the machine."));
    }

    private void refreshOpenMenus() {
        for (Player player : Bukkit.getOnlinePlayers()) refreshOpenMenu(player);
    }

    private void refreshOpenMenu(Player player) {
        MachineMenuTopBar.MenuHolder holder = MachineMenuTopBar.refreshable(player, this);
        if (holder == null) return;
        QuarryMachineService.Snapshot snapshot = machines.snapshot(player.getWorld(), holder.anchor);
        // A null snapshot means the quarry is no longer active, so the menu is closed instead of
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
