/*
 * Shows a read-only 27-slot chest menu for one tower profile and keeps it current. The constructor
 * registers the click and drag handlers and starts a timer that re-renders each online player's
 * open menu from a fresh machine snapshot every 5 ticks. stop cancels that timer. Each menu
 * carries a MenuHolder that records the profile, world, anchor block and viewer. The refresh and
 * click paths use it to recognize their own menus. They close a menu when the viewer changes
 * world, the anchor chunk unloads or the service no longer returns a snapshot.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.lightning.LightningRules;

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
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

final class InventoryTowerSettingsPresenter implements Listener {
    private final GardaRioPlugin plugin;
    private final TowerMachineService machines;
    private final TowerProfile profile;
    private final BukkitTask refreshTask;

    InventoryTowerSettingsPresenter(GardaRioPlugin plugin, TowerMachineService machines) {
        this.plugin = plugin;
        this.machines = machines;
        profile = machines.profile();
        // Registration and the repeating task both start here, so a presenter is live once
        // constructed; stop cancels only the task.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Runs on the main thread after a 5-tick delay, then every 5 ticks, which is four
        // refreshes per second at 20 ticks per second.
        refreshTask = Bukkit.getScheduler().runTaskTimer(plugin, this::refreshOpenMenus, 5L, 5L);
    }

    void stop() {
        refreshTask.cancel();
    }

    void open(Player player, BlockPos pos) {
        Inventory menu = createMenu(player.getWorld(), pos, player.getUniqueId());
        // A null menu means the service had no snapshot for this position, so the player gets a
        // hint instead of a menu.
        if (menu == null) {
            player.sendMessage(profile.title + " is not active. Use /arw inspect on its controller.");
            return;
        }
        player.openInventory(menu);
    }

    Inventory createMenu(World world, BlockPos pos, UUID viewerId) {
        TowerMachineService.Snapshot snapshot = machines.snapshot(world, pos);
        if (snapshot == null) return null;

        // The holder must exist before Bukkit.createInventory can take it, so its inventory field
        // is assigned only after creation.
        MenuHolder holder = new MenuHolder(profile, world.getUID(), pos, viewerId);
        Inventory inventory = Bukkit.createInventory(holder, 27, ChatColor.DARK_PURPLE + profile.title);
        holder.inventory = inventory;
        ItemStack filler = MachineMenuTopBar.item(Material.PURPLE_STAINED_GLASS_PANE, ChatColor.DARK_PURPLE + " ");
        // Every slot gets the filler pane first, so slots not set afterwards still show it.
        for (int i = 0; i < 27; i++) inventory.setItem(i, filler);
        refresh(inventory, snapshot);
        inventory.setItem(18, MachineMenuTopBar.item(Material.BOOK, ChatColor.AQUA + "How it works",
            ChatColor.GRAY + "Connect power to a base amethyst block.",
            ChatColor.GRAY + "Flip the front lever to arm the tower.",
            ChatColor.GRAY + "Clear line of sight is required."));
        inventory.setItem(22, MachineMenuTopBar.item(Material.BARRIER, ChatColor.RED + "Close"));
        return inventory;
    }

    private void refresh(Inventory inventory, TowerMachineService.Snapshot snapshot) {
        // Both callers only pass inventories whose holder is a MenuHolder; any other inventory
        // would throw ClassCastException here.
        UUID viewerId = ((MenuHolder) inventory.getHolder()).viewerId;
        MachineMenuTopBar.MachineInfo machineInfo = new MachineMenuTopBar.MachineInfo(Material.AMETHYST_BLOCK,
            profile.title, snapshot.status().toString(), snapshot.owner());
        MachineMenuTopBar.ControlInfo controlInfo = new MachineMenuTopBar.ControlInfo(Material.LEVER,
            Material.REDSTONE_TORCH, "State", snapshot.control(), "Flip the front wall lever.");
        MachineMenuTopBar.ResonanceInfo energyInfo = new MachineMenuTopBar.ResonanceInfo(snapshot.energy(),
            1000,
            "Generator power or coal/wood in an attached chest/barrel.");

        MachineMenuTopBar.render(inventory, viewerId,
            new MachineMenuTopBar.Snapshot(machineInfo, controlInfo, energyInfo), plugin.settings().ownership);

        // profile.cooldown is in ticks, so a cooldown of 40 is shown as 2.0 seconds; the range is
        // cast to int, so 7.9 shows as 7.
        MachineMenuTopBar.setIfChanged(inventory, 9, MachineMenuTopBar.item(profile.icon,
            ChatColor.GOLD + "Attack",
            ChatColor.GRAY + "Nearest hostile within " + (int) machines.range() + " blocks",
            ChatColor.GRAY + "Damage: " + machines.damage(),
            ChatColor.GRAY + (profile == TowerProfile.LIGHTNING ? "Charge time: " : "Cooldown: ")
                + profile.cooldown / 20.0 + " seconds",
            ChatColor.GRAY + "Cost: " + machines.cost() + " resonance"));
        if (profile == TowerProfile.LIGHTNING) {
            // Charged only when chargeTicks exactly equals LightningRules.CHARGE_TICKS. The
            // percentage divides by 200, so 100 ticks shows 50% and 5.0 seconds.
            boolean charged = snapshot.chargeTicks() == LightningRules.CHARGE_TICKS;
            MachineMenuTopBar.setIfChanged(inventory, 10, MachineMenuTopBar.progress(Material.LIGHTNING_ROD,
                (charged ? ChatColor.GREEN : ChatColor.YELLOW) + "Charge: "
                    + snapshot.chargeTicks() * 100 / 200 + "%",
                snapshot.chargeTicks(), LightningRules.CHARGE_TICKS,
                ChatColor.GRAY + "Progress: " + snapshot.chargeTicks() / 20.0 + "/10.0 seconds",
                ChatColor.GRAY + (charged ? "Charged; waiting for a visible hostile."
                    : "Charges while ON with enough resonance."),
                ChatColor.GRAY + "OFF or insufficient power pauses progress."));
        } else {
            // Integer division drops the fraction; e.g. 15 ready ticks of a 40-tick cooldown gives
            // 1500 / 40 = 37%.
            MachineMenuTopBar.setIfChanged(inventory, 10, MachineMenuTopBar.progress(Material.BLAZE_ROD,
                ChatColor.YELLOW + "Shot readiness: "
                    + snapshot.cooldownReadyTicks() * 100 / profile.cooldown + "%",
                snapshot.cooldownReadyTicks(), profile.cooldown,
                ChatColor.GRAY + "Time until the next shot; a target and resonance are required."));
        }
    }

    private void refreshOpenMenus() {
        for (Player player : Bukkit.getOnlinePlayers()) refreshOpenMenu(player);
    }

    void refreshOpenMenu(Player player) {
        Inventory top = player.getOpenInventory().getTopInventory();
        // Skips menus of another presenter's profile and menus whose recorded viewer is someone
        // else, so each presenter refreshes only its own menus for their original viewer.
        if (!(top.getHolder() instanceof MenuHolder holder)
            || holder.profile != profile || !holder.viewerId.equals(player.getUniqueId())) return;
        World current = player.getWorld();
        // The chunk index is the block coordinate shifted right by 4, which rounds down, so x =
        // -17 is chunk -2. No snapshot is requested when the player left the menu's world or that
        // chunk is unloaded.
        if (!current.getUID().equals(holder.worldId)
            || !current.isChunkLoaded(holder.anchor.x() >> 4, holder.anchor.z() >> 4)) {
            player.closeInventory();
            return;
        }
        TowerMachineService.Snapshot snapshot = machines.snapshot(current, holder.anchor);
        // With no snapshot for the anchor, the menu closes rather than keep showing the last
        // values.
        if (snapshot == null) player.closeInventory();
        else refresh(top, snapshot);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof MenuHolder holder) || holder.profile != profile) return;
        // Every click in a view whose top inventory is this profile's menu is cancelled, including
        // clicks in the player's own inventory below it.
        event.setCancelled(true);
        // Raw slot 22 is the Close button in the top inventory, and only the recorded viewer can
        // use it.
        if (event.getRawSlot() == 22 && event.getWhoClicked() instanceof Player player
            && holder.viewerId.equals(player.getUniqueId())) {
            // Closing waits a tick, outside the click event. The identity check keeps the task
            // from closing a different inventory opened in the meantime.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.getOpenInventory().getTopInventory() == top) player.closeInventory();
            });
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // Drags into or around this profile's menu are cancelled, the same as clicks.
        if (event.getView().getTopInventory().getHolder() instanceof MenuHolder holder && holder.profile == profile) {
            event.setCancelled(true);
        }
    }

    /**
     * Marker holder that ties a menu to its tower profile, world, anchor block and viewer;
     * getInventory returns null until createMenu assigns the inventory.
     */
    private static final class MenuHolder implements InventoryHolder {
        private final TowerProfile profile;
        private final UUID worldId;
        private final BlockPos anchor;
        private final UUID viewerId;
        private Inventory inventory;

        private MenuHolder(TowerProfile profile, UUID worldId, BlockPos anchor, UUID viewerId) {
            this.profile = profile;
            this.worldId = worldId;
            this.anchor = anchor;
            this.viewerId = viewerId;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
