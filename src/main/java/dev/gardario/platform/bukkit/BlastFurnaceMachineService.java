/*
 * Runs assembled blast furnace structures as machines: the device tracker calls activate, suspend
 * and disassemble, which keep one Runtime per loaded anchor in the active map, and a repeating
 * scheduler task walks those runtimes in batches. Each pass checks structure, lever, ownership and
 * protection, tops up energy from chest fuel, picks the first smeltable chest slot, and advances
 * cook progress until an item moves from the chest into the barrel. Owner, energy, progress and
 * current recipe persist through BlastFurnaceRecordStore; timing, status and the fingerprint cache
 * live only in memory. start must run before any work happens, and stop drops every runtime.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.ControlState;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.furnace.BlastFurnaceRules;
import dev.gardario.furnace.BlastFurnaceStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Barrel;
import org.bukkit.block.Chest;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

final class BlastFurnaceMachineService implements DeviceTracker.Definition {
    /**
     * Status is in-memory only and is recomputed on each pass; ERROR is set together with the
     * locked flag, which stops all further work for that runtime.
     */
    enum Status { UNCLAIMED, PAUSED, READY, COOKING, SMELTED, NO_INPUT, NO_POWER, FULL_OUTPUT, PROTECTION_UNAVAILABLE, INVALID, ERROR }
    record Location(UUID worldId, BlockPos anchor) { }
    /**
     * The working flag is true only when the status is COOKING, the runtime is not locked, the
     * owner is operational, the lever is ON and protection is available.
     */
    record Snapshot(UUID owner, Status status, ControlState control, int energy, int progress, String recipe, HorizontalFacing rear, boolean working) { }

    private final GardaRioPlugin plugin;
    private final BlastFurnaceRecordStore store;
    private final MachineSmeltingRecipes recipes;
    private final MachineInventoryCommit items = new MachineInventoryCommit(new BukkitInventoryTransfer());
    /**
     * Keyed by world id plus anchor, so identical coordinates in different worlds stay separate.
     */
    private final Map<Location, Runtime> active = new HashMap<>();
    private BukkitTask task;
    /**
     * Round-robin start index into the runtime list, advanced by the batch size each cycle.
     */
    private int machineCursor;
    BlastFurnaceMachineService(GardaRioPlugin plugin, MachineSmeltingRecipes recipes) { this.plugin = plugin; this.store = new BlastFurnaceRecordStore(plugin); this.recipes = recipes; }
    private int pollTicks() { return plugin.settings().period(MachineConfiguration.Type.BLAST_FURNACE, BlastFurnaceRules.POLL_TICKS); }
    /**
     * The configured period is used both as the initial delay and as the repeat interval.
     */
    void start() { task = Bukkit.getScheduler().runTaskTimer(plugin, this::workCycle, pollTicks(), pollTicks()); }
    void stop() { if (task != null) task.cancel(); task = null; active.clear(); }

    @Override public String name() { return "Blast furnace"; }
    @Override public String indexKey() { return "blast_furnace_anchors"; }
    @Override public Set<BlockPos> candidateAnchors(BlockPos center) { return BlastFurnaceStructure.candidateAnchors(center); }
    @Override public Optional<HorizontalFacing> findFacing(World world, BlockPos anchor) { return BlastFurnaceStructure.findFacing(new BukkitBlockView(world), anchor); }
    @Override public List<BlockPos> positions(BlockPos anchor, HorizontalFacing rear) { return BlastFurnaceStructure.positions(anchor, rear); }
    @Override public void activate(World world, BlockPos anchor, HorizontalFacing rear, UUID lastPlacer) {
        // The claimant may be null, in which case no record is created for an unowned furnace.
        UUID claimant = plugin.settings().ownership.initialOwner(lastPlacer); Location key = new Location(world.getUID(), anchor); Runtime runtime = active.get(key);
        // A runtime is created only on the first activation; later calls keep its record and
        // status. An unreadable record locks the runtime so that nothing overwrites the stored
        // data.
        if (runtime == null) { runtime = new Runtime(key, rear); active.put(key, runtime); try { runtime.record = store.read(world, anchor).orElse(null); } catch (IllegalStateException exception) { runtime.locked = true; runtime.status = Status.ERROR; plugin.getLogger().warning("Cannot read blast furnace at " + anchor + ": " + exception.getMessage()); } }
        runtime.rear = rear;
        if (!runtime.locked && runtime.record == null && claimant != null) { runtime.record = new BlastFurnaceRecordStore.Record(claimant, 0, 0, "", ""); store.write(world, anchor, runtime.record); }
        // A furnace that is already COOKING keeps its status across re-activation, so its
        // in-progress state is not reset to READY.
        if (!runtime.locked && runtime.status != Status.COOKING) runtime.status = runtime.record == null || !plugin.settings().ownership.operational(runtime.record.owner()) ? Status.UNCLAIMED : Status.READY;
    }
    @Override public void suspend(World world, BlockPos anchor) { active.remove(new Location(world.getUID(), anchor)); }
    /**
     * The record is removed only while the chunk is loaded, because the store throws on unloaded
     * chunks.
     */
    @Override public void disassemble(World world, BlockPos anchor) { suspend(world, anchor); if (loaded(world, anchor)) store.remove(world, anchor); }

    String claim(World world, BlockPos anchor, UUID player) {
        Runtime runtime = active.get(new Location(world.getUID(), anchor)); if (runtime == null) return "Blast furnace is not assembled."; if (runtime.locked) return "The saved blast furnace record is invalid; check the server log.";
        // claimable decides from the current owner, which is null when no record exists yet.
        if (!plugin.settings().ownership.claimable(runtime.record == null ? null : runtime.record.owner())) return "Blast furnace already belongs to " + runtime.record.owner() + ".";
        // Claiming an existing record keeps its energy, progress and recipe and changes only the
        // owner.
        runtime.record = runtime.record == null ? new BlastFurnaceRecordStore.Record(player, 0, 0, "", "") : runtime.record.withOwner(player); store.write(world, anchor, runtime.record);
        return "Blast furnace claimed. Put smeltable inputs in its chest; fuel goes in the last slot, or connect network power. Turn the front lever ON.";
    }
    /**
     * Returns null when the anchor has no runtime. Missing records report a null owner, zero
     * energy and progress, and an empty recipe.
     */
    Snapshot snapshot(World world, BlockPos anchor) { Runtime runtime = active.get(new Location(world.getUID(), anchor)); if (runtime == null) return null; ControlState control = BlastFurnaceStructure.controlState(new BukkitControlView(world), anchor, runtime.rear); return new Snapshot(runtime.record == null ? null : runtime.record.owner(), runtime.status, control, runtime.record == null ? 0 : runtime.record.energy(), runtime.record == null ? 0 : runtime.record.progress(), runtime.record == null ? "" : runtime.record.recipe(), runtime.rear, runtime.status == Status.COOKING && !runtime.locked && runtime.record != null && plugin.settings().ownership.operational(runtime.record.owner()) && control == ControlState.ON && !ClaimSafety.unavailable(plugin)); }
    List<Location> locations() { return List.copyOf(active.keySet()); }
    List<String> inspect(World world, BlockPos anchor) { Snapshot snapshot = snapshot(world, anchor); if (snapshot == null) return List.of("Blast furnace is not active in a loaded chunk."); return List.of("Blast furnace: " + snapshot.status() + " | owner " + snapshot.owner(), "Resonance: " + snapshot.energy() + "/1000 | lever: " + snapshot.control(), "Cooking: " + snapshot.progress() + "/200 ticks | " + snapshot.recipe(), "10 resonance per smelt. Iron/copper/gold ore and raw inputs yield double; other furnace recipes retain normal output."); }
    /**
     * Any failed gate yields 0; otherwise the result is the free headroom. For example, a furnace
     * holding 940 with a capacity of 1000 can accept 60.
     */
    int receiveCapacity(World world, BlockPos anchor) { Runtime runtime = active.get(new Location(world.getUID(), anchor)); return runtime == null || runtime.locked || runtime.record == null || !plugin.settings().ownership.operational(runtime.record.owner()) || ClaimSafety.unavailable(plugin) || findFacing(world, anchor).isEmpty() || BlastFurnaceStructure.controlState(new BukkitControlView(world), anchor, runtime.rear) != ControlState.ON ? 0 : BlastFurnaceRules.ENERGY_CAPACITY - runtime.record.energy(); }
    /**
     * Transfers are all-or-nothing: an amount above the headroom is refused whole rather than
     * clipped. A positive amount that passes the check proves receiveCapacity found a runtime and
     * a record, so neither is null below.
     */
    boolean acceptEnergy(World world, BlockPos anchor, int amount) { if (amount <= 0 || amount > receiveCapacity(world, anchor)) return false; Runtime runtime = active.get(new Location(world.getUID(), anchor)); runtime.record = runtime.record.reserve(runtime.record.energy() + amount); store.write(world, anchor, runtime.record); return true; }
    /**
     * At most 16 furnaces are handled per tick of the timer. For example, with 40 runtimes and the
     * cursor at 30, indexes 30 to 39 and 0 to 5 run, and the cursor becomes 6. The loop iterates a
     * copy, so removing unloaded entries is allowed. A runtime exception locks only that furnace.
     */
    private void workCycle() { List<Runtime> ordered = new ArrayList<>(active.values()); if (ordered.isEmpty()) return; int count = Math.min(16, ordered.size()); for (int offset = 0; offset < count; offset++) { Runtime runtime = ordered.get((machineCursor + offset) % ordered.size()); World world = Bukkit.getWorld(runtime.key.worldId()); if (world == null || !loaded(world, runtime.key.anchor())) active.remove(runtime.key); else try { workOne(world, runtime); } catch (RuntimeException exception) { runtime.locked = true; runtime.status = Status.ERROR; plugin.getLogger().severe("Blast furnace at " + runtime.key.anchor() + " stopped: " + exception); } } machineCursor = (machineCursor + count) % ordered.size(); }
    /**
     * Clearing lastReadyTick makes the next ready pass start a new timing window instead of
     * counting time spent paused.
     */
    private void pause(Runtime runtime, Status status) { runtime.status = status; runtime.lastReadyTick = -1L; }
    private void save(World world, Runtime runtime, BlastFurnaceRecordStore.Record next) { store.write(world, runtime.key.anchor(), next); runtime.record = next; }

    private void workOne(World world, Runtime runtime) {
        if (runtime.locked) return;
        BlockPos anchor = runtime.key.anchor(); Optional<HorizontalFacing> facing = findFacing(world, anchor);
        // A broken structure leaves the active map, so it only returns through a new activate
        // call.
        if (facing.isEmpty()) { pause(runtime, Status.INVALID); active.remove(runtime.key); return; }
        runtime.rear = facing.get();
        ControlState control = BlastFurnaceStructure.controlState(new BukkitControlView(world), anchor, runtime.rear);
        if (control != ControlState.ON) { pause(runtime, Status.PAUSED); return; }
        if (runtime.record == null || !plugin.settings().ownership.operational(runtime.record.owner())) { pause(runtime, Status.UNCLAIMED); return; }
        if (ClaimSafety.unavailable(plugin)) { pause(runtime, Status.PROTECTION_UNAVAILABLE); return; }
        BlockPos inputPos = BlastFurnaceStructure.input(anchor, runtime.rear), outputPos = BlastFurnaceStructure.output(anchor, runtime.rear);
        Inventory input = ((Chest) world.getBlockAt(inputPos.x(), inputPos.y(), inputPos.z()).getState()).getBlockInventory();
        // refill dereferences the record, which the ownership check above has already guaranteed
        // to be non-null.
        Inventory output = ((Barrel) world.getBlockAt(outputPos.x(), outputPos.y(), outputPos.z()).getState()).getInventory(); refill(world, runtime, input);
        // The last chest slot is reserved for fuel, so the search covers only the slots before it.
        // The first matching slot wins.
        int fuelSlot = input.getSize() - 1; MachineSmeltingRecipes.Match match = null; int source = -1; ItemStack sourceStack = null;
        for (int slot = 0; slot < fuelSlot; slot++) { ItemStack stack = input.getItem(slot); MachineSmeltingRecipes.Match found = recipes.find(stack); if (found != null) { match = found; source = slot; sourceStack = stack.clone(); break; } }
        if (match == null) { if (!runtime.record.recipe().isEmpty()) save(world, runtime, runtime.record.reset()); pause(runtime, Status.NO_INPUT); return; }
        // The fingerprint is only recomputed when the input item changes.
        if (runtime.signatureItem == null || !runtime.signatureItem.isSimilar(sourceStack)) { runtime.signatureItem = sourceStack.clone(); runtime.signatureItem.setAmount(1); runtime.fingerprint = BukkitItemFingerprint.of(runtime.signatureItem); }
        String signature = runtime.fingerprint;
        // A different recipe or a different exact input item restarts progress at 0 while keeping
        // the stored energy.
        if (!match.key().equals(runtime.record.recipe()) || !signature.equals(runtime.record.input())) { save(world, runtime, new BlastFurnaceRecordStore.Record(runtime.record.owner(), runtime.record.energy(), 0, match.key(), signature)); runtime.lastReadyTick = -1L; }
        if (runtime.record.energy() < plugin.settings().cost(MachineConfiguration.Type.BLAST_FURNACE, BlastFurnaceRules.ENERGY_PER_RECIPE)) { pause(runtime, Status.NO_POWER); return; }
        if (!items.canFit(output, match.result())) { pause(runtime, Status.FULL_OUTPUT); return; }
        // The first ready pass only stamps the tick. The tick is widened as unsigned, and a value
        // smaller than the stamp, such as after wrap-around, also restarts the window rather than
        // producing a negative difference.
        long tick = Integer.toUnsignedLong(plugin.platform().currentTick()); if (runtime.lastReadyTick < 0 || tick < runtime.lastReadyTick) { runtime.lastReadyTick = tick; runtime.status = Status.COOKING; return; }
        // Each full period adds the fixed POLL_TICKS step, not the configured period. For example,
        // with a step of 20 and a cook time of 200, the tenth interval reaches 200 and moves on to
        // smelting.
        if (tick - runtime.lastReadyTick < pollTicks()) return; runtime.lastReadyTick = tick; int progress = runtime.record.progress() + BlastFurnaceRules.POLL_TICKS;
        // Progress that has not finished is saved. The finished value is never stored, because a
        // Record rejects progress at or above COOK_TICKS.
        if (progress < BlastFurnaceRules.COOK_TICKS) { save(world, runtime, new BlastFurnaceRecordStore.Record(runtime.record.owner(), runtime.record.energy(), progress, match.key(), signature)); runtime.status = Status.COOKING; return; }
        // Lever and protection are checked again right before items move, since the refill and
        // inventory work above happened in between.
        if (ClaimSafety.unavailable(plugin) || BlastFurnaceStructure.controlState(new BukkitControlView(world), anchor, runtime.rear) != ControlState.ON) { pause(runtime, Status.PAUSED); return; }
        // The cooked record charges one recipe cost and resets progress to 0 for the next item.
        BlastFurnaceRecordStore.Record previous = runtime.record; BlastFurnaceRecordStore.Record cooked = new BlastFurnaceRecordStore.Record(previous.owner(), previous.energy() - plugin.settings().cost(MachineConfiguration.Type.BLAST_FURNACE, BlastFurnaceRules.ENERGY_PER_RECIPE), 0, match.key(), signature);
        // Both outcomes are passed to MachineInventoryCommit: a save of the cooked record and a
        // save of the unchanged previous record.
        boolean committed = items.commit(input, source, sourceStack, output, match.result(), () -> save(world, runtime, cooked), () -> save(world, runtime, previous));
        // sourceStack was copied before the commit, so an amount above 1 means items remain in
        // that slot and cooking continues.
        if (committed) runtime.status = sourceStack.getAmount() > 1 ? Status.COOKING : Status.SMELTED; else pause(runtime, Status.FULL_OUTPUT);
    }

    /**
     * Shifting the block coordinates right by 4 gives the chunk coordinates and floors negatives
     * correctly. For example, x = -1 is in chunk -1 and x = 31 is in chunk 1.
     */
    private static boolean loaded(World world, BlockPos pos) { return world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4); }
    /**
     * Only the last slot may be consumed as fuel. Fuel is burned only while the lever stays ON,
     * and each energy change is persisted through save.
     */
    private void refill(World world, Runtime runtime, Inventory chest) { int slot = chest.getSize() - 1; BukkitLocalFuel.refill(plugin, world, runtime.key.anchor(), MachineConfiguration.Type.BLAST_FURNACE, chest, runtime.record.energy(), BlastFurnaceRules.ENERGY_CAPACITY, index -> index == slot, () -> BlastFurnaceStructure.controlState(new BukkitControlView(world), runtime.key.anchor(), runtime.rear) == ControlState.ON, next -> save(world, runtime, runtime.record.reserve(next))); }
    /**
     * lastReadyTick of -1 means no timing window is open. signatureItem is a one-item copy used to
     * detect input changes for the cached fingerprint.
     */
    private static final class Runtime { final Location key; HorizontalFacing rear; BlastFurnaceRecordStore.Record record; Status status = Status.UNCLAIMED; boolean locked; long lastReadyTick = -1; ItemStack signatureItem; String fingerprint; Runtime(Location key, HorizontalFacing rear) { this.key = key; this.rear = rear; } }
}
