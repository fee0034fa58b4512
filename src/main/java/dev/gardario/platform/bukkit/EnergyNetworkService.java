/*
 * Every 20 ticks after start, a Bukkit timer collects the owned machines in loaded worlds into
 * energy sources (generators, batteries) and receivers (machines, batteries), then pushes energy
 * to receivers whose connectors the source's crystal cables reach. Sources are sorted by world and
 * position, generators and batteries are interleaved, and visits begin at a rotating cursor, so
 * the per-pulse transfer cap from settings does not keep favouring the same sources. The receiver
 * lists rotate the same way. Cable reachability comes from a per-world prepared graph that is
 * rebuilt only when that world's link set changes. stop cancels the timer and drops that cache.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.battery.BatteryStructure;
import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.fertilizer.FertilizerStructure;
import dev.gardario.furnace.BlastFurnaceStructure;
import dev.gardario.generator.GeneratorRules;
import dev.gardario.generator.GeneratorStructure;
import dev.gardario.harvester.HarvesterStructure;
import dev.gardario.incubator.IncubatorStructure;
import dev.gardario.lumber.LumberStructure;
import dev.gardario.network.CrystalGraph;
import dev.gardario.network.CrystalLink;
import dev.gardario.pump.PumpStructure;
import dev.gardario.quarry.QuarryStructure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.scheduler.BukkitTask;

/**
 * Scheduled pulse that moves energy from generators and batteries to connected machines, and from generators into
 * batteries, through crystal cables. The number of transfers per pulse is configurable.
 */
final class EnergyNetworkService {
    /**
     * Used as both the initial delay and the repeat period of the timer, so the first pulse also
     * waits one full period.
     */
    private static final int PERIOD_TICKS = 20;
    private final GardaRioPlugin plugin;
    private final CableService cables;
    private final GeneratorMachineService generators;
    private final HarvesterMachineService harvesters;
    private final FertilizerMachineService fertilizers;
    private final LumberMachineService lumber;
    private final QuarryMachineService quarries;
    private final IncubatorMachineService incubators;
    private final List<TowerMachineService> towers;
    private final BatteryMachineService batteries;
    private final PumpMachineService pumps;
    private final BlastFurnaceMachineService furnaces;
    private BukkitTask task;
    /**
     * The three cursors persist between pulses but index lists rebuilt each pulse, so they are
     * always taken modulo the current list size.
     */
    private int receiverCursor;
    private int storageCursor;
    private int sourceCursor;
    /**
     * Keyed by world UID, it keeps the last link set and its prepared graph across pulses until
     * stop clears it.
     */
    private final Map<UUID, CachedGraph> graphCache = new HashMap<>();

    EnergyNetworkService(GardaRioPlugin plugin, CableService cables, GeneratorMachineService generators,
                         HarvesterMachineService harvesters, FertilizerMachineService fertilizers,
                         LumberMachineService lumber, QuarryMachineService quarries,
                         IncubatorMachineService incubators, List<TowerMachineService> towerServices,
                         BatteryMachineService batteries,
                         PumpMachineService pumps, BlastFurnaceMachineService furnaces) {
        this.plugin = plugin;
        this.cables = cables;
        this.generators = generators;
        this.harvesters = harvesters;
        this.fertilizers = fertilizers;
        this.lumber = lumber;
        this.quarries = quarries;
        this.incubators = incubators;
        // An immutable copy, so later changes to the caller's list do not change which tower
        // services are polled.
        this.towers = List.copyOf(towerServices);
        this.batteries = batteries;
        this.pumps = pumps;
        this.furnaces = furnaces;
    }

    void start() {
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::transferCycle, PERIOD_TICKS, PERIOD_TICKS);
    }

    void stop() {
        // Safe to call before start or twice; clearing the cache forces a graph rebuild after a
        // restart.
        if (task != null) task.cancel();
        task = null;
        graphCache.clear();
    }

    private void transferCycle() {
        // These run before any source is read, so every availableOutput and takeOutput call in
        // this pulse comes after them.
        generators.beginOutputCycle();
        batteries.beginCycle();
        List<Source> generatorSources = new ArrayList<>();
        List<Receiver> receivers = new ArrayList<>();
        List<Source> batterySources = new ArrayList<>();
        List<Receiver> batteryReceivers = new ArrayList<>();

        // A machine is skipped when its world is not loaded, it has no snapshot or it has no
        // owner. This applies to every loop below.
        for (GeneratorMachineService.Location location : generators.locations()) {
            World world = Bukkit.getWorld(location.worldId());
            if (world == null) continue;
            GeneratorMachineService.Snapshot snapshot = generators.snapshot(world, location.anchor());
            if (snapshot == null || snapshot.owner() == null) continue;
            BlockPos connector = GeneratorStructure.energyConnector(new BukkitBlockView(world), location.anchor(), snapshot.rear());
            List<BlockPos> connectors = MachineEnergyPorts.positions(
                    GeneratorStructure.blueprint(), location.anchor(), snapshot.rear(), connector);
            // Generators share a fixed per-pulse budget and pass false for fromBattery, so
            // whatever machines leave unused may still charge batteries.
            generatorSources.add(new Source(world, location.anchor(), connectors, snapshot.owner(), GeneratorRules.MAX_OUTPUT_PER_CYCLE,
                    generators::availableOutput, generators::takeOutput, generators::restoreOutput, false));
        }
        for (HarvesterMachineService.FieldCandidate candidate : harvesters.fieldCandidates()) {
            World world = Bukkit.getWorld(candidate.worldId());
            if (world == null) continue;
            BlockPos anchor = candidate.anchor();
            // Unlike the other machines, the harvester's facing is read from the placed blocks,
            // and a harvester without a built energy connector is skipped before its settings are
            // looked up.
            Optional<HorizontalFacing> facing = HarvesterStructure.findFacing(new BukkitBlockView(world), anchor);
            if (facing.isEmpty() || !HarvesterStructure.hasEnergyConnector(new BukkitBlockView(world), anchor, facing.get())) continue;
            HarvesterMachineService.SettingsSnapshot settings = harvesters.settingsSnapshot(world, anchor);
            if (settings == null || settings.owner() == null) continue;
            BlockPos connector = HarvesterStructure.energyConnector(anchor, facing.get());
            List<BlockPos> connectors = MachineEnergyPorts.positions(
                    HarvesterStructure.blueprint(), anchor, facing.get(), connector);
            receivers.add(new Receiver(world, anchor, connectors, settings.owner(),
                    harvesters::receiveCapacity, harvesters::acceptEnergy));
        }
        for (FertilizerMachineService.Location location : fertilizers.locations()) {
            World world = Bukkit.getWorld(location.worldId());
            if (world == null) continue;
            FertilizerMachineService.Snapshot snapshot = fertilizers.snapshot(world, location.anchor());
            if (snapshot == null || snapshot.owner() == null) continue;
            // The fertilizer's energy side is the one opposite its front. The lumber machine below
            // uses the same rule.
            BlockPos connector = FertilizerStructure.connector(location.anchor(), snapshot.front().opposite());
            List<BlockPos> connectors = MachineEnergyPorts.positions(
                    FertilizerStructure.blueprint(), location.anchor(), snapshot.front().opposite(), connector);
            receivers.add(new Receiver(world, location.anchor(), connectors, snapshot.owner(),
                    fertilizers::receiveCapacity, fertilizers::acceptEnergy));
        }
        for (LumberMachineService.Location location : lumber.locations()) {
            World world = Bukkit.getWorld(location.worldId());
            if (world == null) continue;
            LumberMachineService.Snapshot snapshot = lumber.snapshot(world, location.anchor());
            if (snapshot == null || snapshot.owner() == null) continue;
            BlockPos connector = LumberStructure.connector(location.anchor(), snapshot.front().opposite());
            List<BlockPos> connectors = MachineEnergyPorts.positions(
                    LumberStructure.blueprint(), location.anchor(), snapshot.front().opposite(), connector);
            receivers.add(new Receiver(world, location.anchor(), connectors, snapshot.owner(),
                    lumber::receiveCapacity, lumber::acceptEnergy));
        }
        for (QuarryMachineService.Location location : quarries.locations()) {
            World world = Bukkit.getWorld(location.worldId());
            if (world == null) continue;
            QuarryMachineService.Snapshot snapshot = quarries.snapshot(world, location.anchor());
            if (snapshot == null || snapshot.owner() == null) continue;
            BlockPos connector = QuarryStructure.connector(location.anchor(), snapshot.rear());
            List<BlockPos> connectors = MachineEnergyPorts.positions(
                    QuarryStructure.blueprint(), location.anchor(), snapshot.rear(), connector);
            receivers.add(new Receiver(world, location.anchor(), connectors, snapshot.owner(),
                    quarries::receiveCapacity, quarries::acceptEnergy));
        }
        for (IncubatorMachineService.Location location : incubators.locations()) {
            World world = Bukkit.getWorld(location.worldId());
            if (world == null) continue;
            IncubatorMachineService.Snapshot snapshot = incubators.snapshot(world, location.anchor());
            if (snapshot == null || snapshot.owner() == null) continue;
            BlockPos connector = IncubatorStructure.energyConnector(new BukkitBlockView(world), location.anchor(), snapshot.rear());
            List<BlockPos> connectors = MachineEnergyPorts.positions(
                    IncubatorStructure.blueprint(), location.anchor(), snapshot.rear(), connector);
            receivers.add(new Receiver(world, location.anchor(), connectors, snapshot.owner(),
                    incubators::receiveCapacity, incubators::acceptEnergy));
        }
        for (PumpMachineService.Location location : pumps.locations()) {
            World world = Bukkit.getWorld(location.worldId());
            if (world == null) continue;
            PumpMachineService.Snapshot snapshot = pumps.snapshot(world, location.anchor());
            if (snapshot == null || snapshot.owner() == null) continue;
            // Pumps and blast furnaces use the positions overload without a separately resolved
            // connector.
            List<BlockPos> connectors = MachineEnergyPorts.positions(
                    PumpStructure.blueprint(), location.anchor(), snapshot.rear());
            receivers.add(new Receiver(world, location.anchor(), connectors, snapshot.owner(),
                    pumps::receiveCapacity, pumps::acceptEnergy));
        }
        for (BlastFurnaceMachineService.Location location : furnaces.locations()) {
            World world = Bukkit.getWorld(location.worldId());
            if (world == null) continue;
            BlastFurnaceMachineService.Snapshot snapshot = furnaces.snapshot(world, location.anchor());
            if (snapshot == null || snapshot.owner() == null) continue;
            List<BlockPos> connectors = MachineEnergyPorts.positions(
                    BlastFurnaceStructure.blueprint(), location.anchor(), snapshot.rear());
            receivers.add(new Receiver(world, location.anchor(), connectors, snapshot.owner(),
                    furnaces::receiveCapacity, furnaces::acceptEnergy));
        }
        for (TowerMachineService service : towers) for (TowerMachineService.LocationKey key : service.locations()) {
            World world = Bukkit.getWorld(key.worldId());
            if (world == null) continue;
            TowerMachineService.Snapshot snapshot = service.snapshot(world, key.anchor());
            if (snapshot == null || snapshot.owner() == null) continue;
            // Each tower service supplies its own connector layout through its profile.
            List<BlockPos> connectors = service.profile().connectors(key.anchor(), snapshot.rear());
            receivers.add(new Receiver(world, key.anchor(), connectors, snapshot.owner(),
                    service::receiveCapacity, service::acceptEnergy));
        }
        for (BatteryMachineService.Location location : batteries.locations()) {
            World world = Bukkit.getWorld(location.worldId());
            if (world == null) continue;
            BatteryMachineService.Snapshot snapshot = batteries.snapshot(world, location.anchor());
            if (snapshot == null || snapshot.owner() == null) continue;
            List<BlockPos> connectors = BatteryStructure.connectors(location.anchor(), snapshot.rear());
            // A battery is listed twice with the same connectors: as storage that generators may
            // fill, and as a source for machines.
            batteryReceivers.add(new Receiver(world, location.anchor(), connectors, snapshot.owner(),
                    batteries::receiveCapacity, batteries::acceptEnergy));
            // A battery's budget is its available output as read at gather time. The limit used
            // later is the smaller of this and a fresh reading.
            batterySources.add(new Source(world, location.anchor(), connectors, snapshot.owner(),
                    batteries.availableOutput(world, location.anchor()),
                    batteries::availableOutput, batteries::takeOutput, batteries::restoreOutput, true));
        }
        // The order is deterministic (world UID, then x, y, z), so the cursor points at the same
        // place in the list from pulse to pulse while the set of machines stays the same.
        Comparator<Source> sourceOrder = Comparator
                .comparing((Source source) -> source.world().getUID())
                .thenComparingInt(source -> source.anchor().x())
                .thenComparingInt(source -> source.anchor().y())
                .thenComparingInt(source -> source.anchor().z());
        generatorSources.sort(sourceOrder);
        batterySources.sort(sourceOrder);
        List<Source> sources = new ArrayList<>(generatorSources.size() + batterySources.size());
        // Alternates the two sorted lists. For example, generators [G1, G2, G3] and batteries [B1]
        // give G1, B1, G2, G3.
        for (int i = 0; i < Math.max(generatorSources.size(), batterySources.size()); i++) {
            if (i < generatorSources.size()) sources.add(generatorSources.get(i));
            if (i < batterySources.size()) sources.add(batterySources.get(i));
        }
        // Every connector position of every source and receiver is grouped by world and handed to
        // the cable service. This includes machines that get no energy this pulse.
        Map<World, Set<BlockPos>> connectorsByWorld = new HashMap<>();
        for (Source source : sources) {
            connectorsByWorld.computeIfAbsent(source.world(), ignored -> new HashSet<>()).addAll(source.connectors());
        }
        for (Receiver receiver : receivers) {
            connectorsByWorld.computeIfAbsent(receiver.world(), ignored -> new HashSet<>()).addAll(receiver.connectors());
        }
        for (Receiver receiver : batteryReceivers) {
            connectorsByWorld.computeIfAbsent(receiver.world(), ignored -> new HashSet<>()).addAll(receiver.connectors());
        }
        connectorsByWorld.forEach(cables::observeConnected);
        // A per-pulse memo, so each world's network links are fetched and compared at most once
        // per pulse, however many sources it has.
        Map<UUID, CrystalGraph.Prepared> snapshots = new HashMap<>();
        int transfers = 0;
        int examined = 0;
        // Each source is visited at most once, starting at sourceCursor and wrapping around. With
        // 5 sources and cursor 3, the order is 3, 4, 0, 1, 2. The loop stops as soon as the
        // energyTransfers cap is reached.
        for (int step = 0; step < sources.size() && transfers < plugin.settings().energyTransfers; step++) {
            Source source = sources.get((sourceCursor + step) % sources.size());
            examined++;
            // Limited by both the fixed budget and what the source can give right now. A source
            // with nothing to give counts as examined but transfers nothing.
            int available = Math.min(source.budget(), source.available().get(source.world(), source.anchor()));
            if (available <= 0) continue;
            // Computed once per source and shared by the machine pass and the battery pass.
            Set<BlockPos> reachable = reachable(source, snapshots);
            // Machines are served first. Only the energy they leave over goes into batteries, and
            // only for generators, so batteries never charge other batteries.
            Result directResult = transfer(source, reachable, receivers, receiverCursor, available, transfers);
            transfers = directResult.transfers();
            if (!source.fromBattery()) {
                Result storageResult = transfer(source, reachable, batteryReceivers, storageCursor,
                        directResult.remaining(), transfers);
                transfers = storageResult.transfers();
            }
        }
        if (!sources.isEmpty()) {
            // Moves past every source examined this pulse. With 5 sources, cursor 3 and the cap
            // reached after 2 sources, the next pulse starts at 0. Math.max keeps the rotation
            // moving even when the loop did not run.
            sourceCursor = (sourceCursor + Math.max(1, examined)) % sources.size();
        }
        // The receiver cursors move by one per pulse, whatever was transferred. Within a pulse,
        // every source starts from the same receiver.
        if (!receivers.isEmpty()) receiverCursor = (receiverCursor + 1) % receivers.size();
        if (!batteryReceivers.isEmpty()) storageCursor = (storageCursor + 1) % batteryReceivers.size();
    }

    /**
     * The link set is compared by equals with the cached one. The graph is validated and prepared
     * again only when the links differ, and the cache is updated. The graph is then walked from
     * the source's connectors over the world's current cable blocks.
     */
    private Set<BlockPos> reachable(Source source, Map<UUID, CrystalGraph.Prepared> snapshots) {
        return snapshots.computeIfAbsent(source.world().getUID(), ignored -> {
                    Set<CrystalLink> linked = cables.networkLinks(source.world());
                    CachedGraph cached = graphCache.get(source.world().getUID());
                    if (cached != null && cached.links().equals(linked)) return cached.graph();
                    CrystalGraph.Prepared graph = CrystalGraph.prepareValidated(linked);
                    graphCache.put(source.world().getUID(), new CachedGraph(linked, graph));
                    return graph;
                })
                .reachable(new BukkitCableView(source.world()), source.connectors());
    }

    /**
     * Receivers are walked from the cursor with wrap-around. A receiver is skipped if it is in
     * another World instance, if ownership settings forbid the link, or if none of its connectors
     * are reachable. The loop ends when energy runs out or the shared cap is hit. Example: with
     * 100 available and a receiver able to take 30, 30 moves, 70 remains and the transfer count
     * rises by one.
     */
    private Result transfer(Source source, Set<BlockPos> reachable, List<Receiver> receivers,
                            int cursor, int available, int transfers) {
        for (int index = 0; index < receivers.size() && available > 0 && transfers < plugin.settings().energyTransfers; index++) {
            Receiver receiver = receivers.get((cursor + index) % receivers.size());
            if (receiver.world() != source.world()
                    || !plugin.settings().ownership.mayConnect(receiver.owner(), source.owner())
                    || receiver.connectors().stream().noneMatch(reachable::contains)) continue;
            int amount = Math.min(available, receiver.capacity().get(receiver.world(), receiver.anchor()));
            if (amount <= 0) continue;
            // Energy is taken from the source before it is offered. If the receiver then refuses,
            // the same amount is given back, so a refusal leaves the source unchanged.
            if (!source.take().put(source.world(), source.anchor(), amount)) continue;
            if (!receiver.accept().put(receiver.world(), receiver.anchor(), amount)) {
                source.restore().put(source.world(), source.anchor(), amount);
                continue;
            }
            available -= amount;
            transfers++;
        }
        return new Result(available, transfers);
    }

    /**
     * Carries the energy left for the battery pass and the running transfer count shared by both
     * passes.
     */
    private record Result(int remaining, int transfers) {}

    private record Receiver(World world, BlockPos anchor, List<BlockPos> connectors, UUID owner,
                            Capacity capacity, Accept accept) {}
    /**
     * available, take and restore are the owning service's methods, called with this source's
     * world and anchor. fromBattery excludes the battery-charging pass.
     */
    private record Source(World world, BlockPos anchor, List<BlockPos> connectors, UUID owner, int budget,
                          Capacity available, Accept take, Restore restore, boolean fromBattery) {}
    /**
     * The stored link set is what reachable compares against to decide whether the graph is still
     * valid.
     */
    private record CachedGraph(Set<CrystalLink> links, CrystalGraph.Prepared graph) {}

    @FunctionalInterface private interface Capacity { int get(World world, BlockPos anchor); }
    /**
     * Returns false when the service refuses the energy. Both take and accept use this shape.
     */
    @FunctionalInterface private interface Accept { boolean put(World world, BlockPos anchor, int amount); }
    /**
     * Gives back an amount that was taken but not delivered.
     */
    @FunctionalInterface private interface Restore {
        void put(World world, BlockPos anchor, int amount);
    }
}
