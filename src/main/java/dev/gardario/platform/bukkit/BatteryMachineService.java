/*
 * Tracks assembled batteries by world and anchor. In memory it keeps each battery's rear facing,
 * its persisted owner and energy record, and per-cycle transfer counters. The device tracker calls
 * activate, suspend and disassemble, and claim assigns an owner. Transfer code asks
 * receiveCapacity or availableOutput, then calls acceptEnergy or takeOutput, and can undo part of
 * an output with restoreOutput. beginCycle resets the counters and refuels a rotating slice of
 * batteries. Every change to energy or owner goes through save, which writes the chunk record
 * before it updates memory.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.battery.BatteryRules;
import dev.gardario.battery.BatteryStructure;
import dev.gardario.core.BlockPos;
import dev.gardario.core.ControlState;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.energy.EnergyBuffer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;

final class BatteryMachineService implements DeviceTracker.Definition {
    /**
     * Reported by snapshot, where the first condition that matches in its chain decides the
     * status.
     */
    enum Status {
        UNCLAIMED, PAUSED, EMPTY, READY, FULL, CHARGING, DISCHARGING,
        PROTECTION_UNAVAILABLE, INVALID, ERROR
    }

    record Location(UUID worldId, BlockPos anchor) {}
    record Snapshot(UUID owner, Status status, ControlState control, int energy, int capacity,
                    int recentInput, int recentOutput, HorizontalFacing rear, boolean working) {}

    /**
     * Mutable state for one battery. locked is set when the stored record cannot be read or a
     * refill throws, and it blocks all use until suspend drops the entry.
     */
    private static final class Runtime {
        HorizontalFacing rear;
        BatteryRecordStore.Record record;
        boolean locked;
        int recentInput;
        int recentOutput;
        /**
         * The tick until which recent transfers show the battery as charging or discharging. Each
         * transfer sets it forty ticks ahead.
         */
        int activeUntilTick;

        Runtime(HorizontalFacing rear) { this.rear = rear; }
    }

    private final GardaRioPlugin plugin;
    private final BatteryRecordStore store;
    private final Map<Location, Runtime> active = new HashMap<>();
    /**
     * Start index into the active locations for the next refuel slice. It always wraps within the
     * list size.
     */
    private int fuelCursor;

    BatteryMachineService(GardaRioPlugin plugin) {
        this.plugin = plugin;
        this.store = new BatteryRecordStore(plugin);
    }

    void start() {}

    /**
     * Clears only the in-memory state; the records stay in chunk data.
     */
    void stop() { active.clear(); }

    @Override public String name() { return "Battery"; }

    @Override public String indexKey() { return "battery_anchors"; }

    @Override public Set<BlockPos> candidateAnchors(BlockPos position) {
        return BatteryStructure.candidateAnchors(position);
    }

    @Override public Optional<HorizontalFacing> findFacing(World world, BlockPos anchor) {
        return BatteryStructure.findFacing(new BukkitBlockView(world), anchor);
    }

    @Override public List<BlockPos> positions(BlockPos anchor, HorizontalFacing rear) {
        return BatteryStructure.positions(anchor, rear);
    }

    /**
     * A new runtime loads the stored record once. If the read fails, the battery is locked instead
     * of overwritten. Activating a location that is already tracked only updates its rear facing.
     */
    @Override public void activate(World world, BlockPos anchor, HorizontalFacing rear, UUID placer) {
        var configured = plugin.settings().ownership.initialOwner(placer);
        var location = new Location(world.getUID(), anchor);
        var runtime = active.get(location);
        if (runtime == null) {
            runtime = new Runtime(rear);
            active.put(location, runtime);
            try {
                runtime.record = store.read(world, anchor).orElse(null);
            } catch (IllegalStateException exception) {
                runtime.locked = true;
                plugin.getLogger().warning("Cannot read battery at " + anchor + ": "
                        + exception.getMessage());
            }
        }
        runtime.rear = rear;
        // Writes a zero-energy record for the configured owner only when the read succeeded, found
        // nothing, and an initial owner is configured.
        if (!runtime.locked && runtime.record == null && configured != null) {
            save(world, anchor, runtime, new BatteryRecordStore.Record(configured, 0));
        }
    }

    @Override public void suspend(World world, BlockPos anchor) {
        active.remove(new Location(world.getUID(), anchor));
    }

    @Override public void disassemble(World world, BlockPos anchor) {
        suspend(world, anchor);
        // The record is removed only while its chunk is loaded, because the store throws for an
        // unloaded chunk.
        if (world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)) store.remove(world, anchor);
    }

    String claim(World world, BlockPos anchor, UUID player) {
        var runtime = active.get(new Location(world.getUID(), anchor));
        if (runtime == null) return "Battery is not assembled.";
        if (runtime.locked) return "The saved battery record is invalid; check the server log.";
        // The current owner is passed as null when no record exists. A successful claim keeps the
        // stored energy and replaces only the owner.
        if (!plugin.settings().ownership.claimable(runtime.record == null
                ? null : runtime.record.owner())) {
            return "Battery already belongs to " + runtime.record.owner() + ".";
        }
        save(world, anchor, runtime, runtime.record == null
                ? new BatteryRecordStore.Record(player, 0) : runtime.record.withOwner(player));
        return "Battery claimed. Connect amethyst cables and turn the front lever ON.";
    }

    List<Location> locations() { return List.copyOf(active.keySet()); }

    /**
     * Returns null when the battery is not tracked. Otherwise the status is the first match of:
     * ERROR when locked; UNCLAIMED without a record or with a non-operational owner; INVALID when
     * the structure's facing differs from the stored rear; PAUSED when the lever is not ON;
     * PROTECTION_UNAVAILABLE; DISCHARGING, then CHARGING, inside the active window; and finally
     * EMPTY, FULL or READY by energy.
     */
    Snapshot snapshot(World world, BlockPos anchor) {
        var runtime = active.get(new Location(world.getUID(), anchor));
        if (runtime == null) return null;
        var control = BatteryStructure.controlState(new BukkitControlView(world), anchor, runtime.rear);
        int energy = runtime.record == null ? 0 : runtime.record.energy();
        Status status;
        if (runtime.locked) status = Status.ERROR;
        else if (runtime.record == null || !plugin.settings().ownership.operational(runtime.record.owner())) {
            status = Status.UNCLAIMED;
        } else if (findFacing(world, anchor).filter(runtime.rear::equals).isEmpty()) status = Status.INVALID;
        else if (control != ControlState.ON) status = Status.PAUSED;
        else if (ClaimSafety.unavailable(plugin)) status = Status.PROTECTION_UNAVAILABLE;
        else if (runtime.activeUntilTick - plugin.platform().currentTick() > 0 && runtime.recentOutput > 0) {
            status = Status.DISCHARGING;
        } else if (runtime.activeUntilTick - plugin.platform().currentTick() > 0 && runtime.recentInput > 0) {
            status = Status.CHARGING;
        } else status = energy == 0 ? Status.EMPTY : energy == BatteryRules.CAPACITY ? Status.FULL : Status.READY;
        return new Snapshot(runtime.record == null ? null : runtime.record.owner(), status, control,
                energy, BatteryRules.CAPACITY, runtime.recentInput, runtime.recentOutput,
                runtime.rear,
                status == Status.CHARGING || status == Status.DISCHARGING);
    }

    List<String> inspect(World world, BlockPos anchor) {
        var snapshot = snapshot(world, anchor);
        if (snapshot == null) return List.of("Battery is not active in a loaded chunk.");
        return List.of("Battery: " + snapshot.status() + " | owner " + snapshot.owner(),
                "Stored resonance: " + snapshot.energy() + "/" + snapshot.capacity()
                        + " | lever: " + snapshot.control(),
                "Recent input/output: " + snapshot.recentInput() + "/" + snapshot.recentOutput()
                        + " | limit: 160 resonance per second in each direction.");
    }

    /**
     * Needs to run once per transfer cycle, since zeroing the counters reopens the per-cycle input
     * and output limits. At most sixteen batteries are refuelled per call, starting at fuelCursor.
     * For example, with 40 batteries and the cursor at 32, it visits indices 32 to 39 and then 0
     * to 7, and the cursor moves to 8.
     */
    void beginCycle() {
        for (var runtime : active.values()) {
            runtime.recentInput = 0;
            runtime.recentOutput = 0;
        }
        var locations = List.copyOf(active.keySet());
        if (locations.isEmpty()) return;
        int budget = Math.min(16, locations.size());
        for (int offset = 0; offset < budget; offset++) {
            var location = locations.get((fuelCursor + offset) % locations.size());
            var world = Bukkit.getWorld(location.worldId());
            // Unloaded chunks are skipped because saving a refill needs the chunk's data
            // container.
            if (world == null || !world.isChunkLoaded(location.anchor().x() >> 4,
                    location.anchor().z() >> 4)) continue;
            var runtime = usable(world, location.anchor());
            if (runtime == null) continue;
            try {
                refill(world, location.anchor(), runtime);
            } catch (RuntimeException exception) {
                runtime.locked = true;
                plugin.getLogger().severe("Battery fuel at " + location.anchor()
                        + " stopped: " + exception);
            }
        }
        fuelCursor = (fuelCursor + budget) % locations.size();
    }

    /**
     * The smaller of free capacity and the input left this cycle. It is zero whenever the battery
     * is not usable.
     */
    int receiveCapacity(World world, BlockPos anchor) {
        var runtime = usable(world, anchor);
        return runtime == null ? 0
                : Math.min(BatteryRules.CAPACITY - runtime.record.energy(),
                        BatteryRules.MAX_INPUT_PER_CYCLE - runtime.recentInput);
    }

    boolean acceptEnergy(World world, BlockPos anchor, int amount) {
        // receiveCapacity is zero for an unusable battery, so after this check the runtime and its
        // record are both present.
        if (amount <= 0 || amount > receiveCapacity(world, anchor)) return false;
        var runtime = active.get(new Location(world.getUID(), anchor));
        var buffer = new EnergyBuffer(BatteryRules.CAPACITY, runtime.record.energy());
        // Saving comes before the counter update, so if the write throws, the counters and the
        // in-memory record stay unchanged.
        if (buffer.add(amount) != amount) return false;
        save(world, anchor, runtime, new BatteryRecordStore.Record(runtime.record.owner(), buffer.stored()));
        runtime.recentInput += amount;
        // Keeps the battery shown as charging for forty ticks after its latest input.
        runtime.activeUntilTick = plugin.platform().currentTick() + 40;
        return true;
    }

    int availableOutput(World world, BlockPos anchor) {
        var runtime = usable(world, anchor);
        return runtime == null ? 0 : Math.min(runtime.record.energy(),
                BatteryRules.MAX_OUTPUT_PER_CYCLE - runtime.recentOutput);
    }

    boolean takeOutput(World world, BlockPos anchor, int amount) {
        // availableOutput is zero for an unusable battery, so after this check the runtime and its
        // record are both present.
        if (amount <= 0 || amount > availableOutput(world, anchor)) return false;
        var runtime = active.get(new Location(world.getUID(), anchor));
        var buffer = new EnergyBuffer(BatteryRules.CAPACITY, runtime.record.energy());
        if (!buffer.consume(amount)) return false;
        save(world, anchor, runtime, new BatteryRecordStore.Record(runtime.record.owner(), buffer.stored()));
        runtime.recentOutput += amount;
        // Keeps the battery shown as discharging for forty ticks after its latest output.
        runtime.activeUntilTick = plugin.platform().currentTick() + 40;
        return true;
    }

    /**
     * Gives back part of an output already taken this cycle. The amount must be positive, no more
     * than this cycle's output, and must fit in the free capacity; otherwise the method throws.
     * When both counters are back to zero, the active window ends at once.
     */
    void restoreOutput(World world, BlockPos anchor, int amount) {
        var runtime = active.get(new Location(world.getUID(), anchor));
        if (runtime == null || runtime.record == null
                || !plugin.settings().ownership.operational(runtime.record.owner())
                || amount < 1 || amount > runtime.recentOutput
                || amount > BatteryRules.CAPACITY - runtime.record.energy()) {
            throw new IllegalStateException("Cannot restore rejected battery transfer");
        }
        save(world, anchor, runtime,
                new BatteryRecordStore.Record(runtime.record.owner(), runtime.record.energy() + amount));
        runtime.recentOutput -= amount;
        if (runtime.recentInput == 0 && runtime.recentOutput == 0) {
            runtime.activeUntilTick = plugin.platform().currentTick();
        }
    }

    /**
     * Hands the local fuel routine the current energy and capacity, a check that reads the lever
     * again, and a callback that saves each new energy value.
     */
    private void refill(World world, BlockPos anchor, Runtime runtime) {
        BukkitLocalFuel.refill(plugin, world, anchor, MachineConfiguration.Type.BATTERY,
                BukkitLocalFuel.attached(world, anchor), runtime.record.energy(),
                BatteryRules.CAPACITY,
                () -> BatteryStructure.controlState(new BukkitControlView(world),
                        anchor, runtime.rear) == ControlState.ON,
                energy -> save(world, anchor, runtime,
                        new BatteryRecordStore.Record(runtime.record.owner(), energy)));
    }

    /**
     * Returns the runtime only when it is tracked, unlocked, recorded, held by an operational
     * owner, has claim protection available, has a structure facing that still matches the stored
     * rear, and has its lever ON. Otherwise it returns null.
     */
    private Runtime usable(World world, BlockPos anchor) {
        var runtime = active.get(new Location(world.getUID(), anchor));
        if (runtime == null || runtime.locked || runtime.record == null
                || !plugin.settings().ownership.operational(runtime.record.owner())
                || ClaimSafety.unavailable(plugin)
                || findFacing(world, anchor).filter(runtime.rear::equals).isEmpty()
                || BatteryStructure.controlState(new BukkitControlView(world),
                anchor, runtime.rear) != ControlState.ON) return null;
        return runtime;
    }

    /**
     * Writes to the chunk first, so if the store throws, memory still holds the last persisted
     * record.
     */
    private void save(World world, BlockPos anchor, Runtime runtime, BatteryRecordStore.Record record) {
        store.write(world, anchor, record);
        runtime.record = record;
    }
}
