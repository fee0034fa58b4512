/*
 * Runs lever-controlled fertilizer machines that each advance one crop in the field ahead of them
 * per cycle. As a DeviceTracker definition it reports structure shape, and its activate, suspend
 * and disassemble calls keep the active map of in-memory Runtime entries, each caching the owner,
 * energy and credits record held by FertilizerRecordStore in the anchor's chunk. The repeating
 * task from start() visits a limited number of runtimes per run in round-robin order, checking
 * structure, lever, ownership, protection and chest before refilling fuel and spending energy and
 * bone meal on growth. Every record change is written to the store straight away, so the cache and
 * chunk data stay equal.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.ControlState;
import dev.gardario.core.ForwardWorkPlane;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.fertilizer.FertilizerRules;
import dev.gardario.fertilizer.FertilizerStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitTask;

/**
 * Lever-operated fertilizer field. Crops are grown in place.
 */
final class FertilizerMachineService implements DeviceTracker.Definition {
    /**
     * Caps the runtimes visited per run; with 20 active machines and the cursor at 0, one run
     * visits 0 to 15 and the next visits 16 to 19 then 0 to 11.
     */
    private static final int MAX_MACHINES_PER_CYCLE = 16;
    /**
     * Melon and pumpkin stems, which growable and nextGrowth handle directly by age when
     * BukkitPlantRules.growable rejects the block.
     */
    private static final Set<Material> STEMS = Set.of(Material.MELON_STEM, Material.PUMPKIN_STEM);

    private final GardaRioPlugin plugin;
    private final FertilizerRecordStore store;
    /**
     * Runtimes keyed by world UUID and anchor; entries leave on suspend, on an unloaded chunk or
     * missing world, or when the structure no longer matches.
     */
    private final Map<Location, Runtime> active = new HashMap<>();
    private BukkitTask workTask;
    /**
     * Offset into the fresh list of runtimes copied each run, where the next run starts.
     */
    private int machineCursor;

    FertilizerMachineService(GardaRioPlugin plugin) {
        this.plugin = plugin;
        this.store = new FertilizerRecordStore(plugin);
    }

    void start() {
        // The configured period, with FertilizerRules.WORK_PERIOD_TICKS passed as the default,
        // serves as both the first delay and the repeat interval.
        int period = plugin.settings().period(MachineConfiguration.Type.FERTILIZER, FertilizerRules.WORK_PERIOD_TICKS);
        workTask = Bukkit.getScheduler().runTaskTimer(plugin, this::workCycle, period, period);
    }

    void stop() {
        if (workTask != null) workTask.cancel();
        workTask = null;
        // Only the in-memory cache is dropped; records stay in chunk data for the next activate to
        // read.
        active.clear();
    }

    @Override public String name() { return "Fertilizer"; }
    @Override public String indexKey() { return "fertilizer_anchors"; }

    @Override public Set<BlockPos> candidateAnchors(BlockPos changed) {
        return FertilizerStructure.candidateAnchors(changed);
    }

    @Override public Optional<HorizontalFacing> findFacing(World world, BlockPos anchor) {
        return FertilizerStructure.findFacing(new BukkitBlockView(world), anchor);
    }

    @Override public java.util.List<BlockPos> positions(BlockPos anchor, HorizontalFacing facing) {
        return FertilizerStructure.positions(anchor, facing);
    }

    /**
     * Creates the runtime once per location; later calls only refresh the facing and status, so a
     * read failure keeps the runtime locked until it is removed.
     */
    @Override public void activate(World world, BlockPos anchor, HorizontalFacing facing, UUID placer) {
        UUID defaultOwner = plugin.settings().ownership.initialOwner(placer);
        Location key = new Location(world.getUID(), anchor);
        Runtime runtime = active.get(key);
        if (runtime == null) {
            runtime = new Runtime(key, facing);
            active.put(key, runtime);
            try {
                runtime.record = store.read(world, anchor).orElse(null);
            } catch (IllegalStateException exception) {
                // A locked runtime is skipped by workOne and refused by claim and receiveCapacity,
                // so the unreadable stored value is never overwritten.
                runtime.locked = true;
                runtime.status = Status.ERROR;
                plugin.getLogger().warning("Cannot read fertilizer at " + anchor + ": " + exception.getMessage());
            }
        }
        runtime.rear = facing;
        // With no saved record, an initial owner from settings gets a new record with zero energy
        // and zero credits, written at once.
        if (!runtime.locked && runtime.record == null && defaultOwner != null) {
            runtime.record = new FertilizerRecordStore.Record(defaultOwner, 0, 0);
            store.write(world, anchor, runtime.record);
        }
        // A locked runtime keeps its ERROR status. GROWING is kept too, so /arw inspect, which
        // observes the fertilizer first, still reports one that is growing.
        if (!runtime.locked && runtime.status != Status.GROWING) runtime.status = runtime.record != null
                && plugin.settings().ownership.operational(runtime.record.owner()) ? Status.WAITING_FOR_CROP : Status.UNCLAIMED;
    }

    @Override public void suspend(World world, BlockPos origin) {
        active.remove(new Location(world.getUID(), origin));
    }

    /**
     * FertilizerRecordStore throws on an unloaded chunk, so the stored record is removed only when
     * the anchor chunk is loaded.
     */
    @Override public void disassemble(World world, BlockPos origin) {
        suspend(world, origin);
        if (world.isChunkLoaded(origin.x() >> 4, origin.z() >> 4)) store.remove(world, origin);
    }

    /**
     * Returns a message for the requester; a new record starts at zero energy and credits, while
     * withOwner keeps the existing energy and credits.
     */
    String claim(World world, BlockPos anchor, UUID requester) {
        Runtime runtime = active.get(new Location(world.getUID(), anchor));
        if (runtime == null) return "Fertilizer is not assembled.";
        if (runtime.locked) return "The saved fertilizer record is invalid; check the server log.";
        if (!plugin.settings().ownership.claimable(runtime.record == null ? null : runtime.record.owner()))
            return "Fertilizer already belongs to " + runtime.record.owner() + ".";
        runtime.record = runtime.record == null ? new FertilizerRecordStore.Record(requester, 0, 0)
                : runtime.record.withOwner(requester);
        store.write(world, anchor, runtime.record);
        runtime.status = Status.WAITING_FOR_CROP;
        return "Fertilizer claimed. Put bone meal and fuel in the chest, then turn the lever ON.";
    }

    /**
     * Returns null when the location has no runtime; the reported front is the opposite of the
     * stored rear facing.
     */
    Snapshot snapshot(World world, BlockPos anchor) {
        Runtime runtime = active.get(new Location(world.getUID(), anchor));
        if (runtime == null) return null;
        return new Snapshot(runtime.record == null ? null : runtime.record.owner(), runtime.status,
                FertilizerStructure.controlState(new BukkitControlView(world), anchor, runtime.rear),
                runtime.record == null ? 0 : runtime.record.energy(), runtime.record == null ? 0 : runtime.record.credits(),
                runtime.rear.opposite());
    }

    java.util.List<Location> locations() { return java.util.List.copyOf(active.keySet()); }

    java.util.List<String> inspect(World world, BlockPos anchor) {
        Snapshot snapshot = snapshot(world, anchor);
        if (snapshot == null) return java.util.List.of("Fertilizer is not active in a loaded chunk.");
        return java.util.List.of(
                "Fertilizer: " + snapshot.status() + " | owner " + snapshot.owner(),
                "Resonance: " + snapshot.energy() + "/1000 | bone meal uses left: " + snapshot.credits()
                        + "/10 | lever: " + snapshot.control(),
                "Field: 7x7 ahead facing " + snapshot.front() + "; one growth stage every half second.");
    }

    /**
     * Returns 0 whenever the machine could not run, otherwise the free room; with a capacity of
     * 1000 and energy of 750 it returns 250.
     */
    int receiveCapacity(World world, BlockPos anchor) {
        Runtime runtime = active.get(new Location(world.getUID(), anchor));
        if (runtime == null || runtime.locked || runtime.record == null
                || !plugin.settings().ownership.operational(runtime.record.owner())
                || ClaimSafety.unavailable(plugin) || findFacing(world, anchor).isEmpty()) return 0;
        return FertilizerRules.ENERGY_CAPACITY - runtime.record.energy();
    }

    boolean acceptEnergy(World world, BlockPos anchor, int amount) {
        // A positive capacity implies the runtime exists with a record, and the bound keeps energy
        // within the Record constructor's limit.
        if (amount <= 0 || amount > receiveCapacity(world, anchor)) return false;
        Runtime runtime = active.get(new Location(world.getUID(), anchor));
        runtime.record = new FertilizerRecordStore.Record(runtime.record.owner(),
                runtime.record.energy() + amount, runtime.record.credits());
        store.write(world, anchor, runtime.record);
        return true;
    }

    private void workCycle() {
        if (active.isEmpty()) return;
        // Iterates a copy because unloaded machines are removed from active inside the loop.
        List<Runtime> machines = new ArrayList<>(active.values());
        int limit = Math.min(MAX_MACHINES_PER_CYCLE, machines.size());
        for (int offset = 0; offset < limit; offset++) {
            Runtime runtime = machines.get((machineCursor + offset) % machines.size());
            World world = Bukkit.getWorld(runtime.key.worldId());
            // The runtime is dropped rather than kept; a later activate rebuilds it and re-reads
            // the stored record.
            if (world == null || !world.isChunkLoaded(runtime.key.anchor().x() >> 4, runtime.key.anchor().z() >> 4)) {
                active.remove(runtime.key);
                continue;
            }
            try { workOne(world, runtime); }
            catch (RuntimeException exception) {
                // Any runtime failure locks the machine with ERROR so it is not retried every run.
                runtime.locked = true;
                runtime.status = Status.ERROR;
                plugin.getLogger().severe("Fertilizer at " + runtime.key.anchor() + " stopped: " + exception);
            }
        }
        // Advances by the number visited, wrapped by the size of this run's copy.
        machineCursor = (machineCursor + limit) % machines.size();
    }

    /**
     * The order of checks decides which status is shown: missing structure, then lever, ownership,
     * protection, chest, crop, energy and bone meal.
     */
    private void workOne(World world, Runtime runtime) {
        if (runtime.locked) return;
        BlockPos anchor = runtime.key.anchor();
        Optional<HorizontalFacing> facing = findFacing(world, anchor);
        if (facing.isEmpty()) {
            runtime.status = Status.INVALID;
            // Removing the runtime stops further work until the tracker activates it again.
            active.remove(runtime.key);
            return;
        }
        runtime.rear = facing.get();
        if (FertilizerStructure.controlState(new BukkitControlView(world), anchor, runtime.rear) != ControlState.ON) {
            runtime.status = Status.PAUSED;
            return;
        }
        if (runtime.record == null || !plugin.settings().ownership.operational(runtime.record.owner())) {
            runtime.status = Status.UNCLAIMED;
            return;
        }
        if (ClaimSafety.unavailable(plugin)) {
            runtime.status = Status.PROTECTION_UNAVAILABLE;
            return;
        }
        BlockPos inputPosition = FertilizerStructure.input(anchor, runtime.rear);
        if (!world.isChunkLoaded(inputPosition.x() >> 4, inputPosition.z() >> 4)
                || !(world.getBlockAt(inputPosition.x(), inputPosition.y(), inputPosition.z()).getState() instanceof Chest chest)) {
            runtime.status = Status.INVALID;
            return;
        }
        Inventory inventory = chest.getBlockInventory();
        // Fuel is converted before the energy check, so fuel added to the chest can pay for growth
        // in the same visit.
        refill(world, runtime, inventory);
        Block crop = nextGrowable(world, runtime);
        if (crop == null) { runtime.status = Status.WAITING_FOR_CROP; return; }
        int cost = plugin.settings().cost(MachineConfiguration.Type.FERTILIZER, FertilizerRules.ENERGY_PER_USE);
        if (runtime.record.energy() < cost) { runtime.status = Status.NO_POWER; return; }
        // The chest is searched for bone meal only when credits are exhausted; one item restores
        // USES_PER_BONE_MEAL credits.
        int boneMealSlot = runtime.record.credits() == 0
                ? BukkitHarvesterItems.findItem(inventory, Material.BONE_MEAL) : -1;
        if (runtime.record.credits() == 0 && boneMealSlot < 0) {
            runtime.status = Status.NO_BONE_MEAL;
            return;
        }
        // nextGrowth casts stems to Ageable, so a crop that changed since the scan is rejected
        // here.
        if (!(crop.getBlockData() instanceof Ageable) || !growable(crop)) {
            runtime.status = Status.WAITING_FOR_CROP;
            return;
        }
        if (boneMealSlot >= 0) {
            BukkitHarvesterItems.consumeOne(inventory, boneMealSlot);
            // The consumed bone meal is recorded before growth, so a failure later in this visit
            // still leaves the credits saved.
            runtime.record = new FertilizerRecordStore.Record(runtime.record.owner(), runtime.record.energy(), FertilizerRules.USES_PER_BONE_MEAL);
            store.write(world, anchor, runtime.record);
        }
        BlockData grown = nextGrowth(crop);
        crop.setBlockData(grown, true);
        // The cost is taken from energy and credits are recomputed by
        // FertilizerRules.creditsAfterUse only after the block has changed.
        runtime.record = new FertilizerRecordStore.Record(runtime.record.owner(), runtime.record.energy() - cost,
                FertilizerRules.creditsAfterUse(runtime.record.credits(), false));
        store.write(world, anchor, runtime.record);
        runtime.status = Status.GROWING;
    }

    private void refill(World world, Runtime runtime, Inventory inventory) {
        // BukkitLocalFuel receives the current energy, the capacity, a check that the lever is
        // still ON and a callback that caches and writes each new energy value.
        BukkitLocalFuel.refill(plugin, world, runtime.key.anchor(), MachineConfiguration.Type.FERTILIZER,
                inventory, runtime.record.energy(), FertilizerRules.ENERGY_CAPACITY,
                () -> FertilizerStructure.controlState(new BukkitControlView(world), runtime.key.anchor(), runtime.rear) == ControlState.ON,
                energy -> { runtime.record = new FertilizerRecordStore.Record(runtime.record.owner(), energy, runtime.record.credits());
                    store.write(world, runtime.key.anchor(), runtime.record); });
    }

    /**
     * Stems count only while their age is below their maximum age.
     */
    private static boolean growable(Block block) {
        return BukkitPlantRules.growable(block)
                || STEMS.contains(block.getType()) && block.getBlockData() instanceof Ageable age && age.getAge() < age.getMaximumAge();
    }

    private static BlockData nextGrowth(Block block) {
        if (BukkitPlantRules.growable(block)) return BukkitPlantRules.nextGrowth(block);
        // Reached only for stems that passed growable, so the cast holds and age + 1 stays within
        // the maximum.
        Ageable age = (Ageable) block.getBlockData(); age.setAge(age.getAge() + 1); return age;
    }

    /**
     * Scans every field cell once starting at the cursor; with 49 cells and cursor 47 the order is
     * 47, 48, 0, 1 and so on, and finding cell 2 sets the cursor to 3.
     */
    private Block nextGrowable(World world, Runtime runtime) {
        int fieldCapacity = ForwardWorkPlane.cellCount(FertilizerRules.FIELD_RADIUS);
        int first = runtime.cursor % fieldCapacity;
        for (int offset = 0; offset < fieldCapacity; offset++) {
            int index = (first + offset) % fieldCapacity;
            BlockPos position = FertilizerStructure.fieldCell(runtime.key.anchor(), runtime.rear, index);
            // Cells in unloaded chunks are skipped so the scan never loads chunks.
            if (!world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) continue;
            Block crop = world.getBlockAt(position.x(), position.y(), position.z());
            if (growable(crop) && BukkitPlantRules.neighborhoodLoaded(crop) && crop.getBlockData().isSupported(crop)) {
                runtime.cursor = (index + 1) % fieldCapacity;
                return crop;
            }
        }
        // With no crop found the start moves forward one cell, so the next scan begins elsewhere.
        runtime.cursor = (first + 1) % fieldCapacity;
        return null;
    }

    enum Status { UNCLAIMED, PAUSED, GROWING, WAITING_FOR_CROP, NO_BONE_MEAL, NO_POWER, PROTECTION_UNAVAILABLE, INVALID, ERROR }
    record Location(java.util.UUID worldId, BlockPos anchor) {}
    record Snapshot(UUID owner, Status status, ControlState control, int energy, int credits, HorizontalFacing front) {}

    /**
     * Per-machine state held only in memory; locked stops all work and record writes, and cursor
     * is the next field cell to scan.
     */
    private static final class Runtime {
        private final Location key; private HorizontalFacing rear; private FertilizerRecordStore.Record record;
        private Status status = Status.UNCLAIMED; private boolean locked; private int cursor;
        private Runtime(Location key, HorizontalFacing rear) { this.key = key; this.rear = rear; }
    }
}
