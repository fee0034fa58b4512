/*
 * Runs pump machines on the Bukkit scheduler, keeping one Runtime per assembled pump in the active
 * map, keyed by world and anchor. The tracker drives that map through activate, suspend and
 * disassemble. A repeating task started by start visits up to 16 pumps per cycle. For each pump
 * whose lever is ON, whose owner is operational and whose protection is available, it refuels,
 * then trades one empty bucket from the input chest for a filled bucket in the output barrel while
 * removing one fluid source from the extraction plane. Owner, energy and scan cursor live in
 * PumpRecordStore records that each change writes back to the chunk.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.ControlState;
import dev.gardario.core.ForwardWorkPlane;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.pump.PumpRules;
import dev.gardario.pump.PumpStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Definition hooks let the tracker assemble and drop pumps; the remaining methods serve commands,
 * energy suppliers and the scheduled cycle.
 */
final class PumpMachineService implements DeviceTracker.Definition {
    /**
     * activate, workCycle and workOne assign these; most values name the check that ended the
     * latest visit of the pump.
     */
    enum Status {
        UNCLAIMED, PAUSED, READY, PUMPING, NO_BUCKETS, NO_POWER, NO_SOURCE,
        FULL_OUTPUT, UNLOADED_AREA, PROTECTION_UNAVAILABLE, INVALID, ERROR
    }

    /**
     * Record equality makes the same world UUID and anchor find the same Runtime in active.
     */
    record Location(UUID worldId, BlockPos anchor) {}

    record Pumped(UUID worldId, BlockPos anchor, HorizontalFacing rear, Material fluid) {
        Pumped {
            // Lava cauldrons are mapped to LAVA before this is built, so only the two fluid block
            // types reach here.
            if (fluid != Material.WATER && fluid != Material.LAVA) {
                throw new IllegalArgumentException("not a pumped fluid");
            }
        }
    }

    /**
     * Built by snapshot; owner is null and energy and cursor are 0 when the pump has no record.
     */
    record Snapshot(UUID owner, Status status, ControlState control, int energy, int radius,
                    int cursor, HorizontalFacing rear) {}

    private final GardaRioPlugin plugin;
    private final PumpRecordStore store;
    private final MachineInventoryCommit items = new MachineInventoryCommit(new BukkitInventoryTransfer());
    /**
     * Called after each committed pump; exceptions from it are logged and do not undo the pump.
     */
    private final Consumer<Pumped> pumped;
    private final Map<Location, Runtime> active = new HashMap<>();
    private BukkitTask task;
    /**
     * Index into the per-cycle copy of active.values() where the next cycle resumes its round
     * robin.
     */
    private int machineCursor;

    PumpMachineService(GardaRioPlugin plugin, Consumer<Pumped> pumped) {
        this.plugin = plugin;
        this.store = new PumpRecordStore(plugin);
        this.pumped = Objects.requireNonNull(pumped);
    }

    /**
     * The period looked up for PUMP, with PumpRules.WORK_PERIOD_TICKS passed in, serves both as
     * the first delay and as the repeat interval.
     */
    void start() {
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::workCycle,
                plugin.settings().period(MachineConfiguration.Type.PUMP, PumpRules.WORK_PERIOD_TICKS),
                plugin.settings().period(MachineConfiguration.Type.PUMP, PumpRules.WORK_PERIOD_TICKS));
    }

    /**
     * Clearing active drops every Runtime, so pumps work again only after the tracker activates
     * them anew.
     */
    void stop() {
        if (task != null) {
            task.cancel();
        }
        task = null;
        active.clear();
    }

    @Override
    public String name() {
        return "Pump";
    }

    @Override
    public String indexKey() {
        return "pump_anchors";
    }

    @Override
    public Set<BlockPos> candidateAnchors(BlockPos changed) {
        return PumpStructure.candidateAnchors(changed);
    }

    @Override
    public Optional<HorizontalFacing> findFacing(World world, BlockPos pos) {
        return PumpStructure.findFacing(new BukkitBlockView(world), pos);
    }

    @Override
    public List<BlockPos> positions(BlockPos pos, HorizontalFacing rear) {
        return PumpStructure.positions(pos, rear);
    }

    /**
     * A repeat activation for the same location keeps the existing Runtime, record and lock, and
     * only updates the rear facing. A read failure locks a new Runtime in ERROR. Otherwise a
     * missing record is created with zero energy and cursor when settings yield an initial owner,
     * and status becomes READY only for an operational owner.
     */
    @Override
    public void activate(World world, BlockPos pos, HorizontalFacing rear, UUID placer) {
        UUID initialOwner = plugin.settings().ownership.initialOwner(placer);
        Location location = new Location(world.getUID(), pos);
        Runtime runtime = active.get(location);
        if (runtime == null) {
            runtime = new Runtime(location, rear);
            active.put(location, runtime);
            try {
                runtime.record = store.read(world, pos).orElse(null);
            } catch (IllegalStateException exception) {
                runtime.locked = true;
                runtime.status = Status.ERROR;
                plugin.getLogger().warning("Cannot read pump at " + pos + ": " + exception.getMessage());
            }
        }
        runtime.rear = rear;
        if (!runtime.locked) {
            if (runtime.record == null && initialOwner != null) {
                runtime.record = new PumpRecordStore.Record(initialOwner, 0, 0);
                store.write(world, pos, runtime.record);
            }
            runtime.status = runtime.record == null
                    || !plugin.settings().ownership.operational(runtime.record.owner())
                    ? Status.UNCLAIMED : Status.READY;
        }
    }

    /**
     * Only forgets the Runtime; the stored record stays in the chunk.
     */
    @Override
    public void suspend(World world, BlockPos anchor) {
        active.remove(new Location(world.getUID(), anchor));
    }

    /**
     * The record is removed only while the chunk is loaded, because PumpRecordStore throws for an
     * unloaded anchor chunk.
     */
    @Override
    public void disassemble(World world, BlockPos anchor) {
        suspend(world, anchor);
        if (loaded(world, anchor)) {
            store.remove(world, anchor);
        }
    }

    /**
     * Returns a message for the player; a successful claim keeps existing energy and cursor and
     * only replaces the owner.
     */
    String claim(World world, BlockPos anchor, UUID player) {
        Runtime runtime = active.get(new Location(world.getUID(), anchor));
        if (runtime == null) {
            return "Pump is not assembled.";
        }
        if (runtime.locked) {
            return "The saved pump record is invalid; check the server log.";
        }
        if (!plugin.settings().ownership.claimable(runtime.record == null ? null : runtime.record.owner())) {
            return "Pump already belongs to " + runtime.record.owner() + ".";
        }
        runtime.record = runtime.record == null
                ? new PumpRecordStore.Record(player, 0, 0)
                : runtime.record.withOwner(player);
        store.write(world, anchor, runtime.record);
        return "Pump claimed. Add buckets and fuel or network power, then turn the front lever ON.";
    }

    /**
     * Returns null when the anchor has no Runtime; lever state and radius are read from the world
     * at call time.
     */
    Snapshot snapshot(World world, BlockPos anchor) {
        Runtime runtime = active.get(new Location(world.getUID(), anchor));
        if (runtime == null) {
            return null;
        }
        return new Snapshot(runtime.record == null ? null : runtime.record.owner(),
                runtime.status,
                PumpStructure.controlState(new BukkitControlView(world), anchor, runtime.rear),
                runtime.record == null ? 0 : runtime.record.energy(),
                radius(world, anchor, runtime.rear),
                runtime.record == null ? 0 : runtime.record.cursor(), runtime.rear);
    }

    /**
     * Radius follows the redstone count in the input chest through PumpRules.radius; an unloaded
     * chest chunk or a block that is not a chest gives BASE_RADIUS.
     */
    static int radius(World world, BlockPos anchor, HorizontalFacing rear) {
        BlockPos chest = PumpStructure.input(anchor, rear);
        if (!loaded(world, chest)) {
            return PumpRules.BASE_RADIUS;
        }
        Block block = world.getBlockAt(chest.x(), chest.y(), chest.z());
        return block.getState() instanceof Chest configured
                ? PumpRules.radius(BukkitHarvesterItems.redstoneCount(configured.getBlockInventory()))
                : PumpRules.BASE_RADIUS;
    }

    List<Location> locations() {
        return List.copyOf(active.keySet());
    }

    boolean registered(World world, BlockPos anchor) {
        return active.containsKey(new Location(world.getUID(), anchor));
    }

    /**
     * The reported area side is radius * 2 + 1, so a radius of 2 prints 5x5.
     */
    List<String> inspect(World world, BlockPos anchor) {
        Snapshot snapshot = snapshot(world, anchor);
        if (snapshot == null) {
            return List.of("Pump is not active in a loaded chunk.");
        }
        return List.of(
                "Pump: " + snapshot.status() + " | owner " + snapshot.owner(),
                "Resonance: " + snapshot.energy() + "/1000"
                        + " | lever: " + snapshot.control(),
                "Rear source area: " + (snapshot.radius() * 2 + 1) + "x" + (snapshot.radius() * 2 + 1)
                        + " one block below controller/outline; 5 resonance/bucket, one bucket per 2 seconds.");
    }

    /**
     * Free energy room, or 0 when the pump is unknown, locked, unowned or not operational, when
     * protection is unavailable, when the structure no longer matches or when the lever is not ON.
     */
    int receiveCapacity(World world, BlockPos probe) {
        Runtime runtime = active.get(new Location(world.getUID(), probe));
        return runtime == null || runtime.locked || runtime.record == null
                || !plugin.settings().ownership.operational(runtime.record.owner())
                || ClaimSafety.unavailable(plugin)
                || findFacing(world, probe).isEmpty()
                || PumpStructure.controlState(new BukkitControlView(world), probe, runtime.rear) != ControlState.ON
                        ? 0 : PumpRules.ENERGY_CAPACITY - runtime.record.energy();
    }

    /**
     * Bounding by receiveCapacity keeps the total within ENERGY_CAPACITY, and a positive capacity
     * guarantees that the Runtime and record looked up next exist.
     */
    boolean acceptEnergy(World world, BlockPos probe, int energy) {
        if (energy <= 0 || energy > receiveCapacity(world, probe)) {
            return false;
        }
        Runtime runtime = active.get(new Location(world.getUID(), probe));
        runtime.record = new PumpRecordStore.Record(runtime.record.owner(),
                runtime.record.energy() + energy, runtime.record.cursor());
        store.write(world, probe, runtime.record);
        return true;
    }

    /**
     * A copy of the values is iterated, so removals from active inside the loop do not disturb it.
     */
    private void workCycle() {
        List<Runtime> machines = new ArrayList<>(active.values());
        if (machines.isEmpty()) {
            return;
        }
        // At most 16 pumps per cycle, continuing round-robin from the previous cycle.
        int budget = Math.min(16, machines.size());
        for (int examined = 0; examined < budget; examined++) {
            Runtime runtime = machines.get((machineCursor + examined) % machines.size());
            World world = Bukkit.getWorld(runtime.key.worldId());
            // A missing world or unloaded anchor chunk drops the pump until the tracker activates
            // it again.
            if (world == null || !loaded(world, runtime.key.anchor())) {
                active.remove(runtime.key);
                continue;
            }
            try {
                workOne(world, runtime);
            } catch (RuntimeException exception) {
                // Any runtime failure, such as a failed store write or an input or output block
                // that is no longer a chest or barrel, locks the pump in ERROR, and workOne then
                // skips it.
                runtime.locked = true;
                runtime.status = Status.ERROR;
                plugin.getLogger().severe("Pump at " + runtime.key.anchor() + " stopped: " + exception);
            }
        }
        // Example: with 20 pumps and machineCursor 10, the budget of 16 visits indices 10 to 19
        // and then 0 to 5, and the cursor becomes 6.
        machineCursor = (machineCursor + budget) % machines.size();
    }

    /**
     * Checks run in a fixed order, and the first failing one sets the status and ends the visit;
     * at most one bucket is filled per visit.
     */
    private void workOne(World world, Runtime runtime) {
        if (runtime.locked) {
            return;
        }
        BlockPos anchor = runtime.key.anchor();
        // The structure is re-detected each visit; a broken one is marked INVALID and dropped from
        // active.
        Optional<HorizontalFacing> currentRear = findFacing(world, anchor);
        if (currentRear.isEmpty()) {
            runtime.status = Status.INVALID;
            active.remove(runtime.key);
            return;
        }
        runtime.rear = currentRear.get();
        if (PumpStructure.controlState(new BukkitControlView(world), anchor, runtime.rear) != ControlState.ON) {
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
        BlockPos chestPos = PumpStructure.input(anchor, runtime.rear);
        BlockPos outputPos = PumpStructure.output(anchor, runtime.rear);
        Inventory input = ((Chest) world.getBlockAt(chestPos.x(), chestPos.y(), chestPos.z()).getState()).getBlockInventory();
        Inventory output = ((Barrel) world.getBlockAt(outputPos.x(), outputPos.y(), outputPos.z()).getState()).getInventory();
        // Refuelling runs before the bucket check, so fuel can become energy even while no bucket
        // is present.
        refill(world, runtime, input);
        int bucketSlot = BukkitHarvesterItems.findItem(input, Material.BUCKET);
        if (bucketSlot < 0) {
            runtime.status = Status.NO_BUCKETS;
            return;
        }
        // The per-bucket energy cost comes from settings for PUMP, with
        // PumpRules.ENERGY_PER_BUCKET passed in.
        int unitCost = plugin.settings().cost(MachineConfiguration.Type.PUMP, PumpRules.ENERGY_PER_BUCKET);
        if (runtime.record.energy() < unitCost) {
            runtime.status = Status.NO_POWER;
            return;
        }
        // Radius is recomputed each visit, so changing the redstone in the chest changes the plane
        // size and cell count.
        int radius = radius(world, anchor, runtime.rear);
        int cells = ForwardWorkPlane.cellCount(radius);
        boolean outputFull = false;
        boolean unloaded = false;
        // Scan the extraction plane starting at the saved cursor so successive pumps rotate through it.
        for (int offset = 0; offset < cells; offset++) {
            // Example: cursor 7 with 9 cells scans slots 7, 8, 0, 1 and onward, each cell once;
            // the modulo also folds a cursor saved under a larger radius into the current plane.
            int slot = (runtime.record.cursor() + offset) % cells;
            BlockPos target = PumpStructure.extractionCell(anchor, runtime.rear, radius, slot);
            // Cells outside the world's height range are skipped without affecting the final
            // status.
            if (target.y() < world.getMinHeight() || target.y() >= world.getMaxHeight()) {
                continue;
            }
            // An unloaded cell is skipped but remembered, so the final status can report
            // UNLOADED_AREA.
            if (!loaded(world, target)) {
                unloaded = true;
                continue;
            }
            Block block = world.getBlockAt(target.x(), target.y(), target.z());
            Material fluid = block.getType();
            boolean lavaCauldron = fluid == Material.LAVA_CAULDRON;
            // A Levelled level of 0 marks a source block, so flowing water or lava is ignored; a
            // lava cauldron counts without a level check.
            boolean source = (fluid == Material.WATER || fluid == Material.LAVA)
                    && block.getBlockData() instanceof Levelled levelled
                    && levelled.getLevel() == 0;
            if (!lavaCauldron && !source) {
                continue;
            }
            Material pumpedFluid = lavaCauldron ? Material.LAVA : fluid;
            // The filled bucket is derived from a copy of the input stack set to amount 1 and a
            // filled-bucket type; the chest stack itself is not edited here.
            ItemStack inputStack = input.getItem(bucketSlot).clone();
            ItemStack outputStack = inputStack.clone();
            outputStack.setAmount(1);
            outputStack.setType(pumpedFluid == Material.WATER ? Material.WATER_BUCKET : Material.LAVA_BUCKET);
            // A full barrel skips this cell but scanning continues; when nothing is pumped,
            // FULL_OUTPUT takes precedence over the other statuses.
            if (!items.canFit(output, outputStack)) {
                outputFull = true;
                continue;
            }
            // Protection and lever are checked again just before the world changes; returning here
            // leaves the status from the previous visit.
            if (ClaimSafety.unavailable(plugin) || PumpStructure.controlState(new BukkitControlView(world), anchor, runtime.rear) != ControlState.ON) {
                return;
            }
            // Block data and the current record are captured before commit so the rollback can
            // restore both.
            BlockData previous = block.getBlockData().clone();
            PumpRecordStore.Record record = runtime.record;
            if (!items.commit(input, bucketSlot, inputStack, output, outputStack,
                    () -> {
                        // Apply step: a lava cauldron becomes an empty cauldron and a source
                        // becomes air; energy drops by unitCost and the cursor moves past this
                        // cell, so slot 8 of 9 cells stores cursor 0.
                        block.setType(lavaCauldron ? Material.CAULDRON : Material.AIR, true);
                        runtime.record = new PumpRecordStore.Record(record.owner(),
                                record.energy() - unitCost, (slot + 1) % cells);
                        store.write(world, anchor, runtime.record);
                    },
                    () -> {
                        // Rollback step: restores the block without physics and writes back the
                        // record captured before the apply.
                        block.setBlockData(previous, false);
                        runtime.record = record;
                        store.write(world, anchor, record);
                    })) {
                // A false result from commit is reported as FULL_OUTPUT and ends the visit.
                runtime.status = Status.FULL_OUTPUT;
                return;
            }
            runtime.status = Status.PUMPING;
            try {
                // Animation failures are only logged, because the pump has already been committed.
                pumped.accept(new Pumped(world.getUID(), anchor, runtime.rear, pumpedFluid));
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Could not animate pump at " + anchor + ": " + exception);
            }
            return;
        }
        // Precedence when nothing was pumped: FULL_OUTPUT, then UNLOADED_AREA, then NO_SOURCE.
        runtime.status = outputFull ? Status.FULL_OUTPUT : unloaded ? Status.UNLOADED_AREA : Status.NO_SOURCE;
    }

    /**
     * Hands current energy and capacity to the fuel helper together with a lever check, and
     * persists any new energy value while keeping owner and cursor.
     */
    private void refill(World world, Runtime runtime, Inventory input) {
        BukkitLocalFuel.refill(plugin, world, runtime.key.anchor(), MachineConfiguration.Type.PUMP, input,
                runtime.record.energy(), PumpRules.ENERGY_CAPACITY,
                () -> PumpStructure.controlState(new BukkitControlView(world), runtime.key.anchor(), runtime.rear)
                        == ControlState.ON,
                energy -> {
            runtime.record = new PumpRecordStore.Record(runtime.record.owner(),
                    energy, runtime.record.cursor());
            store.write(world, runtime.key.anchor(), runtime.record);
        });
    }

    /**
     * Shifting by 4 turns block coordinates into chunk coordinates, rounding down: x 33 gives
     * chunk 2 and x -1 gives chunk -1.
     */
    private static boolean loaded(World world, BlockPos pos) {
        return world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4);
    }

    /**
     * Per-pump state held only in memory; record mirrors the stored chunk data, and locked stays
     * set until a new activation replaces the Runtime.
     */
    private static final class Runtime {
        final Location key;
        HorizontalFacing rear;
        PumpRecordStore.Record record;
        Status status = Status.UNCLAIMED;
        boolean locked;

        Runtime(Location key, HorizontalFacing rear) {
            this.key = key;
            this.rear = rear;
        }
    }
}
