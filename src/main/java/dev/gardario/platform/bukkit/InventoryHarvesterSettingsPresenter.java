package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.harvester.HarvesterMode;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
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
 * Menu for one harvester: a 27-slot view per viewer that updates itself every 5 ticks while open,
 * with one button per mode. It registers itself as a listener on creation, and stop() must be
 * called to cancel the timer.
 */
final class InventoryHarvesterSettingsPresenter implements HarvesterSettingsPresenter, Listener {
    private static final String TITLE = MachineConfiguration.Type.HARVESTER.label();
    /**
     * Mode buttons sit in declaration order from this slot: AUTO 12, REPLANT 13, HARVEST_ONLY 14.
     */
    private static final int FIRST_MODE = 12;
    private final GardaRioPlugin plugin;
    private final HarvesterMachineService machines;
    private final BukkitTask refreshTask;

    InventoryHarvesterSettingsPresenter(GardaRioPlugin plugin, HarvesterMachineService machines) {
        this.plugin = plugin;
        this.machines = machines;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // 5-tick delay and period means about four refreshes per second of every open menu.
        refreshTask = Bukkit.getScheduler().runTaskTimer(plugin, this::refreshOpenMenus, 5L, 5L);
    }

    @Override
    public void stop() {
        refreshTask.cancel();
    }

    @Override
    public void open(Player player, BlockPos anchor) {
        Inventory menu = createMenu(player.getWorld(), anchor, player.getUniqueId());
        if (menu == null) {
            player.sendMessage(TITLE + " is not active. Use /arw inspect on its controller.");
            return;
        }
        player.openInventory(menu);
    }

    private Inventory createMenu(World world, BlockPos pos, UUID viewerId) {
        HarvesterMachineService.SettingsSnapshot snapshot = machines.settingsSnapshot(world, pos);
        if (snapshot == null) return null;

        MachineMenuTopBar.MenuHolder holder =
            new MachineMenuTopBar.MenuHolder(this, world.getUID(), pos, viewerId);
        Inventory inventory = MachineMenuTopBar.menu(holder, TITLE);
        refresh(holder, snapshot);
        inventory.setItem(18, MachineMenuTopBar.guide(
            ChatColor.GRAY + "Auto plants supported items from the chest.",
            ChatColor.GRAY + "Tool tier sets speed. Wood slowest; netherite fastest.",
            ChatColor.GRAY + "Energy: " + plugin.settings().cost(MachineConfiguration.Type.HARVESTER, 5)
                + " resonance/action."));
        return inventory;
    }

    private void refresh(MachineMenuTopBar.MenuHolder holder, HarvesterMachineService.SettingsSnapshot snapshot) {
        Inventory inventory = holder.getInventory();
        MachineMenuTopBar.render(inventory, holder.viewerId, MachineMenuTopBar.lever(TITLE,
            snapshot.status().toString(), snapshot.owner(), snapshot.control(), snapshot.energy(),
            snapshot.capacity(), MachineMenuTopBar.FUEL_HINT),
            plugin.settings().ownership);

        MachineMenuTopBar.setIfChanged(inventory, 9, MachineMenuTopBar.tool(snapshot.toolDisplay(),
            ChatColor.GOLD + "Hoe",
            ChatColor.GRAY + BukkitMachineTools.description(snapshot.toolTier(), snapshot.workTicks())));
        for (HarvesterMode mode : HarvesterMode.values()) {
            boolean selected = mode == snapshot.mode();
            MachineMenuTopBar.setIfChanged(inventory, FIRST_MODE + mode.ordinal(), MachineMenuTopBar.item(
                icon(mode),
                (selected ? ChatColor.GREEN + "[Selected] " : ChatColor.WHITE.toString()) + "Mode: "
                    + mode.label(),
                ChatColor.GRAY + description(mode),
                selected ? ChatColor.GREEN + "Current setting" : ChatColor.YELLOW + "Click to select"));
        }
        // The field starts at row 3 ahead of the machine, so a side of 7 covers rows 3 to 9.
        MachineMenuTopBar.setIfChanged(inventory, 17, MachineMenuTopBar.field("Field",
            snapshot.side(), snapshot.front(),
            ChatColor.GRAY + "Ahead of chest-amethyst-barrel, rows 3-" + (snapshot.side() + 2) + ".",
            ChatColor.GRAY + "Redstone dust in the input chest widens it."));
    }

    private static Material icon(HarvesterMode mode) {
        return switch (mode) {
            case AUTO -> Material.HOPPER;
            case REPLANT -> Material.WHEAT_SEEDS;
            case HARVEST_ONLY -> Material.WHEAT;
        };
    }

    private static String description(HarvesterMode mode) {
        return switch (mode) {
            case AUTO -> "Harvest, replant, till; plants chest items.";
            case REPLANT -> "Harvest, replant from drops only.";
            case HARVEST_ONLY -> "Harvest; no replanting.";
        };
    }

    private void refreshOpenMenus() {
        for (Player player : Bukkit.getOnlinePlayers()) refreshOpenMenu(player);
    }

    private void refreshOpenMenu(Player player) {
        MachineMenuTopBar.MenuHolder holder = MachineMenuTopBar.refreshable(player, this);
        if (holder == null) return;
        refreshOrClose(player, holder);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        MachineMenuTopBar.MenuHolder holder = MachineMenuTopBar.click(plugin, event, this);
        if (holder == null || !(event.getWhoClicked() instanceof Player player)
            || !holder.viewerId.equals(player.getUniqueId())) return;
        int index = event.getRawSlot() - FIRST_MODE;
        if (index < 0 || index >= HarvesterMode.values().length) return;
        HarvesterMode mode = HarvesterMode.values()[index];
        // Applied one tick later, like the item-port menu, and only after validViewer passes.
        Bukkit.getScheduler().runTask(plugin, () -> applyMode(player, holder, mode));
    }

    private void applyMode(Player player, MachineMenuTopBar.MenuHolder holder, HarvesterMode mode) {
        if (!validViewer(player, holder)) return;
        player.sendMessage(machines.selectMode(player.getWorld(), holder.anchor, player.getUniqueId(),
            player.hasPermission("gardario.admin"), mode));
        refreshOrClose(player, holder);
    }

    private boolean validViewer(Player player, MachineMenuTopBar.MenuHolder holder) {
        // Rechecked a tick after the click. The player must still be online and have this exact
        // menu open, be in the same world, and be within 8 blocks (64 is 8 squared) of the centre
        // of the anchor.
        if (!player.isOnline()
            || player.getOpenInventory().getTopInventory() != holder.getInventory()) return false;
        World world = player.getWorld();
        return world.getUID().equals(holder.worldId)
            && player.getLocation().distanceSquared(new Location(world,
                holder.anchor.x() + 0.5D, holder.anchor.y() + 0.5D, holder.anchor.z() + 0.5D)) <= 64.0D;
    }

    private void refreshOrClose(Player player, MachineMenuTopBar.MenuHolder holder) {
        HarvesterMachineService.SettingsSnapshot snapshot =
            machines.settingsSnapshot(player.getWorld(), holder.anchor);
        // A null snapshot means the harvester is no longer active, so the menu is closed instead
        // of showing stale data.
        if (snapshot == null) player.closeInventory();
        else refresh(holder, snapshot);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        MachineMenuTopBar.drag(event, this);
    }
}
