/*
 * Boots the plugin and turns player input into machine actions. On enable it reads config.yml into
 * machine, server and chunk-loading settings, then builds one service and one tracker per machine
 * kind, plus a settings or status presenter for each enabled kind, and the shared energy,
 * item-cable, animation, gauge and chunk-loading services. It wires them together through
 * constructor arguments and callbacks, registers them as listeners and starts them. The /arw
 * command and the two right-click handlers find the machine at a block by testing structure
 * patterns in a fixed priority order. They have the matching tracker observe that anchor, then
 * print a report or open a presenter on the next tick. On disable, every service built during
 * enable is stopped, with a null check for each one.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.battery.BatteryStructure;
import dev.gardario.core.BlockPos;
import dev.gardario.core.ControlState;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.fertilizer.FertilizerStructure;
import dev.gardario.furnace.BlastFurnaceStructure;
import dev.gardario.generator.GeneratorRules;
import dev.gardario.generator.GeneratorStructure;
import dev.gardario.harvester.HarvesterStructure;
import dev.gardario.incubator.IncubatorStructure;
import dev.gardario.items.LapisPort;
import dev.gardario.lumber.LumberStructure;
import dev.gardario.multiblock.PatternMatch;
import dev.gardario.pump.PumpStructure;
import dev.gardario.quarry.QuarryStructure;
import dev.gardario.visual.animation.PistonChamber;
import dev.gardario.visual.animation.PistonSequence;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.FaceAttachable;
import org.bukkit.block.data.type.Switch;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Serves as the plugin, the /arw executor and tab completer, and the listener for its own two
 * interact handlers. Every field below stays null until onEnable assigns it, and many stay null if
 * enabling stops early at the configuration step.
 */
public final class GardaRioPlugin extends JavaPlugin implements CommandExecutor, Listener {

    /** Server isolation adapter. */
    private ServerPlatform platform;
    /**
     * Loaded from the same YAML as the machine configuration. It supplies the visual toggles
     * checked at startup, the ownership rule used by /arw claim, and per-type work periods such as
     * the generator period used to time piston animations.
     */
    private ServerSettings serverSettings;

    /**
     * Package-private accessor for collaborating services. It returns null until onEnable has
     * built the adapter, and it keeps returning null if config.yml failed to load.
     */
    ServerPlatform platform() {
        return platform;
    }

    /**
     * Package-private accessor. It is null before onEnable and after a configuration failure, so
     * it must not be called from a listener that could run before enabling finishes.
     */
    ServerSettings settings() {
        return serverSettings;
    }

    /**
     * Answers enabled and buildable for each MachineConfiguration.Type. Both onEnable and the
     * handlers use it to decide which trackers, presenters and chunk-loading checks take part.
     */
    private MachineConfiguration machineConfiguration;
    private GuideBookService guideBooks;
    /**
     * Read from config.yml together with the other settings, but handed to the chunk-loading
     * service only at the end of onEnable, once every tracker it depends on exists.
     */
    private ChunkLoadingService.Settings chunkLoadingSettings;
    private ChunkLoadingService chunkLoading;
    private HarvesterTracker harvesterTracker;
    private HarvesterMachineService harvesterMachines;
    private GeneratorMachineService generatorMachines;
    private DeviceTracker generatorTracker;
    private FertilizerMachineService fertilizerMachines;
    private DeviceTracker fertilizerTracker;
    private LumberMachineService lumberMachines;
    private DeviceTracker lumberTracker;
    private QuarryMachineService quarryMachines;
    private DeviceTracker quarryTracker;
    private IncubatorMachineService incubatorMachines;
    private DeviceTracker incubatorTracker;
    private TowerMachineService teslaMachines;
    private DeviceTracker teslaTracker;
    private TowerMachineService lightningMachines;
    private DeviceTracker lightningTracker;
    private BatteryMachineService batteryMachines;
    private DeviceTracker batteryTracker;
    private InventoryBatterySettingsPresenter batteryPresenter;
    private CableService cableService;
    private EnergyNetworkService energyNetwork;
    private ItemCableService itemCables;
    private ItemTransferService itemTransfers;
    private FieldMarkerService fieldMarkers;
    private PistonAnimationService pistonAnimations;
    private FurnaceAnimationService furnaceAnimations;
    private QuarryAnimationService quarryAnimations;
    private PumpMachineService pumpMachines;
    private BlastFurnaceMachineService blastFurnaceMachines;
    private DeviceTracker pumpTracker;
    private DeviceTracker blastFurnaceTracker;
    /**
     * The two status presenters, and the settings presenters declared after them, are null
     * whenever their machine type is disabled in configuration. The exception is the item-port
     * presenter, which is always built.
     */
    private InventoryMachineStatusPresenter pumpPresenter;
    private InventoryMachineStatusPresenter blastFurnacePresenter;
    private MachineSmeltingRecipes smeltingRecipes;
    private GlassGaugeService gauges;
    private HarvesterSettingsPresenter settingsPresenter;
    private InventoryGeneratorSettingsPresenter generatorPresenter;
    private InventoryFertilizerSettingsPresenter fertilizerPresenter;
    private InventoryLumberSettingsPresenter lumberPresenter;
    private InventoryQuarrySettingsPresenter quarryPresenter;
    private InventoryIncubatorSettingsPresenter incubatorPresenter;
    private InventoryTowerSettingsPresenter teslaPresenter;
    private InventoryTowerSettingsPresenter lightningPresenter;
    private InventoryItemPortSettingsPresenter itemPortPresenter;
    private DirectItemPortService directItemPorts;

    @Override
    public void onEnable() {
        // Copies the bundled config.yml into the data folder when none exists there, so the
        // explicit load below always has a file to parse.
        saveDefaultConfig();
        // All three settings objects are parsed from one YamlConfiguration. An I/O error, a YAML
        // syntax error or an IllegalArgumentException from a settings loader logs the message,
        // disables the plugin and returns before any service is created. This is why onDisable
        // null-checks every field.
        try {
            YamlConfiguration configuration = new YamlConfiguration();
            configuration.load(new File(getDataFolder(), "config.yml"));
            machineConfiguration = MachineConfiguration.load(configuration);
            serverSettings = ServerSettings.load(configuration);
            chunkLoadingSettings = ChunkLoadingService.Settings.load(configuration);
        } catch (IOException | InvalidConfigurationException | IllegalArgumentException error) {
            getLogger().severe("Cannot enable GardaRio: invalid config.yml: " + error.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        guideBooks = new GuideBookService(machineConfiguration, serverSettings);

        // The server adapter is started and described in the log before any machine service is
        // constructed, so services built below can already use it.
        platform = new BukkitServerPlatform(this);
        platform.start();
        getLogger().info("Server adapter: " + platform.description());

        // The harvester is paired with its own HarvesterTracker type. Every other machine kind
        // uses the generic DeviceTracker, which takes the service as its definition along with the
        // configured enabled and buildable flags.
        harvesterMachines = new HarvesterMachineService(this, new BukkitInventoryTransfer());
        harvesterTracker = new HarvesterTracker(
                this,
                harvesterMachines,
                machineConfiguration.enabled(MachineConfiguration.Type.HARVESTER),
                machineConfiguration.buildable(MachineConfiguration.Type.HARVESTER)
        );
        // Built before the generator and pump services because their callbacks call pulse on it.
        // pistonLocations supplies which machines to animate, and pistonAssembly turns each one
        // into geometry.
        pistonAnimations = new PistonAnimationService(this, this::pistonLocations, this::pistonAssembly);
        // Each generator burn sends a combustion pulse keyed by the type string "generator" plus
        // the world id and anchor. These are the same keys pistonLocations produces, so the pulse
        // matches a tracked machine.
        generatorMachines = new GeneratorMachineService(this, burn -> pistonAnimations.pulse(
                new PistonAnimationService.Machine("generator", burn.worldId(), burn.anchor()),
                PistonChamber.Medium.COMBUSTION));
        // A pump pulse uses the WATER medium when the pumped fluid is water, and LAVA for any
        // other fluid. For example, a pump that has just moved lava animates with the LAVA
        // chamber.
        pumpMachines = new PumpMachineService(this, pumped -> pistonAnimations.pulse(
                new PistonAnimationService.Machine("pump", pumped.worldId(), pumped.anchor()),
                pumped.fluid() == Material.WATER ? PistonChamber.Medium.WATER : PistonChamber.Medium.LAVA));
        pumpTracker = new DeviceTracker(
                this,
                pumpMachines,
                machineConfiguration.enabled(MachineConfiguration.Type.PUMP),
                machineConfiguration.buildable(MachineConfiguration.Type.PUMP)
        );
        // One recipe object is shared by the blast furnace service and registered as a listener
        // further down, so both see the same recipe set.
        smeltingRecipes = new MachineSmeltingRecipes();
        blastFurnaceMachines = new BlastFurnaceMachineService(this, smeltingRecipes);
        blastFurnaceTracker = new DeviceTracker(
                this,
                blastFurnaceMachines,
                machineConfiguration.enabled(MachineConfiguration.Type.BLAST_FURNACE),
                machineConfiguration.buildable(MachineConfiguration.Type.BLAST_FURNACE)
        );
        // The furnace animation pulls its work list from furnaceVisuals each time it asks, so it
        // only ever sees working, viewed furnaces.
        furnaceAnimations = new FurnaceAnimationService(this, this::furnaceVisuals);
        generatorTracker = new DeviceTracker(
                this,
                generatorMachines,
                machineConfiguration.enabled(MachineConfiguration.Type.GENERATOR),
                machineConfiguration.buildable(MachineConfiguration.Type.GENERATOR)
        );
        fertilizerMachines = new FertilizerMachineService(this);
        fertilizerTracker = new DeviceTracker(
                this,
                fertilizerMachines,
                machineConfiguration.enabled(MachineConfiguration.Type.FERTILIZER),
                machineConfiguration.buildable(MachineConfiguration.Type.FERTILIZER)
        );
        lumberMachines = new LumberMachineService(this);
        lumberTracker = new DeviceTracker(
                this,
                lumberMachines,
                machineConfiguration.enabled(MachineConfiguration.Type.LUMBER),
                machineConfiguration.buildable(MachineConfiguration.Type.LUMBER)
        );
        quarryMachines = new QuarryMachineService(this);
        // The quarry service is registered as a listener here, unconditionally. startMachine
        // separately registers the quarry tracker, and only when the quarry type is enabled.
        getServer().getPluginManager().registerEvents(quarryMachines, this);
        // Copies each quarry animation record field by field into the animation service's own
        // Reading type. This keeps the animation service independent of the quarry service's
        // types. The list is rebuilt on every call.
        quarryAnimations = new QuarryAnimationService(this, () -> quarryMachines.animations().stream()
                .map(animation -> new QuarryAnimationService.Reading(
                        animation.worldId(),
                        animation.anchor(),
                        animation.firstRim(),
                        animation.secondRim(),
                        animation.target(),
                        animation.fireAt(),
                        animation.breakAt(),
                        animation.moveTicks(),
                        animation.validatedAt()
                ))
                .toList());
        getServer().getPluginManager().registerEvents(quarryAnimations, this);
        quarryTracker = new DeviceTracker(
                this,
                quarryMachines,
                machineConfiguration.enabled(MachineConfiguration.Type.QUARRY),
                machineConfiguration.buildable(MachineConfiguration.Type.QUARRY)
        );
        incubatorMachines = new IncubatorMachineService(this);
        incubatorTracker = new DeviceTracker(
                this,
                incubatorMachines,
                machineConfiguration.enabled(MachineConfiguration.Type.INCUBATOR),
                machineConfiguration.buildable(MachineConfiguration.Type.INCUBATOR)
        );
        // Tesla and lightning towers share one service class and differ only by TowerProfile. Each
        // has its own tracker, so the two are configured, enabled and stopped independently.
        teslaMachines = new TowerMachineService(this, TowerProfile.TESLA);
        teslaTracker = new DeviceTracker(
                this,
                teslaMachines,
                machineConfiguration.enabled(MachineConfiguration.Type.TESLA),
                machineConfiguration.buildable(MachineConfiguration.Type.TESLA)
        );
        lightningMachines = new TowerMachineService(this, TowerProfile.LIGHTNING);
        lightningTracker = new DeviceTracker(
                this,
                lightningMachines,
                machineConfiguration.enabled(MachineConfiguration.Type.LIGHTNING),
                machineConfiguration.buildable(MachineConfiguration.Type.LIGHTNING)
        );
        batteryMachines = new BatteryMachineService(this);
        batteryTracker = new DeviceTracker(
                this,
                batteryMachines,
                machineConfiguration.enabled(MachineConfiguration.Type.BATTERY),
                machineConfiguration.buildable(MachineConfiguration.Type.BATTERY)
        );
        cableService = new CableService(this);
        // The energy network receives every machine service, including those of disabled types,
        // plus the cable service that carries energy between them. The two tower services are
        // passed together as one list.
        energyNetwork = new EnergyNetworkService(
                this,
                cableService,
                generatorMachines,
                harvesterMachines,
                fertilizerMachines,
                lumberMachines,
                quarryMachines,
                incubatorMachines,
                List.of(teslaMachines, lightningMachines),
                batteryMachines,
                pumpMachines,
                blastFurnaceMachines
        );
        // Item handling is layered. The cable service owns the ports, the transfer service moves
        // items over those cables, the presenter edits port settings, and the direct-port service
        // uses both the cables and the presenter.
        itemCables = new ItemCableService(this);
        itemTransfers = new ItemTransferService(this, itemCables);
        itemPortPresenter = new InventoryItemPortSettingsPresenter(this, itemCables);
        directItemPorts = new DirectItemPortService(this, itemCables, itemPortPresenter);
        getServer().getPluginManager().registerEvents(directItemPorts, this);
        fieldMarkers = new FieldMarkerService(this, harvesterMachines, fertilizerMachines, lumberMachines, pumpMachines);
        // The explicit type argument lets the two lambdas act as GlassGaugeService.Source
        // alongside the concrete gauge sources. Pump and furnace gauges are computed on demand
        // from their services.
        gauges = new GlassGaugeService(this, List.<GlassGaugeService.Source>of(
                new HarvesterGaugeSource(harvesterMachines),
                new GeneratorGaugeSource(generatorMachines),
                new FertilizerGaugeSource(fertilizerMachines),
                new LumberGaugeSource(lumberMachines),
                new QuarryGaugeSource(quarryMachines),
                new IncubatorGaugeSource(incubatorMachines),
                new TowerGaugeSource(teslaMachines),
                new TowerGaugeSource(lightningMachines),
                new BatteryGaugeSource(batteryMachines),
                () -> ProcessingMachinePresentation.pumpGauges(pumpMachines),
                () -> ProcessingMachinePresentation.furnaceGauges(blastFurnaceMachines)));
        // A settings presenter exists only for an enabled machine type. Otherwise it stays null,
        // and any code that opens or stops it has to account for that.
        settingsPresenter = machineConfiguration.enabled(MachineConfiguration.Type.HARVESTER)
                ? new InventoryHarvesterSettingsPresenter(this, harvesterMachines)
                : null;
        generatorPresenter = machineConfiguration.enabled(MachineConfiguration.Type.GENERATOR)
                ? new InventoryGeneratorSettingsPresenter(this, generatorMachines)
                : null;
        fertilizerPresenter = machineConfiguration.enabled(MachineConfiguration.Type.FERTILIZER)
                ? new InventoryFertilizerSettingsPresenter(this, fertilizerMachines)
                : null;
        lumberPresenter = machineConfiguration.enabled(MachineConfiguration.Type.LUMBER)
                ? new InventoryLumberSettingsPresenter(this, lumberMachines)
                : null;
        quarryPresenter = machineConfiguration.enabled(MachineConfiguration.Type.QUARRY)
                ? new InventoryQuarrySettingsPresenter(this, quarryMachines)
                : null;
        incubatorPresenter = machineConfiguration.enabled(MachineConfiguration.Type.INCUBATOR)
                ? new InventoryIncubatorSettingsPresenter(this, incubatorMachines)
                : null;
        teslaPresenter = machineConfiguration.enabled(MachineConfiguration.Type.TESLA)
                ? new InventoryTowerSettingsPresenter(this, teslaMachines)
                : null;
        lightningPresenter = machineConfiguration.enabled(MachineConfiguration.Type.LIGHTNING)
                ? new InventoryTowerSettingsPresenter(this, lightningMachines)
                : null;
        batteryPresenter = machineConfiguration.enabled(MachineConfiguration.Type.BATTERY)
                ? new InventoryBatterySettingsPresenter(this, batteryMachines)
                : null;

        // Pump and blast furnace have no settings screen. A generic status presenter shows a title
        // and whatever the presentation helper renders for the machine at that world and position.
        pumpPresenter = machineConfiguration.enabled(MachineConfiguration.Type.PUMP)
                ? new InventoryMachineStatusPresenter(this, "Fluid Pump",
                        (world, position) -> ProcessingMachinePresentation.pump(pumpMachines, world, position))
                : null;
        blastFurnacePresenter = machineConfiguration.enabled(MachineConfiguration.Type.BLAST_FURNACE)
                ? new InventoryMachineStatusPresenter(this, "Blast Furnace",
                        (world, position) -> ProcessingMachinePresentation.furnace(blastFurnaceMachines, world, position))
                : null;

        // requireNonNull stops enabling with a named error when plugin.yml does not declare /arw.
        // The next line looks the command up again only to attach the tab completer.
        Objects.requireNonNull(getCommand("arw"), "missing /arw in plugin.yml").setExecutor(this);
        getCommand("arw").setTabCompleter(this);
        // Registering the plugin itself activates onAnchorInteract and onLeverInteract. The shared
        // services follow, and each one listens for its own events.
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(cableService, this);
        getServer().getPluginManager().registerEvents(itemCables, this);
        getServer().getPluginManager().registerEvents(fieldMarkers, this);
        getServer().getPluginManager().registerEvents(pistonAnimations, this);
        getServer().getPluginManager().registerEvents(furnaceAnimations, this);
        getServer().getPluginManager().registerEvents(smeltingRecipes, this);
        getServer().getPluginManager().registerEvents(gauges, this);
        // startMachine does nothing for a disabled type. For an enabled type it registers the
        // tracker as a listener, then runs the service's start, then the tracker's start, in that
        // order.
        startMachine(
                MachineConfiguration.Type.HARVESTER,
                harvesterTracker,
                harvesterMachines::start,
                harvesterTracker::start
        );
        startMachine(
                MachineConfiguration.Type.GENERATOR,
                generatorTracker,
                generatorMachines::start,
                generatorTracker::start
        );
        startMachine(
                MachineConfiguration.Type.FERTILIZER,
                fertilizerTracker,
                fertilizerMachines::start,
                fertilizerTracker::start
        );
        startMachine(MachineConfiguration.Type.LUMBER, lumberTracker, lumberMachines::start, lumberTracker::start);
        startMachine(MachineConfiguration.Type.QUARRY, quarryTracker, quarryMachines::start, quarryTracker::start);
        startMachine(
                MachineConfiguration.Type.INCUBATOR,
                incubatorTracker,
                incubatorMachines::start,
                incubatorTracker::start
        );
        startMachine(MachineConfiguration.Type.TESLA, teslaTracker, teslaMachines::start, teslaTracker::start);
        startMachine(
                MachineConfiguration.Type.LIGHTNING,
                lightningTracker,
                lightningMachines::start,
                lightningTracker::start
        );
        startMachine(MachineConfiguration.Type.BATTERY, batteryTracker, batteryMachines::start, batteryTracker::start);

        startMachine(MachineConfiguration.Type.PUMP, pumpTracker, pumpMachines::start, pumpTracker::start);
        startMachine(
                MachineConfiguration.Type.BLAST_FURNACE,
                blastFurnaceTracker,
                blastFurnaceMachines::start,
                blastFurnaceTracker::start
        );
        // Cable, energy and item services always start, whatever the machine configuration. The
        // five visual services start only when their key in the server settings turns them on.
        cableService.start();
        energyNetwork.start();
        itemCables.start();
        directItemPorts.start();
        itemTransfers.start();
        if (settings().visual("field-outlines")) {
            fieldMarkers.start();
        }
        if (settings().visual("piston-animations")) {
            pistonAnimations.start();
        }
        if (settings().visual("furnace-effects")) {
            furnaceAnimations.start();
        }
        if (settings().visual("quarry-animations")) {
            quarryAnimations.start();
        }
        if (settings().visual("gauges")) {
            gauges.start();
        }
        // Created last because its owner callback reads the machine services and trackers, which
        // are all assigned and started by this point. The enabled check is passed as a method
        // reference so it is applied per type on each lookup.
        chunkLoading = new ChunkLoadingService(this, chunkLoadingSettings, this::chunkLoaderOwner, machineConfiguration::enabled);
        chunkLoading.start();
        // Logs the enabled machine summary, or "none" when the configuration reports an empty
        // summary.
        getLogger().info("Enabled machines: " + (machineConfiguration.summary().isEmpty() ? "none" : machineConfiguration.summary())
                + "; energy and lapis item links ready.");
    }

    /**
     * Rebuilds the list of animatable machines on each call: every registered generator location,
     * then every pump location. It returns an immutable copy so the caller cannot change the
     * services' data through it.
     */
    private List<PistonAnimationService.Machine> pistonLocations() {
        List<PistonAnimationService.Machine> machines = new ArrayList<>();
        for (GeneratorMachineService.Location location : generatorMachines.locations()) {
            machines.add(new PistonAnimationService.Machine("generator", location.worldId(), location.anchor()));
        }
        for (PumpMachineService.Location location : pumpMachines.locations()) {
            machines.add(new PistonAnimationService.Machine("pump", location.worldId(), location.anchor()));
        }
        return List.copyOf(machines);
    }

    /**
     * Turns a tracked machine into the geometry the piston animation needs. It returns null, so
     * nothing is animated, when the world is not loaded, when the service no longer has the anchor
     * registered, or when the structure pattern no longer matches any facing.
     */
    private PistonAnimationService.Assembly pistonAssembly(PistonAnimationService.Machine machine) {
        World world = getServer().getWorld(machine.worldId());
        if (world == null) {
            return null;
        }
        BlockPos anchor = machine.anchor();
        if (machine.type().equals("generator")) {
            if (!generatorMachines.registered(world, anchor)) {
                return null;
            }
            Optional<HorizontalFacing> facing = GeneratorStructure.findFacing(new BukkitBlockView(world), anchor);
            if (facing.isEmpty()) {
                return null;
            }
            // The fourth argument is true only when the lever reads ON. The generator also passes
            // PistonSequence.fitCycle with 4 and the configured generator period, which falls back
            // to GeneratorRules.WORK_PERIOD_TICKS. The pump uses the constructor without that
            // argument.
            return new PistonAnimationService.Assembly(
                    facing.get(),
                    GeneratorStructure.pistons(anchor, facing.get()),
                    GeneratorStructure.positions(anchor, facing.get()),
                    GeneratorStructure.controlState(new BukkitControlView(world), anchor, facing.get()) == ControlState.ON,
                    PistonSequence.fitCycle(4, settings().period(MachineConfiguration.Type.GENERATOR, GeneratorRules.WORK_PERIOD_TICKS)));
        }
        if (machine.type().equals("pump")) {
            if (!pumpMachines.registered(world, anchor)) {
                return null;
            }
            Optional<HorizontalFacing> facing = PumpStructure.findFacing(new BukkitBlockView(world), anchor);
            if (facing.isEmpty()) {
                return null;
            }
            return new PistonAnimationService.Assembly(
                    facing.get(),
                    PumpStructure.pistons(anchor, facing.get()),
                    PumpStructure.positions(anchor, facing.get()),
                    PumpStructure.controlState(new BukkitControlView(world), anchor, facing.get()) == ControlState.ON);
        }
        // Any type string other than "generator" or "pump" has no piston geometry.
        return null;
    }

    /**
     * Lists the blast furnaces worth animating: in a loaded world, seen by a nearby player, still
     * matching the structure, and reporting a working snapshot. Furnaces that fail any of these
     * checks are skipped quietly, not reported.
     */
    private List<FurnaceAnimationService.Reading> furnaceVisuals() {
        List<FurnaceAnimationService.Reading> visuals = new ArrayList<>();
        Map<UUID, List<Player>> playersByWorld = new HashMap<>();
        for (BlastFurnaceMachineService.Location location : blastFurnaceMachines.locations()) {
            World world = getServer().getWorld(location.worldId());
            if (world == null) {
                continue;
            }
            // Caches each world's player list for the rest of this call, so world.getPlayers runs
            // once per world and not once per furnace.
            List<Player> players = playersByWorld.computeIfAbsent(
                    location.worldId(),
                    unused -> world.getPlayers());
            // Compares squared distances to avoid a square root. The target point is the block
            // centre two blocks above the anchor. For anchor (10,64,10) the point is
            // (10.5,66.5,10.5). A player at x 40.5 is 30 away, and 900 ≤ 1156, so the furnace
            // counts as viewed. At x 45.5 the distance is 35, and 1225 > 1156, so it does not.
            boolean viewed = players.stream().anyMatch(player -> player.getLocation().distanceSquared(new Location(
                    world,
                    location.anchor().x() + 0.5D,
                    location.anchor().y() + 2.5D,
                    location.anchor().z() + 0.5D)) <= 34.0D * 34.0D);
            if (!viewed || BlastFurnaceStructure.findFacing(new BukkitBlockView(world), location.anchor()).isEmpty()) {
                continue;
            }
            // The snapshot's rear direction, not a freshly computed facing, places the furnace,
            // molten and position blocks of the reading.
            BlastFurnaceMachineService.Snapshot snapshot = blastFurnaceMachines.snapshot(world, location.anchor());
            if (snapshot != null && snapshot.working()) {
                visuals.add(new FurnaceAnimationService.Reading(
                        location.worldId(),
                        location.anchor(),
                        BlastFurnaceStructure.furnace(location.anchor(), snapshot.rear()),
                        BlastFurnaceStructure.molten(location.anchor(), snapshot.rear()),
                        BlastFurnaceStructure.positions(location.anchor(), snapshot.rear())));
            }
        }
        return List.copyOf(visuals);
    }

    /**
     * Registers the listener, then runs the restore step, then the sweep step, all only when the
     * type is enabled. Every call in onEnable passes the service's start as restore and the
     * tracker's start as sweep.
     */
    private void startMachine(
            MachineConfiguration.Type type,
            Listener listener,
            Runnable restore,
            Runnable sweep
    ) {
        if (!machineConfiguration.enabled(type)) {
            return;
        }
        getServer().getPluginManager().registerEvents(listener, this);
        restore.run();
        sweep.run();
    }

    /**
     * Asks the tracker whether a new machine of this type may be assembled at the anchor. The
     * harvester is handled first because its tracker is a different class. The default branch
     * throws, so any new Type also needs a case here.
     */
    private boolean mayAssemble(MachineConfiguration.Type type, World world, BlockPos anchor) {
        if (type == MachineConfiguration.Type.HARVESTER) {
            return harvesterTracker.mayAssemble(world, anchor);
        }
        DeviceTracker tracker = switch (type) {
            case GENERATOR -> generatorTracker;
            case FERTILIZER -> fertilizerTracker;
            case LUMBER -> lumberTracker;
            case QUARRY -> quarryTracker;
            case INCUBATOR -> incubatorTracker;
            case TESLA -> teslaTracker;
            case LIGHTNING -> lightningTracker;
            case BATTERY -> batteryTracker;
            case PUMP -> pumpTracker;
            case BLAST_FURNACE -> blastFurnaceTracker;
            default -> throw new IllegalArgumentException("unexpected machine type");
        };
        return tracker.mayAssemble(world, anchor);
    }

    /**
     * Finds the first type, in Type declaration order, whose tracker refuses assembly at the
     * anchor even though that type's pattern is present there. Callers treat a non-null result as
     * a reason to stop. Null means no refusing type matches. For example, if quarries may not be
     * assembled and a quarry stands here, the result is QUARRY.
     */
    private MachineConfiguration.Type disabledMachineAt(World world, BlockPos anchor) {
        BukkitBlockView view = new BukkitBlockView(world);
        for (MachineConfiguration.Type type : MachineConfiguration.Type.values()) {
            if (mayAssemble(type, world, anchor)) {
                continue;
            }
            // This switch covers every Type constant and has no default. The compiler therefore
            // requires a case for each new constant. Towers are tested through their service,
            // which takes the world rather than a block view.
            boolean found = switch (type) {
                case HARVESTER -> HarvesterStructure.findFacing(view, anchor).isPresent();
                case GENERATOR -> GeneratorStructure.findFacing(view, anchor).isPresent();
                case FERTILIZER -> FertilizerStructure.findFacing(view, anchor).isPresent();
                case LUMBER -> LumberStructure.findFacing(view, anchor).isPresent();
                case QUARRY -> QuarryStructure.findFacing(view, anchor).isPresent();
                case INCUBATOR -> IncubatorStructure.findFacing(view, anchor).isPresent();
                case TESLA -> teslaMachines.findFacing(world, anchor).isPresent();
                case LIGHTNING -> lightningMachines.findFacing(world, anchor).isPresent();
                case BATTERY -> BatteryStructure.findFacing(view, anchor).isPresent();
                case PUMP -> PumpStructure.findFacing(view, anchor).isPresent();
                case BLAST_FURNACE -> BlastFurnaceStructure.findFacing(view, anchor).isPresent();
            };
            if (found) {
                return type;
            }
        }
        return null;
    }

    /**
     * Supplies the owner UUID that the chunk-loading service uses for a machine. The result is
     * null when the type is disabled, when the anchor's chunk is not loaded, when ClaimSafety
     * reports itself unavailable, when the pattern no longer matches, or when no owner is
     * registered even after one observation.
     */
    private UUID chunkLoaderOwner(World world, BlockPos anchor, MachineConfiguration.Type type) {
        // Shifting right by 4 converts a block coordinate to its chunk coordinate and floors
        // negatives. x 31 gives chunk 1, and x -1 gives chunk -1, not 0. This test keeps the
        // lookup from asking about an unloaded chunk.
        if (!machineConfiguration.enabled(type)
                || !world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)
                || ClaimSafety.unavailable(this)) {
            return null;
        }
        if (type == MachineConfiguration.Type.HARVESTER) {
            if (HarvesterStructure.findFacing(new BukkitBlockView(world), anchor).isEmpty()) {
                return null;
            }
            // When the harvester service has no settings for this anchor, the tracker observes it
            // once and the lookup is retried. A still-null snapshot then yields no owner.
            HarvesterMachineService.SettingsSnapshot snapshot = harvesterMachines.settingsSnapshot(world, anchor);
            if (snapshot == null) {
                harvesterTracker.observe(world, anchor);
                snapshot = harvesterMachines.settingsSnapshot(world, anchor);
            }
            return snapshot == null ? null : snapshot.owner();
        }
        // Every service apart from the harvester's serves as a DeviceTracker.Definition, so the
        // pattern test can be dispatched through one interface.
        DeviceTracker.Definition definition = switch (type) {
            case GENERATOR -> generatorMachines;
            case FERTILIZER -> fertilizerMachines;
            case LUMBER -> lumberMachines;
            case QUARRY -> quarryMachines;
            case INCUBATOR -> incubatorMachines;
            case TESLA -> teslaMachines;
            case LIGHTNING -> lightningMachines;
            case BATTERY -> batteryMachines;
            case PUMP -> pumpMachines;
            case BLAST_FURNACE -> blastFurnaceMachines;
            default -> throw new IllegalArgumentException("unexpected machine type");
        };
        if (definition.findFacing(world, anchor).isEmpty()) {
            return null;
        }
        DeviceTracker tracker = switch (type) {
            case GENERATOR -> generatorTracker;
            case FERTILIZER -> fertilizerTracker;
            case LUMBER -> lumberTracker;
            case QUARRY -> quarryTracker;
            case INCUBATOR -> incubatorTracker;
            case TESLA -> teslaTracker;
            case LIGHTNING -> lightningTracker;
            case BATTERY -> batteryTracker;
            case PUMP -> pumpTracker;
            case BLAST_FURNACE -> blastFurnaceTracker;
            default -> throw new IllegalArgumentException("unexpected machine type");
        };
        // The registered owner is tried first. Only if that is null does the tracker observe the
        // anchor, and then the lookup is repeated once.
        UUID owner = registeredChunkOwner(world, anchor, type);
        if (owner != null) {
            return owner;
        }
        tracker.observe(world, anchor);
        return registeredChunkOwner(world, anchor, type);
    }

    /**
     * Looks up the stored owner of a registered machine by calling the type's snapshot twice, once
     * for the null test and once for the owner. It is null when nothing is registered at the
     * anchor. The harvester is not covered and falls to the default null, because callers resolve
     * it through its settings snapshot.
     */
    private UUID registeredChunkOwner(World world, BlockPos anchor, MachineConfiguration.Type type) {
        return switch (type) {
            case GENERATOR -> generatorMachines.snapshot(world, anchor) == null
                    ? null : generatorMachines.snapshot(world, anchor).owner();
            case FERTILIZER -> fertilizerMachines.snapshot(world, anchor) == null
                    ? null : fertilizerMachines.snapshot(world, anchor).owner();
            case LUMBER -> lumberMachines.snapshot(world, anchor) == null
                    ? null : lumberMachines.snapshot(world, anchor).owner();
            case QUARRY -> quarryMachines.snapshot(world, anchor) == null
                    ? null : quarryMachines.snapshot(world, anchor).owner();
            case INCUBATOR -> incubatorMachines.snapshot(world, anchor) == null
                    ? null : incubatorMachines.snapshot(world, anchor).owner();
            case TESLA -> teslaMachines.snapshot(world, anchor) == null
                    ? null : teslaMachines.snapshot(world, anchor).owner();
            case LIGHTNING -> lightningMachines.snapshot(world, anchor) == null
                    ? null : lightningMachines.snapshot(world, anchor).owner();
            case BATTERY -> batteryMachines.snapshot(world, anchor) == null
                    ? null : batteryMachines.snapshot(world, anchor).owner();
            case PUMP -> pumpMachines.snapshot(world, anchor) == null
                    ? null : pumpMachines.snapshot(world, anchor).owner();
            case BLAST_FURNACE -> blastFurnaceMachines.snapshot(world, anchor) == null
                    ? null : blastFurnaceMachines.snapshot(world, anchor).owner();
            default -> null;
        };
    }

    /**
     * Every stop is null-guarded because enabling may have stopped at the configuration step, and
     * because presenters of disabled types are never created. Chunk loading stops first and the
     * server adapter stops last.
     */
    @Override
    public void onDisable() {
        if (chunkLoading != null) chunkLoading.stop();
        if (batteryPresenter != null) batteryPresenter.stop();
        if (batteryTracker != null) batteryTracker.stop();
        if (batteryMachines != null) batteryMachines.stop();
        if (settingsPresenter != null) settingsPresenter.stop();
        if (generatorPresenter != null) generatorPresenter.stop();
        if (fertilizerPresenter != null) fertilizerPresenter.stop();
        if (lumberPresenter != null) lumberPresenter.stop();
        if (quarryPresenter != null) quarryPresenter.stop();
        if (incubatorPresenter != null) incubatorPresenter.stop();
        if (teslaPresenter != null) teslaPresenter.stop();
        if (lightningPresenter != null) lightningPresenter.stop();
        if (directItemPorts != null) directItemPorts.stop();
        if (itemPortPresenter != null) itemPortPresenter.stop();
        if (gauges != null) gauges.stop();
        if (fieldMarkers != null) fieldMarkers.stop();
        if (pistonAnimations != null) pistonAnimations.stop();
        if (furnaceAnimations != null) furnaceAnimations.stop();
        if (quarryAnimations != null) quarryAnimations.stop();
        if (pumpPresenter != null) pumpPresenter.stop();
        if (blastFurnacePresenter != null) blastFurnacePresenter.stop();
        if (pumpTracker != null) pumpTracker.stop();
        if (blastFurnaceTracker != null) blastFurnaceTracker.stop();

        if (pumpMachines != null) pumpMachines.stop();
        if (blastFurnaceMachines != null) blastFurnaceMachines.stop();
        if (harvesterTracker != null) harvesterTracker.stop();
        if (harvesterMachines != null) harvesterMachines.stop();
        if (generatorTracker != null) generatorTracker.stop();
        if (generatorMachines != null) generatorMachines.stop();
        if (fertilizerTracker != null) fertilizerTracker.stop();
        if (fertilizerMachines != null) fertilizerMachines.stop();
        if (lumberTracker != null) lumberTracker.stop();
        if (lumberMachines != null) lumberMachines.stop();
        if (quarryTracker != null) quarryTracker.stop();
        if (quarryMachines != null) quarryMachines.stop();
        if (incubatorTracker != null) incubatorTracker.stop();
        if (incubatorMachines != null) incubatorMachines.stop();
        if (teslaTracker != null) teslaTracker.stop();
        if (teslaMachines != null) teslaMachines.stop();
        if (lightningTracker != null) lightningTracker.stop();
        if (lightningMachines != null) lightningMachines.stop();
        if (energyNetwork != null) energyNetwork.stop();
        if (cableService != null) cableService.stop();
        if (itemTransfers != null) itemTransfers.stop();
        if (itemCables != null) itemCables.stop();
        if (platform != null) platform.stop();
    }

    /**
     * With one argument, it offers the six subcommands that start with the lower-cased prefix. For
     * example, "C" gives claim and chunks. The second argument of guide or book is completed by
     * the guide book service. A null result otherwise leaves completion to the server's default
     * behaviour.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            return List.of("guide", "book", "inspect", "claim", "chunks", "version").stream()
                    .filter(option -> option.startsWith(prefix)).toList();
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("guide") || args[0].equalsIgnoreCase("book"))) {
            return guideBooks.complete(args[1]);
        }
        return null;
    }

    /**
     * Handles version and guide first, for any sender. chunks accepts extra arguments, while
     * inspect and claim must stand alone. Everything after that needs a player looking at a block.
     * The block is redirected from a lever or gauge glass to its anchor, checked against disabled
     * types, and then probed for machines in the same priority order the right-click handler uses.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("version")) {
            sender.sendMessage("Amethyst Runeworks " + getDescription().getVersion());
            return true;
        }
        if (args.length >= 1 && (args[0].equalsIgnoreCase("guide") || args[0].equalsIgnoreCase("book"))) {
            return guideBooks.command(sender, args);
        }
        boolean chunks = args.length >= 1 && args[0].equalsIgnoreCase("chunks");
        boolean inspect = args.length == 1 && args[0].equalsIgnoreCase("inspect");
        boolean claim = args.length == 1 && args[0].equalsIgnoreCase("claim");
        if (!chunks && !inspect && !claim) {
            sender.sendMessage("Usage: /arw version | /arw guide [give|machine] | /arw inspect | /arw claim | /arw chunks on [radius]|off|status");
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Look at an amethyst structure or cable port in game.");
            return true;
        }
        // getTargetBlockExact(8) returns null when no solid block lies within 8 blocks of the
        // player's line of sight. In that case the command reports this and does nothing else.
        Block target = player.getTargetBlockExact(8);
        if (target == null) {
            player.sendMessage("Look at an amethyst block or crystal within 8 blocks.");
            return true;
        }
        // Claiming only has meaning when ownership is enforced. With shared access, the command
        // refuses before any block is examined.
        if (claim && !serverSettings.ownership.enforced()) {
            player.sendMessage("Shared access is enabled; machines and ports do not need claiming.");
            return true;
        }
        // Claiming a lapis block, or a container that carries an item port, goes to the item-cable
        // service instead of a machine, and requires the admin permission.
        if (claim && (target.getType() == Material.LAPIS_BLOCK
                || ItemSystemInventories.supported(target.getType()) && itemCables.portFor(target) != null)) {
            if (!player.hasPermission("gardario.admin")) {
                player.sendMessage("Only an operator can claim an existing unowned item pylon.");
            } else {
                player.sendMessage(itemCables.claim(
                        target.getWorld(),
                        new BlockPos(target.getX(), target.getY(), target.getZ()),
                        player.getUniqueId()));
            }
            return true;
        }
        // A crystal, or a lapis block, gets its item-port report, or else the cable report.
        if (inspect && (target.getType() == Material.AMETHYST_CLUSTER || target.getType() == Material.LAPIS_BLOCK)) {
            for (String line : target.getType() == Material.LAPIS_BLOCK || itemCables.portFor(target) != null
                    ? itemCables.inspect(target) : cableService.inspect(target)) {
                player.sendMessage(line);
            }
            return true;
        }
        // A wall lever's facing points away from the wall, so its opposite face leads to the
        // anchor block the lever is mounted on. Gauge glass sitting on an amethyst block is
        // redirected one block down to that block. Both redirects run before chunks, so chunk
        // commands also resolve to the anchor.
        if (target.getType() == Material.LEVER
                && target.getBlockData() instanceof Switch lever
                && lever.getAttachedFace() == FaceAttachable.AttachedFace.WALL) {
            target = target.getRelative(lever.getFacing().getOppositeFace());
        } else if (target.getType() == Material.GLASS
                && target.getRelative(BlockFace.DOWN).getType() == Material.AMETHYST_BLOCK) {
            target = target.getRelative(BlockFace.DOWN);
        }
        BlockPos anchor = new BlockPos(target.getX(), target.getY(), target.getZ());
        if (chunks) {
            chunkLoading.command(player, target.getWorld(), anchor, args);
            return true;
        }
        // A recognised but refused machine ends the command. The message says the type is disabled
        // when configuration turns it off, and otherwise says that existing configuration only
        // blocks new assembly.
        MachineConfiguration.Type disabled = disabledMachineAt(target.getWorld(), anchor);
        if (disabled != null) {
            player.sendMessage(disabled.label()
                    + (machineConfiguration.enabled(disabled)
                            ? " cannot be newly assembled on this server."
                            : " is disabled by the server."));
            return true;
        }
        BukkitBlockView view = new BukkitBlockView(target.getWorld());
        // Pump and furnace are tested before the other kinds. Each branch has its tracker observe
        // the anchor first, so claim and inspect work on a registered machine.
        if (PumpStructure.findFacing(view, anchor).isPresent()) {
            pumpTracker.observe(target.getWorld(), anchor);
            // Only holders of gardario.admin may claim. Other players get a refusal and
            // nothing is changed.
            if (claim) {
                player.sendMessage(player.hasPermission("gardario.admin")
                        ? pumpMachines.claim(target.getWorld(), anchor, player.getUniqueId())
                        : "Only an operator can claim an existing unowned pump.");
            } else {
                for (String line : pumpMachines.inspect(target.getWorld(), anchor)) {
                    player.sendMessage(line);
                }
            }
            return true;
        }
        if (BlastFurnaceStructure.findFacing(view, anchor).isPresent()) {
            blastFurnaceTracker.observe(target.getWorld(), anchor);
            if (claim) {
                player.sendMessage(player.hasPermission("gardario.admin")
                        ? blastFurnaceMachines.claim(target.getWorld(), anchor, player.getUniqueId())
                        : "Only an operator can claim an existing unowned blast furnace.");
            } else {
                for (String line : blastFurnaceMachines.inspect(target.getWorld(), anchor)) {
                    player.sendMessage(line);
                }
            }
            return true;
        }
        // The harvester's inspect output starts with the matched output facing and the current
        // lever state, then adds the service's own lines. A claim returns before either is
        // printed.
        Optional<HorizontalFacing> harvester = HarvesterStructure.findFacing(view, anchor);
        if (harvester.isPresent()) {
            harvesterTracker.observe(target.getWorld(), anchor);
            if (claim) {
                if (!player.hasPermission("gardario.admin")) {
                    player.sendMessage("Only an operator can claim an existing unowned harvester.");
                } else {
                    player.sendMessage(harvesterMachines.claim(target.getWorld(), anchor, player.getUniqueId()));
                }
                return true;
            }
            ControlState control = HarvesterStructure.controlState(
                    new BukkitControlView(target.getWorld()), anchor, harvester.get());
            player.sendMessage("Harvester structure valid. Output faces " + harvester.get()
                    + ". Lever: " + control + ".");
            for (String line : harvesterMachines.inspect(target.getWorld(), anchor)) {
                player.sendMessage(line);
            }
            return true;
        }

        if (GeneratorStructure.findFacing(view, anchor).isPresent()) {
            generatorTracker.observe(target.getWorld(), anchor);
            if (claim) {
                if (!player.hasPermission("gardario.admin")) {
                    player.sendMessage("Only an operator can claim an existing unowned generator.");
                } else {
                    player.sendMessage(generatorMachines.claim(target.getWorld(), anchor, player.getUniqueId()));
                }
                return true;
            }
            for (String line : generatorMachines.inspect(target.getWorld(), anchor)) {
                player.sendMessage(line);
            }
            return true;
        }

        if (FertilizerStructure.findFacing(view, anchor).isPresent()) {
            fertilizerTracker.observe(target.getWorld(), anchor);
            if (claim) {
                if (!player.hasPermission("gardario.admin")) {
                    player.sendMessage("Only an operator can claim an existing unowned fertilizer.");
                } else {
                    player.sendMessage(fertilizerMachines.claim(target.getWorld(), anchor, player.getUniqueId()));
                }
                return true;
            }
            for (String line : fertilizerMachines.inspect(target.getWorld(), anchor)) {
                player.sendMessage(line);
            }
            return true;
        }
        if (LumberStructure.findFacing(view, anchor).isPresent()) {
            lumberTracker.observe(target.getWorld(), anchor);
            if (claim) {
                if (!player.hasPermission("gardario.admin")) {
                    player.sendMessage("Only an operator can claim an existing unowned lumber machine.");
                } else {
                    player.sendMessage(lumberMachines.claim(target.getWorld(), anchor, player.getUniqueId()));
                }
                return true;
            }
            for (String line : lumberMachines.inspect(target.getWorld(), anchor)) {
                player.sendMessage(line);
            }
            return true;
        }
        if (QuarryStructure.findFacing(view, anchor).isPresent()) {
            quarryTracker.observe(target.getWorld(), anchor);
            if (claim) {
                if (!player.hasPermission("gardario.admin")) {
                    player.sendMessage("Only an operator can claim an existing unowned quarry.");
                } else {
                    player.sendMessage(quarryMachines.claim(target.getWorld(), anchor, player.getUniqueId()));
                }
                return true;
            }
            for (String line : quarryMachines.inspect(target.getWorld(), anchor)) {
                player.sendMessage(line);
            }
            return true;
        }
        if (IncubatorStructure.findFacing(view, anchor).isPresent()) {
            incubatorTracker.observe(target.getWorld(), anchor);
            if (claim) {
                if (!player.hasPermission("gardario.admin")) {
                    player.sendMessage("Only an operator can claim an existing unowned incubator.");
                } else {
                    player.sendMessage(incubatorMachines.claim(target.getWorld(), anchor, player.getUniqueId()));
                }
                return true;
            }
            for (String line : incubatorMachines.inspect(target.getWorld(), anchor)) {
                player.sendMessage(line);
            }
            return true;
        }
        if (BatteryStructure.findFacing(view, anchor).isPresent()) {
            batteryTracker.observe(target.getWorld(), anchor);
            if (claim) {
                if (!player.hasPermission("gardario.admin")) {
                    player.sendMessage("Only an operator can claim an existing unowned battery.");
                } else {
                    player.sendMessage(batteryMachines.claim(target.getWorld(), anchor, player.getUniqueId()));
                }
            } else {
                for (String line : batteryMachines.inspect(target.getWorld(), anchor)) {
                    player.sendMessage(line);
                }
            }
            return true;
        }
        // Towers come last. findTower returns only a profile whose type is enabled, and
        // towerTracker selects the tracker that matches the service it found.
        TowerMachineService tower = findTower(target.getWorld(), anchor);
        if (tower != null) {
            towerTracker(tower).observe(target.getWorld(), anchor);
            if (claim) {
                if (!player.hasPermission("gardario.admin")) {
                    player.sendMessage("Only an operator can claim an existing unowned tower.");
                } else {
                    player.sendMessage(tower.claim(target.getWorld(), anchor, player.getUniqueId()));
                }
                return true;
            }
            for (String line : tower.inspect(target.getWorld(), anchor)) {
                player.sendMessage(line);
            }
            return true;
        }
        // Nothing matched. claim gets a plain refusal. inspect falls through to a diagnosis
        // against the harvester pattern only.
        if (!inspect) {
            player.sendMessage("Look at a complete machine before using that command.");
            return true;
        }

        // The first closest orientation names the likely facing. Each cell that does not match is
        // then listed with its coordinates, the expected block and the block found. For example,
        // "At 3,64,7: need …, found …."
        List<PatternMatch> rotations = HarvesterStructure.closest(view, anchor);
        player.sendMessage("No complete harvester structure at this block. Closest orientation: "
                + rotations.getFirst().facing() + ".");
        for (PatternMatch match : rotations) {
            if (!match.valid()) {
                player.sendMessage("At " + match.position().x() + "," + match.position().y() + ","
                        + match.position().z() + ": need " + match.expected() + ", found " + match.actual() + ".");
            }
        }
        return true;
    }

    /**
     * Tesla is checked before lightning. A profile is skipped entirely when its type is disabled,
     * so a disabled tower is never returned, even if its pattern matches.
     */
    private TowerMachineService findTower(World world, BlockPos anchor) {
        for (TowerMachineService service : List.of(teslaMachines, lightningMachines)) {
            MachineConfiguration.Type type = service == teslaMachines
                    ? MachineConfiguration.Type.TESLA
                    : MachineConfiguration.Type.LIGHTNING;
            if (machineConfiguration.enabled(type) && service.findFacing(world, anchor).isPresent()) {
                return service;
            }
        }
        return null;
    }

    /**
     * Any service other than the tesla one maps to the lightning tracker. Callers pass only
     * results of findTower.
     */
    private DeviceTracker towerTracker(TowerMachineService service) {
        return service == teslaMachines ? teslaTracker : lightningTracker;
    }

    /**
     * Since findTower returns only enabled profiles, and presenters are built for exactly the
     * enabled types, this presenter is non-null for any tower that findTower found.
     */
    private InventoryTowerSettingsPresenter towerPresenter(TowerMachineService service) {
        return service == teslaMachines ? teslaPresenter : lightningPresenter;
    }

    /**
     * Reacts only to a main-hand right click on a block by a player who is not sneaking. Sneaking
     * players, and clicks on unrecognised blocks, go on to normal vanilla handling because the
     * event is left uncancelled. Cancelled events are ignored entirely.
     */
    @EventHandler(ignoreCancelled = true)
    public void onAnchorInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND
                || event.getPlayer().isSneaking()) {
            return;
        }
        Block clicked = event.getClickedBlock();
        if (clicked == null) {
            return;
        }
        // A crystal that carries an item port cancels the click and opens the port screen on the
        // next tick. The task first checks again that the player is still online and the block is
        // still a cluster.
        if (clicked.getType() == Material.AMETHYST_CLUSTER) {
            LapisPort port = itemCables.portFor(clicked);
            if (port != null) {
                event.setCancelled(true);
                Block targetBlock = clicked;
                Player player = event.getPlayer();
                getServer().getScheduler().runTask(this, () -> {
                    if (player.isOnline() && targetBlock.getType() == Material.AMETHYST_CLUSTER) {
                        itemPortPresenter.open(player, port);
                    }
                });
                return;
            }
            // A report whose first line begins "No cable port here" means the crystal is not a
            // cable port. The click then falls through to the amethyst checks below, which ignore
            // clusters.
            List<String> report = cableService.inspect(clicked);
            if (!report.getFirst().startsWith("No cable port here")) {
                event.setCancelled(true);
                for (String line : report) {
                    event.getPlayer().sendMessage(line);
                }
                return;
            }
        }
        if (clicked.getType() == Material.GLASS
                && clicked.getRelative(BlockFace.DOWN).getType() == Material.AMETHYST_BLOCK) {
            clicked = clicked.getRelative(BlockFace.DOWN);
        }
        if (clicked.getType() != Material.AMETHYST_BLOCK) {
            return;
        }
        Block target = clicked;
        BlockPos anchor = new BlockPos(clicked.getX(), clicked.getY(), clicked.getZ());
        // A refused machine type returns without cancelling the event, so no screen opens and the
        // click behaves as in vanilla.
        if (disabledMachineAt(clicked.getWorld(), anchor) != null) {
            return;
        }
        BukkitBlockView view = new BukkitBlockView(target.getWorld());
        // Pump takes precedence over blast furnace, and the furnace pattern is only tested when no
        // pump matched. Both kinds get a status screen rather than a settings screen.
        boolean pump = PumpStructure.findFacing(new BukkitBlockView(clicked.getWorld()), anchor).isPresent();
        boolean blastFurnace = !pump && BlastFurnaceStructure.findFacing(
                new BukkitBlockView(clicked.getWorld()), anchor).isPresent();
        if (pump || blastFurnace) {
            event.setCancelled(true);
            if (pump) {
                pumpTracker.observe(clicked.getWorld(), anchor);
            } else {
                blastFurnaceTracker.observe(clicked.getWorld(), anchor);
            }
            Player player = event.getPlayer();
            // Opening is deferred to a scheduled task. The task first checks that the player is
            // online and that the anchor is still an amethyst block, since either may change
            // before it runs.
            getServer().getScheduler().runTask(this, () -> {
                if (!player.isOnline() || target.getType() != Material.AMETHYST_BLOCK) return;

                if (pump) pumpPresenter.open(player, anchor);
                else blastFurnacePresenter.open(player, anchor);
            });
            return;
        }
        // Each flag is tested only when all earlier flags are false, so at most one is true. The
        // priority is harvester, generator, fertilizer, lumber, quarry, incubator, battery, then
        // tower.
        boolean harvester = HarvesterStructure.findFacing(view, anchor).isPresent();
        boolean generator = !harvester && GeneratorStructure.findFacing(view, anchor).isPresent();
        boolean fertilizer = !harvester && !generator
                && FertilizerStructure.findFacing(view, anchor).isPresent();
        boolean lumber = !harvester && !generator && !fertilizer
                && LumberStructure.findFacing(view, anchor).isPresent();
        boolean quarry = !harvester && !generator && !fertilizer && !lumber
                && QuarryStructure.findFacing(view, anchor).isPresent();
        boolean incubator = !harvester && !generator && !fertilizer && !lumber && !quarry
                && IncubatorStructure.findFacing(view, anchor).isPresent();
        boolean battery = !harvester && !generator && !fertilizer && !lumber && !quarry && !incubator
                && BatteryStructure.findFacing(view, anchor).isPresent();
        TowerMachineService tower = battery || harvester || generator || fertilizer || lumber || quarry || incubator
                ? null : findTower(clicked.getWorld(), anchor);
        if (!harvester && !generator && !fertilizer && !lumber && !quarry && !incubator && !battery && tower == null) {
            return;
        }
        // The click is cancelled, then the matching tracker observes the anchor, so the machine is
        // registered or refreshed before its settings screen opens.
        event.setCancelled(true);
        if (harvester) {
            harvesterTracker.observe(clicked.getWorld(), anchor);
        } else if (generator) {
            generatorTracker.observe(clicked.getWorld(), anchor);
        } else if (fertilizer) {
            fertilizerTracker.observe(clicked.getWorld(), anchor);
        } else if (lumber) {
            lumberTracker.observe(clicked.getWorld(), anchor);
        } else if (quarry) {
            quarryTracker.observe(clicked.getWorld(), anchor);
        } else if (incubator) {
            incubatorTracker.observe(clicked.getWorld(), anchor);
        } else if (battery) {
            batteryTracker.observe(clicked.getWorld(), anchor);
        } else {
            towerTracker(tower).observe(clicked.getWorld(), anchor);
        }
        Player player = event.getPlayer();
        // Opens the settings screen on the next tick, for the same single kind picked above. The
        // task first checks again that the player is online and the anchor is still an amethyst
        // block.
        getServer().getScheduler().runTask(this, () -> {
            if (!player.isOnline() || target.getType() != Material.AMETHYST_BLOCK) return;
            if (harvester) {
                settingsPresenter.open(player, anchor);
            } else if (generator) {
                generatorPresenter.open(player, anchor);
            } else if (fertilizer) {
                fertilizerPresenter.open(player, anchor);
            } else if (lumber) {
                lumberPresenter.open(player, anchor);
            } else if (quarry) {
                quarryPresenter.open(player, anchor);
            } else if (incubator) {
                incubatorPresenter.open(player, anchor);
            } else if (battery) {
                batteryPresenter.open(player, anchor);
            } else {
                towerPresenter(tower).open(player, anchor);
            }
        });
    }

    /**
     * Runs alongside onAnchorInteract on the same event. It does not cancel the click, so the
     * lever still toggles. The state is read in a scheduled task, so the message reports the lever
     * after the server has handled the click. Unlike onAnchorInteract, it does not skip sneaking
     * players.
     */
    @EventHandler(ignoreCancelled = true)
    public void onLeverInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) return;
        Block clicked = event.getClickedBlock();
        if (clicked == null || clicked.getType() != Material.LEVER
                || !(clicked.getBlockData() instanceof Switch lever)
                || lever.getAttachedFace() != FaceAttachable.AttachedFace.WALL) return;

        // The anchor is the block the wall lever is mounted on, reached through the opposite of
        // the lever's facing.
        Block target = clicked.getRelative(lever.getFacing().getOppositeFace());
        BlockPos anchor = new BlockPos(target.getX(), target.getY(), target.getZ());
        if (disabledMachineAt(target.getWorld(), anchor) != null) {
            return;
        }
        BukkitBlockView view = new BukkitBlockView(target.getWorld());
        // Both patterns are evaluated here. When both match, the pump wins the state lookup and
        // the message label.
        Optional<HorizontalFacing> pumpFacing = PumpStructure.findFacing(view, anchor);
        Optional<HorizontalFacing> blastFurnaceFacing = BlastFurnaceStructure.findFacing(view, anchor);
        if (pumpFacing.isPresent() || blastFurnaceFacing.isPresent()) {
            Player player = event.getPlayer();
            getServer().getScheduler().runTask(this, () -> {
                if (!player.isOnline()) return;
                ControlState state = pumpFacing.isPresent()
                        ? PumpStructure.controlState(new BukkitControlView(target.getWorld()), anchor, pumpFacing.get())
                        : BlastFurnaceStructure.controlState(
                                new BukkitControlView(target.getWorld()), anchor, blastFurnaceFacing.orElseThrow());
                player.sendMessage((pumpFacing.isPresent() ? "Pump" : "Blast furnace")
                        + " lever " + state + ". Use /arw inspect for machine status.");
            });
            return;
        }

        // The same priority cascade as the right-click handler. Each Optional stays empty unless
        // every earlier one was empty, so exactly one facing, or the tower, is used below.
        Optional<HorizontalFacing> harvesterFacing = HarvesterStructure.findFacing(view, anchor);
        Optional<HorizontalFacing> generatorFacing = harvesterFacing.isEmpty()
                ? GeneratorStructure.findFacing(view, anchor) : Optional.empty();
        Optional<HorizontalFacing> fertilizerFacing = harvesterFacing.isEmpty() && generatorFacing.isEmpty()
                ? FertilizerStructure.findFacing(view, anchor) : Optional.empty();
        Optional<HorizontalFacing> lumberFacing = harvesterFacing.isEmpty() && generatorFacing.isEmpty()
                && fertilizerFacing.isEmpty() ? LumberStructure.findFacing(view, anchor) : Optional.empty();
        Optional<HorizontalFacing> quarryFacing = harvesterFacing.isEmpty() && generatorFacing.isEmpty()
                && fertilizerFacing.isEmpty() && lumberFacing.isEmpty()
                ? QuarryStructure.findFacing(view, anchor) : Optional.empty();
        Optional<HorizontalFacing> incubatorFacing = harvesterFacing.isEmpty() && generatorFacing.isEmpty()
                && fertilizerFacing.isEmpty() && lumberFacing.isEmpty() && quarryFacing.isEmpty()
                ? IncubatorStructure.findFacing(view, anchor) : Optional.empty();
        Optional<HorizontalFacing> batteryFacing = harvesterFacing.isEmpty() && generatorFacing.isEmpty()
                && fertilizerFacing.isEmpty() && lumberFacing.isEmpty()
                && quarryFacing.isEmpty() && incubatorFacing.isEmpty()
                        ? BatteryStructure.findFacing(view, anchor) : Optional.empty();
        TowerMachineService tower = harvesterFacing.isEmpty() && generatorFacing.isEmpty()
                && fertilizerFacing.isEmpty() && lumberFacing.isEmpty()
                && quarryFacing.isEmpty() && incubatorFacing.isEmpty()
                && batteryFacing.isEmpty()
                        ? findTower(target.getWorld(), anchor) : null;
        // No machine of any kind matches at the anchor, so the lever is ordinary and nothing is
        // reported.
        if (harvesterFacing.isEmpty() && generatorFacing.isEmpty() && fertilizerFacing.isEmpty()
                && lumberFacing.isEmpty() && quarryFacing.isEmpty() && incubatorFacing.isEmpty()
                && batteryFacing.isEmpty() && tower == null) {
            return;
        }

        Player player = event.getPlayer();
        getServer().getScheduler().runTask(this, () -> {
            if (!player.isOnline()) return;
            // The nested conditions pick the control reading for the one matched kind. The final
            // branch is reached only when a tower was found, which is why tower is non-null there.
            // The tower's facing is looked up again through its service.
            ControlState state = harvesterFacing.isPresent()
                    ? HarvesterStructure.controlState(
                            new BukkitControlView(target.getWorld()), anchor, harvesterFacing.get())
                    : generatorFacing.isPresent()
                            ? GeneratorStructure.controlState(
                                    new BukkitControlView(target.getWorld()), anchor, generatorFacing.orElseThrow())
                            : fertilizerFacing.isPresent()
                                    ? FertilizerStructure.controlState(
                                            new BukkitControlView(target.getWorld()),
                                            anchor, fertilizerFacing.orElseThrow())
                                    : lumberFacing.isPresent()
                                            ? LumberStructure.controlState(
                                                    new BukkitControlView(target.getWorld()),
                                                    anchor, lumberFacing.orElseThrow())
                                            : quarryFacing.isPresent()
                                            ? QuarryStructure.controlState(
                                                    new BukkitControlView(target.getWorld()),
                                                    anchor, quarryFacing.orElseThrow())
                                            : incubatorFacing.isPresent()
                                            ? IncubatorStructure.controlState(
                                                    new BukkitControlView(target.getWorld()),
                                                    anchor, incubatorFacing.orElseThrow())
                                            : batteryFacing.isPresent()
                                            ? BatteryStructure.controlState(
                                                    new BukkitControlView(target.getWorld()), anchor,
                                                    batteryFacing.orElseThrow())
                                            : tower.profile().controlState(
                                                    new BukkitControlView(target.getWorld()), anchor,
                                                    tower.findFacing(target.getWorld(), anchor).orElseThrow());
            // The label follows the same order as the state lookup. A tower uses its profile's
            // title, so tesla and lightning are named separately.
            player.sendMessage((harvesterFacing.isPresent() ? "Harvester"
                    : generatorFacing.isPresent() ? "Generator"
                            : fertilizerFacing.isPresent() ? "Fertilizer"
                            : lumberFacing.isPresent() ? "Lumber"
                            : quarryFacing.isPresent() ? "Quarry"
                                    : incubatorFacing.isPresent() ? "Crystal incubator"
                                            : batteryFacing.isPresent() ? "Battery"
                                            : tower.profile().title)
                    + " lever " + state + ". Use /arw inspect for machine status.");
        });
    }
}
