/*
 * Supervises fuel-burning generators registered through the DeviceTracker: activate, suspend and
 * disassemble maintain a map of per-anchor Runtime entries, each paired with a record that
 * GeneratorRecordStore keeps in the anchor chunk. A repeating task created by start() visits up to
 * sixteen runtimes per run in round-robin order. For each one it checks the structure, the lever,
 * the owner, claim protection and the fuel chest, and burns at most one fuel item to charge the
 * battery. Consumers draw charge through availableOutput and takeOutput, return a rejected
 * transfer with restoreOutput, and reset the per-cycle allowance with beginOutputCycle. Each
 * change of owner or charge is written through to the store as it is made.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.ControlState;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.energy.EnergyBuffer;
import dev.gardario.energy.FuelKind;
import dev.gardario.generator.GeneratorRules;
import dev.gardario.generator.GeneratorStructure;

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
import org.bukkit.World;
import org.bukkit.block.Chest;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/** Fuel-electric generator supervisor. Lifecycle definition over the DeviceTracker. */
final class GeneratorMachineService implements DeviceTracker.Definition {
    /**
     * Caps how many runtimes one work cycle visits; with 40 active and the cursor at 0, successive
     * cycles visit indexes 0–15, 16–31, then 32–39 followed by 0–7.
     */
    private static final int MAX_MACHINES_PER_CYCLE = 16;

    private final GardaRioPlugin plugin;
    private final GeneratorRecordStore store;
    /**
     * Receives a FuelBurn each time a fuel item is burned; an exception it throws is logged and
     * does not change the generator's state.
     */
    private final Consumer<FuelBurn> fuelBurn;


    /**
     * The returned period sets both the scheduler interval and how long the burning and output
     * windows stay open after a burn or a transfer.
     */
    private int workPeriod() {
        return plugin.settings().period(MachineConfiguration.Type.GENERATOR, GeneratorRules.WORK_PERIOD_TICKS);
    }


    /** Status of a generator as last observed by the work cycle. */
    enum Status { UNCLAIMED, PAUSED, READY, CHARGING, NO_FUEL, PROTECTION_UNAVAILABLE, INVALID, ERROR }

    /**
     * Owner is null and energy is 0 when no record exists; working is computed live in snapshot()
     * rather than copied from the runtime.
     */
    record Snapshot(UUID owner, Status status, ControlState control, int energy, int capacity,
                    int recentOutput, HorizontalFacing rear, boolean working) {}
    /** Identity of a generator anchor: the world it stands in and its block position. */
    record Location(UUID worldId, BlockPos anchor) {}

    /** Reported when one fuel item is consumed, for display. */
    record FuelBurn(UUID worldId, BlockPos anchor, HorizontalFacing rear) {}

    /**
     * Runtimes of assembled generators, keyed by world and anchor; entries leave the map on
     * suspend, disassemble, stop, when their world or chunk is found unloaded, or when the
     * structure is no longer found.
     */
    private final Map<Location, Runtime> active = new HashMap<>();
    private BukkitTask workTask;
    /**
     * Start index into the value list for the next work cycle; it is taken modulo the list size,
     * so removals only shift which machines come next.
     */
    private int machineCursor;

    GeneratorMachineService(GardaRioPlugin plugin, Consumer<FuelBurn> fuelBurn) {
        this.plugin = plugin;
        this.store = new GeneratorRecordStore(plugin);
        this.fuelBurn = Objects.requireNonNull(fuelBurn);
    }

    /**
     * The same value is used as the initial delay and as the repeat interval, so the first cycle
     * runs one full period after start.
     */
    void start() {
        workTask = Bukkit.getScheduler().runTaskTimer(plugin, this::workCycle, workPeriod(),
            workPeriod());
    }

    /**
     * Saved records stay in chunk data and are read again when activate next sees the anchor.
     */
    void stop() {
        if (workTask != null) workTask.cancel();
        workTask = null;
        active.clear();
    }

    @Override
    public String name() {
        return "Generator";
    }

    @Override
    public String indexKey() {
        return "generator_anchors";
    }

    @Override
    public Set<BlockPos> candidateAnchors(BlockPos pos) {
        return GeneratorStructure.candidateAnchors(pos);
    }

    @Override
    public Optional<HorizontalFacing> findFacing(World world, BlockPos pos) {
        return GeneratorStructure.findFacing(new BukkitBlockView(world), pos);
    }

    @Override
    public List<BlockPos> positions(BlockPos pos, HorizontalFacing facing) {
        return GeneratorStructure.positions(pos, facing);
    }

    @Override
    public void activate(World world, BlockPos pos, HorizontalFacing rear, UUID placer) {
        // Calling this again for an active key keeps its runtime, lock and record and only
        // refreshes the rear and status; CHARGING is kept, so /arw inspect, which observes the
        // generator first, still reports one that is burning.
        UUID initial = plugin.settings().ownership.initialOwner(placer);
        // A runtime is created and its record read only on first activation; a read failure locks
        // the runtime in ERROR, so activate, claim and the work cycle leave the stored value
        // untouched.
        Location key = new Location(world.getUID(), pos);
        Runtime runtime = active.get(key);
        if (runtime == null) {
            runtime = new Runtime(key, rear);
            active.put(key, runtime);
            try {
                runtime.record = store.read(world, pos).orElse(null);
            } catch (IllegalStateException exception) {
                runtime.locked = true;
                runtime.status = Status.ERROR;
                plugin.getLogger().warning("Cannot read generator at " + pos + ": "
                    + exception.getMessage());
            }
        }
        runtime.rear = rear;
        // An unclaimed generator receives the initial owner that the ownership settings derive
        // from the placer, if any, starting with zero charge.
        if (!runtime.locked && runtime.record == null && initial != null) {
            runtime.record = new GeneratorRecordStore.Record(initial, 0);
            store.write(world, pos, runtime.record);
        }
        // A missing record or an owner that is not operational yields UNCLAIMED; otherwise READY.
        if (!runtime.locked && runtime.status != Status.CHARGING) runtime.status = runtime.record == null ? Status.UNCLAIMED
            : plugin.settings().ownership.operational(runtime.record.owner()) ? Status.READY
                : Status.UNCLAIMED;
    }

    @Override
    public void suspend(World world, BlockPos pos) {
        active.remove(new Location(world.getUID(), pos));
    }

    @Override
    public void disassemble(World world, BlockPos pos) {
        suspend(world, pos);
        // The record can only be removed while its chunk is loaded; otherwise it stays behind.
        if (world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4)) store.remove(world, pos);
    }

    /**
     * Returns a player-facing message instead of throwing for the usual refusals; claimable
     * receives the current owner, or null when there is no record.
     */
    String claim(World world, BlockPos anchor, UUID player) {
        Runtime runtime = active.get(new Location(world.getUID(), anchor));
        if (runtime == null) return "Generator is not assembled.";
        if (runtime.locked) return "The saved generator record is invalid; check the server log.";
        if (!plugin.settings().ownership.claimable(runtime.record == null ? null
            : runtime.record.owner())) {
            return "Generator already belongs to " + runtime.record.owner() + ".";
        }
        runtime.record = runtime.record == null ? new GeneratorRecordStore.Record(player, 0)
            // Keep the stored charge when the owner changes.
            : runtime.record.withOwner(player);
        store.write(world, anchor, runtime.record);
        runtime.status = Status.READY;
        return "Generator claimed. Put fuel in its chest and turn the front lever ON.";
    }

    /**
     * Status is whatever the last work cycle set, while the lever is read live; a burn at tick
     * 1000 with a period of 20 sets burningUntilTick to 1020, so working holds through tick 1019.
     */
    Snapshot snapshot(World world, BlockPos anchor) {
        Runtime runtime = active.get(new Location(world.getUID(), anchor));
        if (runtime == null) return null;
        ControlState control = GeneratorStructure.controlState(new BukkitControlView(world),
            anchor, runtime.rear);
        boolean working = runtime.record != null && !runtime.locked && control == ControlState.ON
            && !ClaimSafety.unavailable(plugin)
            && (runtime.burningUntilTick - plugin.platform().currentTick() > 0
                || runtime.outputUntilTick - plugin.platform().currentTick() > 0);
        return new Snapshot(runtime.record == null ? null : runtime.record.owner(), runtime.status,
            control, runtime.record == null ? 0 : runtime.record.energy(),
            GeneratorRules.BATTERY_CAPACITY, runtime.recentOutput, runtime.rear, working);
    }

    /**
     * Copies the keys so callers can iterate while work cycles add or remove entries.
     */
    List<Location> locations() {
        return List.copyOf(active.keySet());
    }

    boolean registered(World world, BlockPos anchor) {
        return active.containsKey(new Location(world.getUID(), anchor));
    }

    List<String> inspect(World world, BlockPos anchor) {
        Snapshot snapshot = snapshot(world, anchor);
        if (snapshot == null) return List.of("Generator is not active in a loaded chunk.");
        return List.of("Generator: " + snapshot.status() + " | owner " + snapshot.owner(),
            "Battery: " + snapshot.energy() + "/" + snapshot.capacity() + " | recent output: "
                + snapshot.recentOutput() + "/40"
                + " | lever: " + snapshot.control(),
            "Fuel burns below full; paid surplus waits behind the gauge.");
    }

    /**
     * Besides the lever and claim checks, the observed facing must still equal the stored rear;
     * the result is min(MAX_OUTPUT_PER_CYCLE − recentOutput, stored charge), clamped at zero, so
     * with 25 already taken this cycle and 8 stored it is at most 8.
     */
    int availableOutput(World world, BlockPos anchor) {
        Runtime runtime = active.get(new Location(world.getUID(), anchor));
        if (runtime == null || runtime.locked || runtime.record == null
            || !plugin.settings().ownership.operational(runtime.record.owner())
            // No output while claim protection is unavailable.
            || ClaimSafety.unavailable(plugin)
            || findFacing(world, anchor).filter(runtime.rear::equals).isEmpty()
            || GeneratorStructure.controlState(new BukkitControlView(world), anchor,
                runtime.rear) != ControlState.ON) {
            return 0;
        }
        return Math.min(Math.max(0, GeneratorRules.MAX_OUTPUT_PER_CYCLE - runtime.recentOutput),
            runtime.record.energy());
    }

    boolean takeOutput(World world, BlockPos anchor, int energy) {
        // Passing availableOutput also guarantees that the runtime and its record exist for the
        // lines below.
        if (energy <= 0 || energy > availableOutput(world, anchor)) return false;
        Runtime runtime = active.get(new Location(world.getUID(), anchor));
        EnergyBuffer buffer = new EnergyBuffer(GeneratorRules.BATTERY_CAPACITY, runtime.record.energy());
        if (!buffer.consume(energy)) return false;
        // Save the reduced charge before reporting the energy as taken.
        runtime.record = new GeneratorRecordStore.Record(runtime.record.owner(), buffer.stored());
        store.write(world, anchor, runtime.record);
        runtime.recentOutput += energy;
        // Opens the output window that snapshot() uses to report the generator as working.
        runtime.outputUntilTick = plugin.platform().currentTick() + workPeriod();
        return true;
    }

    /**
     * Returns energy from a transfer that was rejected downstream; it requires a record with an
     * operational owner and room below capacity, and throws otherwise.
     */
    void restoreOutput(World world, BlockPos anchor, int energy) {
        Runtime runtime = active.get(new Location(world.getUID(), anchor));
        if (runtime == null || runtime.record == null
            || !plugin.settings().ownership.operational(runtime.record.owner()) || energy < 1
            || runtime.record.energy() + energy > GeneratorRules.BATTERY_CAPACITY) {
            throw new IllegalStateException("Cannot restore rejected energy transfer");
        }
        runtime.record = new GeneratorRecordStore.Record(runtime.record.owner(), runtime.record.energy() + energy);
        store.write(world, anchor, runtime.record);
        runtime.recentOutput = Math.max(0, runtime.recentOutput - energy);
        // When nothing remains counted as taken, the output window closes at once, so snapshot()
        // stops reporting output-based work.
        if (runtime.recentOutput == 0) runtime.outputUntilTick = plugin.platform().currentTick();
    }

    /**
     * Resets every generator's allowance for availableOutput; the work cycle never resets it.
     */
    void beginOutputCycle() {
        for (Runtime runtime : active.values()) runtime.recentOutput = 0;
    }

    private void workCycle() {
        if (active.isEmpty()) return;
        // Iterates over a copy, so removing runtimes from the map during the loop is allowed.
        List<Runtime> runtimes = new ArrayList<>(active.values());
        int inspect = Math.min(MAX_MACHINES_PER_CYCLE, runtimes.size());
        for (int index = 0; index < inspect; index++) {
            Runtime runtime = runtimes.get((machineCursor + index) % runtimes.size());
            World world = Bukkit.getWorld(runtime.key.worldId());
            if (world == null || !world.isChunkLoaded(runtime.key.anchor().x() >> 4,
                runtime.key.anchor().z() >> 4)) {
                active.remove(runtime.key);
                continue;
            }
            try {
                workOne(world, runtime);
            } catch (RuntimeException exception) {
                runtime.locked = true;
                runtime.status = Status.ERROR;
                plugin.getLogger().severe("Generator at " + runtime.key.anchor()
                    + " stopped: " + exception);
            }
        }
        machineCursor = (machineCursor + inspect) % runtimes.size();
    }

    /**
     * The checks run in a fixed order: structure, lever, owner, claim protection, fuel chest, then
     * refill and burning; each early return leaves a status explaining why nothing was burned.
     */
    private void workOne(World world, Runtime runtime) {
        if (runtime.locked) return;
        BlockPos anchor = runtime.key.anchor();
        Optional<HorizontalFacing> observedRear = findFacing(world, anchor);
        // A vanished structure is marked INVALID and dropped from the map, so no later cycle
        // visits it.
        if (observedRear.isEmpty()) {
            runtime.status = Status.INVALID;
            active.remove(runtime.key);
            return;
        }
        // The observed facing replaces the rear passed to activate, so the lever and chest lookups
        // follow the structure as it stands now.
        runtime.rear = observedRear.get();
        if (GeneratorStructure.controlState(new BukkitControlView(world), anchor, runtime.rear)
            != ControlState.ON) {
            runtime.status = Status.PAUSED;
            // Turning the lever off closes both the burning and the output windows immediately.
            runtime.burningUntilTick = runtime.outputUntilTick = plugin.platform().currentTick();
            return;
        }
        if (runtime.record == null
            || !plugin.settings().ownership.operational(runtime.record.owner())) {
            runtime.status = Status.UNCLAIMED;
            return;
        }
        // A machine without land protection must not consume fuel or generate power.
        if (ClaimSafety.unavailable(plugin)) {
            runtime.status = Status.PROTECTION_UNAVAILABLE;
            return;
        }
        BlockPos fuelChest = GeneratorStructure.fuelChest(anchor, runtime.rear);
        if (!world.isChunkLoaded(fuelChest.x() >> 4, fuelChest.z() >> 4)
            || !(world.getBlockAt(fuelChest.x(), fuelChest.y(), fuelChest.z()).getState() instanceof Chest chest)) {
            runtime.status = Status.INVALID;
            return;
        }
        // Refill runs first with the current charge and capacity; its callback saves any new
        // charge, so the energy read on the next line already includes it.
        BukkitLocalFuel.refill(plugin, world, anchor, MachineConfiguration.Type.GENERATOR, null,
            runtime.record.energy(),
            GeneratorRules.BATTERY_CAPACITY, () -> true, energy -> {
                runtime.record = new GeneratorRecordStore.Record(runtime.record.owner(), energy);
                store.write(world, anchor, runtime.record);
            });
        int energy = runtime.record.energy();
        // With local fuel disabled or the battery full, the chest is not touched.
        if (!plugin.settings().localFuel(MachineConfiguration.Type.GENERATOR)
            || energy == GeneratorRules.BATTERY_CAPACITY) {
            runtime.status = Status.READY;
            return;
        }
        Inventory inventory = chest.getBlockInventory();
        ItemStack[] contents = inventory.getStorageContents();
        // Slots are scanned in order; the first recognised fuel that consume accepts ends the
        // cycle, and a refused slot moves the scan to the next one.
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (item == null || item.getAmount() < 1) continue;
            FuelKind fuel = BukkitFuelItems.kind(item.getType());
            if (fuel == null) continue;
            // Energy per item is rounded up: a fuel value of 10 with efficiency 0.33 gives 3.3,
            // which becomes 4.
            int produced = (int) Math.ceil(plugin.settings().fuelValue(fuel)
                * plugin.settings().generatorEfficiency);
            // At most one fuel item is burned per cycle.
            if (!BukkitLocalFuel.consume(plugin, world, anchor, MachineConfiguration.Type.GENERATOR,
                inventory, slot, energy,
                GeneratorRules.BATTERY_CAPACITY, produced, newEnergy -> {
                runtime.record = new GeneratorRecordStore.Record(runtime.record.owner(), newEnergy);
                store.write(world, anchor, runtime.record);
            })) continue;
            runtime.status = Status.CHARGING;
            runtime.burningUntilTick = plugin.platform().currentTick() + workPeriod();
            try {
                fuelBurn.accept(new FuelBurn(world.getUID(), anchor, runtime.rear));
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Could not display generator fuel stroke at "
                    + anchor + ": " + exception);
            }
            return;
        }
        // When no item was burned, any stored charge still counts as READY.
        runtime.status = energy > 0 ? Status.READY : Status.NO_FUEL;
    }


    /**
     * Mutable state for one generator; record is null until it is claimed or when reading failed,
     * and locked stops work, claiming and output until the runtime is recreated.
     */
    private static final class Runtime {
        private final Location key;
        private HorizontalFacing rear;
        private GeneratorRecordStore.Record record;
        private Status status = Status.UNCLAIMED;
        private boolean locked;
        private int recentOutput;
        private int burningUntilTick;
        private int outputUntilTick;

        private Runtime(Location key, HorizontalFacing rear) {
            this.key = key;
            this.rear = rear;
        }
    }
}
