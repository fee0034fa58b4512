/*
 * Runs harvester machines on a Bukkit server. Each machine gets an in-memory runtime, keyed by
 * world id and anchor block, and its owner, mode and stored energy are mirrored to a persistent
 * record store. Player actions such as claiming, changing mode, inspecting and feeding energy read
 * and update that runtime. A repeating scheduler task visits a bounded number of active machines
 * per tick in rotating order. Each visit checks structure, redstone control, ownership and
 * protection, then harvests one mature crop, or else plants one seed or tills one soil block,
 * paying energy and tool wear. A machine only works after activate() has put it in the active map;
 * suspend, disassembly, a broken structure or an unloaded anchor chunk take it out again.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.ControlState;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.core.ToolTier;
import dev.gardario.core.ToolWorkClock;
import dev.gardario.energy.EnergyBuffer;
import dev.gardario.harvester.HarvesterField;
import dev.gardario.harvester.HarvesterMode;
import dev.gardario.harvester.HarvesterRules;
import dev.gardario.harvester.HarvesterStatus;
import dev.gardario.harvester.HarvesterStructure;
import dev.gardario.plants.PlantType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * The work timer is scheduled with runTaskTimer, so work cycles, world edits and runtime mutation
 * happen on the main server thread.
 */
final class HarvesterMachineService {
    /** Default work period in ticks when the settings do not override it. */
    private static final int WORK_PERIOD_TICKS = 40;
    /** Never do more than 16 machines of work in a cycle. */
    private static final int MAX_MACHINES_PER_CYCLE = 16;

    private final GardaRioPlugin plugin;
    private final HarvesterRecordStore store;
    private final InventoryTransfer transfer;
    /**
     * A machine is worked only while it has an entry here. Entries are added by activate and
     * removed by suspend, stop, a lost structure or an unloaded anchor chunk.
     */
    private final Map<MachineKey, Runtime> active = new HashMap<>();

    private BukkitTask workTask;
    /**
     * Start offset into the snapshot of active runtimes for the next cycle. HashMap order can
     * shift when entries change, so the rotation is approximate.
     */
    private int machineCursor;

    HarvesterMachineService(GardaRioPlugin plugin, InventoryTransfer transfer) {
        this.plugin = plugin;
        this.store = new HarvesterRecordStore(plugin);
        this.transfer = transfer;
    }

    void start() {
        // The timer fires every POLL_TICKS. Each machine's own work period is enforced separately
        // by its ToolWorkClock.
        workTask = Bukkit.getScheduler().runTaskTimer(plugin, this::workCycle, ToolTier.POLL_TICKS, ToolTier.POLL_TICKS);
    }

    void stop() {
        if (workTask != null) {
            workTask.cancel();
        }
        workTask = null;
        // Runtimes are discarded but stored records stay, so machines need activate() again after
        // a restart.
        active.clear();
    }

    void activate(World world, BlockPos pos, HorizontalFacing facing, UUID seedingPlayer) {
        // The seed owner may be null; in that case no record is created for a machine that has
        // none stored.
        UUID seed = plugin.settings().ownership.initialOwner(seedingPlayer);
        MachineKey key = new MachineKey(world.getUID(), pos);
        Runtime runtime = active.get(key);
        // Only the first activation loads the stored record. A read failure locks this runtime in
        // ERROR, and later activations cannot clear it while the runtime stays in the map.
        if (runtime == null) {
            runtime = new Runtime(key, facing);
            active.put(key, runtime);
            try {
                runtime.record = store.read(world, pos).orElse(null);
            } catch (IllegalStateException e) {
                runtime.locked = true;
                runtime.status = HarvesterStatus.ERROR;
                plugin.getLogger().warning("Cannot read harvester at " + pos + ": " + e.getMessage());
            }
        }
        // The facing is refreshed even for an existing runtime, because the structure may have
        // been rebuilt another way round.
        runtime.facing = facing;
        // Creates an AUTO record with zero energy only when nothing was stored, so an existing
        // owner, mode or energy is never overwritten here.
        if (!runtime.locked && runtime.record == null && seed != null) {
            runtime.record = new HarvesterRecordStore.Record(seed, HarvesterMode.AUTO, 0);
            store.write(world, pos, runtime.record);
        }
        // Only UNCLAIMED is promoted here. PAUSED and the other states are left for the next work
        // cycle to recompute.
        if (!runtime.locked && runtime.record != null
                && plugin.settings().ownership.operational(runtime.record.owner())
                && runtime.status == HarvesterStatus.UNCLAIMED) {
            runtime.status = HarvesterStatus.WAITING_FOR_CROP;
        }
        // An unlocked harvester in ERROR with an operational record gets a
        // fresh attempt; a locked one stays in ERROR.
        if (!runtime.locked && runtime.record != null
                && plugin.settings().ownership.operational(runtime.record.owner())
                && runtime.status == HarvesterStatus.ERROR) {
            runtime.status = HarvesterStatus.WAITING_FOR_CROP;
        }
    }

    void suspend(World world, BlockPos pos) {
        // Only forgets the runtime. The stored record is kept, so reactivation restores owner,
        // mode and energy.
        active.remove(new MachineKey(world.getUID(), pos));
    }

    /**
     * Stops the machine and, when its chunk is loaded, removes its stored
     * record and fuel credit.
     */
    void disassemble(World world, BlockPos pos) {
        suspend(world, pos);
        // The shift gives the chunk coordinate, flooring negatives: x = -17 gives chunk -2, x = 17
        // gives chunk 1.
        if (world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4)) {
            store.remove(world, pos);
            new FuelCreditStore(plugin).remove(world, pos,
                    MachineConfiguration.Type.HARVESTER.key());
        }
    }

    /**
     * Locked machines are excluded. Unclaimed but unlocked machines are still listed, and the
     * result is an unmodifiable copy.
     */
    List<FieldCandidate> fieldCandidates() {
        List<FieldCandidate> candidates = new ArrayList<>();
        for (Runtime runtime : active.values()) {
            if (!runtime.locked) {
                candidates.add(new FieldCandidate(runtime.key.worldId(), runtime.key.anchor()));
            }
        }
        return List.copyOf(candidates);
    }

    /**
     * Returns the free energy room, or 0 when the machine is inactive, locked, unowned or
     * non-operational, protection is unavailable, the structure is gone, or no energy connector
     * sits on the remembered facing. With capacity 1000 and 250 stored, it returns 750.
     */
    int receiveCapacity(World world, BlockPos pos) {
        Runtime runtime = active.get(new MachineKey(world.getUID(), pos));
        if (runtime == null || runtime.locked || runtime.record == null
                || !plugin.settings().ownership.operational(runtime.record.owner())
                || ClaimSafety.unavailable(plugin)
                || HarvesterStructure.findFacing(new BukkitBlockView(world), pos).isEmpty()
                || !HarvesterStructure.hasEnergyConnector(new BukkitBlockView(world), pos, runtime.facing)) {
            return 0;
        }
        return HarvesterRules.ENERGY_CAPACITY - runtime.record.energy();
    }

    boolean acceptEnergy(World world, BlockPos pos, int amount) {
        // An offer larger than the free room is refused whole, not clipped. A nonzero capacity
        // implies the runtime and record exist, so the lines below do not null-check them.
        if (amount <= 0 || amount > receiveCapacity(world, pos)) {
            return false;
        }
        Runtime runtime = active.get(new MachineKey(world.getUID(), pos));
        runtime.record = new HarvesterRecordStore.Record(runtime.record.owner(), runtime.record.mode(),
                runtime.record.energy() + amount);
        store.write(world, pos, runtime.record);
        return true;
    }

    /** Returns a player-readable message describing the outcome. */
    String claim(World world, BlockPos pos, UUID player) {
        Runtime runtime = active.get(new MachineKey(world.getUID(), pos));
        if (runtime == null) {
            return "Harvester is not assembled.";
        }
        if (runtime.locked) {
            return "The saved machine record is invalid; check the server log.";
        }
        // The ownership settings decide from the current owner, which is null when no record
        // exists.
        if (!plugin.settings().ownership.claimable(runtime.record == null
                ? null : runtime.record.owner())) {
            return "Harvester already belongs to " + runtime.record.owner() + '.';
        }
        // An existing record keeps its mode and energy and only changes owner. A new record starts
        // in AUTO with zero energy.
        runtime.record = runtime.record == null
                ? new HarvesterRecordStore.Record(player, HarvesterMode.AUTO, 0)
                : runtime.record.withOwner(player);
        store.write(world, pos, runtime.record);
        // The status is reset whatever it was; the next work cycle recomputes PAUSED, NO_TOOL and
        // the rest.
        runtime.status = HarvesterStatus.WAITING_FOR_CROP;
        return "Harvester claimed. Auto plants supported items from the chest; right-click the amethyst to change modes.";
    }

    String selectMode(World world, BlockPos pos, UUID player, boolean operatorOverride,
            HarvesterMode mode) {
        // A null mode is a caller error and throws, unlike the player-facing refusals below, which
        // return messages.
        if (mode == null) {
            throw new IllegalArgumentException("harvester mode is required");
        }
        Runtime runtime = active.get(new MachineKey(world.getUID(), pos));
        if (runtime == null) {
            return "Harvester is not assembled.";
        }
        if (runtime.locked) {
            return "The saved machine record is invalid; check the server log.";
        }
        if (runtime.record == null
                || !plugin.settings().ownership.operational(runtime.record.owner())) {
            return "Harvester has no owner. An operator can use /arw claim.";
        }
        if (!plugin.settings().ownership.mayEdit(runtime.record.owner(), player,
                operatorOverride)) {
            return "Only the owner can change this harvester.";
        }
        // Owner and stored energy carry over; only the mode changes.
        runtime.record = new HarvesterRecordStore.Record(runtime.record.owner(), mode,
                runtime.record.energy());
        store.write(world, pos, runtime.record);
        runtime.status = HarvesterStatus.WAITING_FOR_CROP;
        return switch (mode) {
            case AUTO -> "Harvester set to Auto: harvests all supported plants, replants, and plants compatible chest items.";
            case REPLANT -> "Harvester set to Replant: harvests and replants using only its own drops; no chest planting or tilling.";
            case HARVEST_ONLY -> "Harvester set to Harvest Only: harvests without planting or tilling; fruit stems and perennial bases remain.";
        };
    }

    /**
     * Returns null for a machine that is not active. Tool tier, tool display and radius come from
     * the input chest only when its chunk is loaded and the block really is a chest; otherwise
     * there is no tier and the base radius applies.
     */
    SettingsSnapshot settingsSnapshot(World world, BlockPos pos) {
        Runtime runtime = active.get(new MachineKey(world.getUID(), pos));
        if (runtime == null) {
            return null;
        }
        ToolTier tier = null;
        BukkitMachineTools.Display toolDisplay = new BukkitMachineTools.Display(null);
        int radius = HarvesterRules.BASE_RADIUS;
        BlockPos input = HarvesterStructure.input(pos, runtime.facing);
        if (world.isChunkLoaded(input.x() >> 4, input.z() >> 4)
                && world.getBlockAt(input.x(), input.y(), input.z()).getState()
                instanceof Chest chest) {
            tier = BukkitMachineTools.selected(chest.getBlockInventory(), BukkitMachineTools.Kind.HOE);
            toolDisplay = BukkitMachineTools.display(chest.getBlockInventory(), BukkitMachineTools.Kind.HOE);
            radius = HarvesterRules.radius(BukkitHarvesterItems.redstoneCount(chest.getBlockInventory()));
        }
        // Side length is radius * 2 + 1, so radius 2 gives a 5-wide field. workTicks is the
        // configured period, default 40, adjusted by BukkitMachineTools for the hoe tier.
        return new SettingsSnapshot(runtime.status,
                runtime.record == null ? null : runtime.record.owner(),
                runtime.record == null ? HarvesterMode.AUTO : runtime.record.mode(),
                runtime.record == null ? 0 : runtime.record.energy(),
                HarvesterRules.ENERGY_CAPACITY, radius * 2 + 1,
                HarvesterField.frontFacing(runtime.facing),
                HarvesterStructure.controlState(new BukkitControlView(world), pos, runtime.facing),
                tier, BukkitMachineTools.period(tier,
                        plugin.settings().period(MachineConfiguration.Type.HARVESTER, WORK_PERIOD_TICKS)),
                toolDisplay);
    }

    record SettingsSnapshot(
            HarvesterStatus status,
            UUID owner,
            HarvesterMode mode,
            int energy,
            int capacity,
            int side,
            HorizontalFacing front,
            ControlState control,
            ToolTier toolTier,
            int workTicks,
            BukkitMachineTools.Display toolDisplay) {}

    /** Detailed machine-owned feedback requested by the owner. */
    List<String> inspect(World world, BlockPos pos) {
        // Only owned, unlocked, active machines get the full report. The other cases return a
        // single explanatory line.
        Runtime runtime = active.get(new MachineKey(world.getUID(), pos));
        if (runtime == null) {
            return List.of("Harvester is not active in a loaded chunk.");
        }
        if (runtime.locked) {
            return List.of("Harvester record error. Check the server log before using this machine.");
        }
        if (runtime.record == null || !plugin.settings().ownership.operational(runtime.record.owner())) {
            return List.of("Harvester is unclaimed. An operator can use /arw claim.");
        }
        BlockPos input = HarvesterStructure.input(pos, runtime.facing);
        int radius = HarvesterRules.BASE_RADIUS;
        if (world.isChunkLoaded(input.x() >> 4, input.z() >> 4)
                && world.getBlockAt(input.x(), input.y(), input.z()).getState() instanceof Chest chest) {
            radius = HarvesterRules.radius(
                    BukkitHarvesterItems.redstoneCount(chest.getBlockInventory()));
        }
        // With radius 2 the field line reads 5x5 and rows 3-7; the row range grows by two per
        // radius step.
        return List.of(
                "Harvester: " + runtime.status + " | owner " + runtime.record.owner(),
                "Mode: " + runtime.record.mode().label() + " | resonance: "
                        + runtime.record.energy() + "/1000"
                        + " | radius: " + radius + '.',
                "Field: " + (radius * 2 + 1) + "x" + (radius * 2 + 1)
                        + " ahead of chest-amethyst-barrel, rows 3-" + (3 + radius * 2)
                        + " from anchor facing "
                        + HarvesterField.frontFacing(runtime.facing).name().toLowerCase(Locale.ROOT) + ".",
                BukkitMachineTools.description(settingsSnapshot(world, pos).toolTier(),
                        settingsSnapshot(world, pos).workTicks()));
    }

    private void workCycle() {
        if (active.isEmpty()) {
            return;
        }
        // Iterates over a snapshot, so removing entries inside the loop does not disturb
        // iteration.
        List<Runtime> runtimes = new ArrayList<>(active.values());
        // Example with 20 active machines and cursor 12: the cycle visits indices 12 to 19, then 0
        // to 7, and the cursor becomes (12 + 16) % 20 = 8.
        int workItems = Math.min(MAX_MACHINES_PER_CYCLE, runtimes.size());
        for (int i = 0; i < workItems; i++) {
            Runtime runtime = runtimes.get((machineCursor + i) % runtimes.size());
            World world = Bukkit.getWorld(runtime.key.worldId());
            if (world == null || !world.isChunkLoaded(runtime.key.anchor().x() >> 4,
                    runtime.key.anchor().z() >> 4)) {
                // A missing world or unloaded anchor chunk drops the runtime. Activation must
                // bring it back.
                active.remove(runtime.key);
                continue;
            }
            try {
                workOne(world, runtime);
            } catch (RuntimeException e) {
                runtime.status = HarvesterStatus.ERROR;
                runtime.locked = true;
                plugin.getLogger().severe("Harvester at " + runtime.key.anchor()
                        + " stopped: " + e);
            }
        }
        // runtimes.size() is at least one here because an empty map returned early.
        machineCursor = (machineCursor + workItems) % runtimes.size();
    }

    /**
     * Checks run in a fixed order: structure, redstone control, ownership, protection, chest and
     * barrel, tool, work clock. Only after all pass does it try a harvest, then planting, then
     * tilling, doing at most one action per visit.
     */
    private void workOne(World world, Runtime runtime) {
        if (runtime.locked) {
            return;
        }
        BlockPos anchor = runtime.key.anchor();
        Optional<HorizontalFacing> facing =
                HarvesterStructure.findFacing(new BukkitBlockView(world), anchor);
        // A vanished structure is final for this runtime, so it is removed rather than retried.
        if (facing.isEmpty()) {
            runtime.status = HarvesterStatus.INVALID;
            active.remove(runtime.key);
            return;
        }
        runtime.facing = facing.get();
        // Any control state other than ON pauses the clock and stops the cycle before ownership is
        // checked.
        if (HarvesterStructure.controlState(new BukkitControlView(world), anchor,
                runtime.facing) != ControlState.ON) {
            runtime.clock.pause();
            runtime.status = HarvesterStatus.PAUSED;
            return;
        }
        if (runtime.record == null || !plugin.settings().ownership.operational(runtime.record.owner())) {
            runtime.status = HarvesterStatus.UNCLAIMED;
            return;
        }
        if (ClaimSafety.unavailable(plugin)) {
            // Never harvest while the region-protection hook is unavailable.
            runtime.status = HarvesterStatus.PROTECTION_UNAVAILABLE;
            return;
        }

        HarvesterMode mode = runtime.record.mode();
        BlockPos inputPos = HarvesterStructure.input(anchor, runtime.facing);
        BlockPos outputPos = HarvesterStructure.output(anchor, runtime.facing);
        // Unloaded chest or barrel chunks mark the machine INVALID but keep it active for a later
        // cycle.
        if (!world.isChunkLoaded(inputPos.x() >> 4, inputPos.z() >> 4)
                || !world.isChunkLoaded(outputPos.x() >> 4, outputPos.z() >> 4)) {
            runtime.status = HarvesterStatus.INVALID;
            return;
        }

        Block inputBlock = world.getBlockAt(inputPos.x(), inputPos.y(), inputPos.z());
        Block outputBlock = world.getBlockAt(outputPos.x(), outputPos.y(), outputPos.z());
        if (!(inputBlock.getState() instanceof Chest chest)
                || !(outputBlock.getState() instanceof Barrel barrel)) {
            runtime.status = HarvesterStatus.INVALID;
            return;
        }
        Inventory input = chest.getBlockInventory();
        Inventory output = barrel.getInventory();
        // Refuelling runs before the tool check, so fuel is taken in even while no hoe is present.
        // It is safe to read the record here because ownership was checked above.
        refillEnergy(world, runtime, input);

        int hoe = BukkitHarvesterItems.findHoe(input);
        if (hoe < 0) {
            runtime.clock.pause();
            runtime.status = HarvesterStatus.NO_TOOL;
            return;
        }
        // The tick is read as unsigned so a wrapped counter never yields a negative time for the
        // clock.
        long now = Integer.toUnsignedLong(plugin.platform().currentTick());
        ToolTier tier = BukkitMachineTools.tier(input.getItem(hoe).getType());
        // When the clock is not ready, the previous status is left untouched.
        if (!runtime.clock.ready(now, tier,
                plugin.settings().period(MachineConfiguration.Type.HARVESTER, WORK_PERIOD_TICKS))) {
            return;
        }
        int radius = HarvesterRules.radius(BukkitHarvesterItems.redstoneCount(input));
        // A mature crop always takes priority. Planting and tilling are only tried when none is
        // found and the mode plants from the chest.
        MatureCrop crop = nextMatureCrop(world, runtime, radius);
        if (crop == null) {
            if (!mode.plantsFromInput()) {
                runtime.status = HarvesterStatus.WAITING_FOR_CROP;
                return;
            }
            PlantingPlot plot = nextPlantingPlot(world, runtime, radius, input);
            if (plot != null) {
                plantOne(world, runtime, input, plot.seed().crop(), plot.seed().slot(), plot.block());
                return;
            }
            // Tilling is attempted only when the chest holds a seed that needs farmland, so soil
            // is not prepared for nothing.
            if (BukkitHarvesterItems.hasFarmlandSeed(input)) {
                Block soil = nextTillableSoil(world, runtime, radius);
                if (soil != null) {
                    tillOne(world, runtime, input, hoe, soil);
                    return;
                }
            }
            runtime.status = HarvesterStatus.WAITING_FOR_CROP;
            return;
        }

        Block block = crop.block();
        PlantType plant = crop.plant();
        // Replanted plants are skipped while their surroundings are unloaded or the block has lost
        // its support.
        if (plant != null && plant.style() == PlantType.Style.REPLANT
                && (!BukkitPlantRules.neighborhoodLoaded(block) || !block.getBlockData().isSupported(block))) {
            runtime.status = HarvesterStatus.WAITING_FOR_CROP;
            return;
        }

        ItemStack tool = input.getItem(hoe);
        // Fruit blocks, where plant is null, use the block's own drops for this tool. Other plants
        // use the plant rules.
        List<ItemStack> drops = plant == null
                ? BukkitHarvesterItems.copyDrops(block.getDrops(tool))
                : new ArrayList<>(BukkitPlantRules.drops(block, plant, tool));

        int replantSeedSlot = -1;
        // One replant seed is first taken out of the drops: a drop of 3 seeds delivers 2 and keeps
        // 1 for replanting. Only when no seed dropped, and the mode plants from the chest, is a
        // chest seed used; otherwise the result is NO_REPLANT.
        boolean replant = plant != null && plant.requiresReplantSeed(mode.replants());
        if (replant) {
            Material seedItem = BukkitPlantRules.seedItem(plant);
            boolean reserved = false;
            for (int i = 0; i < drops.size(); i++) {
                ItemStack drop = drops.get(i);
                if (drop.getType() != seedItem) {
                    continue;
                }
                if (drop.getAmount() == 1) {
                    drops.remove(i);
                } else {
                    drop.setAmount(drop.getAmount() - 1);
                }
                reserved = true;
                break;
            }
            replantSeedSlot = reserved ? -1
                    : (mode.plantsFromInput()
                    ? BukkitHarvesterItems.findItem(input, seedItem) : -1);
            if (!reserved && replantSeedSlot < 0) {
                runtime.status = HarvesterStatus.NO_REPLANT;
                return;
            }
        }

        // Output room is checked before energy and before touching the block, so a full barrel
        // changes nothing.
        if (!transfer.canFit(output, drops)) {
            runtime.status = HarvesterStatus.OUTPUT_FULL;
            return;
        }
        EnergyBuffer energy = availableEnergy(runtime,
                plugin.settings().cost(MachineConfiguration.Type.HARVESTER, HarvesterRules.ENERGY_PER_CROP));
        if (energy == null) {
            return;
        }
        // Rechecks the block type, since the block may have changed during the checks above.
        if (block.getType() != crop.material()) {
            runtime.status = HarvesterStatus.WAITING_FOR_CROP;
            return;
        }
        // The old block data is cloned for rollback. The slot and record copies give the lambdas
        // fixed values, and energyBefore is the record to restore.
        BlockData oldData = block.getBlockData().clone();
        BlockData newData = BukkitPlantRules.afterHarvest(block, plant, replant);
        int seedSlotForCommit = replantSeedSlot;
        HarvesterRecordStore.Record energyBefore = runtime.record;
        // The first action applies the harvest: new block data, seed use, tool wear and energy
        // cost. The second restores the old block and the previous energy record. A false result
        // is reported as OUTPUT_FULL.
        boolean committed = new MachineInventoryCommit(transfer).harvest(input, output, drops, () -> {
            block.setBlockData(newData, true);
            if (seedSlotForCommit >= 0) {
                BukkitHarvesterItems.consumeOne(input, seedSlotForCommit);
            }
            BukkitHarvesterItems.damageTool(input, hoe);
            energy.consume(plugin.settings().cost(MachineConfiguration.Type.HARVESTER, HarvesterRules.ENERGY_PER_CROP));
            saveEnergy(world, runtime, energy.stored());
        }, () -> {
            // The old data is restored with physics off.
            block.setBlockData(oldData, false);
            runtime.record = energyBefore;
            store.write(world, runtime.key.anchor(), energyBefore);
        });
        runtime.status = committed ? HarvesterStatus.RUNNING : HarvesterStatus.OUTPUT_FULL;
    }

    /**
     * Energy is checked before the soil is rechecked. Coarse dirt becomes dirt, and everything
     * else tillable becomes farmland, so coarse dirt needs two tills before it can be planted.
     */
    private void tillOne(World world, Runtime runtime, Inventory input, int hoe, Block soil) {
        EnergyBuffer energy = availableEnergy(runtime,
                plugin.settings().cost(MachineConfiguration.Type.HARVESTER, HarvesterRules.ENERGY_PER_TILL));
        if (energy == null) {
            return;
        }
        if (soil.getRelative(0, 1, 0).getType() != Material.AIR
                || !isTillable(soil.getType())) {
            runtime.status = HarvesterStatus.WAITING_FOR_CROP;
            return;
        }
        soil.setType(soil.getType() == Material.COARSE_DIRT ? Material.DIRT : Material.FARMLAND, true);
        BukkitHarvesterItems.damageTool(input, hoe);
        energy.consume(plugin.settings().cost(MachineConfiguration.Type.HARVESTER, HarvesterRules.ENERGY_PER_TILL));
        saveEnergy(world, runtime, energy.stored());
        runtime.status = HarvesterStatus.PREPARING_SOIL;
    }

    /**
     * The seed slot, its item type, the stack size and placement rules are all rechecked before
     * placing, since the chest may have changed after the plot was chosen.
     */
    private void plantOne(World world, Runtime runtime, Inventory input, PlantType plant,
            int seedSlot, Block field) {
        EnergyBuffer energy = availableEnergy(runtime,
                plugin.settings().cost(MachineConfiguration.Type.HARVESTER, HarvesterRules.ENERGY_PER_PLANT));
        if (energy == null) {
            return;
        }
        ItemStack seed = input.getItem(seedSlot);
        if (!BukkitPlantRules.canPlant(field, plant) || seed == null
                || seed.getType() != BukkitPlantRules.seedItem(plant) || seed.getAmount() < 1) {
            runtime.status = HarvesterStatus.WAITING_FOR_CROP;
            return;
        }
        field.setType(BukkitPlantRules.blockMaterial(plant), true);
        BukkitHarvesterItems.consumeOne(input, seedSlot);
        energy.consume(plugin.settings().cost(MachineConfiguration.Type.HARVESTER, HarvesterRules.ENERGY_PER_PLANT));
        saveEnergy(world, runtime, energy.stored());
        runtime.status = HarvesterStatus.PLANTING;
    }

    /**
     * The supplier lets the refill check that redstone control is still ON, and each stored amount
     * it reports is persisted through saveEnergy.
     */
    private void refillEnergy(World world, Runtime runtime, Inventory input) {
        BukkitLocalFuel.refill(plugin, world, runtime.key.anchor(),
                MachineConfiguration.Type.HARVESTER, input, runtime.record.energy(),
                HarvesterRules.ENERGY_CAPACITY,
                () -> HarvesterStructure.controlState(new BukkitControlView(world),
                        runtime.key.anchor(), runtime.facing) == ControlState.ON,
                stored -> saveEnergy(world, runtime, stored));
    }

    /**
     * Builds a temporary buffer from the stored energy and writes nothing itself; a cost is
     * persisted only through saveEnergy. A shortfall sets NO_POWER.
     */
    private EnergyBuffer availableEnergy(Runtime runtime, int cost) {
        EnergyBuffer buffer = new EnergyBuffer(HarvesterRules.ENERGY_CAPACITY, runtime.record.energy());
        if (buffer.stored() >= cost) {
            return buffer;
        }
        runtime.status = HarvesterStatus.NO_POWER;
        return null;
    }

    /**
     * Scans every cell once, starting at soilCursor and wrapping. The soil is the block under an
     * air cell. On a hit the cursor moves just past it: start 7 with a hit at 9 gives 10. On a
     * miss it advances by one.
     */
    private static Block nextTillableSoil(World world, Runtime runtime, int radius) {
        int cells = HarvesterField.cellCount(radius);
        int start = runtime.soilCursor % cells;
        BlockPos anchor = runtime.key.anchor();
        for (int step = 0; step < cells; step++) {
            int index = (start + step) % cells;
            BlockPos cell = HarvesterField.cell(anchor, runtime.facing, radius, index);
            if (!world.isChunkLoaded(cell.x() >> 4, cell.z() >> 4)) {
                continue;
            }
            Block field = world.getBlockAt(cell.x(), cell.y(), cell.z());
            if (field.getType() != Material.AIR) {
                continue;
            }
            Block soil = field.getRelative(0, -1, 0);
            if (isTillable(soil.getType())) {
                runtime.soilCursor = (index + 1) % cells;
                return soil;
            }
        }
        runtime.soilCursor = (start + 1) % cells;
        return null;
    }

    /**
     * Uses the same scan as nextTillableSoil with its own plantCursor, returning the first air
     * cell for which the chest holds a seed that fits.
     */
    private static PlantingPlot nextPlantingPlot(World world, Runtime runtime, int radius,
            Inventory input) {
        int cells = HarvesterField.cellCount(radius);
        int start = runtime.plantCursor % cells;
        for (int step = 0; step < cells; step++) {
            int index = (start + step) % cells;
            BlockPos cell = HarvesterField.cell(runtime.key.anchor(), runtime.facing, radius, index);
            if (!world.isChunkLoaded(cell.x() >> 4, cell.z() >> 4)) {
                continue;
            }
            Block field = world.getBlockAt(cell.x(), cell.y(), cell.z());
            if (field.getType() != Material.AIR) {
                continue;
            }
            BukkitHarvesterItems.PlantingSeed seed = BukkitHarvesterItems.findPlantingSeed(input, field);
            if (seed != null) {
                runtime.plantCursor = (index + 1) % cells;
                return new PlantingPlot(field, seed);
            }
        }
        runtime.plantCursor = (start + 1) % cells;
        return null;
    }

    private record PlantingPlot(Block block, BukkitHarvesterItems.PlantingSeed seed) {}

    /**
     * Dirt paths count as tillable along with dirt, grass and coarse dirt.
     */
    private static boolean isTillable(Material material) {
        return material == Material.DIRT || material == Material.GRASS_BLOCK
                || material == Material.DIRT_PATH || material == Material.COARSE_DIRT;
    }

    /**
     * Owner and mode carry over; only the energy changes, and it is written straight to the store.
     */
    private void saveEnergy(World world, Runtime runtime, int stored) {
        runtime.record = new HarvesterRecordStore.Record(runtime.record.owner(),
                runtime.record.mode(), stored);
        store.write(world, runtime.key.anchor(), runtime.record);
    }

    /**
     * Returns a fruit block with a null plant. For other plants it returns the block named by the
     * harvest target, which may differ from the scanned cell. The cursor rules match
     * nextTillableSoil.
     */
    private static MatureCrop nextMatureCrop(World world, Runtime runtime, int radius) {
        int cells = HarvesterField.cellCount(radius);
        int start = runtime.cropCursor % cells;
        BlockPos anchor = runtime.key.anchor();
        // Resume the round-robin instead of favouring low cell indices, so
        // every cell of the field gets its turn.
        for (int step = 0; step < cells; step++) {
            int index = (start + step) % cells;
            BlockPos pos = HarvesterField.cell(anchor, runtime.facing, radius, index);
            if (!world.isChunkLoaded(pos.x() >> 4, pos.z() >> 4)) {
                continue;
            }
            Block block = world.getBlockAt(pos.x(), pos.y(), pos.z());
            Material material = block.getType();
            if (BukkitHarvesterItems.isHarvestFruit(material)) {
                runtime.cropCursor = (index + 1) % cells;
                return new MatureCrop(block, null, material);
            }
            if (BukkitPlantRules.plant(material) != null) {
                BukkitPlantRules.Target target = BukkitPlantRules.harvestTarget(block);
                if (target != null) {
                    runtime.cropCursor = (index + 1) % cells;
                    return new MatureCrop(target.block(), target.plant(),
                            target.block().getType());
                }
            }
        }
        runtime.cropCursor = (start + 1) % cells;
        return null;
    }

    /**
     * Equality covers both world id and anchor, so identical positions in different worlds are
     * separate machines.
     */
    private record MachineKey(UUID worldId, BlockPos anchor) {}

    private record MatureCrop(Block block, PlantType plant, Material material) {}

    record FieldCandidate(UUID worldId, BlockPos anchor) {}

    /**
     * Per-machine state that lives only while the machine is active. Its three cursors rotate
     * separately for harvesting, planting and tilling.
     */
    private static final class Runtime {
        private final MachineKey key;
        /**
         * The clock is per runtime, so it restarts whenever the runtime is rebuilt.
         */
        private final ToolWorkClock clock = new ToolWorkClock();
        private HorizontalFacing facing;
        private HarvesterRecordStore.Record record;
        /**
         * Every new runtime starts UNCLAIMED until activate or a work cycle decides otherwise.
         */
        private HarvesterStatus status = HarvesterStatus.UNCLAIMED;
        private boolean locked;
        private int cropCursor;
        private int soilCursor;
        private int plantCursor;

        private Runtime(MachineKey key, HorizontalFacing facing) {
            this.key = key;
            this.facing = facing;
        }
    }
}
