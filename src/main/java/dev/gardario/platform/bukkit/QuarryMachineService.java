/*
 * Drives assembled quarries, keyed by world and anchor block, through timed mining cycles that
 * carve out the area inside a discovered boundary, one layer at a time from just below the anchor
 * downward. The Definition hooks create, update or drop an in-memory Runtime per machine. Each
 * Runtime pairs live state (facing, boundary, pending cycle, revisit cells) with a persisted
 * Record (owner, energy, cursor, boundary) that is rewritten through QuarryRecordStore whenever it
 * changes. start schedules workCycle, which hands up to eight machines per run to workOne in
 * round-robin order. Block form and place events feed the changedCells revisit list through a
 * chunk index that watch and unwatch maintain. stop cancels the task and drops all in-memory
 * state.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.ControlState;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.core.ToolTier;
import dev.gardario.core.ToolWorkClock;
import dev.gardario.quarry.QuarryCycle;
import dev.gardario.quarry.QuarryPerimeter;
import dev.gardario.quarry.QuarryPerimeter.Bounds;
import dev.gardario.quarry.QuarryRules;
import dev.gardario.quarry.QuarryStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

final class QuarryMachineService implements DeviceTracker.Definition, Listener {
    /**
     * workCycle handles at most this many machines per run; the rest are reached in later runs
     * through machineCursor.
     */
    private static final int MAX_MACHINES_PER_CYCLE = 8;
    /**
     * Wait, in ticks, between boundary discovery attempts and between re-sweeps of a quarry that
     * has reached the world bottom.
     */
    private static final int IDLE_RECHECK_TICKS = 100;
    /**
     * Per-machine cap on remembered changed cells; changed() ignores further cells once a set
     * holds this many.
     */
    private static final int MAX_CHANGED_CELLS = 256;

    /**
     * Set by activate, claim, workOne and prepare, and only read back through snapshot and
     * inspect; prepare is the only place that sets MINING.
     */
    enum Status { UNCLAIMED, PAUSED, READY, MINING, OPEN_BOUNDARY, NO_PICKAXE, NO_POWER, OUTPUT_FULL, COMPLETE, PROTECTION_UNAVAILABLE, INVALID, ERROR }
    /**
     * Built by snapshot; when no record exists, energy, index and the boundary sizes read 0 and y
     * reads anchor.y() - 1.
     */
    record Snapshot(UUID owner, Status status, ControlState control, int energy, int y, int index,
                    int left, int right, int depth, HorizontalFacing rear, ToolTier toolTier, int workTicks, BukkitMachineTools.Display toolDisplay) {}
    record Location(UUID worldId, BlockPos anchor) {}
    /**
     * Chunk coordinates (block coordinate >> 4) used as keys of the watchedChunks index.
     */
    private record ChunkKey(UUID worldId, int x, int z) {}

    private final GardaRioPlugin plugin;
    private final QuarryRecordStore store;
    private final InventoryTransfer transfer = new BukkitInventoryTransfer();
    /**
     * Runtimes of loaded machines; entries leave on suspend, on a missing structure, or when their
     * world or chunk is no longer loaded.
     */
    private final Map<Location, Runtime> active = new HashMap<>();
    /**
     * Reverse index from a chunk to the quarries whose layer footprint touches it; changed() uses
     * it to find affected machines.
     */
    private final Map<ChunkKey, Set<Location>> watchedChunks = new HashMap<>();
    private BukkitTask workTask;
    /**
     * Start position, in the list copied from active, for the next workCycle batch.
     */
    private int machineCursor;

    QuarryMachineService(GardaRioPlugin plugin) {
        this.plugin = plugin;
        this.store = new QuarryRecordStore(plugin);
    }

    void start() {
        // Runs workCycle every ToolTier.POLL_TICKS ticks, and the first run also waits that long.
        workTask = Bukkit.getScheduler().runTaskTimer(plugin, this::workCycle, ToolTier.POLL_TICKS, ToolTier.POLL_TICKS);
    }

    void stop() {
        if (workTask != null) {
            workTask.cancel();
        }
        // Runtimes are dropped, but the stored records remain and are read again when machines
        // activate.
        workTask = null;
        active.clear();
        watchedChunks.clear();
    }

    @Override public String name() { return "Quarry"; }
    @Override public String indexKey() { return "quarry_anchors"; }

    @Override
    public Set<BlockPos> candidateAnchors(BlockPos placed) {
        return QuarryStructure.candidateAnchors(placed);
    }

    @Override
    public Optional<HorizontalFacing> findFacing(World world, BlockPos anchor) {
        return QuarryStructure.findFacing(new BukkitBlockView(world), anchor);
    }

    @Override
    public List<BlockPos> positions(BlockPos anchor, HorizontalFacing facing) {
        return QuarryStructure.positions(anchor, facing);
    }

    @Override
    public void activate(World world, BlockPos anchor, HorizontalFacing facing, UUID placer) {
        // A null owner means no record is created here, so the machine stays UNCLAIMED until
        // someone claims it.
        UUID initialOwner = plugin.settings().ownership.initialOwner(placer);
        Location key = new Location(world.getUID(), anchor);
        Runtime runtime = active.get(key);
        // Only the first activation reads the store; later activations reuse the Runtime and just
        // refresh its facing and status.
        if (runtime == null) {
            runtime = new Runtime(key, facing);
            active.put(key, runtime);
            try {
                runtime.record = store.read(world, anchor).orElse(null);
            } catch (IllegalStateException e) {
                // A locked Runtime stays locked while it is in active: claim refuses,
                // receiveCapacity returns 0 and workOne only cancels.
                runtime.locked = true;
                runtime.status = Status.ERROR;
                plugin.getLogger().warning("Cannot read quarry at " + anchor + ": " + e);
            }
        }
        runtime.rear = facing;
        if (!runtime.locked && runtime.record == null && initialOwner != null) {
            // Fresh record with no energy and the cursor at index 0 of the layer just below the
            // anchor; its zero boundary makes the first workOne that finds bounds rewrite it.
            runtime.record = new QuarryRecordStore.Record(initialOwner, 0, anchor.y() - 1, 0, 0, 0, 0);
            store.write(world, anchor, runtime.record);
        }
        // MINING is kept across reactivation, so /arw inspect, which observes the quarry first,
        // still reports a quarry that is mining.
        if (!runtime.locked && runtime.status != Status.MINING) {
            runtime.status = runtime.record == null || !plugin.settings().ownership.operational(runtime.record.owner()) ? Status.UNCLAIMED : Status.READY;
        }
    }

    @Override
    public void suspend(World world, BlockPos anchor) {
        // Only the in-memory state and chunk watches go away; the stored record is kept.
        Runtime runtime = active.remove(new Location(world.getUID(), anchor));
        if (runtime != null) {
            unwatch(runtime);
        }
    }

    @Override
    public void disassemble(World world, BlockPos anchor) {
        suspend(world, anchor);
        // The record is removed only when the anchor chunk is loaded; otherwise it stays in the
        // store.
        if (world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)) {
            store.remove(world, anchor);
        }
    }

    /**
     * Returns the message to show the player; only the last branch changes state.
     */
    String claim(World world, BlockPos anchor, UUID player) {
        Runtime runtime = active.get(new Location(world.getUID(), anchor));
        if (runtime == null) {
            return "Quarry is not assembled.";
        }
        if (runtime.locked) {
            return "The saved quarry record is invalid; check the server log.";
        }
        if (!plugin.settings().ownership.claimable(runtime.record == null ? null : runtime.record.owner())) {
            return "Quarry already belongs to " + runtime.record.owner() + ".";
        }
        // Handing over an existing record keeps its energy, cursor and boundary; only the owner
        // changes.
        runtime.record = runtime.record == null
                ? new QuarryRecordStore.Record(player, 0, anchor.y() - 1, 0, 0, 0, 0)
                : runtime.record.withOwner(player);
        store.write(world, anchor, runtime.record);
        runtime.status = Status.READY;
        return "Quarry claimed. Close the rear redstone loop, then add a pickaxe and fuel to the chest.";
    }

    Snapshot snapshot(World world, BlockPos anchor) {
        Runtime runtime = active.get(new Location(world.getUID(), anchor));
        if (runtime == null) {
            return null;
        }
        QuarryRecordStore.Record record = runtime.record;
        // Tool tier and display are read from the input chest at call time, not from the pending
        // cycle.
        ToolTier tier = BukkitMachineTools.selected(
                world, QuarryStructure.input(anchor, runtime.rear), BukkitMachineTools.Kind.PICKAXE);
        return new Snapshot(record == null ? null : record.owner(), runtime.status,
                QuarryStructure.controlState(new BukkitControlView(world), anchor, runtime.rear),
                record == null ? 0 : record.energy(), record == null ? anchor.y() - 1 : record.y(),
                record == null ? 0 : record.index(), record == null ? 0 : record.left(),
                record == null ? 0 : record.right(), record == null ? 0 : record.depth(), runtime.rear,
                tier, BukkitMachineTools.period(tier, plugin.settings().period(MachineConfiguration.Type.QUARRY, QuarryRules.WORK_PERIOD_TICKS)),
                BukkitMachineTools.display(
                        world, QuarryStructure.input(anchor, runtime.rear), BukkitMachineTools.Kind.PICKAXE));
    }

    List<Location> locations() {
        // Copy, so callers keep a fixed list while machines come and go.
        return List.copyOf(active.keySet());
    }

    /**
     * Rim corners bound the boundary area; fireAt and breakAt are -1 when not mining, and
     * moveTicks is 5 when no cycle is pending.
     */
    record Animation(UUID worldId, BlockPos anchor, BlockPos firstRim, BlockPos secondRim,
                     BlockPos target, boolean firing, long validatedAt,
                     long fireAt, long breakAt, int moveTicks) {}

    List<Animation> animations() {
        List<Animation> animations = new ArrayList<>();
        // Read unsigned, so a tick counter that has wrapped to a negative int still becomes a
        // large positive long.
        long tick = Integer.toUnsignedLong(plugin.platform().currentTick());
        for (Runtime runtime : active.values()) {
            if (runtime.locked || runtime.boundary == null || runtime.record == null) {
                continue;
            }
            World world = Bukkit.getWorld(runtime.key.worldId());
            BlockPos anchor = runtime.key.anchor();
            if (world == null
                    || !world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)) {
                continue;
            }
            Bounds bounds = runtime.boundary;
            BlockPos target = runtime.headTarget;
            // Without a prepared head target, the next cell is estimated from the cursor, rolling
            // over a finished layer: with 25 cells per layer, index 25 at y 60 gives index 0 at y
            // 59.
            if (target == null) {
                int index = runtime.record.index();
                int y = runtime.record.y();
                if (index >= bounds.cellsPerLayer()) {
                    index = 0;
                    y--;
                }
                // Clamped to the range from world minimum height to anchor.y() - 1, so a quarry
                // whose cursor sits below the bottom shows its head on the lowest layer.
                int targetY = Math.min(anchor.y() - 1, Math.max(world.getMinHeight(), y));
                target = QuarryPerimeter.cell(anchor, runtime.rear, bounds, index, targetY);
            }
            boolean on = QuarryStructure.controlState(
                    new BukkitControlView(world), anchor, runtime.rear) == ControlState.ON;
            Pending pending = runtime.pending;
            // Only a powered quarry that is MINING with a pending cycle has timings; firing also
            // needs that cycle to be in its FIRING phase at this tick.
            boolean mining = on && runtime.status == Status.MINING && pending != null;
            boolean firing = mining && pending.cycle().phase(tick) == QuarryCycle.Phase.FIRING;
            // Both rim corners are offsets from the anchor along the rear facing, taken from the
            // boundary's left, right and depth values.
            animations.add(new Animation(runtime.key.worldId(), anchor,
                    runtime.rear.relative(anchor, 1, -bounds.left(), 0),
                    runtime.rear.relative(anchor, 1 + bounds.depth(), bounds.right(), 0),
                    target, firing, runtime.boundaryCheckedTick,
                    mining ? pending.cycle().fireAt() : -1L,
                    mining ? pending.cycle().breakAt() : -1L,
                    pending == null ? 5 : pending.cycle().moveTicks()));
        }
        return List.copyOf(animations);
    }

    List<String> inspect(World world, BlockPos anchor) {
        Snapshot snapshot = snapshot(world, anchor);
        if (snapshot == null) {
            return List.of("Quarry is not active in a loaded chunk.");
        }
        // Four report lines built from one snapshot, so they all describe the same moment.
        return List.of(
                "Quarry: " + snapshot.status() + " | owner " + snapshot.owner(),
                "Resonance: " + snapshot.energy() + "/1000 | lever: " + snapshot.control(),
                "Boundary sides " + snapshot.left() + "/" + snapshot.right()
                        + ", depth " + snapshot.depth() + " | mining Y " + snapshot.y()
                        + ", cell " + snapshot.index(),
                BukkitMachineTools.description(snapshot.toolTier(), snapshot.workTicks())
                        + "; " + plugin.settings().cost(MachineConfiguration.Type.QUARRY, QuarryRules.ENERGY_PER_BLOCK)
                        + " resonance/block; unsupported blocks stay in place.");
    }

    /**
     * Zero when the machine is absent, locked, has no record, has a non-operational owner, lacks
     * claim protection or is no longer a valid structure; otherwise the room left, such as
     * capacity minus 300 stored energy.
     */
    int receiveCapacity(World world, BlockPos anchor) {
        Runtime runtime = active.get(new Location(world.getUID(), anchor));
        if (runtime == null || runtime.locked || runtime.record == null
                || !plugin.settings().ownership.operational(runtime.record.owner()) || ClaimSafety.unavailable(plugin)
                || findFacing(world, anchor).isEmpty()) {
            return 0;
        }
        return QuarryRules.ENERGY_CAPACITY - runtime.record.energy();
    }

    boolean acceptEnergy(World world, BlockPos anchor, int energy) {
        // All or nothing: an amount above the remaining room is refused, not trimmed. A positive
        // capacity already proves the Runtime and record exist.
        if (energy <= 0 || energy > receiveCapacity(world, anchor)) {
            return false;
        }
        Runtime runtime = active.get(new Location(world.getUID(), anchor));
        runtime.record = runtime.record.withEnergy(runtime.record.energy() + energy);
        store.write(world, anchor, runtime.record);
        return true;
    }

    private void workCycle() {
        if (active.isEmpty()) {
            return;
        }
        // Copied because workOne and the unload branch remove entries from active during the loop;
        // the cursor indexes this copy's order.
        List<Runtime> loaded = new ArrayList<>(active.values());
        // Example: 11 machines with cursor 5 visit list positions 5 to 10, then 0 and 1, and the
        // cursor becomes (5 + 8) % 11 = 2.
        int count = Math.min(MAX_MACHINES_PER_CYCLE, loaded.size());
        for (int offset = 0; offset < count; offset++) {
            Runtime runtime = loaded.get((machineCursor + offset) % loaded.size());
            World world = Bukkit.getWorld(runtime.key.worldId());
            // A machine whose world or anchor chunk is gone is dropped and unwatched; it only
            // returns through a new activate.
            if (world == null || !world.isChunkLoaded(runtime.key.anchor().x() >> 4, runtime.key.anchor().z() >> 4)) {
                active.remove(runtime.key);
                unwatch(runtime);
                continue;
            }
            try {
                workOne(world, runtime);
            } catch (RuntimeException e) {
                // Any runtime failure locks the machine with ERROR, so it will not be retried
                // until its Runtime is dropped and rebuilt.
                runtime.locked = true;
                runtime.status = Status.ERROR;
                plugin.getLogger().severe("Quarry at " + runtime.key.anchor() + " stopped: " + e);
            }
        }
        // loaded is never empty here because active was non-empty when the copy was made.
        machineCursor = (machineCursor + count) % loaded.size();
    }

    /**
     * Drops the pending cycle and pauses the tool clock; headTarget is left in place for
     * animations.
     */
    private static void cancelCycle(Runtime runtime) {
        runtime.pending = null;
        runtime.clock.pause();
    }

    /**
     * MONITOR with ignoreCancelled means only final, uncancelled block changes are recorded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onForm(BlockFormEvent event) {
        changed(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        changed(event.getBlock());
    }

    // Remembers cells that were filled again after the cursor passed them, so they get mined once more.
    private void changed(Block block) {
        // Chunks with no watching quarry are rejected by one map lookup before any per-quarry
        // work.
        ChunkKey key = new ChunkKey(block.getWorld().getUID(), block.getX() >> 4, block.getZ() >> 4);
        Set<Location> quarries = watchedChunks.get(key);
        if (quarries == null) {
            return;
        }
        BlockPos position = new BlockPos(block.getX(), block.getY(), block.getZ());
        for (Location quarry : quarries) {
            Runtime runtime = active.get(quarry);
            // Cells at or above the anchor, or below the world floor, are outside the mined
            // volume.
            if (runtime == null || runtime.locked || runtime.record == null || runtime.boundary == null
                    || position.y() >= quarry.anchor().y()
                    || position.y() < block.getWorld().getMinHeight()) {
                continue;
            }
            int index = QuarryPerimeter.indexOf(quarry.anchor(), runtime.rear, runtime.boundary, position);
            // Only cells the cursor has already passed count: a higher layer, or the same layer at
            // a lower index. With cursor y 40 index 10, index 3 on y 40 is added; index 12 is left
            // for the scan.
            if (index >= 0 && (position.y() > runtime.record.y()
                    || position.y() == runtime.record.y() && index < runtime.record.index())
                    && runtime.changedCells.size() < MAX_CHANGED_CELLS) {
                // LinkedHashSet keeps insertion order for revisits and ignores duplicates.
                runtime.changedCells.add(position);
            }
        }
    }

    /**
     * changedCells is cleared too, because its cells belong to the boundary being dropped.
     */
    private void unwatch(Runtime runtime) {
        for (ChunkKey key : runtime.watched) {
            Set<Location> quarries = watchedChunks.get(key);
            if (quarries != null) {
                quarries.remove(runtime.key);
                if (quarries.isEmpty()) {
                    watchedChunks.remove(key);
                }
            }
        }
        runtime.watched.clear();
        runtime.changedCells.clear();
    }

    /**
     * Rebuilds the watch from scratch so chunks of an old boundary do not linger.
     */
    private void watch(Runtime runtime) {
        unwatch(runtime);
        // Cell 0 and the last cell of a layer span the watched rectangle; y 0 is used because only
        // x and z pick chunks.
        BlockPos start = QuarryPerimeter.cell(runtime.key.anchor(), runtime.rear, runtime.boundary, 0, 0);
        BlockPos end = QuarryPerimeter.cell(runtime.key.anchor(), runtime.rear, runtime.boundary,
                runtime.boundary.cellsPerLayer() - 1, 0);
        // Example: cells from x 30 to x 50 cover chunk columns 1 to 3.
        for (int x = Math.min(start.x(), end.x()) >> 4; x <= Math.max(start.x(), end.x()) >> 4; x++) {
            for (int z = Math.min(start.z(), end.z()) >> 4; z <= Math.max(start.z(), end.z()) >> 4; z++) {
                ChunkKey key = new ChunkKey(runtime.key.worldId(), x, z);
                runtime.watched.add(key);
                watchedChunks.computeIfAbsent(key, ignored -> new HashSet<>()).add(runtime.key);
            }
        }
    }

    /**
     * Rejects air, liquids, bedrock, barriers and any container block, and blocks that need the
     * correct tool unless the pickaxe is a preferred tool for them.
     */
    private static boolean mineable(Block block, ItemStack pickaxe) {
        return !block.getType().isAir() && !block.isLiquid() && block.getType() != org.bukkit.Material.BEDROCK
                && block.getType() != org.bukkit.Material.BARRIER
                && !(block.getState() instanceof org.bukkit.block.Container)
                && (!block.getBlockData().requiresCorrectToolForDrops() || block.isPreferredTool(pickaxe));
    }

    private void prepare(Runtime runtime, Block block, int pickaxeSlot, ItemStack pickaxe,
                         int period, long tick, boolean revisit) {
        // The clock is paused and then given this tick, the pickaxe tier and period, so its wait
        // starts at the moment of preparing.
        runtime.clock.pause();
        runtime.clock.ready(tick, BukkitMachineTools.tier(pickaxe.getType()), period);
        // Tier-adjusted period that sets the length of the QuarryCycle.
        int actualPeriod = BukkitMachineTools.period(BukkitMachineTools.tier(pickaxe.getType()), period);
        BlockPos target = new BlockPos(block.getX(), block.getY(), block.getZ());
        // The block data string is captured so later passes can tell whether the target changed
        // and must be abandoned.
        runtime.pending = new Pending(target, runtime.record.y(), runtime.record.index(), runtime.rear,
                runtime.boundary, block.getBlockData().getAsString(), pickaxeSlot, pickaxe,
                new QuarryCycle(tick, actualPeriod), revisit);
        runtime.headTarget = target;
        runtime.status = Status.MINING;
    }

    /**
     * Checks run in a fixed order, so the status shown is the first problem found: structure,
     * facing, lever, owner, protection, containers, pickaxe, then cycle and scan.
     */
    private void workOne(World world, Runtime runtime) {
        if (runtime.locked) {
            cancelCycle(runtime);
            return;
        }
        BlockPos anchor = runtime.key.anchor();
        long tick = Integer.toUnsignedLong(plugin.platform().currentTick());
        Optional<HorizontalFacing> currentFacing = findFacing(world, anchor);
        if (currentFacing.isEmpty()) {
            cancelCycle(runtime);
            runtime.status = Status.INVALID;
            // A missing structure removes the Runtime; only a later activate brings the machine
            // back.
            active.remove(runtime.key);
            unwatch(runtime);
            return;
        }
        // Boundary cells depend on the rear facing, so a turned machine drops its cycle, watches
        // and boundary.
        if (runtime.rear != currentFacing.get()) {
            cancelCycle(runtime);
            unwatch(runtime);
            runtime.boundary = null;
        }
        runtime.rear = currentFacing.get();
        // Switching the lever off discards the pending cycle, so a resumed quarry starts its next
        // block from scratch.
        if (QuarryStructure.controlState(new BukkitControlView(world), anchor, runtime.rear) != ControlState.ON) {
            cancelCycle(runtime);
            runtime.status = Status.PAUSED;
            return;
        }
        if (runtime.record == null || !plugin.settings().ownership.operational(runtime.record.owner())) {
            cancelCycle(runtime);
            runtime.status = Status.UNCLAIMED;
            return;
        }
        if (ClaimSafety.unavailable(plugin)) {
            cancelCycle(runtime);
            runtime.status = Status.PROTECTION_UNAVAILABLE;
            return;
        }
        BlockPos inputPosition = QuarryStructure.input(anchor, runtime.rear);
        BlockPos outputPosition = QuarryStructure.output(anchor, runtime.rear);
        // Chunk loads are checked before getBlockAt so container lookups never reach into unloaded
        // chunks.
        if (!world.isChunkLoaded(inputPosition.x() >> 4, inputPosition.z() >> 4)
                || !world.isChunkLoaded(outputPosition.x() >> 4, outputPosition.z() >> 4)
                || !(world.getBlockAt(inputPosition.x(), inputPosition.y(), inputPosition.z()).getState()
                instanceof org.bukkit.block.Chest input)
                || !(world.getBlockAt(outputPosition.x(), outputPosition.y(), outputPosition.z()).getState()
                instanceof org.bukkit.block.Barrel output)) {
            cancelCycle(runtime);
            runtime.status = Status.INVALID;
            return;
        }
        Inventory inputInventory = input.getBlockInventory();
        Inventory outputInventory = output.getInventory();
        // Fuel in the input chest is turned into energy on every pass before the tool is checked.
        refill(world, runtime, inputInventory);
        int pickaxeSlot = BukkitHarvesterItems.findPickaxe(inputInventory);
        if (pickaxeSlot < 0) {
            cancelCycle(runtime);
            runtime.status = Status.NO_PICKAXE;
            return;
        }
        ItemStack pickaxe = inputInventory.getItem(pickaxeSlot);
        int period = plugin.settings().period(MachineConfiguration.Type.QUARRY, QuarryRules.WORK_PERIOD_TICKS);
        // A tick that went backwards, or a pickaxe that moved or changed (ItemStack equality
        // includes its meta), voids the cycle.
        if (runtime.pending != null && (tick < runtime.pending.cycle().startedAt()
                || runtime.pending.toolSlot() != pickaxeSlot || !runtime.pending.tool().equals(pickaxe))) {
            cancelCycle(runtime);
        }
        // While a cycle runs, the pass only checks whether to abort it and then returns, leaving
        // MINING in place if nothing is wrong.
        if (runtime.pending != null
                && runtime.pending.cycle().phase(tick) != QuarryCycle.Phase.COMPLETE) {
            BlockPos target = runtime.pending.target();
            if (!world.isChunkLoaded(target.x() >> 4, target.z() >> 4)) {
                cancelCycle(runtime);
                runtime.status = Status.OPEN_BOUNDARY;
            } else if (!world.getBlockAt(target.x(), target.y(), target.z()).getBlockData().getAsString()
                    .equals(runtime.pending.blockData())) {
                cancelCycle(runtime);
                runtime.status = Status.READY;
            } else if (runtime.record.energy() < plugin.settings().cost(
                    MachineConfiguration.Type.QUARRY, QuarryRules.ENERGY_PER_BLOCK)) {
                cancelCycle(runtime);
                runtime.status = Status.NO_POWER;
            }
            return;
        }
        // A quarry past the world floor idles as COMPLETE; the re-sweep timer is armed here when
        // unset or after the tick went backwards, such as finishing at 1000 and rechecking at
        // 1100.
        if (runtime.record.y() < world.getMinHeight() && runtime.pending == null
                && runtime.changedCells.isEmpty()) {
            if (runtime.nextSweepTick < 0 || tick < runtime.lastSweepTick) {
                runtime.lastSweepTick = tick;
                runtime.nextSweepTick = tick + IDLE_RECHECK_TICKS;
            }
            if (tick < runtime.nextSweepTick) {
                runtime.status = Status.COMPLETE;
                return;
            }
        }
        // The boundary is validated every pass, but rediscovery runs at most once per
        // IDLE_RECHECK_TICKS: a failed search at 2000 leaves OPEN_BOUNDARY until 2100.
        if (runtime.boundary == null || !QuarryPerimeter.valid(
                new BukkitBlockView(world), anchor, runtime.rear, runtime.boundary)) {
            cancelCycle(runtime);
            unwatch(runtime);
            runtime.boundary = null;
            if (runtime.lastBoundarySearchTick < 0 || tick < runtime.lastBoundarySearchTick
                    || tick - runtime.lastBoundarySearchTick >= IDLE_RECHECK_TICKS) {
                runtime.lastBoundarySearchTick = tick;
                runtime.boundary = QuarryPerimeter.discover(
                        new BukkitBlockView(world), anchor, runtime.rear).orElse(null);
            }
            if (runtime.boundary == null) {
                runtime.status = Status.OPEN_BOUNDARY;
                return;
            }
            watch(runtime);
        }
        Bounds bounds = runtime.boundary;
        runtime.boundaryCheckedTick = tick;
        // A boundary that differs from the stored one restarts the cursor at anchor.y() - 1 and
        // clears the head target.
        if (runtime.record.left() != bounds.left() || runtime.record.right() != bounds.right()
                || runtime.record.depth() != bounds.depth()) {
            cancelCycle(runtime);
            runtime.record = runtime.record.withBoundary(
                    bounds.left(), bounds.right(), bounds.depth(), anchor.y() - 1);
            runtime.headTarget = null;
            store.write(world, anchor, runtime.record);
        }
        // Reaching here with a pending cycle means its phase is COMPLETE, so the block is
        // rechecked before breaking it.
        if (runtime.pending != null) {
            Pending pending = runtime.pending;
            if (pending.rear() != runtime.rear || !pending.bounds().equals(bounds)
                    || !world.isChunkLoaded(pending.target().x() >> 4, pending.target().z() >> 4)) {
                cancelCycle(runtime);
                runtime.status = Status.OPEN_BOUNDARY;
                return;
            }
            Block pendingBlock = world.getBlockAt(
                    pending.target().x(), pending.target().y(), pending.target().z());
            if (!pendingBlock.getBlockData().getAsString().equals(pending.blockData())) {
                cancelCycle(runtime);
                runtime.status = Status.READY;
                return;
            }
            if (runtime.record.energy() < plugin.settings().cost(
                    MachineConfiguration.Type.QUARRY, QuarryRules.ENERGY_PER_BLOCK)) {
                cancelCycle(runtime);
                runtime.status = Status.NO_POWER;
                return;
            }
            if (pending.cycle().phase(tick) != QuarryCycle.Phase.COMPLETE) {
                return;
            }
            // The tool clock also has to allow this tick before the block is broken.
            if (!runtime.clock.ready(tick,
                    BukkitMachineTools.tier(pickaxe.getType()), period)) {
                return;
            }
            // Drops are computed with the pickaxe and checked against the barrel before breaking,
            // so a full barrel leaves the block in place.
            List<ItemStack> drops = BukkitHarvesterItems.copyDrops(
                    pendingBlock.getDrops(pickaxe));
            if (!transfer.canFit(outputInventory, drops)) {
                cancelCycle(runtime);
                runtime.status = Status.OUTPUT_FULL;
                return;
            }
            // The block is removed with physics applied; any drops the barrel cannot take are
            // spilled at the block.
            pendingBlock.setType(org.bukkit.Material.AIR, true);
            BukkitHarvesterItems.damageTool(inputInventory, pickaxeSlot);
            for (ItemStack waste : transfer.insert(outputInventory, drops)) {
                world.dropItemNaturally(pendingBlock.getLocation(), waste);
            }
            int energy = runtime.record.energy() - plugin.settings().cost(MachineConfiguration.Type.QUARRY, QuarryRules.ENERGY_PER_BLOCK);
            // A revisit only spends energy and leaves the cursor; a normal break moves it to the
            // next index on the mined layer, such as y 50 index 7 to y 50 index 8.
            runtime.record = pending.revisit() ? runtime.record.withEnergy(energy)
                    : new QuarryRecordStore.Record(runtime.record.owner(), energy,
                    pending.y(), pending.index() + 1, bounds.left(), bounds.right(), bounds.depth());
            runtime.changedCells.remove(pending.target());
            store.write(world, anchor, runtime.record);
            cancelCycle(runtime);
            // Looked up again because damageTool may have broken the pickaxe; the pass then goes
            // on to choose the next target.
            pickaxeSlot = BukkitHarvesterItems.findPickaxe(inputInventory);
            if (pickaxeSlot < 0) {
                runtime.status = Status.NO_PICKAXE;
                return;
            }
            pickaxe = inputInventory.getItem(pickaxeSlot);
        }
        // Each changed cell examined uses one unit of the same per-pass budget as the layer scan
        // below.
        int revisitSteps = 0;
        for (var iterator = runtime.changedCells.iterator();
             iterator.hasNext() && revisitSteps++ < QuarryRules.MAX_SCAN_CELLS_PER_CYCLE;) {
            BlockPos position = iterator.next();
            if (!world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
                // Cells in unloaded chunks or no longer mineable are dropped for good; cells
                // blocked by power or output stay for a later pass.
                iterator.remove();
                continue;
            }
            Block block = world.getBlockAt(position.x(), position.y(), position.z());
            if (!mineable(block, pickaxe)) {
                iterator.remove();
                continue;
            }
            if (runtime.record.energy() < plugin.settings().cost(
                    MachineConfiguration.Type.QUARRY, QuarryRules.ENERGY_PER_BLOCK)) {
                runtime.status = Status.NO_POWER;
                return;
            }
            if (!transfer.canFit(outputInventory,
                    BukkitHarvesterItems.copyDrops(block.getDrops(pickaxe)))) {
                runtime.status = Status.OUTPUT_FULL;
                return;
            }
            prepare(runtime, block, pickaxeSlot, pickaxe, period, tick, true);
            return;
        }
        // A quarry at the bottom whose timer has run out restarts from the top layer and clears
        // the timer.
        if (runtime.record.y() < world.getMinHeight()) {
            if (tick < runtime.nextSweepTick) {
                runtime.status = Status.COMPLETE;
                return;
            }
            runtime.record = runtime.record.withCursor(anchor.y() - 1, 0);
            runtime.nextSweepTick = -1;
        }
        int y = runtime.record.y();
        int index = runtime.record.index();
        // Starting from revisitSteps shares one budget with the revisits; a layer rollover also
        // uses a step.
        for (int scanned = revisitSteps; scanned < QuarryRules.MAX_SCAN_CELLS_PER_CYCLE; scanned++) {
            // Past the floor, the cursor is saved and the next sweep is scheduled
            // IDLE_RECHECK_TICKS later.
            if (y < world.getMinHeight()) {
                runtime.record = runtime.record.withCursor(y, index);
                store.write(world, anchor, runtime.record);
                runtime.lastSweepTick = tick;
                runtime.nextSweepTick = tick + IDLE_RECHECK_TICKS;
                runtime.status = Status.COMPLETE;
                return;
            }
            if (index >= bounds.cellsPerLayer()) {
                index = 0;
                y--;
                continue;
            }
            BlockPos position = QuarryPerimeter.cell(anchor, runtime.rear, bounds, index, y);
            // Returning here does not save the scanned progress, so the next pass scans again from
            // the stored cursor.
            if (!world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
                runtime.status = Status.OPEN_BOUNDARY;
                return;
            }
            Block block = world.getBlockAt(position.x(), position.y(), position.z());
            if (mineable(block, pickaxe)) {
                if (runtime.record.energy() < plugin.settings().cost(
                        MachineConfiguration.Type.QUARRY, QuarryRules.ENERGY_PER_BLOCK)) {
                    runtime.status = Status.NO_POWER;
                    return;
                }
                if (!transfer.canFit(outputInventory,
                        BukkitHarvesterItems.copyDrops(block.getDrops(pickaxe)))) {
                    runtime.status = Status.OUTPUT_FULL;
                    return;
                }
                // The cursor is saved to point at the target before its cycle starts, and only
                // when it has moved.
                if (y != runtime.record.y() || index != runtime.record.index()) {
                    runtime.record = runtime.record.withCursor(y, index);
                    store.write(world, anchor, runtime.record);
                }
                prepare(runtime, block, pickaxeSlot, pickaxe, period, tick, false);
                return;
            }
            index++;
        }
        // Budget spent without finding a target: progress so far is saved and the next pass
        // continues from it.
        runtime.record = runtime.record.withCursor(y, index);
        store.write(world, anchor, runtime.record);
        runtime.status = Status.READY;
    }

    /**
     * BukkitLocalFuel gets the current energy, the capacity and a lever check; each new energy
     * value it reports is stored in the record and written out.
     */
    private void refill(World world, Runtime runtime, Inventory input) {
        BukkitLocalFuel.refill(plugin, world, runtime.key.anchor(), MachineConfiguration.Type.QUARRY,
                input, runtime.record.energy(), QuarryRules.ENERGY_CAPACITY,
                () -> QuarryStructure.controlState(new BukkitControlView(world), runtime.key.anchor(),
                        runtime.rear) == ControlState.ON,
                energy -> {
                    runtime.record = runtime.record.withEnergy(energy);
                    store.write(world, runtime.key.anchor(), runtime.record);
                });
    }

    /**
     * The tool is copied on the way in and on the way out, so later changes to the chest's stack
     * cannot alter what the cycle compares against.
     */
    private record Pending(BlockPos target, int y, int index, HorizontalFacing rear,
                           Bounds bounds, String blockData, int toolSlot, ItemStack tool,
                           QuarryCycle cycle, boolean revisit) {
        Pending {
            tool = tool.clone();
        }

        @Override
        public ItemStack tool() {
            return tool.clone();
        }
    }

    /**
     * Live per-machine state; -1 in the tick fields means not yet set, and watched lists the chunk
     * keys that unwatch must undo.
     */
    private static final class Runtime {
        private final Location key;
        private final ToolWorkClock clock = new ToolWorkClock();
        private HorizontalFacing rear;
        private QuarryRecordStore.Record record;
        private Bounds boundary;
        private Status status = Status.UNCLAIMED;
        private boolean locked;
        private long lastBoundarySearchTick = -1L;
        private long boundaryCheckedTick = -1L;
        private BlockPos headTarget;
        private Pending pending;
        private final Set<ChunkKey> watched = new HashSet<>();
        private final Set<BlockPos> changedCells = new LinkedHashSet<>();
        private long lastSweepTick = -1;
        private long nextSweepTick = -1;

        private Runtime(Location key, HorizontalFacing rear) {
            this.key = key;
            this.rear = rear;
        }
    }
}
