package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.ControlState;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.core.OwnershipPolicy;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Fills top slots 0, 1 and 2 with machine info, the control switch and the resonance gauge.
 * Also holds the frame, holder and event handling that the 27-slot machine menus share.
 */
final class MachineMenuTopBar {
    /**
     * Resonance hint for machines that burn fuel from their input chest or take cable power.
     */
    static final String FUEL_HINT = "Fuel in the input chest; every amethyst is a power port.";

    record MachineInfo(Material icon, String name, String state, UUID owner) {
    }

    record ControlInfo(Material offIcon, Material onIcon, String name, ControlState state, String hint) {
    }

    record ResonanceInfo(int stored, int capacity, String hint) {
    }

    record Snapshot(MachineInfo machine, ControlInfo control, ResonanceInfo resonance) {
    }

    /**
     * Marks an inventory as a machine menu and carries world, anchor and viewer. It records the
     * presenter that built it, so presenters ignore each other's menus, even two of one class.
     */
    static final class MenuHolder implements InventoryHolder {
        private final Object presenter;
        final UUID worldId;
        final BlockPos anchor;
        final UUID viewerId;
        private Inventory inventory;

        MenuHolder(Object presenter, UUID worldId, BlockPos anchor, UUID viewerId) {
            this.presenter = presenter;
            this.worldId = worldId;
            this.anchor = anchor;
            this.viewerId = viewerId;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    private MachineMenuTopBar() {
    }

    static void render(Inventory inventory, UUID viewer, Snapshot snapshot) {
        render(inventory, viewer, snapshot, new OwnershipPolicy(true));
    }

    static void render(
            Inventory inventory,
            UUID viewer,
            Snapshot snapshot,
            OwnershipPolicy ownership) {
        MachineInfo machine = snapshot.machine();
        // When the owner is not claimable it must be non-null, since equals is called on it.
        String owner = ownership.claimable(machine.owner())
                ? "Unclaimed"
                : machine.owner().equals(viewer) ? "You" : "Another player";
        setIfChanged(inventory, 0, item(
                machine.icon(),
                ChatColor.LIGHT_PURPLE + machine.name(),
                ChatColor.GRAY + "State: " + machine.state(),
                ChatColor.GRAY + (ownership.enforced() ? "Owner: " + owner : "Access: Everyone")));
        ControlInfo control = snapshot.control();
        boolean on = control.state() == ControlState.ON;
        ChatColor tone = on ? ChatColor.GREEN : ChatColor.RED;
        setIfChanged(inventory, 1, item(
                on ? control.onIcon() : control.offIcon(),
                tone + control.name() + ": " + control.state(),
                ChatColor.GRAY + control.hint()));

        setIfChanged(inventory, 2, resonanceItem(snapshot.resonance()));
    }

    /**
     * The usual top bar: an amethyst controller, the front wall lever and a resonance gauge.
     */
    static Snapshot lever(
            String name,
            String state,
            UUID owner,
            ControlState control,
            int stored,
            int capacity,
            String hint) {
        return new Snapshot(
                new MachineInfo(Material.AMETHYST_BLOCK, name, state, owner),
                new ControlInfo(Material.LEVER, Material.REDSTONE_TORCH, "State", control,
                        "Flip the front wall lever."),
                new ResonanceInfo(stored, capacity, hint));
    }

    /**
     * Creates a 27-slot menu for holder with a filler pane in every slot and Close at 22. The
     * caller renders the rest.
     */
    static Inventory menu(MenuHolder holder, String title) {
        Inventory inventory = Bukkit.createInventory(holder, 27, ChatColor.DARK_PURPLE + title);
        // Set after creation because createInventory needs the holder before the inventory exists.
        holder.inventory = inventory;
        ItemStack filler = item(Material.PURPLE_STAINED_GLASS_PANE, ChatColor.DARK_PURPLE + " ");
        for (int i = 0; i < 27; i++) {
            inventory.setItem(i, filler);
        }
        inventory.setItem(22, item(Material.BARRIER, ChatColor.RED + "Close"));
        return inventory;
    }

    /**
     * The "How it works" book a menu shows at slot 18.
     */
    static ItemStack guide(String... lore) {
        return item(Material.BOOK, ChatColor.AQUA + "How it works", lore);
    }

    /**
     * A work field of side by side blocks ahead of the machine; side 7 reads "7x7".
     */
    static ItemStack field(String name, int side, HorizontalFacing front, String... lore) {
        return item(Material.LIME_STAINED_GLASS,
                ChatColor.GREEN + name + ": " + side + "x" + side + " ahead facing " + front, lore);
    }

    /**
     * Returns the holder when the inventory is a menu built by presenter, otherwise null.
     */
    static MenuHolder holder(Inventory inventory, Object presenter) {
        return inventory.getHolder() instanceof MenuHolder holder && holder.presenter == presenter
                ? holder : null;
    }

    /**
     * Returns the holder of the player's open menu when presenter built it for that player, or
     * null. A menu whose viewer left the anchor's world, or whose anchor chunk is unloaded, is
     * closed and null is returned, so it is never refreshed.
     */
    static MenuHolder refreshable(Player player, Object presenter) {
        MenuHolder holder = holder(player.getOpenInventory().getTopInventory(), presenter);
        if (holder == null || !holder.viewerId.equals(player.getUniqueId())) {
            return null;
        }
        World current = player.getWorld();
        // ">> 4" turns a block coordinate into a chunk coordinate, e.g. x = -1 maps to chunk -1.
        if (!current.getUID().equals(holder.worldId)
                || !current.isChunkLoaded(holder.anchor.x() >> 4, holder.anchor.z() >> 4)) {
            player.closeInventory();
            return null;
        }
        return holder;
    }

    /**
     * Cancels every click in a menu of presenter, including clicks in the player's own inventory,
     * so no items move in or out. Returns the holder, or null for any other inventory.
     */
    static MenuHolder click(Plugin plugin, InventoryClickEvent event, Object presenter) {
        Inventory top = event.getView().getTopInventory();
        MenuHolder holder = holder(top, presenter);
        if (holder == null) {
            return null;
        }
        event.setCancelled(true);
        if (event.getRawSlot() == 22 && event.getWhoClicked() instanceof Player player
                && holder.viewerId.equals(player.getUniqueId())) {
            // Closing is deferred one tick rather than done inside the click event. The check
            // skips the close if another inventory was opened in between.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.getOpenInventory().getTopInventory() == top) {
                    player.closeInventory();
                }
            });
        }
        return holder;
    }

    /**
     * Drags are separate events from clicks and are cancelled too.
     */
    static void drag(InventoryDragEvent event, Object presenter) {
        if (holder(event.getView().getTopInventory(), presenter) != null) {
            event.setCancelled(true);
        }
    }

    /**
     * Writes only when the slot differs, so repeated renders leave unchanged slots alone.
     */
    static void setIfChanged(Inventory inventory, int slot, ItemStack value) {
        if (!Objects.equals(inventory.getItem(slot), value)) {
            inventory.setItem(slot, value);
        }
    }

    static ItemStack item(Material material, String name, String... lore) {
        ItemStack result = new ItemStack(material);
        ItemMeta meta = result.getItemMeta();
        meta.setDisplayName(name);
        // Lore is set only when some is given. tool always sets it, even when the list is empty.
        if (lore.length > 0) {
            meta.setLore(Arrays.asList(lore));
        }
        result.setItemMeta(meta);
        return result;
    }

    static ItemStack tool(BukkitMachineTools.Display icon, String name, String... lore) {
        ItemStack result = icon.item();
        // A display with no item falls back to a barrier carrying the same text.
        if (result == null) {
            return item(Material.BARRIER, name, lore);
        }
        result.setAmount(1);
        ItemMeta meta = result.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(Arrays.asList(lore));
        result.setItemMeta(meta);
        return result;
    }

    static ItemStack progress(
            Material material,
            String name,
            int value,
            int capacity,
            String... lore) {
        return durabilityBar(item(material, name, lore), value, capacity);
    }

    private static ItemStack resonanceItem(ResonanceInfo resonance) {
        return durabilityBar(item(
                Material.AMETHYST_SHARD,
                ChatColor.YELLOW + "Resonance",
                ChatColor.GRAY.toString() + resonance.stored()
                        + "/" + resonance.capacity(),
                ChatColor.GRAY + resonance.hint()),
                resonance.stored(), resonance.capacity());
    }

    static ItemStack durabilityBar(ItemStack icon, int value, int capacity) {
        // Capacity must be at least 1. The value is clamped, so out-of-range values are not an
        // error.
        if (capacity < 1) {
            throw new IllegalArgumentException("invalid menu gauge capacity");
        }
        int clamped = Math.max(0, Math.min(value, capacity));
        if (!(icon.getItemMeta() instanceof Damageable damage)) {
            throw new IllegalStateException("Menu icon has no damage metadata");
        }
        // A damageable menu icon needs a max stack size of 1.
        damage.setMaxStackSize(1);
        // Damage stays within 1..capacity+1 and never reaches 0 or the maximum. Example: capacity
        // 1000 and value 250 give max 1002 and damage 751. addExact throws near Integer.MAX_VALUE.
        damage.setMaxDamage(Math.addExact(capacity, 2));
        damage.setDamage(capacity - clamped + 1);
        icon.setItemMeta(damage);
        return icon;
    }
}
