/*
 * Shows each valid direct item port as an amethyst-cluster block display plus a clickable
 * interaction box, but only while a player in the same world is within 48 blocks. A sneaking
 * main-hand right-click with an amethyst cluster on a supported inventory block asks the cable
 * service to place a port on the clicked face. Right-clicking the box opens the port's settings,
 * and attacking it asks to remove the port. refresh runs every 20 ticks and after each change,
 * matching visuals to the cable service's ports, while hits maps each box's entity id back to its
 * port. Spawned entities are non-persistent and tagged, so leftovers can be removed when chunks
 * load.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockDirection;
import dev.gardario.core.BlockPos;
import dev.gardario.items.ItemCableRules;
import dev.gardario.items.LapisPort;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.AmethystCluster;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

final class DirectItemPortService implements Listener {
    /**
     * Port key qualified by world UUID.
     */
    private record Ref(UUID world, LapisPort port) {}

    /**
     * The two entities drawn for one port; they are spawned and removed together.
     */
    private record Visual(BlockDisplay crystal, Interaction hit) {
        void remove() {
            crystal.remove();
            hit.remove();
        }

        /**
         * False once either entity is gone, which makes refresh replace the pair.
         */
        boolean valid() {
            return crystal.isValid() && hit.isValid();
        }
    }

    private final GardaRioPlugin plugin;
    private final ItemCableService cables;
    private final InventoryItemPortSettingsPresenter menus;
    private final NamespacedKey tag;
    private final Map<Ref, Visual> visuals = new HashMap<>();
    /**
     * Interaction entity UUID to port, kept in step with visuals so hitbox events can find their
     * port.
     */
    private final Map<UUID, Ref> hits = new HashMap<>();
    private BukkitTask task;

    DirectItemPortService(GardaRioPlugin plugin, ItemCableService cables,
                          InventoryItemPortSettingsPresenter menus) {
        this.plugin = plugin;
        this.cables = cables;
        this.menus = menus;
        tag = new NamespacedKey(plugin, "direct_item_crystal");
    }

    void start() {
        // Leftover tagged entities in loaded chunks are removed before the timer starts; the timer
        // first runs after 1 tick and then every 20.
        for (World world : Bukkit.getWorlds()) for (Chunk chunk : world.getLoadedChunks()) cleanup(chunk);
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::refresh, 1L, 20L);
    }

    void stop() {
        if (task != null) task.cancel();
        task = null;
        visuals.values().forEach(Visual::remove);
        visuals.clear();
        hits.clear();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void place(PlayerInteractEvent event) {
        // Only a sneaking main-hand right-click on a supported block is handled; anything else
        // keeps its normal behaviour.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND
                || !event.getPlayer().isSneaking()
                || event.getClickedBlock() == null
                || !ItemSystemInventories.supported(event.getClickedBlock().getType())) return;
        Player player = event.getPlayer();
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held.getType() != Material.AMETHYST_CLUSTER) return;
        // Cancelled before the game mode check, so holding a cluster against a supported block
        // never places or uses anything normally, even for adventure or spectator players.
        event.setCancelled(true);
        if (player.getGameMode() == GameMode.ADVENTURE || player.getGameMode() == GameMode.SPECTATOR) return;
        // The clicked face becomes the port direction; faces with no BlockDirection are ignored.
        Optional<BlockDirection> direction = BukkitCableView.direction(event.getBlockFace());
        if (direction.isEmpty()) return;
        Block block = event.getClickedBlock();
        LapisPort port = new LapisPort(new BlockPos(block.getX(), block.getY(), block.getZ()),
                direction.get());
        // A non-null result is an error message for the player and leaves the held stack
        // untouched.
        String error = cables.placeDirectPort(player.getWorld(), port, player.getUniqueId());
        if (error != null) { player.sendMessage(error); return; }
        if (player.getGameMode() != GameMode.CREATIVE) {
            ItemStack next = held.clone();
            // A stack of 1 drops to 0, and the slot is then cleared with null instead of keeping
            // an empty stack.
            next.setAmount(held.getAmount() - 1);
            player.getInventory().setItemInMainHand(next.getAmount() == 0 ? null : next);
        }
        player.getWorld().playSound(block.getLocation(), Sound.BLOCK_AMETHYST_CLUSTER_PLACE, 0.7f, 1f);
        // Refreshing at once shows the new crystal without waiting for the next timer run.
        refresh();
    }

    @EventHandler(ignoreCancelled = true)
    public void open(PlayerInteractEntityEvent event) {
        Ref ref = hits.get(event.getRightClicked().getUniqueId());
        if (ref == null) return;
        // Any interaction with a tracked hitbox is cancelled. Only a main-hand, non-sneaking click
        // opens the menu, and only while the cable service still has a snapshot for the port.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND || event.getPlayer().isSneaking()) return;
        Player player = event.getPlayer();
        if (cables.snapshot(player.getWorld(), ref.port()) != null) menus.open(player, ref.port());
    }

    @EventHandler(ignoreCancelled = true)
    public void breakPort(EntityDamageByEntityEvent event) {
        Ref ref = hits.get(event.getEntity().getUniqueId());
        if (ref == null) return;
        event.setCancelled(true);
        // Damage to the hitbox is always cancelled. Only players outside spectator and adventure
        // may remove the port, and the admin permission and whether they are outside creative are
        // passed along.
        if (!(event.getDamager() instanceof Player player)
                || player.getGameMode() == GameMode.SPECTATOR
                || player.getGameMode() == GameMode.ADVENTURE) return;
        String error = cables.removeDirectPort(player.getWorld(), ref.port(), player.getUniqueId(),
                player.hasPermission("gardario.admin"), player.getGameMode() != GameMode.CREATIVE);
        if (error != null) player.sendMessage(error);
        else refresh();
    }

    @EventHandler
    public void load(ChunkLoadEvent event) { cleanup(event.getChunk()); }

    @EventHandler
    public void unload(ChunkUnloadEvent event) {
        // Visuals whose base-to-crystal span crosses the unloading chunk, as
        // CrystalBeam.crossesChunk judges it, are removed with their hits entry; refresh may spawn
        // them again later.
        visuals.entrySet().removeIf(entry -> {
            Ref ref = entry.getKey();
            if (!ref.world().equals(event.getWorld().getUID()) || !CrystalBeam.crossesChunk(ref.port().base(),
                    ref.port().crystal(), event.getChunk())) return false;
            hits.remove(entry.getValue().hit().getUniqueId());
            entry.getValue().remove();
            return true;
        });
    }

    private void cleanup(Chunk chunk) {
        for (Entity entity : chunk.getEntities()) {
            // Only entities carrying the tag byte are removed, which catches visuals left over
            // from an earlier run.
            if (entity.getPersistentDataContainer().has(tag, PersistentDataType.BYTE)) entity.remove();
        }
    }

    private void refresh() {
        // Collects the ports worth showing: valid ports whose crystal block centre is within 48
        // blocks of a player in that world, compared squared as 2304.
        Set<Ref> wanted = new HashSet<>();
        cables.virtualPorts().forEach((worldId, ports) -> {
            World world = Bukkit.getWorld(worldId);
            if (world == null) return;
            for (LapisPort port : ports) {
                // Skip ports that no longer form a valid cable connection.
                if (!ItemCableRules.validPort(cables.view(world), port)) continue;
                Location location = new Location(world,
                        port.crystal().x() + .5, port.crystal().y() + .5, port.crystal().z() + .5);
                if (world.getPlayers().stream().anyMatch(player ->
                        player.getLocation().distanceSquared(location) <= 48 * 48)) {
                    wanted.add(new Ref(worldId, port));
                }
            }
        });
        visuals.entrySet().removeIf(entry -> {
            // Visuals no longer wanted, or with a dead entity, are dropped; the spawn loop below
            // then recreates the dead ones in the same pass.
            if (wanted.contains(entry.getKey()) && entry.getValue().valid()) return false;
            hits.remove(entry.getValue().hit().getUniqueId());
            entry.getValue().remove();
            return true;
        });
        for (Ref ref : wanted) {
            if (visuals.containsKey(ref)) continue;
            World world = Bukkit.getWorld(ref.world());
            if (world == null) continue;
            // A failed spawn is logged and left out of visuals, so the next refresh tries again.
            try {
                Visual visual = spawnVisual(world, ref.port());
                visuals.put(ref, visual);
                hits.put(visual.hit().getUniqueId(), ref);
            } catch (RuntimeException error) {
                // Log and skip ports whose visual cannot be spawned.
                plugin.getLogger().warning("Could not render direct item port at "
                        + ref.port().base() + ": " + error.getMessage());
            }
        }
    }

    private Visual spawnVisual(World world, LapisPort port) {
        BlockPos pos = port.crystal();
        AmethystCluster data = (AmethystCluster) Material.AMETHYST_CLUSTER.createBlockData();
        // The port facing is mapped to BlockFace by constant name; a name with no match throws,
        // and refresh catches it.
        data.setFacing(BlockFace.valueOf(port.facing().name()));
        // Block displays draw from their origin corner, so the display sits at the block's integer
        // coordinates while the hitbox is centred.
        BlockDisplay display = world.spawn(new Location(world, pos.x(), pos.y(), pos.z()),
                BlockDisplay.class, entity -> {
                    entity.setBlock(data);
                    entity.setPersistent(false);
                    entity.setViewRange(2f);
                    entity.setShadowRadius(0f);
                    entity.getPersistentDataContainer().set(tag, PersistentDataType.BYTE, (byte) 1);
                });
        try {
            // Hitbox 0.6 wide and tall, its base 0.2 above the block floor and centred on x and z.
            Interaction hit = world.spawn(
                    new Location(world, pos.x() + .5, pos.y() + .2, pos.z() + .5),
                    Interaction.class, entity -> {
                        entity.setInteractionWidth(0.6f);
                        entity.setInteractionHeight(0.6f);
                        entity.setResponsive(true);
                        entity.setPersistent(false);
                        entity.getPersistentDataContainer().set(tag, PersistentDataType.BYTE, (byte) 1);
                    });
            return new Visual(display, hit);
        } catch (RuntimeException error) {
            // Removing the display when the hitbox fails keeps a display from lingering with no
            // hits entry.
            display.remove();
            throw error;
        }
    }
}
