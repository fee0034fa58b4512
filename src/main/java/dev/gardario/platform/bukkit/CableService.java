/*
 * Keeps an in-memory index of amethyst cable ports per world, backed by a per-chunk stored index,
 * and turns the links between those ports into beam displays and dust pulses. Block place and
 * break events queue changed positions; a task on the next tick observes the area around each one
 * and then runs a full recheck. The recheck validates every known port, drops invalid ones,
 * registers the far ends of found links and rebuilds networkLinks. The recheck timer and redstone
 * events both lead to refreshVisuals, which narrows those links to live, enabled ones near a
 * player and reconciles the beams. The pulse timer animates only those active links; start loads
 * ports from loaded chunks and starts both timers, and stop cancels them and clears the cached
 * state.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockDirection;
import dev.gardario.core.BlockPos;
import dev.gardario.network.CableBlockKind;
import dev.gardario.network.CableRules;
import dev.gardario.network.CrystalGraph;
import dev.gardario.network.CrystalLink;
import dev.gardario.network.CrystalPort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Bukkit integration for the cabling primitive.
 *
 * <p>Connection detection is delegated to {@link CrystalGraph} and
 * {@link CableRules}. This class orchestrates topology events, PDC index
 * persistence, visual reconciliation and pulsing; it never decides whether
 * a pair of ports links.</p>
 */
final class CableService implements Listener {

    /** Square of 48 blocks: beams and pulses are shown to players within this range. */
    private static final double VIEW_DISTANCE_SQUARED = 48.0 * 48.0;
    /** Square of 64 blocks: a link is only active while a player is within this range of its midpoint. */
    private static final double DISCOVERY_DISTANCE_SQUARED = 64.0 * 64.0;
    /** Full topology self-heal period: observation miss does not imply permanent blindness. */
    private static final int RECHECK_PERIOD_TICKS = 20;
    /** The animation is cheap visual feedback and tolerates 2 Hz without losing state. */
    private static final int PULSE_PERIOD_TICKS = 10;
    /**
     * Shared by every pulse particle, so no dust options are allocated per tick.
     */
    private static final Particle.DustOptions PULSE_DUST =
            new Particle.DustOptions(Color.fromRGB(190, 125, 235), 0.55F);

    private final GardaRioPlugin plugin;
    private final CablePortStore portStore;
    /**
     * Passed to every spawned beam; removeOrphanBeams deletes any BlockDisplay that carries this
     * key as a byte.
     */
    private final NamespacedKey beamKey;

    /** Volatile performance cache: the durable truth remains per-chunk PDC. */
    private final Set<PortRef> knownPorts = new HashSet<>();
    /** Links currently represented by beams. */
    private final Map<WorldLink, BlockDisplay> visibleBeams = new HashMap<>();
    /** Links that are live, enabled and near a player. */
    private Set<WorldLink> activeLinks = Set.of();
    /**
     * Links found by the last recheck, whatever their enabled state or player distance; the whole
     * set is replaced on each recheck and never changed in place.
     */
    private Set<WorldLink> networkLinks = Set.of();
    /**
     * Advanced once per pulse tick; each link takes it modulo its own streak count to place its
     * particle.
     */
    private int pulseStep;
    private BukkitTask recheckTask;
    private BukkitTask pulseTask;
    /**
     * Both flags coalesce bursts of events into one task: at most one redstone refresh and one
     * topology pass are queued at a time.
     */
    private boolean redstoneRefreshPending;
    private boolean topologyRefreshPending;
    /**
     * Positions changed since the last topology pass, across all worlds.
     */
    private final Set<ChangedBlock> changedBlocks = new HashSet<>();

    CableService(GardaRioPlugin plugin) {
        this.plugin = plugin;
        this.portStore = new CablePortStore(plugin);
        // Key name under which beam displays are tagged.
        this.beamKey = new NamespacedKey(plugin, "cable_beam");
    }

    /** Observes already loaded chunks and starts bounded reconciliation. */
    void start() {
        // visibleBeams starts empty, so beams tagged by an earlier run could not be tracked; they
        // are deleted before anything is spawned.
        removeOrphanBeams();
        for (World world : Bukkit.getWorlds()) {
            // Only chunks loaded now are read here; later chunks are read by onChunkLoad.
            for (Chunk chunk : world.getLoadedChunks()) restorePorts(chunk);
        }
        // First recheck after 20 ticks, then every 20.
        this.recheckTask = Bukkit.getScheduler().runTaskTimer(
                plugin, this::recheck, RECHECK_PERIOD_TICKS, RECHECK_PERIOD_TICKS);
        // Pulses start after 20 ticks and then run every 10.
        this.pulseTask = Bukkit.getScheduler().runTaskTimer(
                plugin, this::emitPulses, 20L, PULSE_PERIOD_TICKS);
    }

    /** Cancels schedulers and removes visuals on plugin disable. */
    void stop() {
        // The null checks let stop run before start or twice without failing.
        if (recheckTask != null) recheckTask.cancel();
        recheckTask = null;
        if (pulseTask != null) pulseTask.cancel();
        pulseTask = null;
        // Displays are removed from the world, not only forgotten.
        clearBeams();
        activeLinks = Set.of();
        networkLinks = Set.of();
        knownPorts.clear();
        changedBlocks.clear();
        topologyRefreshPending = false;
    }

    private void clearBeams() {
        for (BlockDisplay beam : visibleBeams.values()) beam.remove();
        visibleBeams.clear();
    }

    /**
     * Scans every entity of every loaded chunk, so it runs once at start and not per tick.
     */
    private void removeOrphanBeams() {
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                for (Entity entity : chunk.getEntities()) {
                    // Block displays without the beam key are left alone.
                    if (entity instanceof BlockDisplay beam
                            && beam.getPersistentDataContainer()
                            .has(beamKey, PersistentDataType.BYTE)) beam.remove();
                }
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Material placed = event.getBlockPlaced().getType();
        // Only amethyst blocks and clusters can change cable topology.
        if (placed != Material.AMETHYST_BLOCK && placed != Material.AMETHYST_CLUSTER) return;
        scheduleObservation(event.getBlockPlaced());
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // The event fires before the block is removed, so getType still gives the broken material.
        Material broken = event.getBlock().getType();
        if (broken == Material.AMETHYST_BLOCK || broken == Material.AMETHYST_CLUSTER)
            scheduleObservation(event.getBlock());
    }

    /**
     * Coalesces burst topology changes into a single observation pass on the
     * next tick, followed by a full recheck.
     */
    private void scheduleObservation(Block block) {
        // Each change is recorded even when a pass is already queued, so the queued pass sees the
        // whole burst.
        changedBlocks.add(new ChangedBlock(block.getWorld().getUID(), position(block)));
        if (topologyRefreshPending) return;
        topologyRefreshPending = true;
        Bukkit.getScheduler().runTask(plugin, () -> {
            topologyRefreshPending = false;
            // Snapshot and clear, so events after this point start a fresh batch.
            Set<ChangedBlock> dirty = Set.copyOf(changedBlocks);
            changedBlocks.clear();
            for (ChangedBlock changed : dirty) {
                World world = Bukkit.getWorld(changed.worldId());
                if (world == null) continue;
                // An unloaded chunk is skipped; its ports remain in PDC.
                if (!world.isChunkLoaded(changed.position().x() >> 4,
                        changed.position().z() >> 4)) continue;
                BlockPos position = changed.position();
                observeAround(world.getBlockAt(position.x(), position.y(), position.z()));
            }
            // Runs after observation so newly registered ports are validated and linked in the
            // same tick.
            recheck();
        });
    }

    /** Flipping a power-switch never changes geometry; it only updates active beams. */
    @EventHandler
    public void onRedstone(BlockRedstoneEvent event) {
        // Any number of redstone events in one tick lead to a single refresh on the next tick.
        if (redstoneRefreshPending) return;
        redstoneRefreshPending = true;
        Bukkit.getScheduler().runTask(plugin, () -> {
            redstoneRefreshPending = false;
            // Only visuals are refreshed: liveLink and linkEnabled are re-evaluated against the
            // current networkLinks without a recheck.
            refreshVisuals();
        });
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Only adds stored ports; validation is left to the next recheck.
        restorePorts(event.getChunk());
    }

    /**
     * Removes beams crossing a chunk that is unloading. The port index stays
     * in PDC, so the beams return once the link becomes visible again.
     */
    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        // removeIf drops the map entry and despawns the display together.
        visibleBeams.entrySet().removeIf(entry -> {
            if (!entry.getKey().worldId().equals(event.getWorld().getUID())) return false;
            CrystalLink link = entry.getKey().link();
            // Only the two base positions of the link decide whether it crosses the chunk.
            if (!CrystalBeam.crossesChunk(link.first().base(), link.second().base(),
                    event.getChunk())) return false;
            entry.getValue().remove();
            return true;
        });
    }

    /** Describes the cable ports attached to the given block for the player. */
    List<String> inspect(Block block) {
        World world = block.getWorld();
        BukkitCableView view = new BukkitCableView(world);
        List<CrystalPort> attached = new ArrayList<>();
        BlockPos position = position(block);
        // On a cluster, the port is keyed by the position one step back from its facing, as in
        // observeCrystal.
        if (block.getType() == Material.AMETHYST_CLUSTER) {
            view.crystalFacingAt(position).ifPresent(facing -> {
                BlockPos base = facing.relative(position, -1, 0, 0);
                CrystalPort port = new CrystalPort(base, facing);
                if (CableRules.validPort(view, port)) attached.add(port);
            });
        } else if (block.getType() == Material.AMETHYST_BLOCK) {
            // On a block, each direction is tested as a possible port face.
            for (BlockDirection side : BlockDirection.values()) {
                CrystalPort port = new CrystalPort(position, side);
                if (CableRules.validPort(view, port)) attached.add(port);
            }
        }
        if (attached.isEmpty()) {
            return List.of("No cable port here. Attach an amethyst cluster to any face of an amethyst block.");
        }
        List<String> lines = new ArrayList<>();
        for (CrystalPort port : attached) {
            // Inspecting also adds any valid port it finds to the index, and saves the index if
            // the port is new.
            registerPort(world, port);
            Optional<CrystalLink> link = CableRules.findLink(view, port);
            if (link.isPresent()) {
                // The reported end is whichever side of the link is not this port.
                CrystalPort other = link.get().first().equals(port)
                        ? link.get().second() : link.get().first();
                lines.add("Cable " + port.facing() + ": linked to amethyst at " + format(other.base())
                        + (linkEnabled(world, link.get()) ? ". Enabled for resonance."
                        : ". Disabled by redstone."));
            } else {
                lines.add("Cable " + port.facing() + ": no link. Face another cluster toward this one across up to 16 clear air blocks.");
            }
        }
        return lines;
    }

    /** Searches the local neighbourhood of a topology change without broad scans. */
    private void observeAround(Block block) {
        World world = block.getWorld();
        BukkitCableView view = new BukkitCableView(world);
        BlockPos position = position(block);
        observeCrystal(view, world, position);
        for (BlockDirection side : BlockDirection.values()) {
            // Neighbours at distance one are checked too, because the changed block may be the
            // base under a cluster or a cluster on a base.
            observeCrystal(view, world, side.relative(position, 1, 0, 0));
        }
    }

    private void observeCrystal(BukkitCableView view, World world, BlockPos position) {
        // Only crystals carry a facing, so any other kind is ignored here.
        if (view.kindAt(position) != CableBlockKind.CRYSTAL) return;
        view.crystalFacingAt(position).ifPresent(facing -> {
            BlockPos base = facing.relative(position, -1, 0, 0);
            CrystalPort port = new CrystalPort(base, facing);
            if (CableRules.validPort(view, port)) registerPort(world, port);
        });
    }

    private void restorePorts(Chunk chunk) {
        UUID worldId = chunk.getWorld().getUID();
        // Stored ports are only added; ones that no longer exist are dropped later by recheck.
        for (CrystalPort port : portStore.read(chunk)) knownPorts.add(new PortRef(worldId, port));
    }

    private void registerPort(World world, CrystalPort port) {
        PortRef reference = new PortRef(world.getUID(), port);
        // Set.add is true only for a new reference, so the chunk index is written only when a port
        // is first registered.
        if (knownPorts.add(reference)) savePortIndex(world, port.base());
    }

    /**
     * Registers every valid port of the blocks reachable from the given
     * starting positions. Starts already covered by an earlier component are
     * skipped.
     */
    void observeConnected(World world, Collection<BlockPos> starts) {
        BukkitCableView view = new BukkitCableView(world);
        Set<BlockPos> observed = new HashSet<>();
        for (BlockPos start : starts) {
            if (observed.contains(start)) continue;
            // Every reachable position is marked observed, so later starts inside the same
            // component are skipped.
            Set<BlockPos> reachable = CrystalGraph.prepareValidated(List.of())
                    .reachable(view, List.of(start));
            observed.addAll(reachable);
            for (BlockPos position : reachable) {
                for (BlockDirection side : BlockDirection.values()) {
                    CrystalPort port = new CrystalPort(position, side);
                    // Every direction of every reachable position is tried as a port.
                    if (CableRules.validPort(view, port)) registerPort(world, port);
                }
            }
        }
    }

    /** Observes the network reachable from a single entry point. */
    void observeColumn(World world, BlockPos start) {
        observeConnected(world, List.of(start));
    }

    /** Returns the known links in the given world that are still live and enabled. */
    Set<CrystalLink> networkLinks(World world) {
        // networkLinks can be up to one recheck period old, so each link is checked again for
        // being live and enabled.
        Set<CrystalLink> links = new HashSet<>();
        for (WorldLink networkLink : networkLinks) {
            if (networkLink.worldId().equals(world.getUID())
                    && liveLink(world, networkLink.link())
                    && linkEnabled(world, networkLink.link())) links.add(networkLink.link());
        }
        // The caller receives an immutable copy.
        return Set.copyOf(links);
    }

    /** Persists only ports whose base block lives in this chunk: disjoint partials. */
    private void savePortIndex(World world, BlockPos changed) {
        int chunkX = changed.x() >> 4;
        int chunkZ = changed.z() >> 4;
        // In an unloaded chunk the stored index is left as it is.
        if (!world.isChunkLoaded(chunkX, chunkZ)) return;
        Set<CrystalPort> ports = new HashSet<>();
        // Collects every known port whose base lies in this chunk, so the store receives the
        // chunk's full set rather than a change.
        for (PortRef reference : knownPorts) {
            BlockPos base = reference.port().base();
            if (reference.worldId().equals(world.getUID())
                    && (base.x() >> 4) == chunkX && (base.z() >> 4) == chunkZ)
                ports.add(reference.port());
        }
        portStore.write(world.getChunkAt(chunkX, chunkZ), ports);
    }

    /**
     * Validates every known port, drops invalid ones, registers the far ends
     * of found links and rebuilds the set of network links.
     */
    private void recheck() {
        Set<PortRef> invalid = new HashSet<>();
        Set<PortRef> linkedPorts = new HashSet<>();
        Set<WorldLink> activeGeometry = new HashSet<>();
        for (PortRef reference : knownPorts) {
            World world = Bukkit.getWorld(reference.worldId());
            // A port whose world is no longer loaded is dropped from the index.
            if (world == null) {
                invalid.add(reference);
                continue;
            }
            BukkitCableView view = new BukkitCableView(world);
            // Ports in unloaded chunks are neither validated nor deleted.
            if (view.kindAt(reference.port().base()) == CableBlockKind.UNLOADED
                    || view.kindAt(reference.port().crystal()) == CableBlockKind.UNLOADED) continue;
            // A port that is loaded but no longer valid is removed below and its chunk index is
            // rewritten.
            if (!CableRules.validPort(view, reference.port())) {
                invalid.add(reference);
                continue;
            }
            // A port with no link adds nothing; a linked port records the link and queues the port
            // at its other end.
            CableRules.findLink(view, reference.port()).ifPresent(link -> {
                activeGeometry.add(new WorldLink(reference.worldId(), link));
                CrystalPort other = link.first().equals(reference.port())
                        ? link.second() : link.first();
                linkedPorts.add(new PortRef(reference.worldId(), other));
            });
        }
        // Removed first, so the chunk indexes rewritten below no longer contain the invalid ports.
        knownPorts.removeAll(invalid);
        for (PortRef reference : invalid) {
            World world = Bukkit.getWorld(reference.worldId());
            // A chunk shared by several invalid ports is rewritten once per port, each time with
            // the same final set.
            if (world != null) savePortIndex(world, reference.port().base());
        }
        // Ports revealed only through a link are registered, and their
        // connected networks are observed right away.
        Set<PortRef> newlyLinked = linkedPorts.stream()
                .filter(reference -> !knownPorts.contains(reference)).collect(Collectors.toSet());
        // newlyLinked must be computed before this loop, which adds every linked port to
        // knownPorts.
        for (PortRef reference : linkedPorts) {
            World world = Bukkit.getWorld(reference.worldId());
            if (world != null) registerPort(world, reference.port());
        }
        // Starts are grouped by world so each world gets one observeConnected call, which skips
        // starts already in a component it found.
        Map<UUID, Set<BlockPos>> newlyLinkedByWorld = new HashMap<>();
        for (PortRef reference : newlyLinked) {
            newlyLinkedByWorld.computeIfAbsent(reference.worldId(), ignored -> new HashSet<>())
                    .add(reference.port().base());
        }
        newlyLinkedByWorld.forEach((worldId, starts) -> {
            World world = Bukkit.getWorld(worldId);
            if (world != null) observeConnected(world, starts);
        });
        // Replaced only after all ports are processed; refreshVisuals then derives the active set
        // from it.
        networkLinks = Set.copyOf(activeGeometry);
        refreshVisuals();
    }

    private boolean linkEnabled(World world, CrystalLink link) {
        // Both bases must be enabled; one disabled end disables the whole link.
        return CrystalPortControl.enabled(world, link.first().base())
                && CrystalPortControl.enabled(world, link.second().base());
    }

    private static boolean liveLink(World world, CrystalLink link) {
        // The link is searched again from its first port and counts only if the same link is
        // found, so a link that now reaches another crystal is not live.
        return CableRules.findLink(new BukkitCableView(world), link.first())
                .filter(link::equals).isPresent();
    }

    /**
     * Computes visual state using links already validated by the CableRules.
     */
    private void refreshVisuals() {
        Set<WorldLink> active = new HashSet<>();
        // Active means live, enabled and within 64 blocks of a player measured from the link's
        // midpoint.
        for (WorldLink networkLink : networkLinks) {
            World world = Bukkit.getWorld(networkLink.worldId());
            if (world != null && liveLink(world, networkLink.link())
                    && linkEnabled(world, networkLink.link())
                    && hasNearbyPlayer(world, midpoint(networkLink.link()))) {
                active.add(networkLink);
            }
        }
        // Kept immutable, so emitPulses always iterates a stable snapshot.
        this.activeLinks = Set.copyOf(active);
        reconcileBeams(this.activeLinks);
    }

    /**
     * Moves a single dust particle from crystal to crystal along each active
     * link, shown only to players near the link's midpoint.
     */
    private void emitPulses() {
        // With particles turned off in the settings nothing is sent, and pulseStep does not
        // advance.
        if (!plugin.settings().visual("cable-particles")) return;
        for (WorldLink active : activeLinks) {
            World world = Bukkit.getWorld(active.worldId());
            if (world == null) continue;
            CrystalLink networkLink = active.link();
            // The link may already have been removed or disabled since the last refresh.
            if (!liveLink(world, networkLink) || !linkEnabled(world, networkLink)) continue;
            // The pulse travels from the first crystal toward the second.
            BlockPos origin = networkLink.first().crystal();
            BlockPos target = networkLink.second().crystal();
            double deltaX = target.x() - origin.x();
            double deltaZ = target.z() - origin.z();
            double deltaY = target.y() - origin.y();
            // Sum of axis distances; for crystals 5 apart along x the length is 5.
            double length = Math.abs(deltaX) + Math.abs(deltaY) + Math.abs(deltaZ);
            if (length < 1.0) continue;
            // For length 5 this gives max(2, ceil(4.2 * 2) + 1) = 10 steps along the link.
            int streaks = Math.max(2, (int) Math.ceil((length - 0.8) * 2.0) + 1);
            // For length 5 the progress goes 0, 4.2/9, … up to 4.2 over ten ticks, then wraps.
            double progress = ((pulseStep % streaks)) * (length - 0.8) / (streaks - 1);
            // The 0.4 offset keeps the particle 0.4 blocks from each crystal: for length 5 the
            // ratio runs from 0.08 to 0.92.
            double ratio = (0.4 + progress) / length;
            // Adding 0.5 places the particle on block centres.
            Location location = new Location(world, origin.x() + 0.5 + deltaX * ratio,
                    origin.y() + 0.5 + deltaY * ratio, origin.z() + 0.5 + deltaZ * ratio);
            // Visibility is measured from the link's midpoint, not from the particle itself.
            BlockPos center = midpoint(networkLink);
            double viewerCenterX = center.x() + 0.5;
            double viewerCenterY = center.y() + 0.5;
            double viewerCenterZ = center.z() + 0.5;
            for (Player player : world.getPlayers()) {
                Location viewer = player.getLocation();
                double distanceX = viewer.getX() - viewerCenterX;
                double distanceY = viewer.getY() - viewerCenterY;
                double distanceZ = viewer.getZ() - viewerCenterZ;
                if (distanceX * distanceX + distanceY * distanceY + distanceZ * distanceZ
                        <= VIEW_DISTANCE_SQUARED) {
                    player.spawnParticle(Particle.DUST, location, 1, PULSE_DUST);
                }
            }
        }
        pulseStep++;
    }

    private static boolean hasNearbyPlayer(World world, BlockPos center) {
        // Activation uses the 64-block discovery range; beams and pulses use the smaller 48-block
        // view range.
        return hasNearbyPlayer(world, center, DISCOVERY_DISTANCE_SQUARED);
    }

    /** Spawns and removes beam displays so they match the links near players. */
    private void reconcileBeams(Set<WorldLink> desired) {
        // Disabling beams must delete displays THIS tick instead of at restart.
        if (!plugin.settings().visual("cable-beams")) desired = Set.of();
        Set<WorldLink> visible = new HashSet<>();
        for (WorldLink link : desired) {
            World world = Bukkit.getWorld(link.worldId());
            // An active link gets a beam only when a player is also within 48 blocks of its
            // midpoint.
            if (world != null && hasNearbyPlayer(world, midpoint(link.link()),
                    VIEW_DISTANCE_SQUARED)) visible.add(link);
        }
        visibleBeams.entrySet().removeIf(entry -> {
            // A display that is no longer valid is dropped from the map and respawned later in
            // this pass if its link is still visible.
            boolean keep = visible.contains(entry.getKey()) && entry.getValue().isValid();
            if (!keep) entry.getValue().remove();
            return !keep;
        });
        for (WorldLink link : visible) {
            if (visibleBeams.containsKey(link)) continue;
            World world = Bukkit.getWorld(link.worldId());
            // Only links without a beam are spawned, so existing displays are never recreated.
            if (world != null) visibleBeams.put(link, spawnBeam(world, link.link()));
        }
    }

    private BlockDisplay spawnBeam(World world, CrystalLink link) {
        // The beam runs between the two base blocks, not between the crystals.
        return CrystalBeam.spawn(world, link.first().base(), link.second().base(),
                Material.PURPLE_STAINED_GLASS, beamKey);
    }

    private static BlockPos midpoint(CrystalLink link) {
        BlockPos first = link.first().crystal();
        BlockPos second = link.second().crystal();
        // Integer division truncates toward zero: x = 3 and 8 give 5, and x = -3 and -8 give -5.
        return new BlockPos((first.x() + second.x()) / 2, (first.y() + second.y()) / 2,
                (first.z() + second.z()) / 2);
    }

    /**
     * Returns on the first player within range; squared distances avoid a square root.
     */
    private static boolean hasNearbyPlayer(World world, BlockPos center, double maximumDistanceSquared) {
        double centerX = center.x() + 0.5;
        double centerY = center.y() + 0.5;
        double centerZ = center.z() + 0.5;
        for (Player player : world.getPlayers()) {
            double distanceX = player.getLocation().getX() - centerX;
            double distanceY = player.getLocation().getY() - centerY;
            double distanceZ = player.getLocation().getZ() - centerZ;
            if (distanceX * distanceX + distanceY * distanceY + distanceZ * distanceZ <= maximumDistanceSquared)
                return true;
        }
        return false;
    }

    private static BlockPos position(Block block) {
        return new BlockPos(block.getX(), block.getY(), block.getZ());
    }
    private static String format(BlockPos position) {
        return position.x() + "," + position.y() + "," + position.z();
    }
    private static boolean inChunk(BlockPos position, Chunk chunk) {
        return (position.x() >> 4) == chunk.getX()
                && (position.z() >> 4) == chunk.getZ();
    }

    /**
     * Records give value equality, so the sets and map keys treat equal world and position pairs
     * as duplicates.
     */
    private record ChangedBlock(UUID worldId, BlockPos position) {}
    private record WorldLink(UUID worldId, CrystalLink link) {}

    private record PortRef(UUID worldId, CrystalPort port) {}
}
