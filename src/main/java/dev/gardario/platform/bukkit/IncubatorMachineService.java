/*
 * Runs crystal incubators. The device tracker activates, suspends and disassembles them by anchor,
 * and each activated one gets an in-memory Runtime holding its saved record and last status. A
 * repeating scheduler task visits up to sixteen runtimes per run in round-robin order. For each
 * one that passes the structure, lever, owner, protection and container checks, it pulls fuel and
 * water buckets from the chest, then advances one amethyst stage in one chamber cell, sending full
 * clusters to the barrel. Every change to energy, water, owner or cursor is written through
 * IncubatorRecordStore at once, so chunk data and Runtime stay in step.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.ControlState;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.incubator.IncubatorRules;
import dev.gardario.incubator.IncubatorStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.random.RandomGenerator;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.data.type.AmethystCluster;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

final class IncubatorMachineService implements DeviceTracker.Definition {
    /**
     * Caps how many incubators one work cycle visits; the rest wait for later cycles through
     * machineCursor.
     */
    private static final int MAX_MACHINES_PER_CYCLE = 16;
    /**
     * Growth order used by stageIndex: index 0 is an empty cell and the last index is a full
     * cluster, which is harvested and restarts at index 1 rather than 0.
     */
    private static final Material[] STAGES = {
            Material.AIR,
            Material.SMALL_AMETHYST_BUD,
            Material.MEDIUM_AMETHYST_BUD,
            Material.LARGE_AMETHYST_BUD,
            Material.AMETHYST_CLUSTER
    };

    private final GardaRioPlugin plugin;
    private final IncubatorRecordStore store;
    private final RandomGenerator growthRandom;

    enum Status {
        UNCLAIMED, PAUSED, GROWING, HARVESTING, NO_WATER, NO_POWER, FULL_OUTPUT, BLOCKED,
        PROTECTION_UNAVAILABLE, INVALID, ERROR
    }

    /**
     * Read-only view for commands; owner is null and energy, water and cursor are 0 when no record
     * exists, and growth is the chamberGrowth sum.
     */
    record Snapshot(UUID owner, Status status, ControlState control, int energy, int water,
                    int cursor, HorizontalFacing rear, int growth) {}

    /**
     * Key of the active map: a world UUID plus anchor, so equal anchors in different worlds stay
     * separate.
     */
    record Location(UUID worldId, BlockPos anchor) {}

    private final InventoryTransfer transfer = new BukkitInventoryTransfer();
    /**
     * Holds only activated incubators; entries are dropped on suspend, in workCycle when the world
     * is gone or the anchor chunk is unloaded, and in workOne when the structure no longer
     * resolves.
     */
    private final Map<Location, Runtime> active = new HashMap<>();
    private BukkitTask workTask;
    /**
     * Start offset into the runtime list for the next workCycle, kept below that list's size by
     * the modulo there.
     */
    private int machineCursor;

    IncubatorMachineService(GardaRioPlugin plugin) {
        this(plugin, RandomGenerator.getDefault());
    }

    /**
     * Takes the random source so cell choice can be seeded; null is rejected at construction.
     */
    IncubatorMachineService(GardaRioPlugin plugin, RandomGenerator growthRandom) {
        this.plugin = plugin;
        this.store = new IncubatorRecordStore(plugin);
        this.growthRandom = Objects.requireNonNull(growthRandom);
    }

    /**
     * The configured incubator period serves as both the first delay and the repeat interval, in
     * ticks.
     */
    void start() {
        workTask = Bukkit.getScheduler().runTaskTimer(plugin, this::workCycle,
                plugin.settings().period(MachineConfiguration.Type.INCUBATOR, IncubatorRules.WORK_PERIOD_TICKS),
                plugin.settings().period(MachineConfiguration.Type.INCUBATOR, IncubatorRules.WORK_PERIOD_TICKS));
    }

    /**
     * Clears runtimes without touching chunk data, so saved records are still there for the next
     * activation.
     */
    void stop() {
        if (workTask != null) workTask.cancel();
        workTask = null;
        active.clear();
    }

    @Override public String name() { return "Crystal incubator"; }
    @Override public String indexKey() { return "incubator_anchors"; }
    @Override public Set<BlockPos> candidateAnchors(BlockPos changed) { return IncubatorStructure.candidateAnchors(changed); }
    @Override public Optional<HorizontalFacing> findFacing(World world, BlockPos anchor) { return IncubatorStructure.findFacing(new BukkitBlockView(world), anchor); }
    @Override public List<BlockPos> positions(BlockPos anchor, HorizontalFacing rear) { return IncubatorStructure.positions(anchor, rear); }

    /**
     * Creates the runtime and reads its record only on first activation; later calls just refresh
     * the facing and status. A read failure locks the runtime with ERROR but keeps it in the map,
     * so claims and work are refused until it is suspended and activated again. A fresh record
     * with zero energy, water and cursor is written only when nothing was saved and the ownership
     * settings name an initial owner for the placer.
     */
    @Override
    public void activate(World world, BlockPos anchor, HorizontalFacing rear, UUID placer) {
        UUID initialOwner = plugin.settings().ownership.initialOwner(placer);
        Location key = new Location(world.getUID(), anchor);
        Runtime runtime = active.get(key);
        if (runtime == null) {
            runtime = new Runtime(key, rear);
            active.put(key, runtime);
            try {
                runtime.record = store.read(world, anchor).orElse(null);
            } catch (IllegalStateException e) {
                runtime.locked = true;
                runtime.status = Status.ERROR;
                plugin.getLogger().warning("Cannot read crystal incubator at " + anchor + ": " + e.getMessage());
            }
        }
        runtime.rear = rear;
        if (!runtime.locked && runtime.record == null && initialOwner != null) {
            runtime.record = new IncubatorRecordStore.Record(initialOwner, 0, 0, 0);
            store.write(world, anchor, runtime.record);
        }
        // GROWING and HARVESTING are kept across reactivation, so /arw inspect, which observes the
        // incubator first, still reports one that is working.
        if (!runtime.locked && runtime.status != Status.GROWING && runtime.status != Status.HARVESTING) {
            // With no record, or an owner the settings do not treat as operational, the incubator
            // shows UNCLAIMED; otherwise it is PAUSED until the next work cycle sets its real
            // state.
            runtime.status = runtime.record == null || !plugin.settings().ownership.operational(runtime.record.owner())
                    ? Status.UNCLAIMED : Status.PAUSED;
        }
    }

    @Override public void suspend(World world, BlockPos anchor) { active.remove(new Location(world.getUID(), anchor)); }
    /**
     * The store throws on unloaded chunks, so when the anchor chunk is not loaded only the runtime
     * is dropped and the saved record stays; >> 4 turns a block coordinate into a chunk
     * coordinate, e.g. x = -1 gives chunk -1.
     */
    @Override public void disassemble(World world, BlockPos anchor) {
        suspend(world, anchor);
        if (world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)) store.remove(world, anchor);
    }

    /**
     * Reports every outcome as a message rather than throwing. Claiming keeps stored energy, water
     * and cursor and replaces only the owner, then sets PAUSED so the next cycle re-evaluates
     * lever and resources.
     */
    String claim(World world, BlockPos anchor, UUID player) {
        Runtime runtime = active.get(new Location(world.getUID(), anchor));
        if (runtime == null) return "Crystal incubator is not assembled.";
        if (runtime.locked) return "The saved incubator record is invalid; check the server log.";
        if (!plugin.settings().ownership.claimable(runtime.record == null ? null : runtime.record.owner())) {
            return "Crystal incubator already belongs to " + runtime.record.owner() + ".";
        }
        runtime.record = runtime.record == null ? new IncubatorRecordStore.Record(player, 0, 0, 0)
                : runtime.record.withOwner(player);
        store.write(world, anchor, runtime.record);
        runtime.status = Status.PAUSED;
        return "Crystal incubator claimed. Put water buckets in the chest, connect power, "
                + "and turn the front lever ON.";
    }

    Snapshot snapshot(World world, BlockPos anchor) {
        Runtime runtime = active.get(new Location(world.getUID(), anchor));
        if (runtime == null) return null;
        return new Snapshot(runtime.record == null ? null : runtime.record.owner(), runtime.status,
                IncubatorStructure.controlState(new BukkitControlView(world), anchor, runtime.rear),
                runtime.record == null ? 0 : runtime.record.energy(),
                runtime.record == null ? 0 : runtime.record.water(),
                runtime.record == null ? 0 : runtime.record.cursor(), runtime.rear,
                chamberGrowth(world, anchor, runtime.rear));
    }

    /**
     * Sums stage indices over cells in loaded chunks: air adds 0 and any other block adds nothing
     * because its -1 is clamped, so one medium bud (2) plus one cluster (4) gives 6.
     */
    private int chamberGrowth(World world, BlockPos anchor, HorizontalFacing rear) {
        int total = 0;
        for (int index = 0; index < IncubatorRules.CELL_COUNT; index++) {
            BlockPos position = IncubatorStructure.growthCell(anchor, rear, index);
            if (world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
                total += Math.max(0, stageIndex(world.getBlockAt(position.x(), position.y(), position.z()).getType()));
            }
        }
        return total;
    }

    /**
     * Returns an immutable copy that later activations and removals do not change.
     */
    List<Location> locations() { return List.copyOf(active.keySet()); }
    List<String> inspect(World world, BlockPos anchor) {
        Snapshot snapshot = snapshot(world, anchor);
        if (snapshot == null) return List.of("Crystal incubator is not active in a loaded chunk.");
        return List.of(
                "Crystal incubator: " + snapshot.status() + " | owner " + snapshot.owner(),
                "Resonance: " + snapshot.energy() + "/1000 | water: " + snapshot.water()
                        + "/1000 | lever: " + snapshot.control(),
                "3x3 crystal chamber behind controls; rear center floor or external pylon is the power port. "
                        + "Water buckets go in the chest; clusters go to the barrel.");
    }

    /**
     * Returns 0 whenever the incubator could not use energy: not active, locked, without a record,
     * owner not operational, protection unavailable or structure broken; otherwise the free room
     * below ENERGY_CAPACITY.
     */
    int receiveCapacity(World world, BlockPos anchor) {
        Runtime runtime = active.get(new Location(world.getUID(), anchor));
        if (runtime == null || runtime.locked || runtime.record == null
                || !plugin.settings().ownership.operational(runtime.record.owner())
                || ClaimSafety.unavailable(plugin) || findFacing(world, anchor).isEmpty()) return 0;
        return IncubatorRules.ENERGY_CAPACITY - runtime.record.energy();
    }
    /**
     * All or nothing: with 100 free room an offer of 101 returns false and stores nothing, while
     * 100 is stored whole. A positive capacity implies an active runtime with a record, so the
     * lookup below finds one.
     */
    boolean acceptEnergy(World world, BlockPos anchor, int amount) {
        if (amount <= 0 || amount > receiveCapacity(world, anchor)) return false;
        Runtime runtime = active.get(new Location(world.getUID(), anchor));
        runtime.record = new IncubatorRecordStore.Record(runtime.record.owner(),
                runtime.record.energy() + amount, runtime.record.water(), runtime.record.cursor());
        store.write(world, anchor, runtime.record);
        return true;
    }

    /**
     * Works on a copy so entries can leave active during the loop. With 20 runtimes and cursor 0
     * it visits 0 to 15 and leaves the cursor at 16; the next run visits 16 to 19 and 0 to 11 and
     * leaves it at 12. A RuntimeException locks only that runtime with ERROR and the loop goes on.
     */
    private void workCycle() {
        // Returning here also keeps the modulo at the end from dividing by zero.
        if (active.isEmpty()) return;
        List<Runtime> runtimes = new ArrayList<>(active.values());
        int limit = Math.min(MAX_MACHINES_PER_CYCLE, runtimes.size());
        for (int index = 0; index < limit; index++) {
            Runtime runtime = runtimes.get((machineCursor + index) % runtimes.size());
            World world = Bukkit.getWorld(runtime.key.worldId());
            BlockPos anchor = runtime.key.anchor();
            if (world == null || !world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)) {
                active.remove(runtime.key);
                continue;
            }
            try {
                workOne(world, runtime);
            } catch (RuntimeException e) {
                runtime.locked = true;
                runtime.status = Status.ERROR;
                plugin.getLogger().severe("Crystal incubator at " + anchor + " stopped: " + e);
            }
        }
        machineCursor = (machineCursor + limit) % runtimes.size();
    }

    /**
     * Checks run in a fixed order and the first failure sets the status and ends the visit:
     * structure, lever, owner, protection, then chest and barrel. Fuel and water are drawn only
     * once the containers are confirmed, and a stage advances only when one stage's water and
     * energy cost are already stored.
     */
    private void workOne(World world, Runtime runtime) {
        if (runtime.locked) return;
        BlockPos anchor = runtime.key.anchor();
        Optional<HorizontalFacing> actual = findFacing(world, anchor);
        if (actual.isEmpty()) {
            runtime.status = Status.INVALID;
            // Leaving the map stops all further work until the tracker activates the anchor again.
            active.remove(runtime.key);
            return;
        }
        // Facing is re-detected every visit, so all positions below follow the structure's current
        // orientation.
        runtime.rear = actual.get();
        if (IncubatorStructure.controlState(new BukkitControlView(world), anchor, runtime.rear) != ControlState.ON) {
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
        BlockPos inputPosition = IncubatorStructure.input(anchor, runtime.rear);
        BlockPos outputPosition = IncubatorStructure.output(anchor, runtime.rear);
        if (!(world.getBlockAt(inputPosition.x(), inputPosition.y(), inputPosition.z()).getState() instanceof Chest chest)
                || !(world.getBlockAt(outputPosition.x(), outputPosition.y(), outputPosition.z()).getState()
                instanceof Barrel barrel)) {
            runtime.status = Status.INVALID;
            return;
        }
        Inventory input = chest.getBlockInventory();
        Inventory output = barrel.getInventory();
        refill(world, runtime, input);
        fillWater(world, runtime, input);
        // Water is checked first, so an incubator short of both reports NO_WATER.
        if (runtime.record.water() < IncubatorRules.WATER_PER_STAGE) { runtime.status = Status.NO_WATER; return; }
        if (runtime.record.energy() < plugin.settings().cost(
                MachineConfiguration.Type.INCUBATOR,
                IncubatorRules.ENERGY_PER_STAGE)) { runtime.status = Status.NO_POWER; return; }
        // Bit i is set for each cell in a loaded chunk that holds air or a bud or cluster; cells
        // with any other block or in unloaded chunks get no bit. The mask goes to randomCell, and
        // a negative return is treated as BLOCKED.
        int occupied = 0;
        for (int index = 0; index < IncubatorRules.CELL_COUNT; index++) {
            BlockPos position = IncubatorStructure.growthCell(anchor, runtime.rear, index);
            if (!world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) continue;
            if (stageIndex(world.getBlockAt(position.x(), position.y(), position.z()).getType()) >= 0) {
                occupied |= 1 << index;
            }
        }
        int chosen = IncubatorRules.randomCell(occupied, growthRandom);
        if (chosen < 0) { runtime.status = Status.BLOCKED; return; }
        BlockPos position = IncubatorStructure.growthCell(anchor, runtime.rear, chosen);
        Block block = world.getBlockAt(position.x(), position.y(), position.z());
        int stage = stageIndex(block.getType());
        // A cluster is harvested only if the barrel can take one cluster item; otherwise nothing
        // is consumed and the cell stays a cluster.
        if (stage == STAGES.length - 1 && !transfer.canFit(output, List.of(new ItemStack(Material.AMETHYST_CLUSTER)))) {
            runtime.status = Status.FULL_OUTPUT;
            return;
        }
        // A large bud (3) becomes a cluster (4), and a cluster wraps to a small bud (1) rather
        // than air.
        int nextStage = stage == STAGES.length - 1 ? 1 : stage + 1;
        // The false argument skips physics updates; new bud or cluster data is then turned to face
        // up and stored the same way.
        block.setType(STAGES[nextStage], false);
        if (block.getBlockData() instanceof AmethystCluster cluster) {
            cluster.setFacing(BlockFace.UP);
            block.setBlockData(cluster, false);
        }
        if (stage == STAGES.length - 1) {
            // Anything insert hands back is dropped at the cell.
            for (ItemStack drop : transfer.insert(output, List.of(new ItemStack(Material.AMETHYST_CLUSTER)))) {
                world.dropItemNaturally(block.getLocation(), drop);
            }
        }
        // Energy cost and water are charged once per advance, harvest included, and the cursor
        // becomes the cell after the chosen one, wrapping from the last cell to 0.
        runtime.record = new IncubatorRecordStore.Record(runtime.record.owner(),
                runtime.record.energy() - plugin.settings().cost(MachineConfiguration.Type.INCUBATOR, IncubatorRules.ENERGY_PER_STAGE),
                runtime.record.water() - IncubatorRules.WATER_PER_STAGE, (chosen + 1) % IncubatorRules.CELL_COUNT);
        store.write(world, anchor, runtime.record);
        runtime.status = stage == STAGES.length - 1 ? Status.HARVESTING : Status.GROWING;
    }

    /**
     * While canFillWater allows, swaps one eligible water bucket for an empty bucket and adds
     * WATER_PER_BUCKET, saving the record after each bucket; it stops as soon as no eligible
     * bucket remains.
     */
    private void fillWater(World world, Runtime runtime, Inventory input) {
        while (IncubatorRules.canFillWater(runtime.record.water())) {
            int slot = findPlainWaterBucket(input);
            if (slot < 0) return;
            input.setItem(slot, new ItemStack(Material.BUCKET));
            runtime.record = new IncubatorRecordStore.Record(runtime.record.owner(),
                    runtime.record.energy(), runtime.record.water()
                    + IncubatorRules.WATER_PER_BUCKET, runtime.record.cursor());
            store.write(world, runtime.key.anchor(), runtime.record);
        }
    }

    /**
     * Returns the first storage slot holding exactly one water bucket with no item meta, or -1;
     * stacked buckets or buckets with meta are skipped.
     */
    private static int findPlainWaterBucket(Inventory input) {
        ItemStack[] storage = input.getStorageContents();
        for (int index = 0; index < storage.length; index++) {
            ItemStack item = storage[index];
            if (item != null && item.getType() == Material.WATER_BUCKET
                    && item.getAmount() == 1 && !item.hasItemMeta()) return index;
        }
        return -1;
    }

    /**
     * Position of the material in STAGES, or -1 for any other block.
     */
    private static int stageIndex(Material material) {
        for (int index = 0; index < STAGES.length; index++) {
            if (STAGES[index] == material) return index;
        }
        return -1;
    }

    /**
     * Hands fuel handling to BukkitLocalFuel with the stored energy, the capacity, a check that
     * the lever is still ON and a callback that saves each new energy value while keeping the
     * current owner, water and cursor.
     */
    private void refill(World world, Runtime runtime, Inventory input) {
        BukkitLocalFuel.refill(plugin, world, runtime.key.anchor(),
                MachineConfiguration.Type.INCUBATOR, input, runtime.record.energy(), IncubatorRules.ENERGY_CAPACITY,
                () -> IncubatorStructure.controlState(new BukkitControlView(world),
                        runtime.key.anchor(), runtime.rear) == ControlState.ON,
                energy -> {
                    runtime.record = new IncubatorRecordStore.Record(runtime.record.owner(),
                            energy, runtime.record.water(), runtime.record.cursor());
                    store.write(world, runtime.key.anchor(), runtime.record);
                });
    }

    /**
     * Per-anchor state while active. A null record means nothing is saved; locked is set after a
     * failed read or a work exception and makes workOne, claim and receiveCapacity refuse until
     * the runtime is recreated.
     */
    private static final class Runtime {
        private final Location key;
        private HorizontalFacing rear;
        private IncubatorRecordStore.Record record;
        private Status status = Status.UNCLAIMED;
        private boolean locked;
        private Runtime(Location key, HorizontalFacing rear) { this.key = key; this.rear = rear; }
    }

}
