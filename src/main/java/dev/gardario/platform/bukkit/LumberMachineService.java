/*
 * Runs assembled lumber machines: each active machine, keyed by world and anchor, has an in-memory
 * Runtime plus an owner-and-energy record persisted through LumberRecordStore. DeviceTracker calls
 * activate, suspend and disassemble to create, drop and erase entries, and start schedules
 * workCycle, which rotates through at most eight machines per run. For each machine, workOne
 * checks the lever, ownership, claim protection, the input chest and output barrel, refills from
 * fuel, picks an axe and finds a tree. It then checks axe durability, energy, beehives and barrel
 * space before it changes any block, and only then cuts, replants, damages the axe, stores drops
 * and spends energy. Energy also arrives through acceptEnergy, bounded by receiveCapacity.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.ControlState;
import dev.gardario.core.ForwardWorkPlane;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.core.ToolTier;
import dev.gardario.core.ToolWorkClock;
import dev.gardario.lumber.LumberRules;
import dev.gardario.lumber.LumberStructure;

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
import org.bukkit.block.Barrel;
import org.bukkit.block.Beehive;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.scheduler.BukkitTask;

/** Forestry machine with explicit fuel, axes, drops, and saplings. */
final class LumberMachineService implements DeviceTracker.Definition {
	/**
	 * Caps how many machines one scheduler run works; the rest are reached on later runs through
	 * machineCursor.
	 */
	private static final int MAX_MACHINES_PER_CYCLE = 8;

	/**
	 * Status is kept only in Runtime and is reported by snapshot and inspect; ERROR goes with a
	 * locked runtime.
	 */
	enum Status {
		UNCLAIMED, PAUSED, READY, CUTTING, NO_AXE, NO_POWER, OUTPUT_FULL,
		BEE_RELEASE_BLOCKED, PROTECTION_UNAVAILABLE, INVALID, ERROR
	}

	/**
	 * Read-only view for commands; front is the opposite of the stored rear, and workTicks is the
	 * work period adjusted for the current axe tier.
	 */
	record Snapshot(UUID owner, Status status, ControlState control, int energy,
			HorizontalFacing front, int radius, int rangeDust, ToolTier toolTier, int workTicks,
			BukkitMachineTools.Display toolDisplay) {}

	/**
	 * Map key for active machines; record equality on world UUID and anchor lets a fresh instance
	 * find an existing entry.
	 */
	record Location(UUID worldId, BlockPos anchor) {}

	private final GardaRioPlugin plugin;
	private final LumberRecordStore store;
	private final InventoryTransfer transfer = new BukkitInventoryTransfer();
	/**
	 * Entries are added by activate and removed by suspend, by workCycle when the world or anchor
	 * chunk is gone, and by workOne when the structure no longer has a facing.
	 */
	private final Map<Location, Runtime> active = new HashMap<>();
	private BukkitTask workTask;
	/**
	 * Start index into the per-run copy of active's values; the copy follows HashMap order, so the
	 * rotation only spreads work while the set of machines is stable.
	 */
	private int machineCursor;

	LumberMachineService(GardaRioPlugin plugin) {
		this.plugin = plugin;
		this.store = new LumberRecordStore(plugin);
	}

	void start() {
		// runTaskTimer runs on the server thread, so workCycle and the command methods never run
		// at the same time; the first run and the interval are both POLL_TICKS.
		workTask = Bukkit.getScheduler().runTaskTimer(plugin, this::workCycle, ToolTier.POLL_TICKS, ToolTier.POLL_TICKS);
	}

	void stop() {
		if (workTask != null) workTask.cancel();
		workTask = null;
		// Only in-memory state is dropped; stored records remain for the next activation.
		active.clear();
	}

	@Override
	public String name() {
		return "Lumber";
	}

	@Override
	public String indexKey() {
		return "lumber_anchors";
	}

	@Override
	public Set<BlockPos> candidateAnchors(BlockPos position) {
		return LumberStructure.candidateAnchors(position);
	}

	@Override
	public Optional<HorizontalFacing> findFacing(World world, BlockPos anchor) {
		return LumberStructure.findFacing(new BukkitBlockView(world), anchor);
	}

	@Override
	public List<BlockPos> positions(BlockPos anchor, HorizontalFacing rear) {
		return LumberStructure.positions(anchor, rear);
	}

	@Override
	public void activate(World world, BlockPos anchor, HorizontalFacing rear, UUID builder) {
		// initialOwner may return null, in which case no record is created and the machine stays
		// UNCLAIMED until claimed.
		UUID initialOwner = plugin.settings().ownership.initialOwner(builder);
		Location key = new Location(world.getUID(), anchor);
		Runtime existing = active.get(key);
		if (existing == null) {
			existing = new Runtime(key, rear);
			active.put(key, existing);
			// A record that cannot be read locks the runtime: workOne skips it, claim refuses, and
			// receiveCapacity reports zero.
			try {
				existing.record = store.read(world, anchor).orElse(null);
			} catch (IllegalStateException failure) {
				existing.locked = true;
				existing.status = Status.ERROR;
				plugin.getLogger().warning("Cannot read lumber at " + anchor + ": " + failure);
			}
		}
		// The rear is refreshed on every activation, including for a runtime that already exists.
		existing.rear = rear;
		// A new record starting at zero energy is written only when none was stored and the
		// runtime is not locked.
		if (!existing.locked && existing.record == null && initialOwner != null) {
			existing.record = new LumberRecordStore.Record(initialOwner, 0);
			store.write(world, anchor, existing.record);
		}
		// CUTTING is kept across reactivation, so /arw inspect, which observes the machine first,
		// still reports a machine that is cutting.
		if (!existing.locked && existing.status != Status.CUTTING) {
			existing.status = existing.record == null
					|| !plugin.settings().ownership.operational(existing.record.owner())
					? Status.UNCLAIMED : Status.READY;
		}
	}

	@Override
	public void suspend(World world, BlockPos anchor) {
		active.remove(new Location(world.getUID(), anchor));
	}

	@Override
	public void disassemble(World world, BlockPos anchor) {
		suspend(world, anchor);
		// Shifting right by 4 turns block coordinates into chunk coordinates, flooring negatives:
		// x=35 gives chunk 2, x=-17 gives chunk -2. The stored record is removed only when that
		// chunk is loaded.
		if (world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)) store.remove(world, anchor);
	}

	String claim(World world, BlockPos anchor, UUID claimant) {
		Runtime runtime = active.get(new Location(world.getUID(), anchor));
		if (runtime == null) return "Lumber machine is not assembled.";
		if (runtime.locked) return "The saved lumber record is invalid; check the server log.";
		UUID owner = runtime.record == null ? null : runtime.record.owner();
		if (!plugin.settings().ownership.claimable(owner))
			return "Lumber machine already belongs to " + runtime.record.owner() + ".";
		// A first claim creates a record with zero energy; otherwise withOwner replaces the owner
		// on the existing record.
		runtime.record = runtime.record == null
				? new LumberRecordStore.Record(claimant, 0) : runtime.record.withOwner(claimant);
		store.write(world, anchor, runtime.record);
		// READY is set whatever the lever says; the next work cycle recomputes the real status.
		runtime.status = Status.READY;
		return "Lumber machine claimed. Put an axe and fuel in the chest; saplings replant cut trees.";
	}

	Snapshot snapshot(World world, BlockPos anchor) {
		Runtime runtime = active.get(new Location(world.getUID(), anchor));
		// Null means the machine is not active, which inspect reports as not loaded.
		if (runtime == null) return null;
		ToolTier toolTier = null;
		BukkitMachineTools.Display toolDisplay = new BukkitMachineTools.Display(null);
		BlockPos chestPosition = LumberStructure.input(anchor, runtime.rear);
		// The axe is read only when the chest's chunk is loaded; otherwise toolTier stays null and
		// the display is empty.
		if (world.isChunkLoaded(chestPosition.x() >> 4, chestPosition.z() >> 4)
				&& world.getBlockAt(chestPosition.x(), chestPosition.y(), chestPosition.z()).getState()
				instanceof Chest chest) {
			Inventory inventory = chest.getBlockInventory();
			// Uses the same slot choice as workOne, so the reported axe is the one that would cut
			// next.
			int axeSlot = selectedAxeSlot(inventory, runtime.preferredAxeSlot);
			if (axeSlot >= 0) {
				ItemStack axe = inventory.getItem(axeSlot);
				toolTier = BukkitMachineTools.tier(axe.getType());
				toolDisplay = new BukkitMachineTools.Display(axe);
			}
		}
		int rangeDust = rangeDust(world, anchor, runtime.rear);
		return new Snapshot(runtime.record == null ? null : runtime.record.owner(), runtime.status,
				LumberStructure.controlState(new BukkitControlView(world), anchor, runtime.rear),
				runtime.record == null ? 0 : runtime.record.energy(), runtime.rear.opposite(),
				LumberRules.radius(rangeDust), rangeDust, toolTier,
				BukkitMachineTools.period(toolTier,
						plugin.settings().period(MachineConfiguration.Type.LUMBER, LumberRules.WORK_PERIOD_TICKS)), toolDisplay);
	}

	/** Returns the current redstone-dust field radius from the configured input chest. */
	static int radius(World world, BlockPos anchor, HorizontalFacing rear) {
		return LumberRules.radius(rangeDust(world, anchor, rear));
	}

	/** Counts all redstone dust currently present in the machine's input chest. */
	private static int rangeDust(World world, BlockPos anchor, HorizontalFacing rear) {
		// Returns zero when the chest chunk is unloaded or the block is no longer a chest.
		BlockPos chestPosition = LumberStructure.input(anchor, rear);
		if (world.isChunkLoaded(chestPosition.x() >> 4, chestPosition.z() >> 4)
				&& world.getBlockAt(chestPosition.x(), chestPosition.y(), chestPosition.z()).getState()
				instanceof Chest chest) return BukkitHarvesterItems.redstoneCount(chest.getBlockInventory());
		return 0;
	}

	List<Location> locations() {
		return List.copyOf(active.keySet());
	}

	List<String> inspect(World world, BlockPos anchor) {
		Snapshot snapshot = snapshot(world, anchor);
		if (snapshot == null) return List.of("Lumber machine is not active in a loaded chunk.");
		// The field side is radius*2+1; radius 2 reports a 5x5 field.
		return List.of("Lumber: " + snapshot.status() + " | owner " + snapshot.owner(),
				"Resonance: " + snapshot.energy() + "/4000"
						+ " | lever: " + snapshot.control(),
				"Tree roots: " + (snapshot.radius() * 2 + 1) + "x" + (snapshot.radius() * 2 + 1)
						+ " ahead facing " + snapshot.front().opposite()
						+ "; input chest redstone dust read: " + snapshot.rangeDust()
						+ "; axe and fuel go there; saplings are used for replanting; drops go in barrel.",
				BukkitMachineTools.description(snapshot.toolTier(), snapshot.workTicks())
						+ "; 6 resonance/log + 1/four leaves, vines or hives.");
	}

	int receiveCapacity(World world, BlockPos anchor) {
		Runtime runtime = active.get(new Location(world.getUID(), anchor));
		// Zero capacity covers a missing, locked, unclaimed or non-operational machine,
		// unavailable claim protection, or a broken structure.
		if (runtime == null || runtime.locked || runtime.record == null
				|| !plugin.settings().ownership.operational(runtime.record.owner())
				|| ClaimSafety.unavailable(plugin)
				|| findFacing(world, anchor).isEmpty()) return 0;
		// Room left in the buffer; with a capacity of 4000 and 3500 stored, this returns 500.
		return LumberRules.ENERGY_CAPACITY - runtime.record.energy();
	}

	boolean acceptEnergy(World world, BlockPos anchor, int energy) {
		// All-or-nothing: offering 600 into 500 of room returns false and stores nothing. A
		// positive capacity means the runtime and its record exist below.
		if (energy <= 0 || energy > receiveCapacity(world, anchor)) return false;
		Runtime runtime = active.get(new Location(world.getUID(), anchor));
		runtime.record = new LumberRecordStore.Record(runtime.record.owner(),
				runtime.record.energy() + energy);
		store.write(world, anchor, runtime.record);
		return true;
	}

	private void workCycle() {
		if (active.isEmpty()) return;
		// Loops over a copy because unloaded or invalid machines are removed from active during
		// the loop.
		List<Runtime> machines = new ArrayList<>(active.values());
		int processed = Math.min(MAX_MACHINES_PER_CYCLE, machines.size());
		for (int offset = 0; offset < processed; offset++) {
			// The modulo wraps the rotation: with 10 machines and cursor 6 this visits
			// 6,7,8,9,0,1,2,3, and the next cursor is (6+8)%10 = 4.
			Runtime runtime = machines.get((machineCursor + offset) % machines.size());
			World world = Bukkit.getWorld(runtime.key.worldId());
			if (world == null || !world.isChunkLoaded(runtime.key.anchor().x() >> 4,
					runtime.key.anchor().z() >> 4)) {
				// Dropping the entry means the machine returns only through a later activate.
				active.remove(runtime.key);
				continue;
			}
			try {
				workOne(world, runtime);
			} catch (RuntimeException failure) {
				// Any runtime failure, including a planned sapling going missing, locks the
				// machine; it stays ERROR until its entry is removed and created again.
				runtime.locked = true;
				runtime.status = Status.ERROR;
				plugin.getLogger().severe("Lumber at " + runtime.key.anchor() + " stopped: "
						+ failure);
			}
		}
		// active was non-empty at the start, so machines.size() is never zero here.
		machineCursor = (machineCursor + processed) % machines.size();
	}

	private void workOne(World world, Runtime runtime) {
		if (runtime.locked) return;
		BlockPos anchor = runtime.key.anchor();
		Optional<HorizontalFacing> facing = findFacing(world, anchor);
		if (facing.isEmpty()) {
			runtime.status = Status.INVALID;
			active.remove(runtime.key);
			return;
		}
		// The facing is re-read each cycle so a rotated structure works toward its new front.
		runtime.rear = facing.get();
		if (LumberStructure.controlState(new BukkitControlView(world), anchor, runtime.rear)
				!= ControlState.ON) {
			// Pausing the clock while the lever is not ON keeps work from counting the paused
			// time.
			runtime.clock.pause();
			runtime.status = Status.PAUSED;
			return;
		}
		if (runtime.record == null
				|| !plugin.settings().ownership.operational(runtime.record.owner())) {
			runtime.status = Status.UNCLAIMED;
			return;
		}
		if (ClaimSafety.unavailable(plugin)) {
			runtime.status = Status.PROTECTION_UNAVAILABLE;
			return;
		}
		BlockPos inputPosition = LumberStructure.input(anchor, runtime.rear);
		BlockPos outputPosition = LumberStructure.output(anchor, runtime.rear);
		if (!world.isChunkLoaded(inputPosition.x() >> 4, inputPosition.z() >> 4)
				|| !world.isChunkLoaded(outputPosition.x() >> 4, outputPosition.z() >> 4)
				|| !(world.getBlockAt(inputPosition.x(), inputPosition.y(), inputPosition.z()).getState()
				instanceof Chest inputChest)
				|| !(world.getBlockAt(outputPosition.x(), outputPosition.y(), outputPosition.z())
				.getState() instanceof Barrel outputBarrel)) {
			runtime.status = Status.INVALID;
			return;
		}
		Inventory input = inputChest.getBlockInventory();
		Inventory output = outputBarrel.getInventory();
		// Fuel in the chest is turned into energy before any other check, and the callback
		// persists each new energy value.
		refill(world, runtime, input);
		int axeSlot = selectedAxeSlot(input, runtime.preferredAxeSlot);
		if (axeSlot < 0) {
			runtime.clock.pause();
			runtime.status = Status.NO_AXE;
			return;
		}
		// The slot is remembered so the next cycles keep using the same axe while it stays usable.
		runtime.preferredAxeSlot = axeSlot;
		// Returning here leaves the previous status in place until the clock allows work for this
		// tier and period.
		if (!runtime.clock.ready(Integer.toUnsignedLong(plugin.platform().currentTick()),
				BukkitMachineTools.tier(input.getItem(axeSlot).getType()),
				plugin.settings().period(MachineConfiguration.Type.LUMBER, LumberRules.WORK_PERIOD_TICKS))) return;
		// nextTree moves runtime.cursor past the found tree, so the old value is kept in case the
		// same tree must be revisited.
		int cursor = runtime.cursor;
		LumberTreeScanner.Tree tree = nextTree(world, runtime, input.getItem(axeSlot),
				LumberRules.radius(BukkitHarvesterItems.redstoneCount(input)));
		if (tree == null) {
			runtime.status = Status.READY;
			return;
		}
		// Replanting is limited by saplings: a 2x2 tree with 4 roots and 3 saplings in the chest
		// replants 3.
		int replantable = Math.min(tree.roots().size(), BukkitHarvesterItems.count(input,
				tree.sapling()));
		// Each log costs one use; with 20 logs and 15 uses left, another axe with at least 20 uses
		// must exist.
		if (BukkitMachineTools.remainingUses(input.getItem(axeSlot)) < tree.logs().size()) {
			int plannedAxe = BukkitMachineTools.find(input, BukkitMachineTools.Kind.AXE,
					tree.logs().size());
			if (plannedAxe < 0) {
				runtime.status = Status.NO_AXE;
				return;
			}
			// Switch to a sturdier axe and revisit the same tree next time.
			runtime.preferredAxeSlot = plannedAxe;
			runtime.cursor = cursor;
			runtime.clock.pause();
			runtime.status = Status.READY;
			return;
		}
		if (runtime.record.energy() < plugin.settings().cost(
				MachineConfiguration.Type.LUMBER, tree.energyCost())) {
			runtime.status = Status.NO_POWER;
			return;
		}
		// Beehives are planned before any block changes, so a blocked hive leaves the tree intact.
		BeePlan bees = planBees(tree, input.getItem(axeSlot));
		if (bees == null) {
			runtime.status = Status.BEE_RELEASE_BLOCKED;
			return;
		}
		List<ItemStack> drops = bees.rescued().isEmpty() ? tree.drops()
				: dropsWithRescuedHives(tree, input.getItem(axeSlot), bees.rescued());
		// Barrel space is checked before bees are released or blocks cleared, so a full barrel
		// leaves the tree untouched.
		if (!transfer.canFit(output, drops)) {
			runtime.status = Status.OUTPUT_FULL;
			return;
		}
		if (!releaseBees(tree, input.getItem(axeSlot), bees.rescued())) {
			runtime.status = Status.BEE_RELEASE_BLOCKED;
			return;
		}
		// Water at each root is recorded before clearing, because clearing replaces waterlogged
		// logs with water and changes what the root shows.
		List<Boolean> wasWaterlogged = new ArrayList<>(tree.roots().size());
		for (Block root : tree.roots())
			wasWaterlogged.add(root.getType() == Material.WATER || waterlogged(root));
		// setType with physics off clears blocks without neighbour updates.
		for (Block attachment : tree.attachments()) clearTreeBlock(attachment);
		for (Block leaf : tree.leaves()) clearTreeBlock(leaf);
		for (Block log : tree.logs()) clearTreeBlock(log);
		for (int index = 0; index < replantable; index++) {
			Block root = tree.roots().get(index);
			int sapling = BukkitHarvesterItems.findItem(input, tree.sapling());
			if (sapling < 0) throw new IllegalStateException("Planned sapling missing");
			BukkitHarvesterItems.consumeOne(input, sapling);
			// Physics stays off while planting saplings, as it did while clearing.
			root.setType(tree.sapling(), false);
			if (wasWaterlogged.get(index) && root.getBlockData() instanceof Waterlogged data) {
				data.setWaterlogged(true);
				root.setBlockData(data, false);
			}
		}
		// One damage call per log matches the durability checked before cutting.
		for (int index = 0; index < tree.logs().size(); index++)
			BukkitHarvesterItems.damageTool(input, axeSlot);
		// Leftovers are dropped at the first root, else the first log, else the first leaf.
		for (ItemStack leftover : transfer.insert(output, drops))
			world.dropItemNaturally((tree.roots().isEmpty() ? tree.logs().isEmpty()
					? tree.leaves().getFirst() : tree.logs().getFirst() : tree.roots().getFirst())
					.getLocation(), leftover);
		// Energy is deducted and persisted only after the cut has finished.
		runtime.record = new LumberRecordStore.Record(runtime.record.owner(),
				runtime.record.energy() - plugin.settings().cost(
						MachineConfiguration.Type.LUMBER, tree.energyCost()));
		store.write(world, anchor, runtime.record);
		runtime.status = Status.CUTTING;
	}

	private static void clearTreeBlock(Block block) {
		// A waterlogged block becomes water rather than air, so the water stays.
		block.setType(waterlogged(block) ? Material.WATER : Material.AIR, false);
	}

	private static boolean waterlogged(Block block) {
		return block.getBlockData() instanceof Waterlogged data && data.isWaterlogged();
	}

	private record BeePlan(Map<BlockPos, ItemStack> rescued) {}

	/** Preflights beehives before any irreversible world mutation can occur. */
	private static BeePlan planBees(LumberTreeScanner.Tree tree, ItemStack axe) {
		if (axe.containsEnchantment(Enchantment.SILK_TOUCH)) return new BeePlan(Map.of());
		Map<BlockPos, ItemStack> rescued = new HashMap<>();
		ItemStack silkTouch = axe.clone();
		silkTouch.addUnsafeEnchantment(Enchantment.SILK_TOUCH, 1);
		for (Block attachment : tree.attachments()) {
			if (!(attachment.getState() instanceof Beehive hive) || hive.getEntityCount() == 0)
				continue;
			// Without a facing there is no exit block to check, so the whole cut is blocked.
			if (!(attachment.getBlockData() instanceof Directional direction)) return null;
			Block release = attachment.getRelative(direction.getFacing());
			if (release.getWorld().isChunkLoaded(release.getX() >> 4, release.getZ() >> 4)
					&& release.isPassable()) continue;
			ItemStack item = attachment.getDrops(silkTouch).stream().filter(drop ->
					drop.getType() == attachment.getType()
							&& drop.getItemMeta() instanceof BlockStateMeta stateMeta
							&& stateMeta.getBlockState() instanceof Beehive candidate
							&& candidate.getEntityCount() == hive.getEntityCount())
					.findFirst().orElse(null);
			// No drop matches the hive and its occupant count, so the bees could not be kept and
			// the cut is blocked.
			if (item == null) return null;
			rescued.put(position(attachment), item);
		}
		return new BeePlan(Map.copyOf(rescued));
	}

	/**
	 * Builds the drop list from the real axe, swapping in the rescued hive item for each hive kept
	 * whole.
	 */
	private static List<ItemStack> dropsWithRescuedHives(LumberTreeScanner.Tree tree,
			ItemStack axe, Map<BlockPos, ItemStack> rescued) {
		List<ItemStack> drops = new ArrayList<>();
		for (Block log : tree.logs()) drops.addAll(BukkitHarvesterItems.copyDrops(log.getDrops(axe)));
		for (Block leaf : tree.leaves()) drops.addAll(BukkitHarvesterItems.copyDrops(leaf.getDrops(axe)));
		for (Block attachment : tree.attachments()) {
			ItemStack kept = rescued.get(position(attachment));
			if (kept != null) drops.add(kept.clone());
			else drops.addAll(BukkitHarvesterItems.copyDrops(attachment.getDrops(axe)));
		}
		return drops;
	}

	private static BlockPos position(Block block) {
		return new BlockPos(block.getX(), block.getY(), block.getZ());
	}

	private static boolean releaseBees(LumberTreeScanner.Tree tree, ItemStack axe,
			Map<BlockPos, ItemStack> rescued) {
		// Silk touch skips release because planBees returned no rescued hives for that axe.
		if (axe.containsEnchantment(Enchantment.SILK_TOUCH)) return true;
		// First pass checks every remaining occupied hive's exit before releasing any bees.
		for (Block attachment : tree.attachments()) {
			if (rescued.containsKey(position(attachment)) || !(attachment.getState() instanceof Beehive hive)
					|| hive.getEntityCount() == 0) continue;
			if (!(attachment.getBlockData() instanceof Directional direction)) return false;
			Block release = attachment.getRelative(direction.getFacing());
			if (!release.getWorld().isChunkLoaded(release.getX() >> 4, release.getZ() >> 4)
					|| !release.isPassable()) return false;
		}
		for (Block attachment : tree.attachments()) {
			if (rescued.containsKey(position(attachment)) || !(attachment.getState() instanceof Beehive hive)
					|| hive.getEntityCount() == 0) continue;
			int occupants = hive.getEntityCount();
			// A release counts as done only if every occupant came out and a fresh state of the
			// hive reports it empty.
			if (hive.releaseEntities().size() != occupants
					|| ((Beehive) attachment.getState()).getEntityCount() != 0) return false;
		}
		return true;
	}

	private static int selectedAxeSlot(Inventory inventory, int preferredSlot) {
		// Keeps the preferred slot while it is in storage range and holds an axe with at least one
		// use; otherwise searches the inventory for any axe. A result of -1 means none was found.
		return preferredSlot >= 0 && preferredSlot < inventory.getStorageContents().length
				&& BukkitMachineTools.usable(inventory.getItem(preferredSlot),
				BukkitMachineTools.Kind.AXE, 1)
				? preferredSlot : BukkitMachineTools.find(inventory, BukkitMachineTools.Kind.AXE);
	}

	private void refill(World world, Runtime runtime, Inventory input) {
		BukkitLocalFuel.refill(plugin, world, runtime.key.anchor(), MachineConfiguration.Type.LUMBER,
				input, runtime.record.energy(), LumberRules.ENERGY_CAPACITY,
				() -> LumberStructure.controlState(new BukkitControlView(world), runtime.key.anchor(),
						runtime.rear) == ControlState.ON,
				energy -> {
					runtime.record = new LumberRecordStore.Record(runtime.record.owner(), energy);
					store.write(world, runtime.key.anchor(), runtime.record);
				});
	}

	private LumberTreeScanner.Tree nextTree(World world, Runtime runtime,
			ItemStack axe, int radius) {
		// Probes every cell once, starting at the cursor: with 25 cells and cursor 23, the order
		// is 23, 24, 0, 1… A tree found at cell 1 moves the cursor to 2.
		int area = ForwardWorkPlane.cellCount(radius);
		for (int probe = 0; probe < area; probe++) {
			int cell = (runtime.cursor + probe) % area;
			BlockPos position = LumberStructure.fieldCell(runtime.key.anchor(), runtime.rear, radius, cell);
			// Cells in unloaded chunks are skipped without loading them.
			if (!world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) continue;
			LumberTreeScanner.Tree tree = LumberTreeScanner.scan(
					world.getBlockAt(position.x(), position.y(), position.z()), axe);
			if (tree != null) {
				runtime.cursor = (cell + 1) % area;
				return tree;
			}
		}
		// With no rooted tree anywhere, one foundation cell per call is checked for wood above the
		// field, then for orphaned leaves, and the cursor moves on by one.
		int foundationCell = runtime.cursor;
		runtime.cursor = (runtime.cursor + 1) % area;
		BlockPos foundation = LumberStructure.fieldCell(runtime.key.anchor(), runtime.rear, radius, foundationCell);
		if (!world.isChunkLoaded(foundation.x() >> 4, foundation.z() >> 4)) return null;
		LumberTreeScanner.Tree foundationTree = LumberTreeScanner.woodAboveField(
				world.getBlockAt(foundation.x(), foundation.y(), foundation.z()), axe);
		return foundationTree != null ? foundationTree
				: LumberTreeScanner.orphanedLeaves(world.getBlockAt(foundation.x(),
				foundation.y(), foundation.z()), axe);
	}

	/**
	 * Per-machine in-memory state; only record is persisted.
	 */
	private static final class Runtime {
		private final Location key;
		private final ToolWorkClock clock = new ToolWorkClock();
		private HorizontalFacing rear;
		private LumberRecordStore.Record record;
		private Status status = Status.UNCLAIMED;
		/**
		 * Set on a read or work failure; a locked runtime never works or accepts energy.
		 */
		private boolean locked;
		/**
		 * Next field cell to probe; it wraps within the cell count of the current radius.
		 */
		private int cursor;
		/**
		 * -1 means no axe slot has been chosen yet.
		 */
		private int preferredAxeSlot = -1;

		private Runtime(Location key, HorizontalFacing rear) {
			this.key = key;
			this.rear = rear;
		}
	}
}
