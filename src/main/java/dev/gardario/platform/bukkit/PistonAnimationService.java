/*
 * Animates machine pistons for nearby players with client-only block displays, so the real piston
 * blocks never move. A timer calls refresh every 20 ticks. It reads the machine list and the
 * assembly lookup given to the constructor, and runs sync for each machine. sync keeps one Stroke
 * per machine: a hidden head display per piston, the viewers within 48 blocks, and fake extended
 * piston bases sent to those viewers. pulse drives one stroke through the PistonSequence frames
 * and can fill medium chambers and replay one queued pulse. finish tears a stroke down, and native
 * extend or retract events on claimed pistons are cancelled.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.visual.animation.PistonChamber;
import dev.gardario.visual.animation.PistonHead;
import dev.gardario.visual.animation.PistonSequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Piston;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class PistonAnimationService implements Listener {
    /**
     * Players farther than 48 blocks from the anchor center are not viewers; the squared form is
     * compared directly with distanceSquared, which avoids a square root.
     */
    private static final double RANGE_SQUARED = 48.0 * 48.0;
    /**
     * Sounds reach only viewers within 12 blocks, a smaller radius than the 48-block viewer range.
     */
    private static final double SOUND_RANGE_SQUARED = 12.0 * 12.0;
    /**
     * Key into strokes; as a record it compares type, world id and anchor, so a machine value
     * rebuilt from the same data finds its existing Stroke.
     */
    record Machine(String type, UUID worldId, BlockPos anchor) {}
    /**
     * on false makes refresh and move cancel motion and makes begin refuse new strokes; rear,
     * pistons and timing are compared against the live Stroke to decide on a rebuild.
     */
    record Assembly(HorizontalFacing rear, List<BlockPos> pistons, List<BlockPos> components, boolean on, PistonSequence.Timing timing) {
        /**
         * List.copyOf gives unmodifiable copies and rejects null elements, so later changes to the
         * caller's lists cannot alter the piston list that sync and move compare with equals.
         */
        Assembly { pistons = List.copyOf(pistons); components = List.copyOf(components); PistonSequence.duration(pistons.size(), timing); }
        Assembly(HorizontalFacing rear, List<BlockPos> pistons, List<BlockPos> components, boolean on) { this(rear, pistons, components, on, PistonSequence.DEFAULT_TIMING); }
    }

    /**
     * Per-machine animation state, created by sync and owned by the strokes map; once finish
     * removes it from the map, any scheduled task still holding it fails its identity check and
     * does nothing.
     */
    private static final class Stroke {
        /**
         * moving is true from a stroke's start until its final task or cancelMotion;
         * finishesAtTick is the tick that final task is due; medium selects chamber visuals and
         * returns to NONE whenever chambers are cleared.
         */
        boolean moving; long finishesAtTick; PendingPulse pending; PistonChamber.Medium medium = PistonChamber.Medium.NONE;
        final HorizontalFacing rear; final PistonSequence.Timing timing; final List<BlockPos> pistons; final List<BlockPos> components;
        /**
         * viewers is keyed by player id and is the set the displays are shown to; heads holds one
         * display per entry of pistons in the same order, so a frame's piston index selects both.
         */
        final Map<UUID, Player> viewers; final List<BlockDisplay> heads = new ArrayList<>(4);
        /**
         * chambers maps a piston index to its medium display, created lazily on that piston's
         * first move; tasks gathers every scheduled task of the current stroke so cancelMotion and
         * finish can cancel them.
         */
        final Map<Integer, BlockDisplay> chambers = new HashMap<>(); final List<BukkitTask> tasks = new ArrayList<>(9);
        Stroke(HorizontalFacing rear, List<BlockPos> pistons, List<BlockPos> components, PistonSequence.Timing timing, Map<UUID, Player> viewers) {
            this.rear = rear; this.pistons = pistons; this.components = components; this.timing = timing; this.viewers = viewers;
        }
    }

    /**
     * A single queued pulse, replayed with the same medium and a copied list of candidate players
     * once the running stroke ends.
     */
    private record PendingPulse(PistonChamber.Medium medium, List<Player> viewers) {}

    private final GardaRioPlugin plugin;
    /**
     * locations is read on each refresh and each native piston event; assemblies may return null,
     * which makes refresh treat the machine as inactive and finish it.
     */
    private final Supplier<List<Machine>> locations;
    private final Function<Machine, Assembly> assemblies;
    /**
     * Delayed tasks compare strokes.get(machine) with the stroke they captured to detect one that
     * was finished or replaced.
     */
    private final Map<Machine, Stroke> strokes = new HashMap<>();
    /**
     * Tag bytes written on spawned displays so cleanOrphans can tell this service's leftovers from
     * other block displays.
     */
    private final NamespacedKey headKey;
    private final NamespacedKey chamberKey;
    /**
     * Shared upright piston head state; each display gets its own clone, and the transform scales
     * and offsets it to show extension.
     */
    private final BlockData head = Material.PISTON_HEAD.createBlockData("[facing=up,short=false,type=normal]");
    private BukkitTask updateTask;
    /**
     * False until start and after stop; begin checks it so no stroke starts and no pending pulse
     * replays while stopped.
     */
    private boolean enabled;

    PistonAnimationService(GardaRioPlugin plugin, Supplier<List<Machine>> locations, Function<Machine, Assembly> assemblies) {
        this.plugin = plugin; this.locations = locations; this.assemblies = assemblies;
        headKey = new NamespacedKey(plugin, "generator_piston_head");
        chamberKey = new NamespacedKey(plugin, "piston_chamber");
    }

    void start() {
        // Tagged displays are removed from every loaded chunk while no stroke exists yet, so none
        // of them counts as active.
        for (World world : Bukkit.getWorlds()) for (Chunk chunk : world.getLoadedChunks()) cleanOrphans(chunk);
        enabled = true;
        // Cancelling an earlier timer means repeated starts leave a single refresh task, first run
        // after 1 tick and then every 20.
        if (updateTask != null) updateTask.cancel();
        updateTask = Bukkit.getScheduler().runTaskTimer(plugin, this::refresh, 1L, 20L);
    }

    void stop() {
        enabled = false;
        if (updateTask != null) updateTask.cancel();
        updateTask = null;
        // Keys are copied because finish removes entries from strokes during the loop.
        for (Machine machine : new ArrayList<>(strokes.keySet())) finish(machine);
    }

    /**
     * Candidates are all players in the machine's world, and sync narrows them to the 48-block
     * range; nothing happens if the world is not loaded.
     */
    void pulse(Machine machine, PistonChamber.Medium medium) {
        World world = Bukkit.getWorld(machine.worldId());
        if (world != null) begin(machine, medium, world.getPlayers());
    }

    /**
     * Reconciles strokes with the machine list. Each world's player list is fetched once per pass
     * through playersByWorld. A machine that throws is finished and logged without stopping the
     * pass. Machines missing from the list, in an unloaded world or with a null assembly never
     * enter active, so the last loop finishes them.
     */
    private void refresh() {
        Set<Machine> active = new HashSet<>();
        Map<UUID, List<Player>> playersByWorld = new HashMap<>();
        for (Machine machine : locations.get()) {
            World world = Bukkit.getWorld(machine.worldId());
            if (world == null) continue;
            Assembly assembly = assemblies.apply(machine);
            if (assembly == null) { continue; }
            active.add(machine);
            try {
                Stroke stroke = sync(machine, assembly, playersByWorld.computeIfAbsent(world.getUID(), ignored -> world.getPlayers()));
                // A machine switched off keeps its heads and fake bases, but any running stroke
                // stops with heads snapped back to retracted.
                if (stroke != null && !assembly.on()) cancelMotion(stroke);
            } catch (RuntimeException e) {
                finish(machine);
                plugin.getLogger().warning("Could not retain machine piston heads at " + machine.anchor() + ": " + e);
            }
        }
        for (Machine machine : new ArrayList<>(strokes.keySet())) if (!active.contains(machine)) finish(machine);
    }

    private void begin(Machine machine, Collection<Player> candidates) { begin(machine, PistonChamber.Medium.NONE, candidates); }

    /**
     * Starts one stroke only when enabled, with the world loaded and the assembly on; a stroke
     * already moving ignores the pulse apart from the single queued replay. Any runtime failure
     * tears the machine down before rethrowing to the caller.
     */
    private void begin(Machine machine, PistonChamber.Medium medium, Collection<Player> candidates) {
        Objects.requireNonNull(medium);
        if (!enabled) return;
        World world = Bukkit.getWorld(machine.worldId());
        Assembly assembly = assemblies.apply(machine);
        if (world == null || assembly == null || !assembly.on()) return;
        try {
            Stroke stroke = sync(machine, assembly, candidates);
            if (stroke == null) return;
            if (stroke.moving) {
                // A pulse arriving on the tick the current stroke ends is replayed once it finishes.
                if (world.getGameTime() == stroke.finishesAtTick && stroke.pending == null) stroke.pending = new PendingPulse(medium, List.copyOf(candidates));
                return;
            }
            stroke.moving = true;
            // heads.size() equals pistons.size() because sync spawns one head per piston; if
            // duration returned 30 at game time 1000, finishesAtTick would be 1030.
            stroke.finishesAtTick = world.getGameTime() + PistonSequence.duration(stroke.heads.size(), stroke.timing);
            stroke.medium = medium;
            // Only water and lava play a start sound, heard by viewers within 12 blocks when the
            // sounds visual setting is on.
            if (medium == PistonChamber.Medium.WATER || medium == PistonChamber.Medium.LAVA) {
                Location location = center(world, machine.anchor());
                for (Player viewer : stroke.viewers.values()) {
                    if (!viewer.getWorld().getUID().equals(machine.worldId()) || viewer.getLocation().distanceSquared(location) > SOUND_RANGE_SQUARED
                            || !plugin.settings().visual("sounds")) continue;
                    viewer.playSound(location, medium == PistonChamber.Medium.WATER ? Sound.ITEM_BUCKET_FILL : Sound.ITEM_BUCKET_FILL_LAVA,
                            SoundCategory.BLOCKS, 0.35F, 0.9F);
                }
            }
            for (PistonSequence.Frame frame : PistonSequence.frames(stroke.heads.size(), stroke.timing)) {
                // Tick 0 frames run immediately rather than through the scheduler, so the first
                // movement appears in the same tick as the pulse.
                if (frame.tick() == 0) {
                    move(machine, stroke, frame.piston(), frame.extension());
                } else {
                    stroke.tasks.add(Bukkit.getScheduler().runTaskLater(plugin,
                            () -> move(machine, stroke, frame.piston(), frame.extension()), frame.tick()));
                }
                // An immediate move can call finish or cancelMotion, for example when the assembly
                // changed or a head display died; scheduling then stops so no tasks are added to a
                // dead or idle stroke.
                if (strokes.get(machine) != stroke || !stroke.moving) return;
                // Each retracting frame of a stroke with a medium gets a task that removes that
                // piston's chamber and shows its effect at the tick PistonChamber.compressionTick
                // gives.
                if (medium != PistonChamber.Medium.NONE && frame.extension() == 0F) {
                    stroke.tasks.add(Bukkit.getScheduler().runTaskLater(plugin,
                            () -> completeChamber(machine, stroke, frame.piston()), PistonChamber.compressionTick(frame, stroke.timing)));
                }
            }
            // Final task at the stroke's duration. It resets moving, clears chambers and the task
            // list, then replays any pending pulse. Clearing tasks first matters because the
            // replayed begin adds the next stroke's tasks to the same list. A replay failure is
            // only logged here, since begin has already finished the machine.
            stroke.tasks.add(Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (strokes.get(machine) != stroke) return;
                PendingPulse pending = stroke.pending;
                stroke.pending = null;
                stroke.moving = false;
                clearChambers(stroke);
                stroke.tasks.clear();
                if (pending == null || !enabled) return;
                try {
                    begin(machine, pending.medium(), pending.viewers());
                } catch (RuntimeException e) {
                    plugin.getLogger().warning("Could not continue machine piston stroke at " + machine.anchor() + ": " + e);
                }
            }, PistonSequence.duration(stroke.heads.size(), stroke.timing)));
            return;
        } catch (RuntimeException e) {
            finish(machine);
            throw e;
        }
    }

    /**
     * Creates or updates the machine's stroke for the candidates and returns it. It returns null
     * after finishing the machine when the world is unloaded, the assembly is null or no candidate
     * is within 48 blocks.
     */
    private Stroke sync(Machine machine, Assembly assembly, Collection<Player> candidates) {
        World world = Bukkit.getWorld(machine.worldId());
        if (world == null || assembly == null) { finish(machine); return null; }
        HorizontalFacing rear = assembly.rear();
        Map<UUID, Player> near = new LinkedHashMap<>();
        Location location = center(world, machine.anchor());
        for (Player player : candidates) if (player.getWorld().getUID().equals(machine.worldId())
                && player.getLocation().distanceSquared(location) <= RANGE_SQUARED) near.put(player.getUniqueId(), player);
        if (near.isEmpty()) { finish(machine); return null; }
        Stroke stroke = strokes.get(machine);
        // The stroke is rebuilt from scratch if rear facing, piston list or timing changed or any
        // head display is no longer valid; a change to components alone does not rebuild it.
        if (stroke != null && (stroke.rear != rear || !stroke.pistons.equals(assembly.pistons()) || !stroke.timing.equals(assembly.timing())
                || stroke.heads.stream().anyMatch(head -> !head.isValid()))) {
            finish(machine); stroke = null;
        }
        if (stroke == null) {
            stroke = new Stroke(rear, assembly.pistons(), assembly.components(), assembly.timing(), new LinkedHashMap<>());
            strokes.put(machine, stroke);
            // Displays are non-persistent, hidden from everyone by default and tagged with
            // headKey, so they appear only through showEntity per viewer; an interpolation
            // duration of moveTicks makes each transform change glide over one move.
            for (BlockPos pos : stroke.pistons) stroke.heads.add(world.spawn(new Location(world, pos.x(), pos.y(), pos.z()), BlockDisplay.class, display -> {
                display.setPersistent(false);
                display.setVisibleByDefault(false);
                display.getPersistentDataContainer().set(headKey, PersistentDataType.BYTE, (byte) 1);
                display.setBlock(head.clone());
                display.setTransformation(transform(0F));
                display.setInterpolationDuration(assembly.timing().moveTicks());
                display.setViewRange(1.5F);
            }));
        }
        // Viewers who left the range get displays hidden and real piston blocks resent; the loop
        // runs over a copy because entries are removed.
        for (Player viewer : new ArrayList<>(stroke.viewers.values())) {
            if (near.containsKey(viewer.getUniqueId())) continue;
            stroke.viewers.remove(viewer.getUniqueId());
            restore(viewer, machine, stroke);
        }
        // Fake bases are read at most once per call and only if a new viewer appears; each new
        // viewer is shown every head and chamber and receives the piston blocks with extended set
        // to true.
        List<BlockState> bases = null;
        for (Player viewer : near.values()) {
            if (stroke.viewers.containsKey(viewer.getUniqueId())) continue;
            stroke.viewers.put(viewer.getUniqueId(), viewer);
            for (BlockDisplay display : stroke.heads) viewer.showEntity(plugin, display);
            for (BlockDisplay display : stroke.chambers.values()) viewer.showEntity(plugin, display);
            if (bases == null) bases = bases(world, machine, stroke, true);
            viewer.sendBlockChanges(bases);
        }
        return stroke;
    }

    /**
     * Stops a running stroke but keeps its displays: pending is dropped even when idle, scheduled
     * frames are cancelled, chambers removed, and valid heads jump to extension 0.
     */
    private void cancelMotion(Stroke stroke) {
        stroke.pending = null;
        if (!stroke.moving) return;
        stroke.tasks.forEach(BukkitTask::cancel);
        stroke.tasks.clear();
        stroke.moving = false;
        clearChambers(stroke);
        for (BlockDisplay display : stroke.heads) if (display.isValid()) {
            display.setInterpolationDelay(0);
            display.setTransformation(transform(0F));
        }
    }

    /**
     * Applies one frame to one head. It returns quietly if the stroke is no longer current,
     * finishes the machine if world, assembly, rear or piston list no longer match, and cancels
     * motion if the machine was switched off.
     */
    private void move(Machine machine, Stroke stroke, int piston, float extension) {
        if (strokes.get(machine) != stroke) return;
        World world = Bukkit.getWorld(machine.worldId());
        Assembly assembly = assemblies.apply(machine);
        if (world == null || assembly == null || assembly.rear() != stroke.rear || !assembly.pistons().equals(stroke.pistons)) {
            finish(machine); return;
        }
        if (!assembly.on()) { cancelMotion(stroke); return; }
        try {
            if (stroke.heads.stream().anyMatch(head -> !head.isValid())) { finish(machine); return; }
            BlockDisplay display = stroke.heads.get(piston);
            // A delay of 0 makes the client start interpolating toward the new transform at once.
            display.setInterpolationDelay(0);
            display.setTransformation(transform(extension));
            if (stroke.medium != PistonChamber.Medium.NONE) chamber(world, stroke, piston, extension);
            Location location = center(world, machine.anchor());
            for (Player viewer : stroke.viewers.values()) {
                if (!viewer.getWorld().getUID().equals(machine.worldId()) || viewer.getLocation().distanceSquared(location) > SOUND_RANGE_SQUARED
                        || !plugin.settings().visual("sounds")) continue;
                // Only an extension of exactly 1 plays the extend sound; any other value, partial
                // ones included, plays the contract sound.
                viewer.playSound(location, extension == 1F ? Sound.BLOCK_PISTON_EXTEND : Sound.BLOCK_PISTON_CONTRACT, SoundCategory.BLOCKS, 0.18F, 1F);
            }
        } catch (RuntimeException e) {
            finish(machine);
            plugin.getLogger().warning("Could not display machine piston stroke at " + machine.anchor() + ": " + e);
        }
    }

    /**
     * Spawns a piston's chamber display on its first move in a stroke, shows it to current
     * viewers, then sets the fill for the extension. NONE throws because move calls this only with
     * a medium set. Water keeps default brightness while lava and fire get full light 15/15.
     */
    private void chamber(World world, Stroke stroke, int piston, float extension) {
        BlockDisplay display = stroke.chambers.get(piston);
        if (display == null) {
            BlockPos pos = stroke.pistons.get(piston);
            Material material = switch (stroke.medium) {
                case WATER -> Material.BLUE_STAINED_GLASS;
                case LAVA -> Material.ORANGE_STAINED_GLASS;
                case COMBUSTION -> Material.FIRE;
                case NONE -> throw new IllegalStateException("no chamber medium");
            };
            display = world.spawn(new Location(world, pos.x(), pos.y(), pos.z()), BlockDisplay.class, spawned -> {
                spawned.setPersistent(false); spawned.setVisibleByDefault(false);
                spawned.getPersistentDataContainer().set(chamberKey, PersistentDataType.BYTE, (byte) 1);
                spawned.setBlock(material.createBlockData()); spawned.setTransformation(chamberTransform(stroke.medium, 0F));
                spawned.setInterpolationDuration(stroke.timing.moveTicks()); spawned.setViewRange(1.5F);
                if (stroke.medium != PistonChamber.Medium.WATER) spawned.setBrightness(new Display.Brightness(15, 15));
            });
            stroke.chambers.put(piston, display);
            for (Player viewer : stroke.viewers.values()) viewer.showEntity(plugin, display);
        }
        // A chamber entity that became invalid between frames raises here, and move's handler
        // finishes the machine.
        if (!display.isValid()) throw new IllegalStateException("missing chamber display");
        display.setInterpolationDelay(0); display.setTransformation(chamberTransform(stroke.medium, extension));
    }

    /**
     * Runs at a piston's compression tick with the same stale, mismatch and off checks as move,
     * then removes that chamber and shows the effect centered 1.06 above the block's base. Viewers
     * within 48 blocks see particles; combustion also plays a quiet explosion within 12 blocks
     * when sounds are on. A chamber already gone, such as after clearChambers, makes it return
     * early.
     */
    private void completeChamber(Machine machine, Stroke stroke, int piston) {
        if (strokes.get(machine) != stroke) return;
        try {
            World world = Bukkit.getWorld(machine.worldId());
            Assembly assembly = assemblies.apply(machine);
            if (world == null || assembly == null || assembly.rear() != stroke.rear || !assembly.pistons().equals(stroke.pistons)) { finish(machine); return; }
            if (!assembly.on()) { cancelMotion(stroke); return; }
            BlockDisplay display = stroke.chambers.remove(piston);
            if (display == null) return;
            display.remove();
            BlockPos pos = stroke.pistons.get(piston);
            Location location = new Location(world, pos.x() + 0.5, pos.y() + 1.06, pos.z() + 0.5);
            for (Player viewer : stroke.viewers.values()) {
                if (!viewer.getWorld().getUID().equals(machine.worldId())) continue;
                double distance = viewer.getLocation().distanceSquared(location);
                if (distance > RANGE_SQUARED) continue;
                if (stroke.medium == PistonChamber.Medium.COMBUSTION) {
                    viewer.spawnParticle(Particle.SMALL_FLAME, location, 4, 0.12, 0.06, 0.12, 0.015);
                    viewer.spawnParticle(Particle.POOF, location, 2, 0.08, 0.04, 0.08, 0.01);
                    if (distance <= SOUND_RANGE_SQUARED && plugin.settings().visual("sounds")) {
                        viewer.playSound(location, Sound.ENTITY_GENERIC_EXPLODE, SoundCategory.BLOCKS, 0.08F, 1.8F);
                    }
                } else viewer.spawnParticle(stroke.medium == PistonChamber.Medium.WATER ? Particle.DRIPPING_WATER : Particle.DRIPPING_LAVA,
                        location, 1, 0.1, 0.02, 0.1, 0.0);
            }
        } catch (RuntimeException e) {
            finish(machine);
            plugin.getLogger().warning("Could not display piston chamber at " + machine.anchor() + ": " + e);
        }
    }

    /**
     * Resetting medium to NONE means a later stroke shows no chambers until begin sets a medium
     * again.
     */
    private static void clearChambers(Stroke stroke) {
        stroke.chambers.values().forEach(Entity::remove);
        stroke.chambers.clear();
        stroke.medium = PistonChamber.Medium.NONE;
    }

    /**
     * A second call finds no stroke and does nothing. Removing the map entry first makes every
     * queued task fail its identity check. Viewers are restored while the displays still exist,
     * then heads and chambers are removed.
     */
    private void finish(Machine machine) {
        Stroke stroke = strokes.remove(machine);
        if (stroke == null) return;
        stroke.tasks.forEach(BukkitTask::cancel);
        stroke.pending = null;
        stroke.moving = false;
        for (Player viewer : stroke.viewers.values()) restore(viewer, machine, stroke);
        stroke.heads.forEach(Entity::remove);
        clearChambers(stroke);
    }

    /**
     * Hides the displays only while the plugin is enabled, and resends the real, non-extended
     * piston block states if the viewer is still in the machine's world.
     */
    private void restore(Player viewer, Machine machine, Stroke stroke) {
        if (plugin.isEnabled()) {
            for (BlockDisplay display : stroke.heads) viewer.hideEntity(plugin, display);
            for (BlockDisplay display : stroke.chambers.values()) viewer.hideEntity(plugin, display);
        }
        World world = viewer.getWorld();
        if (world.getUID().equals(machine.worldId())) {
            List<BlockState> bases = bases(world, machine, stroke, false);
            if (!bases.isEmpty()) viewer.sendBlockChanges(bases);
        }
    }

    /**
     * Reads piston block states only in loaded chunks, so an unloaded chunk is skipped rather than
     * loaded; the shift floors to chunk coordinates, so x = -17 gives -2 and x = 31 gives 1. With
     * extended true the cast expects a piston at each position, otherwise a ClassCastException
     * reaches the caller's handler.
     */
    private static List<BlockState> bases(World world, Machine machine, Stroke stroke, boolean extended) {
        List<BlockState> states = new ArrayList<>(4);
        for (BlockPos pos : stroke.pistons) {
            if (!world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4)) continue;
            BlockState state = world.getBlockAt(pos.x(), pos.y(), pos.z()).getState();
            if (extended) {
                Piston data = (Piston) state.getBlockData();
                data.setExtended(true);
                state.setBlockData(data);
            }
            states.add(state);
        }
        return states;
    }

    /**
     * Drops the player from every stroke and restores their blocks; a stroke left without viewers
     * is finished, and the next refresh rebuilds it if someone is in range.
     */
    private void clearViewer(Player player) {
        for (Map.Entry<Machine, Stroke> entry : new ArrayList<>(strokes.entrySet())) {
            Stroke stroke = entry.getValue(); if (stroke.viewers.remove(player.getUniqueId()) != null) restore(player, entry.getKey(), stroke);
            if (stroke.viewers.isEmpty()) finish(entry.getKey());
        }
    }

    /**
     * Quit, world change, teleport and respawn all drop the player from every stroke, and refresh
     * re-adds them within 20 ticks if they are near a machine.
     */
    @EventHandler public void onQuit(PlayerQuitEvent event) { clearViewer(event.getPlayer()); }
    @EventHandler public void onWorldChange(PlayerChangedWorldEvent event) { clearViewer(event.getPlayer()); }
    /**
     * MONITOR with ignoreCancelled runs after other listeners and only for teleports that go
     * ahead.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR) public void onTeleport(PlayerTeleportEvent event) { clearViewer(event.getPlayer()); }
    @EventHandler public void onRespawn(PlayerRespawnEvent event) { clearViewer(event.getPlayer()); }
    /**
     * Newly loaded chunks are scanned for tagged displays not held by a live stroke, and those are
     * removed.
     */
    @EventHandler public void onChunkLoad(ChunkLoadEvent event) { cleanOrphans(event.getChunk()); }

    /**
     * Cancels vanilla extension for any piston position a machine claims, so the real block stays
     * put while displays draw the motion.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onNativeExtend(BlockPistonExtendEvent event) {
        if (ownsPiston(event.getBlock().getWorld(), new BlockPos(event.getBlock().getX(), event.getBlock().getY(), event.getBlock().getZ()))) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onNativeRetract(BlockPistonRetractEvent event) {
        if (ownsPiston(event.getBlock().getWorld(), new BlockPos(event.getBlock().getX(), event.getBlock().getY(), event.getBlock().getZ()))) event.setCancelled(true);
    }

    /**
     * Machines in another world or with an anchor more than 4 blocks away on x or z are skipped
     * before the assembly lookup; anchor x = 10 and piston x = 15 differ by 5, so that machine is
     * skipped.
     */
    private boolean ownsPiston(World world, BlockPos pos) {
        for (Machine machine : locations.get()) {
            if (!machine.worldId().equals(world.getUID()) || Math.abs(machine.anchor().x() - pos.x()) > 4 || Math.abs(machine.anchor().z() - pos.z()) > 4) continue;
            Assembly assembly = assemblies.apply(machine);
            if (assembly != null && assembly.pistons().contains(pos)) return true;
        }
        return false;
    }

    /**
     * Finishes each stroke with a component in the unloading chunk, matched by world id and chunk
     * coordinates; entries are copied because finish changes the map.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent event) {
        for (Map.Entry<Machine, Stroke> entry : new ArrayList<>(strokes.entrySet())) if (entry.getKey().worldId().equals(event.getWorld().getUID())
                && entry.getValue().components.stream().anyMatch(pos -> pos.x() >> 4 == event.getChunk().getX() && pos.z() >> 4 == event.getChunk().getZ())) finish(entry.getKey());
    }

    /**
     * Gathers the ids of every head and chamber held by a live stroke, then removes block displays
     * in the chunk that carry either tag and are not among them.
     */
    private void cleanOrphans(Chunk chunk) {
        Set<UUID> active = new HashSet<>(); strokes.values().forEach(stroke -> {
            for (BlockDisplay display : stroke.heads) active.add(display.getUniqueId());
            for (BlockDisplay display : stroke.chambers.values()) active.add(display.getUniqueId());
        });
        for (Entity entity : chunk.getEntities()) if (entity instanceof BlockDisplay && (entity.getPersistentDataContainer().has(headKey, PersistentDataType.BYTE)
                || entity.getPersistentDataContainer().has(chamberKey, PersistentDataType.BYTE)) && !active.contains(entity.getUniqueId())) entity.remove();
    }

    /**
     * Reference point for range, sound and fill-sound checks: block center horizontally, 0.6 above
     * the block's base.
     */
    private static Location center(World world, BlockPos pos) { return new Location(world, pos.x() + 0.5, pos.y() + 0.6, pos.z() + 0.5); }

    /**
     * Head transform: the pose for the extension gives an equal x and z inset and width plus a
     * vertical offset; height stays 1 and there is no rotation.
     */
    private static Transformation transform(float extension) {
        PistonHead.Pose pose = PistonHead.pose(extension);
        return new Transformation(new Vector3f(pose.inset(), pose.bottom(), pose.inset()), new Quaternionf(),
                new Vector3f(pose.width(), 1F, pose.width()), new Quaternionf());
    }

    /**
     * Built like the head transform, except that the fill also supplies the height.
     */
    private static Transformation chamberTransform(PistonChamber.Medium medium, float extension) {
        PistonChamber.Fill fill = PistonChamber.fill(medium, extension);
        return new Transformation(new Vector3f(fill.inset(), fill.bottom(), fill.inset()), new Quaternionf(),
                new Vector3f(fill.width(), fill.height(), fill.width()), new Quaternionf());
    }
}
