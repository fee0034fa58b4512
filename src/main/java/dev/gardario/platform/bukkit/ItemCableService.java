/*
 * Keeps an in-memory record, per world, of lapis blocks and containers that carry crystal ports
 * ("pylons") and of each port's settings, mirrors it into per-chunk storage through three stores,
 * groups connected lapis into local systems and draws beam displays for linked crystals. Block and
 * redstone events only queue work for the next tick. A repeating recheck, started by start(),
 * rescans every loaded pylon, rebuilds the set of crystal links, builds each world's topology and
 * refreshes the beams. The pylons, settings and furnaceSettings maps are keyed by world UUID plus
 * position and are shared by every method. start() must run first so already loaded chunks are
 * restored, and stop() cancels the timer and clears all state.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockDirection;
import dev.gardario.core.BlockPos;
import dev.gardario.core.OwnershipPolicy;
import dev.gardario.items.FurnacePortSettings;
import dev.gardario.items.ItemCableKind;
import dev.gardario.items.ItemCableRules;
import dev.gardario.items.ItemCableView;
import dev.gardario.items.ItemFillMode;
import dev.gardario.items.ItemFlow;
import dev.gardario.items.ItemMaterialFilter;
import dev.gardario.items.ItemPortMode;
import dev.gardario.items.ItemPortSettings;
import dev.gardario.items.ItemRoutePlanner;
import dev.gardario.items.ItemSystemGraph;
import dev.gardario.items.LapisLink;
import dev.gardario.items.LapisPort;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Collects crystal-connected lapis pylons into independent local item systems.
 */
final class ItemCableService implements Listener {
    /**
     * Orders positions by x, then y, then z, so (0,5,0) sorts before (1,0,0). Topology iterates
     * pylons in this order and picks each system's id as its minimum member, so ids stay the same
     * from one call to the next.
     */
    static final Comparator<BlockPos> POSITION_ORDER = Comparator
            .comparingInt(BlockPos::x)
            .thenComparingInt(BlockPos::y)
            .thenComparingInt(BlockPos::z);
    /**
     * 48 blocks squared (2304), compared against squared distances so no square root is needed.
     */
    private static final double VIEW_DISTANCE_SQUARED = 48.0 * 48.0;

    /**
     * Carrying the world UUID in these keys keeps equal coordinates in different worlds apart in
     * the shared maps.
     */
    private record BaseRef(UUID worldId, BlockPos base) {}
    private record PortRef(UUID worldId, LapisPort port) {}
    private record WorldLink(UUID worldId, LapisLink link) {}

    /**
     * systems is keyed by system id, ports maps every valid port of an operational system to its
     * routing node, and links holds only links that are physically present and allowed between
     * both owners.
     */
    record Topology(
            Map<BlockPos, LocalSystem> systems,
            Map<LapisPort, ItemRoutePlanner.Node> ports,
            Set<LapisLink> links) {}

    /**
     * For a direct system (a container with its own pylon) blocks holds only the container
     * position. Otherwise it holds every lapis position collected from id.
     */
    record LocalSystem(
            BlockPos id,
            UUID owner,
            Set<BlockPos> blocks,
            boolean direct) {}

    /**
     * snapshot() always passes 0 for verticalLinks. networkSize is 1 when the port belongs to no
     * system.
     */
    record Snapshot(
            UUID owner, ItemPortMode mode, ItemMaterialFilter filter,
            ItemFillMode fill, boolean enabled, int links,
            int verticalLinks, int networkSize, int pushers, int pullers,
            boolean furnace, ItemFlow flow) {}

    private final GardaRioPlugin plugin;
    private final LapisPylonStore store;
    private final ItemCrystalPortStore portStore;
    private final FurnaceItemPortStore furnaceStore;
    /**
     * Per-port settings for furnace-type containers, kept apart from the storage settings map and
     * written through the furnace store.
     */
    private final Map<PortRef, FurnacePortSettings> furnaceSettings = new HashMap<>();
    /**
     * Marks spawned beam displays so restore() can find and remove beam entities left over in a
     * chunk.
     */
    private final NamespacedKey beamKey;
    /**
     * In-memory copy of every pylon in loaded chunks. putPylon keeps it in step with the chunk
     * store.
     */
    private final Map<BaseRef, LapisPylonStore.Pylon> pylons = new HashMap<>();
    private final Map<PortRef, ItemPortSettings> settings = new HashMap<>();
    /**
     * Beam display currently shown for each link. updateVisuals adds and removes entries, and
     * onChunkUnload removes beams crossing an unloading chunk.
     */
    private final Map<WorldLink, BlockDisplay> visible = new HashMap<>();
    /**
     * Replaced as a whole by each recheck and read by links() and updateVisuals.
     */
    private Set<WorldLink> links = Set.of();
    private BukkitTask recheckTask;
    /**
     * True while a beam refresh is already scheduled for the next tick, so a burst of redstone
     * events triggers only one refresh.
     */
    private boolean redstoneRefreshPending;
    /**
     * Positions changed since the last observation task. observationPending ensures only one task
     * is queued per tick.
     */
    private final Set<BaseRef> changedBlocks = new HashSet<>();
    private boolean observationPending;

    ItemCableService(GardaRioPlugin plugin) {
        this.plugin = plugin;
        store = new LapisPylonStore(plugin);
        portStore = new ItemCrystalPortStore(plugin);
        furnaceStore = new FurnaceItemPortStore(plugin);
        // The key is namespaced by the plugin, so beam markers cannot collide with other plugins'
        // data.
        beamKey = new NamespacedKey(plugin, "item_beam");
    }

    /**
     * Restores chunks loaded before the listener existed, because no ChunkLoadEvent will arrive
     * for them. Then it schedules recheck every 20 ticks, starting after 20 ticks.
     */
    void start() {
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                restore(chunk);
            }
        }
        recheckTask = Bukkit.getScheduler().runTaskTimer(plugin, this::recheck, 20L, 20L);
    }

    /**
     * Removes only displays that are still valid, then drops all in-memory state. Persisted chunk
     * data stays untouched.
     */
    void stop() {
        if (recheckTask != null) {
            recheckTask.cancel();
        }
        for (BlockDisplay display : visible.values()) {
            if (display.isValid()) {
                display.remove();
            }
        }
        visible.clear();
        links = Set.of();
        pylons.clear();
        settings.clear();
        furnaceSettings.clear();
    }

    /**
     * Runs only for placements no other handler cancelled. A placed lapis block becomes an
     * unlinked pylon owned by the placer. A placed crystal on a container creates a direct pylon
     * with that face, unless the container already has a pylon.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Block placed = event.getBlockPlaced();
        if (placed.getType() == Material.LAPIS_BLOCK) {
            putPylon(
                    placed.getWorld(), position(placed),
                    new LapisPylonStore.Pylon(event.getPlayer().getUniqueId(), Set.of()));
        }
        if (placed.getType() == Material.AMETHYST_CLUSTER) {
            view(placed.getWorld()).crystalFacingAt(position(placed)).ifPresent(facing -> {
                // Steps one block against the crystal's facing, to the block the crystal is
                // attached to.
                BlockPos container = facing.step(position(placed), -1);
                if (view(placed.getWorld()).kindAt(container) == ItemCableKind.CONTAINER
                        && !pylons.containsKey(new BaseRef(placed.getWorld().getUID(), container))) {
                    putPylon(placed.getWorld(), container, new LapisPylonStore.Pylon(
                            event.getPlayer().getUniqueId(), Set.of(facing),
                            ItemPortMode.AUTO, ItemMaterialFilter.ALL, true, Set.of()));
                }
            });
        }
        // Queued for every placed block type, because any block can open or close a crystal link
        // next to it.
        queueObservation(placed);
    }

    /**
     * MONITOR priority with ignoreCancelled runs after other handlers and only for breaks that
     * stand. Only direct pylons are cleared here. A broken lapis pylon is removed by recheck when
     * the block kind no longer matches.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block broken = event.getBlock();
        BaseRef ref = new BaseRef(
                broken.getWorld().getUID(), position(broken));
        LapisPylonStore.Pylon pylon = pylons.get(ref);
        if (pylon != null && pylon.direct()) {
            // Virtual crystals have no block of their own, so each one is dropped as an amethyst
            // item before the pylon disappears.
            for (BlockDirection facing : pylon.virtualFaces()) {
                dropCrystal(broken.getWorld(), new LapisPort(ref.base(), facing));
            }
            pylons.remove(ref);
            settings.keySet().removeIf(port -> port.worldId().equals(ref.worldId())
                    && port.port().base().equals(ref.base()));
            furnaceSettings.keySet().removeIf(port -> port.worldId().equals(ref.worldId())
                    && port.port().base().equals(ref.base()));
            // Rewrites the chunk's pylon and port data so the removed entries do not come back on
            // the next load.
            saveChunk(broken.getWorld(), ref.base());
            savePorts(broken.getWorld(), ref.base());
        }
        queueObservation(broken);
    }

    /**
     * Batches changes: every call records its position, but only the first call in a tick
     * schedules the task. The task copies and clears the set before working, so positions added
     * during processing wait for the next batch.
     */
    private void queueObservation(Block changed) {
        changedBlocks.add(new BaseRef(
                changed.getWorld().getUID(), position(changed)));
        if (observationPending) {
            return;
        }
        observationPending = true;
        Bukkit.getScheduler().runTask(plugin, () -> {
            observationPending = false;
            Set<BaseRef> candidates = Set.copyOf(changedBlocks);
            changedBlocks.clear();
            for (BaseRef candidate : candidates) {
                World world = Bukkit.getWorld(candidate.worldId());
                // Shifting by 4 turns block coordinates into chunk coordinates and floors
                // negatives: x = -1 gives chunk -1, x = 17 gives chunk 1. Positions in unloaded
                // chunks are skipped rather than loaded.
                if (world != null && world.isChunkLoaded(
                        candidate.base().x() >> 4, candidate.base().z() >> 4)) {
                    observeAround(world.getBlockAt(
                            candidate.base().x(), candidate.base().y(), candidate.base().z()));
                }
            }
            // One recheck after the whole batch turns newly observed faces into links and beams.
            recheck();
        });
    }

    /**
     * Redstone changes can turn ports on or off through CrystalPortControl, and linkEnabled reads
     * that state, so only the beams are refreshed and no topology is rebuilt.
     */
    @EventHandler
    public void onRedstone(BlockRedstoneEvent event) {
        if (redstoneRefreshPending) {
            return;
        }
        redstoneRefreshPending = true;
        // Refresh the beams once on the next tick.
        Bukkit.getScheduler().runTask(plugin, () -> {
            redstoneRefreshPending = false;
            updateVisuals();
        });
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        restore(event.getChunk());
    }

    /**
     * Only beam displays are removed. Pylon and settings entries for the chunk stay cached until
     * restore() replaces them on the next load.
     */
    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        visible.entrySet().removeIf(entry -> {
            if (!entry.getKey().worldId().equals(event.getWorld().getUID())) {
                return false;
            }
            LapisLink link = entry.getKey().link();
            // A beam is removed when its segment between the two bases passes through the
            // unloading chunk, even if neither base lies in that chunk.
            if (!CrystalBeam.crossesChunk(
                    link.first().base(), link.second().base(), event.getChunk())) {
                return false;
            }
            entry.getValue().remove();
            return true;
        });
    }

    /** Claims every loaded pylon in the clicked pylon's local group. */
    String claim(World world, BlockPos base, UUID player) {
        BukkitItemCableView view = view(world);
        if (!support(view.kindAt(base))) {
            return "Look at a loaded lapis block or container port.";
        }
        UUID existingOwner = owner(world, base);
        if (!plugin.settings().ownership.mayEdit(existingOwner, player, false)
                && !plugin.settings().ownership.claimable(existingOwner)) {
            return "This lapis belongs to another player.";
        }
        ItemCableView claimView = ownedView(world, player, true);
        Optional<Set<BlockPos>> connected = view.kindAt(base) == ItemCableKind.CONTAINER
                ? Optional.of(Set.of(base)) : ItemSystemGraph.collect(claimView, base);
        // An empty result means the walk did not complete, which the message attributes to
        // unloaded blocks or the 2048-block limit. Nothing is claimed then.
        if (connected.isEmpty()) {
            return "Load the complete local lapis system (maximum 2048 blocks).";
        }
        int claimed = 0;
        for (BlockPos pos : connected.get()) {
            BaseRef ref = new BaseRef(world.getUID(), pos);
            // Positions without a pylon get an ownerless default, direct when the block is a
            // container, so they can be claimed like recorded ones.
            LapisPylonStore.Pylon pylon = pylons.getOrDefault(ref,
                    new LapisPylonStore.Pylon(
                            null, Set.of(), ItemPortMode.AUTO, ItemMaterialFilter.ALL,
                            view.kindAt(pos) == ItemCableKind.CONTAINER, Set.of()));
            // Pieces owned by someone else stay unchanged and are not counted, so the reported
            // number can be smaller than the system.
            if (plugin.settings().ownership.claimable(pylon.owner())) {
                putPylon(world, pos, pylon.withOwner(player));
                claimed++;
            }
            // Observes every position, claimed or not, so its valid faces are recorded.
            observeBase(world, pos);
        }
        recheck();
        return "Claimed " + claimed + " lapis blocks in the local system.";
    }

    /**
     * Returns null when the chunk is unloaded or its saved data is incompatible, when the block is
     * neither lapis nor a container, or when no pylon is recorded.
     */
    UUID owner(World world, BlockPos base) {
        if (!indicesValid(world, base) || !support(view(world).kindAt(base))) {
            return null;
        }
        LapisPylonStore.Pylon pylon = pylons.get(new BaseRef(world.getUID(), base));
        return pylon == null ? null : pylon.owner();
    }

    /**
     * Only LAPIS can change here: containers, crystals and every other kind pass through
     * unchanged. Graph walks stop at lapis whose owner the viewer may not connect to, unless
     * allowClaimable lets claimable lapis through.
     */
    private ItemCableView ownedView(World world, UUID viewer, boolean allowClaimable) {
        BukkitItemCableView physical = view(world);
        return new ItemCableView() {
            @Override public ItemCableKind kindAt(BlockPos pos) {
                ItemCableKind kind = physical.kindAt(pos);
                if (kind != ItemCableKind.LAPIS) {
                    return kind;
                }
                UUID owner = owner(world, pos);
                return plugin.settings().ownership.mayConnect(viewer, owner)
                        || (allowClaimable && plugin.settings().ownership.claimable(owner))
                        ? kind : ItemCableKind.BLOCKED;
            }

            @Override public Optional<BlockDirection> crystalFacingAt(BlockPos pos) {
                return physical.crystalFacingAt(pos);
            }
        };
    }

    /**
     * Builds the topology in four passes and changes shared state while doing so: it records
     * pylons, assigns unassigned owners, creates and saves port settings and resets pylon-level
     * mode and filter. Repeated calls are cheap only in the sense that unchanged values are not
     * rewritten.
     */
    Topology topology(World world) {
        Map<BlockPos, LocalSystem> systems = new HashMap<>();
        Map<BlockPos, BlockPos> systemByBase = new HashMap<>();
        Set<BlockPos> bases = new HashSet<>();
        for (BaseRef ref : pylons.keySet().stream()
                .filter(candidate -> candidate.worldId().equals(world.getUID()))
                .sorted(Comparator.comparing(BaseRef::base, POSITION_ORDER))
                .toList()) {
            BlockPos base = ref.base();
            // The bases set skips positions already absorbed into an earlier system, so each lapis
            // group is collected once, from its lowest-ordered pylon.
            if (!bases.add(base) || !indicesValid(world, base)) {
                continue;
            }
            // A container with a direct pylon forms its own one-block system, keyed by its
            // position, when its owner is operational. A container with a non-direct pylon goes on
            // to the graph walk below.
            if (view(world).kindAt(base) == ItemCableKind.CONTAINER
                    && pylons.get(ref).direct()) {
                UUID owner = owner(world, base);
                if (plugin.settings().ownership.operational(owner)) {
                    systems.put(base, new LocalSystem(
                            base, owner, Set.of(base), true));
                    systemByBase.put(base, base);
                }
                continue;
            }
            // When ownership is not enforced, observeBase gives an ownerless pylon the UNASSIGNED
            // owner, so the following owner lookup can count as operational.
            if (!plugin.settings().ownership.enforced() && owner(world, base) == null) {
                observeBase(world, base);
            }
            UUID owner = owner(world, base);
            if (!plugin.settings().ownership.operational(owner)) {
                continue;
            }
            // Collects through the owner's view, so lapis of owners the system may not connect to
            // acts as a wall between systems.
            Optional<Set<BlockPos>> connected =
                    ItemSystemGraph.collect(ownedView(world, owner, false), base);
            if (connected.isEmpty()) {
                continue;
            }
            Set<BlockPos> local = connected.get();
            bases.addAll(local);
            // Example: members (2,64,0) and (1,65,3) give id (1,65,3), because x is compared
            // first.
            BlockPos id = local.stream()
                    .min(POSITION_ORDER).orElseThrow();
            systems.put(id, new LocalSystem(
                    id, owner, local, false));
            for (BlockPos member : local) {
                systemByBase.put(member, id);
            }
        }
        Map<LapisPort, ItemRoutePlanner.Node> nodes = new HashMap<>();
        for (BaseRef ref : pylons.keySet().stream()
                .filter(candidate -> candidate.worldId().equals(world.getUID()))
                .sorted(Comparator.comparing(BaseRef::base, POSITION_ORDER))
                .toList()) {
            // Pylons outside every operational system contribute no ports.
            BlockPos system = systemByBase.get(ref.base());
            if (system == null) {
                continue;
            }
            for (BlockDirection facing : pylons.get(ref).faces()) {
                LapisPort port = new LapisPort(ref.base(), facing);
                if (!ItemCableRules.validPort(view(world), port)) {
                    continue;
                }
                // Furnace ports still get a storage entry from ensureSettings, but their node
                // routes with the furnace output settings.
                ItemPortSettings portSettings = ensureSettings(
                        world, port, systems.get(system));
                if (isFurnacePort(world, port)) {
                    portSettings = furnaceSettings(world, port).output();
                }
                nodes.put(port, new ItemRoutePlanner.Node(system, portSettings,
                        CrystalPortControl.enabled(world, port.base())));
            }
        }
        // Runs after the node pass, because ensureSettings may still have copied a pylon's mode
        // and filter into a new port setting. Only systems with at least one port are reset, so
        // pylon values in portless systems stay in place for later.
        for (LocalSystem system : systems.values()) {
            if (nodes.values().stream().noneMatch(node -> node.system().equals(system.id()))) {
                continue;
            }
            for (BlockPos member : system.blocks()) {
                LapisPylonStore.Pylon pylon = pylons.get(new BaseRef(world.getUID(), member));
                if (pylon != null && (pylon.mode() != ItemPortMode.AUTO
                        || !pylon.filter().materials().isEmpty())) {
                    putPylon(world, member, pylon.withMode(ItemPortMode.AUTO)
                            .withFilter(ItemMaterialFilter.ALL));
                }
            }
        }
        // A link counts only if both ends are nodes, the two system owners may connect, and
        // looking from the first port still finds this exact link.
        Set<LapisLink> enabled = new HashSet<>();
        for (LapisLink link : links(world)) {
            ItemRoutePlanner.Node first = nodes.get(link.first());
            ItemRoutePlanner.Node second = nodes.get(link.second());
            if (first != null && second != null
                    && plugin.settings().ownership.mayConnect(
                    systems.get(first.system()).owner(),
                    systems.get(second.system()).owner())
                    && ItemCableRules.findLink(view(world), link.first())
                    .filter(link::equals).isPresent()) {
                enabled.add(link);
            }
        }
        return new Topology(Map.copyOf(systems), Map.copyOf(nodes), Set.copyOf(enabled));
    }

    /**
     * Returns stored settings when present. Otherwise it copies mode and filter from the nearest
     * system member with a non-default pylon mode or filter, measured by Manhattan distance with
     * POSITION_ORDER breaking ties, and sets fill to AUTO. Example: for port base (0,0,0), an AUTO
     * member at (1,0,0) is skipped and a PUSH member at (0,2,0) supplies the mode.
     */
    private ItemPortSettings ensureSettings(
            World world, LapisPort port, LocalSystem system) {
        PortRef ref = new PortRef(world.getUID(), port);
        ItemPortSettings existing = settings.get(ref);
        if (existing != null) {
            return existing;
        }
        LapisPylonStore.Pylon nearest = system.blocks().stream()
                .sorted(Comparator
                        .comparingInt((BlockPos pos) ->
                                Math.abs(pos.x() - port.base().x()) + Math.abs(pos.y() - port.base().y())
                                        + Math.abs(pos.z() - port.base().z()))
                        .thenComparing(POSITION_ORDER))
                .map(pos -> pylons.get(new BaseRef(world.getUID(), pos)))
                .filter(Objects::nonNull)
                .filter(pylon -> pylon.mode() != ItemPortMode.AUTO
                        || !pylon.filter().materials().isEmpty())
                .findFirst().orElse(null);
        ItemPortSettings chosen = nearest == null ? ItemPortSettings.DEFAULT
                : new ItemPortSettings(nearest.mode(), nearest.filter(), ItemFillMode.AUTO);
        settings.put(ref, chosen);
        // The new entry is written to the chunk at once, so a chosen value survives a reload even
        // if it is never edited.
        savePorts(world, port.base());
        return chosen;
    }

    ItemPortSettings settings(World world, LapisPort port) {
        // Builds a full topology on every call. A port outside every operational system falls
        // back to its stored settings, as in snapshot.
        ItemRoutePlanner.Node node = topology(world).ports().get(port);
        return node == null
                ? settings.getOrDefault(new PortRef(world.getUID(), port), ItemPortSettings.DEFAULT)
                : node.settings();
    }

    Snapshot snapshot(World world, LapisPort port) {
        return snapshot(world, port, ItemFlow.STORAGE);
    }

    /**
     * Returns null for an invalid port. The base is observed first, so a freshly built port has a
     * pylon and an owner.
     */
    Snapshot snapshot(World world, LapisPort port, ItemFlow flow) {
        if (port == null || !ItemCableRules.validPort(view(world), port)) {
            return null;
        }
        observeBase(world, port.base());
        Topology topology = topology(world);
        ItemRoutePlanner.Node node = topology.ports().get(port);
        ItemPortSettings value = node == null
                ? settings.getOrDefault(new PortRef(world.getUID(), port), ItemPortSettings.DEFAULT)
                : node.settings();
        LocalSystem system = node == null ? null : topology.systems().get(node.system());
        // For a furnace port the displayed values come from the furnace flow's setting, not from
        // the routing node. A STORAGE request on a furnace maps to INPUT.
        ItemFlow effective = effectiveFlow(world, port, flow);
        if (effective != ItemFlow.STORAGE) {
            value = furnaceSettings(world, port).flow(effective);
        }
        // Counts only enabled links with this port at either end.
        int portLinks = (int) topology.links().stream()
                .filter(link -> link.first().equals(port) || link.second().equals(port))
                .count();
        int pushers = 0;
        int pullers = 0;
        if (system != null) {
            // Counts Push and Pull ports across the whole local system, including this one.
            for (ItemRoutePlanner.Node localNode : topology.ports().values()) {
                if (localNode.system().equals(system.id())) {
                    if (localNode.settings().mode() == ItemPortMode.PUSH) {
                        pushers++;
                    }
                    if (localNode.settings().mode() == ItemPortMode.PULL) {
                        pullers++;
                    }
                }
            }
        }
        // enabled needs both the redstone control and a mode other than OFF.
        return new Snapshot(
                owner(world, port.base()), value.mode(), value.filter(), value.fill(),
                CrystalPortControl.enabled(world, port.base())
                        && value.mode() != ItemPortMode.OFF, portLinks, 0,
                system == null ? 1 : system.blocks().size(), pushers,
                pullers, isFurnacePort(world, port), effective);
    }

    String setMode(World world, LapisPort port, UUID player, boolean admin,
            ItemPortMode mode) {
        return setMode(world, port, player, admin, ItemFlow.STORAGE, mode);
    }

    /**
     * A furnace flow accepts only its own direction or OFF: OUTPUT takes PUSH, and INPUT or any
     * other flow takes PULL. Example: PUSH on a furnace input is refused.
     */
    String setMode(World world, LapisPort port, UUID player, boolean admin,
            ItemFlow flow, ItemPortMode mode) {
        String error = editError(world, port, player, admin);
        if (error != null) {
            return error;
        }
        ItemFlow effective = effectiveFlow(world, port, flow);
        if (effective != ItemFlow.STORAGE && mode != ItemPortMode.OFF
                && mode != (effective == ItemFlow.OUTPUT ? ItemPortMode.PUSH : ItemPortMode.PULL)) {
            return "This furnace flow is "
                    + (effective == ItemFlow.OUTPUT ? "Push output" : "Pull input/fuel")
                    + " or Off.";
        }
        // Beams are refreshed at once because OFF decides whether linkEnabled shows a link.
        saveSetting(world, port, effective, settings(world, port, effective).withMode(mode));
        updateVisuals();
        return "Crystal " + port.facing() + " mode: " + mode + '.';
    }

    String setFill(World world, LapisPort port, UUID player, boolean admin,
            ItemFillMode fill) {
        return setFill(world, port, player, admin, ItemFlow.STORAGE, fill);
    }

    /**
     * Uses the same ownership gate as setMode. For a furnace port the fill lands in the chosen
     * flow's furnace settings through saveSetting.
     */
    String setFill(World world, LapisPort port, UUID player, boolean admin,
            ItemFlow flow, ItemFillMode fill) {
        String error = editError(world, port, player, admin);
        if (error != null) {
            return error;
        }
        saveSetting(world, port, flow, settings(world, port, flow).withFill(fill));
        return "Crystal quantity: " + fill + '.';
    }

    String setFilter(World world, LapisPort port, UUID player, boolean admin,
            String operation, Material material) {
        return setFilter(world, port, player, admin, ItemFlow.STORAGE, operation, material);
    }

    /**
     * "clear" resets to ALL. "add" and "remove" need a non-air item material. An
     * IllegalArgumentException thrown by the filter operations is reported as the capacity
     * message, and the old filter stays stored.
     */
    String setFilter(World world, LapisPort port, UUID player, boolean admin,
            ItemFlow flow, String operation, Material material) {
        String error = editError(world, port, player, admin);
        if (error != null) {
            return error;
        }
        ItemMaterialFilter filter = settings(world, port, flow).filter();
        final ItemMaterialFilter changed;
        try {
            switch (operation) {
                case "clear" -> changed = ItemMaterialFilter.ALL;
                case "add", "remove" -> {
                    if (material == null || !material.isItem() || material.isAir()) {
                        return "Choose a valid item type.";
                    }
                    changed = operation.equals("add")
                            ? filter.add(material.name())
                            : filter.remove(material.name());
                }
                default -> {
                    return "Choose filter add, remove, or clear.";
                }
            }
        } catch (IllegalArgumentException ex) {
            return "The filter holds at most 9 item types.";
        }
        // Settings are read again so the latest mode and fill are kept alongside the new filter.
        saveSetting(world, port, flow, settings(world, port, flow).withFilter(changed));
        return changed.materials().isEmpty() ? "All item types allowed."
                : "Allowed types: " + String.join(", ", changed.materials()) + '.';
    }

    /**
     * The checks run in a fixed order, and the first failure wins: port validity, chunk data
     * compatibility, operational owner, edit rights, claim protection. observeBase runs before the
     * owner lookup so a freshly attached port already has a pylon. Returns null when editing may
     * go ahead.
     */
    private String editError(World world, LapisPort port, UUID player, boolean admin) {
        if (port == null || !ItemCableRules.validPort(view(world), port)) {
            return "Look at the attached crystal port.";
        }
        if (!indicesValid(world, port.base())) {
            return "Unsupported saved port schema.";
        }
        observeBase(world, port.base());
        UUID owner = owner(world, port.base());
        if (!plugin.settings().ownership.operational(owner)) {
            return "Unclaimed item port; ask an operator to use /arw claim.";
        }
        if (!plugin.settings().ownership.mayEdit(owner, player, admin)) {
            return "Only the port owner can change its settings.";
        }
        if (ClaimSafety.unavailable(plugin)) {
            return "Item port changes are paused by claim protection.";
        }
        return null;
    }

    private void saveSetting(World world, LapisPort port, ItemFlow flow,
            ItemPortSettings value) {
        // Map.put returns the previous value, so storage settings are saved only when they change,
        // a first entry included. Furnace settings are always saved.
        ItemFlow effective = effectiveFlow(world, port, flow);
        if (effective == ItemFlow.STORAGE) {
            if (!value.equals(settings.put(new PortRef(world.getUID(), port), value))) {
                savePorts(world, port.base());
            }
        } else {
            furnaceSettings.put(new PortRef(world.getUID(), port),
                    furnaceSettings(world, port).withFlow(effective, value));
            savePorts(world, port.base());
        }
    }

    /**
     * A crystal block gives its own port if the port is valid. A lapis block or container gives a
     * port only when exactly one valid port is attached. Every other case gives null.
     */
    LapisPort portFor(Block block) {
        BlockPos pos = position(block);
        BukkitItemCableView view = view(block.getWorld());
        if (block.getType() == Material.AMETHYST_CLUSTER) {
            Optional<BlockDirection> facing = view.crystalFacingAt(pos);
            if (facing.isEmpty()) {
                return null;
            }
            LapisPort physical = new LapisPort(
                    facing.get().relative(pos, -1, 0, 0), facing.get());
            return ItemCableRules.validPort(view, physical) ? physical : null;
        }
        return support(view.kindAt(pos)) ? uniquePort(block.getWorld(), pos) : null;
    }

    /**
     * A second valid face returns null, so an ambiguous block is treated like one without ports.
     * Example: lapis with crystals on its north and east faces has no unique port.
     */
    private LapisPort uniquePort(World world, BlockPos pos) {
        LapisPort found = null;
        for (BlockDirection facing : BlockDirection.values()) {
            LapisPort port = new LapisPort(pos, facing);
            if (!ItemCableRules.validPort(view(world), port)) {
                continue;
            }
            if (found != null) {
                return null;
            }
            found = port;
        }
        return found;
    }

    /**
     * The position-based overloads resolve the port with uniquePort. A null port makes snapshot
     * return null and setMode and setFilter report an error, while mode and filter fall back to
     * AUTO and ALL.
     */
    Snapshot snapshot(World world, BlockPos base) {
        return snapshot(world, uniquePort(world, base));
    }

    ItemPortMode mode(World world, BlockPos base) {
        LapisPort port = uniquePort(world, base);
        return port == null ? ItemPortMode.AUTO : settings(world, port).mode();
    }

    ItemMaterialFilter filter(World world, BlockPos base) {
        LapisPort port = uniquePort(world, base);
        return port == null ? ItemMaterialFilter.ALL : settings(world, port).filter();
    }

    String setMode(World world, BlockPos base, UUID player, boolean admin, ItemPortMode mode) {
        return setMode(world, uniquePort(world, base), player, admin, mode);
    }

    String setFilter(World world, BlockPos base, UUID player, boolean admin,
            String operation, Material material) {
        return setFilter(world, uniquePort(world, base), player, admin, operation, material);
    }

    /**
     * A lapis block is its own base even without crystals. Other blocks go through portFor, so a
     * container yields a base only when it has one port.
     */
    BlockPos baseFor(Block block) {
        if (block.getType() == Material.LAPIS_BLOCK) {
            return position(block);
        }
        LapisPort port = portFor(block);
        return port == null ? null : port.base();
    }

    /**
     * Returns an immutable copy, so later rechecks do not change sets already handed out.
     */
    Set<LapisLink> links(World world) {
        Set<LapisLink> result = new HashSet<>();
        for (WorldLink link : links) {
            if (link.worldId().equals(world.getUID())) {
                result.add(link.link());
            }
        }
        return Set.copyOf(result);
    }

    /**
     * Observes and rechecks before the snapshot so a crystal placed this tick already shows its
     * links and system size.
     */
    List<String> inspect(Block block) {
        LapisPort port = portFor(block);
        if (port == null) {
            return List.of("Look at a crystal attached to lapis or a container.");
        }
        observeBase(block.getWorld(), port.base());
        recheck();
        Snapshot snapshot = snapshot(block.getWorld(), port);
        return List.of(
                "Crystal " + port.facing() + ": " + snapshot.mode() + ", quantity "
                        + snapshot.fill() + ", "
                        + (snapshot.enabled() ? "enabled" : "disabled") + ". Right-click this crystal for settings.",
                "Local system: " + snapshot.networkSize() + " lapis blocks, " + snapshot.pushers()
                        + " Push / " + snapshot.pullers() + " Pull ports.",
                "Filter: " + (snapshot.filter().materials().isEmpty() ? "all items"
                        : String.join(", ", snapshot.filter().materials()))
                        + "; physical links: " + snapshot.links() + "."
        );
    }

    /**
     * Covers the changed block and each neighbour across every BlockDirection, because a change
     * can add or remove a port on an adjacent base.
     */
    private void observeAround(Block source) {
        BlockPos sourcePos = position(source);
        observeBase(source.getWorld(), sourcePos);
        for (BlockDirection direction : BlockDirection.values()) {
            observeBase(source.getWorld(), direction.relative(sourcePos, 1, 0, 0));
        }
    }

    /**
     * Only adds faces, never removes them. Faces are removed by recheck. Unsupported blocks and
     * positions in incompatible chunks are ignored.
     */
    private void observeBase(World world, BlockPos pos) {
        BukkitItemCableView view = view(world);
        if (!indicesValid(world, pos) || !support(view.kindAt(pos))) {
            return;
        }
        BaseRef ref = new BaseRef(world.getUID(), pos);
        // A new pylon has no owner or faces and is direct exactly when the block is a container.
        LapisPylonStore.Pylon pylon = pylons.getOrDefault(
                ref, new LapisPylonStore.Pylon(
                        null, Set.of(), ItemPortMode.AUTO, ItemMaterialFilter.ALL,
                        view.kindAt(pos) == ItemCableKind.CONTAINER, Set.of()));
        // Without enforced ownership an ownerless pylon becomes UNASSIGNED rather than staying
        // null.
        if (pylon.owner() == null && !plugin.settings().ownership.enforced()) {
            pylon = pylon.withOwner(OwnershipPolicy.UNASSIGNED);
        }
        for (BlockDirection facing : BlockDirection.values()) {
            if (ItemCableRules.validPort(view, new LapisPort(pos, facing))) {
                pylon = pylon.withFace(facing);
            }
        }
        putPylon(world, pos, pylon);
    }

    /**
     * Works on a copy of the pylon entries because observeBase and putPylon add and replace
     * entries during the loop. Pylons added now are checked on the next run. Pylons in unloaded
     * chunks keep their faces unchanged.
     */
    private void recheck() {
        Set<WorldLink> discovered = new HashSet<>();
        for (Map.Entry<BaseRef, LapisPylonStore.Pylon> entry : List.copyOf(pylons.entrySet())) {
            BaseRef ref = entry.getKey();
            World world = Bukkit.getWorld(ref.worldId());
            if (world == null || !world.isChunkLoaded(
                    ref.base().x() >> 4, ref.base().z() >> 4)) {
                continue;
            }
            BukkitItemCableView view = view(world);
            // A direct pylon expects a container and any other pylon expects lapis. Any other kind
            // means the block was removed or replaced, so the pylon, its virtual crystals and its
            // settings are discarded.
            if (view.kindAt(ref.base()) != (entry.getValue().direct()
                    ? ItemCableKind.CONTAINER : ItemCableKind.LAPIS)) {
                for (BlockDirection facing : entry.getValue().virtualFaces()) {
                    dropCrystal(world, new LapisPort(ref.base(), facing));
                }
                pylons.remove(ref);
                settings.keySet().removeIf(port -> port.worldId().equals(ref.worldId())
                        && port.port().base().equals(ref.base()));
                furnaceSettings.keySet().removeIf(port -> port.worldId().equals(ref.worldId())
                        && port.port().base().equals(ref.base()));
                saveChunk(world, ref.base());
                savePorts(world, ref.base());
                continue;
            }
            LapisPylonStore.Pylon current = entry.getValue();
            for (BlockDirection facing : BlockDirection.values()) {
                LapisPort port = new LapisPort(ref.base(), facing);
                // Runs only when the crystal space is loaded and holds a non-air block. An
                // unloaded space keeps the virtual face.
                if (current.virtualFaces().contains(facing)
                        && view.kindAt(port.crystal()) != ItemCableKind.UNLOADED
                        && !rawAir(world, port.crystal())) {
                    // The space of a virtual crystal is occupied: drop the crystal as an item.
                    dropCrystal(world, port);
                    current = current.withoutFace(facing);
                    putPylon(world, ref.base(), current);
                }
                if (!ItemCableRules.validPort(view, port)) {
                    // An invalid port loses its face and settings only when the crystal space is
                    // loaded, so a port at a chunk border is not erased while its neighbour chunk
                    // is unloaded.
                    if (view.kindAt(port.crystal()) != ItemCableKind.UNLOADED) {
                        current = current.withoutFace(facing);
                        // The single | evaluates both removals, so furnace settings are cleared
                        // even when storage settings were removed too.
                        if ((settings.remove(new PortRef(
                                ref.worldId(), port)) != null)
                                | (furnaceSettings.remove(new PortRef(
                                ref.worldId(), port)) != null)) {
                            savePorts(world, ref.base());
                        }
                    }
                    continue;
                }
                current = current.withFace(facing);
                // Observing the far end registers a pylon there even if nothing changed at that
                // base.
                ItemCableRules.findLink(view, port).ifPresent(link -> {
                    discovered.add(new WorldLink(ref.worldId(), link));
                    observeBase(world, link.first().equals(port)
                            ? link.second().base() : link.first().base());
                });
            }
            if (!current.equals(entry.getValue())) {
                putPylon(world, ref.base(), current);
            }
        }
        // The set is replaced only after the full scan, so links() never returns a half-built set.
        links = Set.copyOf(discovered);
        // Build topologies (and synchronize canonical local settings) before
        // showing beams, so the displayed mode matches the routing behind it.
        for (World world : Bukkit.getWorlds()) {
            topology(world);
        }
        updateVisuals();
    }

    /**
     * Cached entries for the chunk are dropped before reading so stale values cannot outlive a
     * reload. If any store rejects the chunk's data, the chunk stays empty in memory, and
     * indicesValid then blocks edits there.
     */
    private void restore(Chunk chunk) {
        UUID worldId = chunk.getWorld().getUID();
        pylons.keySet().removeIf(ref -> ref.worldId().equals(worldId)
                && inChunk(ref.base(), chunk));
        settings.keySet().removeIf(ref -> ref.worldId().equals(worldId)
                && inChunk(ref.port().base(), chunk));
        if (!store.compatible(chunk) || !portStore.compatible(chunk)
                || !furnaceStore.compatible(chunk)) {
            return;
        }
        store.read(chunk).forEach((base, pylon) -> pylons.put(new BaseRef(worldId, base), pylon));
        portStore.read(chunk).forEach((port, value) -> settings.put(new PortRef(worldId, port), value));
        furnaceSettings.keySet().removeIf(ref -> ref.worldId().equals(worldId)
                && inChunk(ref.port().base(), chunk));
        furnaceStore.read(chunk).forEach((port, value) ->
                furnaceSettings.put(new PortRef(worldId, port), value));
        // Beam entities saved with the chunk are removed, and updateVisuals spawns fresh ones as
        // needed.
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof BlockDisplay
                    && entity.getPersistentDataContainer()
                    .has(beamKey, PersistentDataType.BYTE)) {
                entity.remove();
            }
        }
    }

    /**
     * Map.put returns the previous pylon, so the chunk is written only when the value really
     * changes, a first insert included.
     */
    private void putPylon(World world, BlockPos base, LapisPylonStore.Pylon pylon) {
        if (!pylon.equals(pylons.put(new BaseRef(world.getUID(), base), pylon))) {
            saveChunk(world, base);
        }
    }

    /**
     * Rewrites every pylon of the base's chunk, not just the changed one. Example: base (33,64,-5)
     * lies in chunk (2,-1). Unloaded chunks are skipped.
     */
    private void saveChunk(World world, BlockPos base) {
        if (!world.isChunkLoaded(base.x() >> 4, base.z() >> 4)) {
            return;
        }
        Map<BlockPos, LapisPylonStore.Pylon> chunk = new HashMap<>();
        pylons.forEach((ref, pylon) -> {
            if (ref.worldId().equals(world.getUID())
                    && ref.base().x() >> 4 == base.x() >> 4
                    && ref.base().z() >> 4 == base.z() >> 4) {
                chunk.put(ref.base(), pylon);
            }
        });
        store.write(world.getChunkAt(base.x() >> 4, base.z() >> 4), chunk);
    }

    /**
     * Rewrites both port stores for the whole chunk, using the same chunk coordinates as
     * saveChunk.
     */
    private void savePorts(World world, BlockPos base) {
        if (!world.isChunkLoaded(base.x() >> 4, base.z() >> 4)) {
            return;
        }
        Map<LapisPort, ItemPortSettings> chunk = new HashMap<>();
        settings.forEach((ref, value) -> {
            if (ref.worldId().equals(world.getUID())
                    && ref.port().base().x() >> 4 == base.x() >> 4
                    && ref.port().base().z() >> 4 == base.z() >> 4) {
                chunk.put(ref.port(), value);
            }
        });
        portStore.write(world.getChunkAt(base.x() >> 4, base.z() >> 4), chunk);
        Map<LapisPort, FurnacePortSettings> furnaceChunk = new HashMap<>();
        furnaceSettings.forEach((ref, value) -> {
            if (ref.worldId().equals(world.getUID())
                    && ref.port().base().x() >> 4 == base.x() >> 4
                    && ref.port().base().z() >> 4 == base.z() >> 4) {
                furnaceChunk.put(ref.port(), value);
            }
        });
        furnaceStore.write(world.getChunkAt(base.x() >> 4, base.z() >> 4), furnaceChunk);
    }

    /**
     * Reads the stored settings map directly, so an end without a storage entry hides the beam
     * until ensureSettings creates one. Furnace ends also need their furnace settings enabled, and
     * both bases need the redstone control on.
     */
    private boolean linkEnabled(World world, LapisLink link) {
        if (!indicesValid(world, link.first().base())
                || !indicesValid(world, link.second().base())) {
            return false;
        }
        ItemPortSettings first = settings.get(new PortRef(world.getUID(), link.first()));
        ItemPortSettings second = settings.get(new PortRef(world.getUID(), link.second()));
        return first != null && second != null
                && first.mode() != ItemPortMode.OFF && second.mode() != ItemPortMode.OFF
                && (!isFurnacePort(world, link.first())
                || furnaceSettings(world, link.first()).enabled())
                && (!isFurnacePort(world, link.second())
                || furnaceSettings(world, link.second()).enabled())
                && plugin.settings().ownership.mayConnect(
                        owner(world, link.first().base()), owner(world, link.second().base()))
                && CrystalPortControl.enabled(world, link.first().base())
                && CrystalPortControl.enabled(world, link.second().base());
    }

    /**
     * When the beam visual setting is off, every display is removed. Otherwise a link is shown
     * while it is still physically found, enabled and within view of a player.
     */
    private void updateVisuals() {
        if (!plugin.settings().visual("cable-beams")) {
            for (BlockDisplay display : visible.values()) {
                if (display.isValid()) {
                    display.remove();
                }
            }
            visible.clear();
            return;
        }
        Set<WorldLink> shouldShow = new HashSet<>();
        for (WorldLink link : links) {
            World world = Bukkit.getWorld(link.worldId());
            if (world != null && ItemCableRules.findLink(view(world), link.link().first())
                    .filter(link.link()::equals).isPresent()
                    && linkEnabled(world, link.link()) && nearPlayer(world, link.link())) {
                shouldShow.add(link);
            }
        }
        // Displays that became invalid, for example removed on chunk unload, are dropped here and
        // respawned by the loop below in the same call.
        visible.entrySet().removeIf(entry -> {
            if (shouldShow.contains(entry.getKey()) && entry.getValue().isValid()) {
                return false;
            }
            entry.getValue().remove();
            return true;
        });
        for (WorldLink link : shouldShow) {
            if (!visible.containsKey(link)) {
                World world = Bukkit.getWorld(link.worldId());
                if (world != null) {
                    visible.put(link, spawnBeam(world, link.link()));
                }
            }
        }
    }

    private BlockDisplay spawnBeam(World world, LapisLink link) {
        return CrystalBeam.spawn(world, link.first().base(),
                link.second().base(), Material.BLUE_STAINED_GLASS, beamKey);
    }

    /**
     * Measures from the midpoint of the two block centres. Example: bases (0,64,0) and (10,64,0)
     * give (5.5,64.5,0.5). Any player of that world within 48 blocks keeps the beam.
     */
    private static boolean nearPlayer(World world, LapisLink link) {
        double x = (link.first().base().x() + link.second().base().x()) / 2.0 + 0.5;
        double y = (link.first().base().y() + link.second().base().y()) / 2.0 + 0.5;
        double z = (link.first().base().z() + link.second().base().z()) / 2.0 + 0.5;
        for (Player player : world.getPlayers()) {
            Location location = player.getLocation();
            double dx = location.getX() - x;
            double dy = location.getY() - y;
            double dz = location.getZ() - z;
            if (dx * dx + dy * dy + dz * dz <= VIEW_DISTANCE_SQUARED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unloaded chunks fail without being loaded. Loaded ones must be accepted by all three stores.
     */
    private boolean indicesValid(World world, BlockPos base) {
        if (!world.isChunkLoaded(base.x() >> 4, base.z() >> 4)) {
            return false;
        }
        Chunk chunk = world.getChunkAt(base.x() >> 4, base.z() >> 4);
        return store.compatible(chunk) && portStore.compatible(chunk)
                && furnaceStore.compatible(chunk);
    }

    private static boolean support(ItemCableKind kind) {
        return kind == ItemCableKind.LAPIS || kind == ItemCableKind.CONTAINER;
    }

    /**
     * Returns a new view on each call. Virtual crystals are supplied through virtualFacing, so the
     * view reports them like placed ones.
     */
    BukkitItemCableView view(World world) {
        return new BukkitItemCableView(world, base -> virtualFacing(world, base));
    }

    /**
     * For a candidate crystal space, checks the base one step back along each direction and
     * returns the first direction, in BlockDirection order, whose direct pylon projects a virtual
     * face there onto a block type the inventories support. Bases out of height range or in
     * unloaded chunks are skipped.
     */
    private Optional<BlockDirection> virtualFacing(World world, BlockPos crystal) {
        for (BlockDirection direction : BlockDirection.values()) {
            BlockPos base = direction.step(crystal, -1);
            if (base.y() < world.getMinHeight() || base.y() >= world.getMaxHeight()
                    || !world.isChunkLoaded(base.x() >> 4, base.z() >> 4)) {
                continue;
            }
            LapisPylonStore.Pylon pylon = pylons.get(new BaseRef(world.getUID(), base));
            if (pylon != null && pylon.direct()
                    && pylon.virtualFaces().contains(direction)
                    && ItemSystemInventories.supported(world.getBlockAt(
                            base.x(), base.y(), base.z()).getType())) {
                return Optional.of(direction);
            }
        }
        return Optional.empty();
    }

    /**
     * Only direct pylons on a furnace, blast furnace or smoker count. Lapis pylons never do.
     */
    boolean isFurnacePort(World world, LapisPort port) {
        if (port == null
                || !world.isChunkLoaded(port.base().x() >> 4, port.base().z() >> 4)) {
            return false;
        }
        LapisPylonStore.Pylon pylon = pylons.get(new BaseRef(world.getUID(), port.base()));
        if (pylon == null || !pylon.direct()) {
            return false;
        }
        Material type = world.getBlockAt(
                port.base().x(), port.base().y(), port.base().z()).getType();
        return type == Material.FURNACE || type == Material.BLAST_FURNACE
                || type == Material.SMOKER;
    }

    /**
     * Non-furnace ports always use STORAGE. On a furnace a STORAGE request becomes INPUT, and
     * other flows pass through.
     */
    private ItemFlow effectiveFlow(
            World world, LapisPort port, ItemFlow requested) {
        return !isFurnacePort(world, port) ? ItemFlow.STORAGE
                : requested == ItemFlow.STORAGE ? ItemFlow.INPUT : requested;
    }

    /**
     * A missing entry is stored as DEFAULT in memory, so reading creates an entry. It reaches the
     * chunk only at the next savePorts for that chunk.
     */
    FurnacePortSettings furnaceSettings(World world, LapisPort port) {
        return furnaceSettings.computeIfAbsent(
                new PortRef(world.getUID(), port), ignored -> FurnacePortSettings.DEFAULT);
    }

    /**
     * Storage ports go through settings(world, port), which builds a full topology. Furnace flows
     * read their furnace entry directly.
     */
    ItemPortSettings settings(World world, LapisPort port, ItemFlow flow) {
        ItemFlow effective = effectiveFlow(world, port, flow);
        return effective == ItemFlow.STORAGE ? settings(world, port)
                : furnaceSettings(world, port).flow(effective);
    }

    /**
     * Groups virtual ports by world UUID. Worlds without virtual faces have no entry, and the sets
     * are fresh and mutable.
     */
    Map<UUID, Set<LapisPort>> virtualPorts() {
        Map<UUID, Set<LapisPort>> result = new HashMap<>();
        pylons.forEach((ref, pylon) -> {
            for (BlockDirection facing : pylon.virtualFaces()) {
                result.computeIfAbsent(ref.worldId(), ignored -> new HashSet<>())
                        .add(new LapisPort(ref.base(), facing));
            }
        });
        return result;
    }

    /**
     * Needs claim protection available, compatible chunk data, a container base and an air crystal
     * space in a loaded chunk. Returns null on success and a message otherwise.
     */
    String placeDirectPort(World world, LapisPort port, UUID player) {
        if (ClaimSafety.unavailable(plugin)) {
            return "Crystal placement is paused by claim protection.";
        }
        if (!indicesValid(world, port.base())) {
            return "This chunk has an unsupported saved port schema; no settings were changed.";
        }
        if (view(world).kindAt(port.base()) == ItemCableKind.CONTAINER
                && rawAir(world, port.crystal())) {
            // Refuses when another direct pylon already projects a virtual crystal into the same
            // space.
            if (virtualFacing(world, port.crystal()).isPresent()) {
                return "There is already a crystal port in that space.";
            }
            BaseRef base = new BaseRef(world.getUID(), port.base());
            // A container without a pylon defaults to a direct pylon owned by the placing player.
            LapisPylonStore.Pylon pylon = pylons.getOrDefault(
                    base, new LapisPylonStore.Pylon(
                            player, Set.of(), ItemPortMode.AUTO, ItemMaterialFilter.ALL,
                            true, Set.of()));
            if (!plugin.settings().ownership.mayEdit(pylon.owner(), player, false)) {
                return "Only the container port owner can add a crystal.";
            }
            if (pylon.owner() == null) {
                pylon = pylon.withOwner(player);
            }
            putPylon(world, port.base(), pylon.withVirtualFace(port.facing()));
            // Any stored settings for this port are replaced by DEFAULT, so a new crystal starts
            // fresh.
            settings.put(new PortRef(world.getUID(), port), ItemPortSettings.DEFAULT);
            if (isFurnacePort(world, port)) {
                furnaceSettings.put(new PortRef(world.getUID(), port),
                        FurnacePortSettings.DEFAULT);
            }
            savePorts(world, port.base());
            recheck();
            return null;
        }
        return "The crystal needs a clear, loaded block beside a container.";
    }

    /**
     * Uses the same edit gate as the setting changes, and acts only on virtual faces. Placed
     * crystals are refused. dropItem controls whether the amethyst comes back as an item.
     */
    String removeDirectPort(World world, LapisPort port, UUID player,
            boolean admin, boolean dropItem) {
        String error = editError(world, port, player, admin);
        if (error != null) {
            return error;
        }
        BaseRef base = new BaseRef(world.getUID(), port.base());
        LapisPylonStore.Pylon pylon = pylons.get(base);
        if (pylon == null || !pylon.virtualFaces().contains(port.facing())) {
            return "This is not a direct display port.";
        }
        putPylon(world, port.base(), pylon.withoutFace(port.facing()));
        settings.remove(new PortRef(world.getUID(), port));
        furnaceSettings.remove(new PortRef(world.getUID(), port));
        savePorts(world, port.base());
        if (dropItem) {
            dropCrystal(world, port);
        }
        recheck();
        return null;
    }

    /**
     * The height and loaded checks run first, so positions out of range or in unloaded chunks
     * count as not air.
     */
    private static boolean rawAir(World world, BlockPos pos) {
        return pos.y() >= world.getMinHeight() && pos.y() < world.getMaxHeight()
                && world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4)
                && world.getBlockAt(pos.x(), pos.y(), pos.z()).getType().isAir();
    }

    /**
     * Drops nothing when the crystal's chunk is unloaded, so that crystal item is lost.
     */
    private static void dropCrystal(World world, LapisPort port) {
        BlockPos crystal = port.crystal();
        if (world.isChunkLoaded(crystal.x() >> 4, crystal.z() >> 4)) {
            world.dropItemNaturally(
                    new Location(world, crystal.x() + .5, crystal.y() + .5, crystal.z() + .5),
                    new ItemStack(Material.AMETHYST_CLUSTER));
        }
    }

    /**
     * The arithmetic shift floors negatives: x = -1 lies in chunk -1, not chunk 0.
     */
    private static boolean inChunk(BlockPos pos, Chunk chunk) {
        return pos.x() >> 4 == chunk.getX() && pos.z() >> 4 == chunk.getZ();
    }

    private static BlockPos position(Block block) {
        return new BlockPos(block.getX(), block.getY(), block.getZ());
    }
}
