/*
 * Every five ticks, this code pulls furnace readings from a supplier and shows nearby players
 * client-only block changes: the furnace is shown lit and the empty molten position is shown as
 * lava, with geyser particles and a crackle sound on their own cadences. The visible map, keyed by
 * world and anchor, records which players currently see the fake blocks. When a player leaves the
 * 32-block range, quits, changes world, teleports or respawns, that player is sent the real blocks
 * again. When a reading changes or disappears, or one of its chunks unloads, its visual is dropped
 * and every viewer gets the real blocks back. start must run before any refresh happens, and stop
 * restores everything.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.visual.animation.GeyserCadence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Lightable;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.scheduler.BukkitTask;

final class FurnaceAnimationService implements Listener {
    record Reading(
        UUID worldId, BlockPos anchor, BlockPos furnace, BlockPos molten,
        List<BlockPos> components
    ) {
        /**
         * List.copyOf fixes the contents, so the record equality that refresh uses to spot a
         * changed reading cannot shift after the reading is built.
         */
        Reading { components = List.copyOf(components); }
    }

    /**
     * Ranges are stored squared so they compare directly with distanceSquared, without a square
     * root; 32 blocks becomes 1024.
     */
    private static final double RANGE_SQUARED = 32.0 * 32.0;
    private static final double SOUND_RANGE_SQUARED = 12.0 * 12.0;

    private final GardaRioPlugin plugin;
    private final Supplier<List<Reading>> source;
    /**
     * Holds one Visual per world and anchor pair; only players listed in a Visual's viewers have
     * been sent fake blocks.
     */
    private final Map<Key, Visual> visible = new HashMap<>();
    private BukkitTask task;

    FurnaceAnimationService(GardaRioPlugin plugin, Supplier<List<Reading>> source) {
        this.plugin = plugin; this.source = source;
    }

    void start() {
        // Runs refresh on the main thread every 5 ticks after an initial 5-tick delay.
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::refresh, 5L, 5L);
    }

    void stop() {
        if (task != null) task.cancel();
        task = null;
        // The keys are copied first because remove takes entries out of visible during the loop.
        for (Key key : new ArrayList<>(visible.keySet())) remove(key);
    }

    private void refresh() {
        Set<Key> kept = new HashSet<>();
        Map<UUID, List<Player>> players = new HashMap<>();
        for (Reading reading : source.get()) {
            World world = Bukkit.getWorld(reading.worldId());
            // The reading is skipped when its world is gone, a needed chunk is unloaded, or the
            // molten block is no longer air. Its key then stays out of kept, so the final loop
            // removes the visual and restores the real blocks for its viewers.
            if (world == null || !loaded(world, reading.furnace())
                || !loaded(world, reading.molten())
                || !world.getBlockAt(reading.molten().x(), reading.molten().y(),
                reading.molten().z()).getType().isAir()) continue;
            Key key = new Key(reading.worldId(), reading.anchor());
            kept.add(key); Visual visual = visible.get(key);
            // The same anchor with different positions is removed first, so old viewers get their
            // old blocks restored before a fresh Visual with an empty viewer set replaces it.
            if (visual != null && !visual.reading.equals(reading)) { remove(key);
                visual = null; }
            if (visual == null) { visual = new Visual(reading); visible.put(key, visual); }
            Map<UUID, Player> nearby = new LinkedHashMap<>();
            Location lava = new Location(world, reading.molten().x() + 0.5,
                reading.molten().y() + 0.5, reading.molten().z() + 0.5);
            // Each world's player list is fetched at most once per refresh and shared by all
            // readings in that world.
            for (Player player : players.computeIfAbsent(reading.worldId(), id -> world.getPlayers())) {
                if (player.getLocation().distanceSquared(lava) <= RANGE_SQUARED)
                    nearby.put(player.getUniqueId(), player);
            }
            // This iterates a copy because departed viewers are removed from the map inside the
            // loop.
            for (Player viewer : new ArrayList<>(visual.viewers.values())) {
                if (!nearby.containsKey(viewer.getUniqueId())) {
                    restore(viewer, reading); visual.viewers.remove(viewer.getUniqueId());
                }
            }
            List<BlockState> animated = null;
            for (Player player : nearby.values()) {
                if (visual.viewers.containsKey(player.getUniqueId())) continue;
                // Fake snapshots are built lazily, only when at least one new viewer needs them,
                // and the same list goes to every new viewer. Existing viewers already hold the
                // fake blocks and are not resent.
                if (animated == null) animated = snapshots(world, reading, true);
                player.sendBlockChanges(animated); visual.viewers.put(player.getUniqueId(), player);
            }
            // Particles appear 0.6 above the lava centre. The cadence is only consulted while
            // someone is nearby.
            if (!nearby.isEmpty() && visual.geyser.due(Integer.toUnsignedLong(
                plugin.platform().currentTick()))) for (Player player : nearby.values())
                plugin.platform().geyser(player, lava.clone().add(0, 0.6, 0), 1);
            Location furnaceCenter = new Location(world,
                reading.furnace().x() + 0.5, reading.furnace().y() + 0.5,
                reading.furnace().z() + 0.5);
            playSounds(visual, nearby.values(), furnaceCenter,
                Integer.toUnsignedLong(plugin.platform().currentTick()));
        }
        // Any visual whose reading was absent or skipped this pass is removed, which restores the
        // real blocks for its viewers.
        for (Key key : new ArrayList<>(visible.keySet()))
            if (!kept.contains(key)) remove(key);
    }

    private void playSounds(Visual visual, Collection<Player> players, Location furnace, long tick) {
        // When the sounds setting is off, the method returns before consulting the sound cadence.
        if (!plugin.settings().visual("sounds")) return;
        // The sound has its own cadence, separate from the geyser particles.
        if (players.isEmpty() || !visual.sound.due(tick)) return;
        for (Player player : players) {
            if (!player.getWorld().getUID().equals(furnace.getWorld().getUID())) continue;
            // Only players within 12 blocks of the furnace centre hear the crackle, a narrower
            // range than the 32-block visual range.
            if (player.getLocation().distanceSquared(furnace) <= SOUND_RANGE_SQUARED)
                player.playSound(furnace, Sound.BLOCK_BLASTFURNACE_FIRE_CRACKLE,
                    SoundCategory.BLOCKS, 1f, 1f);
        }
    }

    /**
     * Returns at most two states, furnace then molten, and leaves out any whose chunk is unloaded.
     * With animated true, a Lightable furnace is set lit and the molten position becomes level-0
     * lava. With false, the real states are returned for restoring.
     */
    private static List<BlockState> snapshots(World world, Reading reading, boolean animated) {
        List<BlockState> result = new ArrayList<>(2);
        if (loaded(world, reading.furnace())) {
            BlockState state = world.getBlockAt(reading.furnace().x(),
                reading.furnace().y(), reading.furnace().z()).getState();
            if (animated && state.getBlockData() instanceof Lightable lit) {
                lit.setLit(true); state.setBlockData(lit);
            }
            result.add(state);
        }
        if (loaded(world, reading.molten())) {
            BlockState state = world.getBlockAt(reading.molten().x(),
                reading.molten().y(), reading.molten().z()).getState();
            if (animated) state.setBlockData(Material.LAVA.createBlockData("[level=0]"));
            result.add(state);
        }
        return result;
    }

    private void restore(Player player, Reading reading) {
        // Only players still in the reading's world are resent the real blocks.
        if (!player.getWorld().getUID().equals(reading.worldId())) return;
        List<BlockState> actual = snapshots(player.getWorld(), reading, false);
        if (!actual.isEmpty()) player.sendBlockChanges(actual);
    }

    private void remove(Key key) {
        Visual visual = visible.remove(key); if (visual == null) return;
        for (Player player : visual.viewers.values()) restore(player, visual.reading);
    }

    /**
     * Drops the player from every visual and restores what they saw. If they are still in range,
     * the next refresh treats them as a new viewer and sends the fake blocks again.
     */
    private void clear(Player player) {
        for (var entry : new ArrayList<>(visible.entrySet())) {
            if (entry.getValue().viewers.remove(player.getUniqueId()) != null)
                restore(player, entry.getValue().reading);
        }
    }

    @EventHandler public void onQuit(PlayerQuitEvent event) { clear(event.getPlayer()); }
    @EventHandler public void onWorldChange(PlayerChangedWorldEvent event) { clear(event.getPlayer()); }
    /**
     * MONITOR priority with ignoreCancelled means only teleports that actually went through clear
     * the player.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onTeleport(PlayerTeleportEvent event) { clear(event.getPlayer()); }
    @EventHandler public void onRespawn(PlayerRespawnEvent event) { clear(event.getPlayer()); }
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onUnload(ChunkUnloadEvent event) {
        // Visuals with any component in the unloading chunk are removed. The arithmetic shift
        // floors negative values, so a block at x = -1 maps to chunk -1.
        for (var entry : new ArrayList<>(visible.entrySet())) {
            if (!entry.getKey().worldId().equals(event.getWorld().getUID())) continue;
            boolean affected = entry.getValue().reading.components().stream()
                .anyMatch(pos -> pos.x() >> 4 == event.getChunk().getX()
                    && pos.z() >> 4 == event.getChunk().getZ());
            if (affected) remove(entry.getKey());
        }
    }

    private static boolean loaded(World world, BlockPos pos) {
        // Shifting right by 4 turns a block coordinate into a chunk coordinate, for example x = 37
        // gives chunk 2.
        return world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4);
    }

    /**
     * Per-anchor state: the reading it was built from, current viewers by UUID, and separate
     * cadences for particles and sound.
     */
    private static final class Visual {
        final Reading reading;
        final Map<UUID, Player> viewers = new HashMap<>();
        final GeyserCadence geyser = new GeyserCadence();
        final GeyserCadence sound = new GeyserCadence();
        Visual(Reading reading) { this.reading = reading; }
    }

    private record Key(UUID worldId, BlockPos anchor) { }
}
