/*
 * Keeps in-memory state for every assembled tower of one profile, keyed by world and anchor, and
 * saves each tower's owner, energy and charge through the record store. The tracker callbacks
 * activate, suspend and disassemble add and drop runtime entries. A repeating task started by
 * start() then visits at most four towers per five-tick cycle in round-robin order. Each visit
 * rechecks the structure, lever, ownership, claim protection and energy, and refills from attached
 * fuel; lightning towers also advance charge. It then searches for a target at most every 20 ticks
 * and fires. claim, snapshot, inspect, receiveCapacity and acceptEnergy answer commands and energy
 * transfers from the same runtime map.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.ControlState;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.lightning.LightningRules;
import dev.gardario.lightning.LightningStructure;
import dev.gardario.tesla.TeslaRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** Shared service for the magma/Tesla and lightning tower families. */
final class TowerMachineService implements DeviceTracker.Definition {
  /**
   * Both values are in ticks and towers. With 12 active towers, each is visited once every 3
   * cycles, which is 15 ticks.
   */
  private static final int SCHEDULER_PERIOD = 5, MAX_TOWERS_PER_BATCH = 4;
  private final GardaRioPlugin plugin;
  private final TowerRecordStore store;
  private final TowerProfile profile;
  /**
   * Outcome of the latest activate or visit. ERROR is set together with the locked flag, and a
   * locked runtime is no longer updated by visits.
   */
  enum Status {UNCLAIMED, PAUSED, READY, CHARGING, CHARGED, NO_POWER, NO_TARGET, PROTECTION_UNAVAILABLE, INVALID, ERROR}
  /**
   * cooldownReadyTicks rises from 0 to the profile cooldown as the next allowed attack tick
   * approaches.
   */
  record Snapshot(UUID owner, Status status, ControlState control, int energy, HorizontalFacing rear, int chargeTicks, int cooldownReadyTicks) {}
  /**
   * A tower's identity: the world UID plus the anchor block. It is used both as the map key and
   * for store lookups.
   */
  record LocationKey(UUID worldId, BlockPos anchor) {}
  private final TowerTargeting targeting = new TowerTargeting();
  /**
   * Towers currently tracked. An entry is removed on suspend, when its world or chunk is unloaded,
   * or when its structure no longer matches.
   */
  private final Map<LocationKey, Runtime> active = new HashMap<>();
  private BukkitTask workTask;
  private int machineCursor;
  /**
   * Immutable copy of the active values that workCycle walks. It is rebuilt only when rosterDirty
   * is set, so removals during a cycle never disturb the list being iterated.
   */
  private List<Runtime> roster = List.of();
  private boolean rosterDirty = true;
  /**
   * Ensures a failing rod-spark effect is logged only once. rodEffectEvents adds up the counts
   * returned by each flash.
   */
  private boolean rodEffectWarningLogged;
  private long rodEffectEvents;

  TowerMachineService(GardaRioPlugin plugin, TowerProfile profile) {
    this.plugin = plugin;
    this.profile = profile;
    this.store = new TowerRecordStore(plugin, profile);
  }

  TowerProfile profile() {
    return profile;
  }

  /**
   * Maps the profile to the configuration type used for cost and fuel lookups.
   */
  private MachineConfiguration.Type type() {
    return profile == TowerProfile.TESLA
        ? MachineConfiguration.Type.TESLA
        : MachineConfiguration.Type.LIGHTNING;
  }

  double range() {
    return profile == TowerProfile.TESLA ? plugin.settings().teslaRange : plugin.settings().lightningRange;
  }

  double damage() {
    return profile == TowerProfile.TESLA ? plugin.settings().teslaDamage : plugin.settings().lightningDamage;
  }

  /**
   * Reads the per-shot resonance from settings, passing along the profile's built-in cost.
   */
  int cost() {
    return plugin.settings().cost(type(), profile.cost);
  }

  void start() {
    // The first run happens 5 ticks after start and then repeats every 5 ticks.
    workTask = Bukkit.getScheduler().runTaskTimer(plugin, this::workCycle, SCHEDULER_PERIOD, SCHEDULER_PERIOD);
  }

  /**
   * Drops all runtime state but never touches the stored records, so towers resume from their
   * saved energy when activated again.
   */
  void stop() {
    if (workTask != null) {
      workTask.cancel();
    }
    workTask = null;
    active.clear();
    roster = List.of();
    rosterDirty = true;
  }

  @Override public String name() {
    return profile.title;
  }

  @Override public String indexKey() {
    // For example, the Tesla profile yields "tesla_anchors".
    return profile.id + "_anchors";
  }

  @Override public Set<BlockPos> candidateAnchors(BlockPos block) {
    return profile.candidateAnchors(block);
  }

  @Override public Optional<HorizontalFacing> findFacing(World world, BlockPos anchor) {
    return profile.findFacing(new BukkitBlockView(world), anchor);
  }

  @Override public List<BlockPos> positions(BlockPos anchor, HorizontalFacing facing) {
    return profile.positions(anchor, facing);
  }

  @Override public void activate(
      World world, BlockPos anchor, HorizontalFacing facing, UUID placer) {
    // Derived from the placer and used only if no record exists yet.
    UUID ownerDefault = plugin.settings().ownership.initialOwner(placer);
    LocationKey key = new LocationKey(world.getUID(), anchor);
    Runtime runtime = active.get(key);
    // A repeat activation reuses the existing runtime and does not reread the record. A read
    // failure locks the tower as ERROR, and a locked tower then gets neither a default record nor
    // a new status here.
    if (runtime == null) {
      runtime = new Runtime(key, facing);
      active.put(key, runtime);
      rosterDirty = true;
      try {
        runtime.record = store.read(world, anchor).orElse(null);
      } catch (IllegalStateException exception) {
        runtime.locked = true;
        runtime.status = Status.ERROR;
        plugin.getLogger()
            .warning(
                "Cannot read " + profile.title + " at " + anchor + ": " + exception.getMessage());
      }
    }
    runtime.rear = facing;
    runtime.ownBlocks = Set.copyOf(profile.positions(anchor, facing));
    runtime.rodBlocks =
        profile == TowerProfile.LIGHTNING ? LightningStructure.rods(anchor, facing) : List.of();
    // Restarting the charge clock means time spent unloaded or suspended never counts toward
    // lightning charge.
    runtime.lastChargeTick = world.getGameTime();
    runtime.chargingLastVisit = false;
    // A placer-derived owner is saved at once with zero energy, so the tower is owned even before
    // any claim.
    if (!runtime.locked && runtime.record == null && ownerDefault != null) {
      runtime.record = new TowerRecordStore.Record(ownerDefault, 0);
      store.write(world, anchor, runtime.record);
    }
    // The tower is UNCLAIMED when there is no record or the owner is not operational; otherwise it
    // is READY.
    if (!runtime.locked) {
      runtime.status =
          runtime.record == null || !plugin.settings().ownership.operational(runtime.record.owner())
          ? Status.UNCLAIMED
          : Status.READY;
    }
  }

  @Override public void suspend(World world, BlockPos anchor) {
    active.remove(new LocationKey(world.getUID(), anchor));
    rosterDirty = true;
  }

  @Override public void disassemble(World world, BlockPos anchor) {
    suspend(world, anchor);
    // The record is deleted only while the anchor's chunk is loaded. The shift by 4 turns a block
    // coordinate into a chunk coordinate, e.g. x = -1 gives chunk -1 and x = 35 gives chunk 2.
    if (world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)) {
      store.remove(world, anchor);
    }
  }

  /**
   * Returns a message for the player. A missing record is passed to claimable as a null owner. A
   * claimable record keeps its energy and only gets a new owner.
   */
  String claim(World world, BlockPos anchor, UUID player) {
    Runtime runtime = active.get(new LocationKey(world.getUID(), anchor));
    if (runtime == null) {
      return profile.title + " is not assembled.";
    }
    if (runtime.locked) {
      return "The saved " + profile.title + " record is invalid; check the server log.";
    }
    if (!plugin.settings().ownership.claimable(runtime.record == null ? null : runtime.record.owner())) {
      return profile.title + " already belongs to " + runtime.record.owner() + ".";
    }
    runtime.record = runtime.record == null
        ? new TowerRecordStore.Record(player, 0)
        : runtime.record.withOwner(player);
    store.write(world, anchor, runtime.record);
    runtime.status = Status.READY;
    return profile.title + " claimed. Connect an amethyst energy cable and turn its front lever ON.";
  }

  /**
   * Returns null when the tower is not tracked.
   */
  Snapshot snapshot(World world, BlockPos anchor) {
    Runtime runtime = active.get(new LocationKey(world.getUID(), anchor));
    if (runtime == null) {
      return null;
    }
    return new Snapshot(
        runtime.record == null ? null : runtime.record.owner(),
        runtime.status,
        profile.controlState(new BukkitControlView(world), anchor, runtime.rear),
        runtime.record == null ? 0 : runtime.record.energy(),
        runtime.rear,
        runtime.record == null ? 0 : runtime.record.chargeTicks(),
        (int)
            Math.max(
                0,
                Math.min(
                    profile.cooldown,
                    profile.cooldown - Math.max(0, runtime.nextAttackTick - world.getGameTime()))));
  }

  List<LocationKey> locations() {
    return List.copyOf(active.keySet());
  }

  /**
   * Produces status lines for display. The lightning profile adds an extra line with charge
   * progress and splash details.
   */
  List<String> inspect(World world, BlockPos anchor) {
    Snapshot snapshot = snapshot(world, anchor);
    if (snapshot == null) {
      return List.of(profile.title + " is not active in a loaded chunk.");
    }
    var lines = new ArrayList<>(
        List.of(
            profile.title + ": " + snapshot.status() + " | owner " + snapshot.owner(),
            "Resonance: " + snapshot.energy() + "/" + profile.capacity + " | lever: " + snapshot.control(),
            "Nearest hostile within " + (int) range() + " blocks; " + cost() + " resonance per shot."));
    if (profile == TowerProfile.LIGHTNING) {
      lines.add(
          "Charge: "
              + snapshot.chargeTicks()
              + "/200 ticks ("
              + (snapshot.chargeTicks() / 20.0)
              + "/10.0 seconds); damage "
              + damage()
              + "; splash 10.0.");
    }
    return List.copyOf(lines);
  }

  /**
   * Free resonance space, or 0 whenever the tower could not run. The structure is checked live
   * through findFacing. With capacity 1000 and energy 750, this returns 250.
   */
  int receiveCapacity(World world, BlockPos anchor) {
    Runtime runtime = active.get(new LocationKey(world.getUID(), anchor));
    if (runtime == null || runtime.locked || runtime.record == null
        || !plugin.settings().ownership.operational(runtime.record.owner()) || ClaimSafety.unavailable(plugin)
        || findFacing(world, anchor).isEmpty()) {
      return 0;
    }
    return profile.capacity - runtime.record.energy();
  }

  /**
   * All-or-nothing: a partial amount is never taken. A positive capacity implies the runtime and
   * record exist for the lookup that follows.
   */
  boolean acceptEnergy(World world, BlockPos anchor, int amount) {
    if (amount <= 0 || amount > receiveCapacity(world, anchor)) {
      return false;
    }
    Runtime runtime = active.get(new LocationKey(world.getUID(), anchor));
    runtime.record = runtime.record.withEnergy(runtime.record.energy() + amount);
    store.write(world, anchor, runtime.record);
    return true;
  }

  private void workCycle() {
    // With no towers there is nothing to walk, which also keeps the cursor modulo away from a zero
    // size.
    if (active.isEmpty()) {
      return;
    }
    if (rosterDirty) {
      roster = List.copyOf(active.values());
      rosterDirty = false;
    }
    // The local reference keeps walking this snapshot even if a removal during the loop marks the
    // roster dirty.
    var monitored = roster;
    int batch = Math.min(MAX_TOWERS_PER_BATCH, monitored.size());
    for (int i = 0; i < batch; i++) {
      // The modulo wraps the window. With 6 towers and cursor 4, this cycle visits indexes 4, 5, 0
      // and 1.
      Runtime runtime = monitored.get((machineCursor + i) % monitored.size());
      World world = Bukkit.getWorld(runtime.key.worldId());
      // An unloaded world or chunk drops the runtime. It comes back only through activate.
      if (world == null
          || !world.isChunkLoaded(
              runtime.key.anchor().x() >> 4, runtime.key.anchor().z() >> 4)) {
        active.remove(runtime.key);
        rosterDirty = true;
        continue;
      }
      try {
        workOne(world, runtime);
      } catch (RuntimeException exception) {
        runtime.locked = true;
        runtime.status = Status.ERROR;
        plugin.getLogger()
            .severe(profile.title + " at " + runtime.key.anchor() + " stopped: " + exception);
      }
    }
    // Advance by this cycle's batch within the roster snapshot it walked, even after removals.
    machineCursor = (machineCursor + batch) % monitored.size();
  }

  private void workOne(World world, Runtime runtime) {
    if (runtime.locked) {
      return;
    }
    long now = world.getGameTime();
    // Negative gaps are clamped to zero. Elapsed time counts as charge only if the previous visit
    // was charging, so the first visit after a pause or an energy shortage adds no charge.
    long elapsed = Math.max(0, now - runtime.lastChargeTick);
    long chargeElapsed = runtime.chargingLastVisit ? elapsed : 0;
    runtime.chargingLastVisit = false;
    runtime.lastChargeTick = now;
    BlockPos anchor = runtime.key.anchor();
    var currentFacing = findFacing(world, anchor);
    // A broken structure stops tracking. The INVALID status lands on the detached runtime.
    if (currentFacing.isEmpty()) {
      runtime.status = Status.INVALID;
      active.remove(runtime.key);
      rosterDirty = true;
      return;
    }
    // A rotated structure needs fresh owned-block and rod lists, because targeting and sparks use
    // them.
    if (runtime.rear != currentFacing.get()) {
      runtime.rear = currentFacing.get();
      runtime.ownBlocks = Set.copyOf(profile.positions(anchor, runtime.rear));
      runtime.rodBlocks =
          profile == TowerProfile.LIGHTNING
          ? LightningStructure.rods(anchor, runtime.rear)
          : List.of();
    }
    // With the lever off, the ready delay is cleared so it restarts after resuming. Stored charge
    // is kept.
    if (profile.controlState(new BukkitControlView(world), anchor, runtime.rear) != ControlState.ON) {
      runtime.status = Status.PAUSED;
      runtime.readyAtTick = -1;
      return;
    }
    if (runtime.record == null || !plugin.settings().ownership.operational(runtime.record.owner())) {
      runtime.status = Status.UNCLAIMED;
      return;
    }
    if (ClaimSafety.unavailable(plugin)) {
      runtime.status = Status.PROTECTION_UNAVAILABLE;
      runtime.readyAtTick = -1;
      return;
    }
    // Refilling happens before the energy check, so attached fuel can cover this shot.
    refill(world, runtime);
    if (runtime.record.energy() < cost()) {
      runtime.status = Status.NO_POWER;
      runtime.readyAtTick = -1;
      return;
    }
    // Lightning towers are gated by charge. Tesla towers are gated by the cooldown set when they
    // last fired.
    if (profile == TowerProfile.LIGHTNING) {
      // The front lever is already confirmed ON above, so charging is allowed.
      runtime.chargingLastVisit = true;
      if (!charge(world, runtime, chargeElapsed, now)) {
        return;
      }
    } else if (now < runtime.nextAttackTick) {
      runtime.status = Status.READY;
      return;
    }
    // Target searches run at most once every 20 ticks.
    if (world.getGameTime() < runtime.nextSearchTick) {
      return;
    }
    BlockPos muzzlePos = profile.muzzle(anchor, runtime.rear);
    // The shot originates from the centre of the muzzle block.
    var muzzle = new Location(world, muzzlePos.x() + .5, muzzlePos.y() + .5, muzzlePos.z() + .5);
    runtime.nextSearchTick = world.getGameTime() + 20;
    // The tower's own blocks are passed to the targeting so they do not count as obstruction.
    var target = targeting.select(world, muzzle, range(), runtime.ownBlocks);
    if (target == null) {
      // A charged lightning tower with no target stays CHARGED and keeps its charge for the next
      // search.
      runtime.status = profile == TowerProfile.LIGHTNING ? Status.CHARGED : Status.NO_TARGET;
      return;
    }
    var targetEntity = target.entity();
    if (profile == TowerProfile.TESLA) {
      runtime.nextAttackTick = now + profile.cooldown;
    }
    // Energy is deducted, and lightning charge is reset, before any damage is applied. The record
    // is written once for both changes.
    runtime.record = runtime.record.withEnergy(runtime.record.energy() - cost());
    if (profile == TowerProfile.LIGHTNING) {
      runtime.record = runtime.record.withCharge(0);
      runtime.readyAtTick = -1;
    }
    store.write(world, anchor, runtime.record);
    if (profile == TowerProfile.LIGHTNING) {
      var point = targetEntity.getLocation();
      // Collect the nearby targets before the primary hit can kill the original target.
      var afterShocks = targeting.nearest(world, target.eye(), LightningRules.SPLASH_RANGE, LightningRules.MAX_SPLASH_TARGETS + 1);
      world.strikeLightningEffect(point);
      targetEntity.damage(damage());
      int secondaryHits = 0;
      // The loop stops at a null entry or at the splash cap. It skips the primary target, dead
      // entities, and any entity whose line from the primary target's eye is blocked by any block.
      for (TowerTargeting.Candidate afterShock : afterShocks) {
        if (afterShock == null) {
          break;
        }
        if (afterShock.entity().equals(targetEntity)) {
          continue;
        }
        if (secondaryHits >= LightningRules.MAX_SPLASH_TARGETS) {
          break;
        }
        if (!afterShock.entity().isValid() || afterShock.entity().isDead()
            || !clearShot(world, target.eye(), afterShock.eye(), Set.of())) {
          continue;
        }
        afterShock.entity().damage(LightningRules.SPLASH_DAMAGE);
        secondaryHits++;
      }
    } else {
      targetEntity.damage(damage());
      // Fire is applied only if the target survived. Math.max keeps any longer burn it already
      // had.
      if (targetEntity.isValid() && !targetEntity.isDead()) {
        targetEntity.setFireTicks(Math.max(targetEntity.getFireTicks(), TeslaRules.FIRE_TICKS));
      }
      showShot(muzzle, target.eye());
    }
    // A lightning tower starts recharging after each shot.
    runtime.status = profile == TowerProfile.LIGHTNING ? Status.CHARGING : Status.READY;
  }

  /**
   * Returns true only once charge is full and the ready delay has passed. The first full visit
   * sets readyAtTick, flashes every rod, and returns false. Later visits spark one rod every 20
   * ticks until readyAtTick.
   */
  private boolean charge(World world, Runtime runtime, long elapsedTicks, long now) {
    int charge =
        LightningRules.advanceCharge(runtime.record.chargeTicks(), elapsedTicks, true);
    // The record is written only when the charge value actually changed.
    if (charge != runtime.record.chargeTicks()) {
      runtime.record = runtime.record.withCharge(charge);
      store.write(world, runtime.key.anchor(), runtime.record);
    }
    if (charge < LightningRules.CHARGE_TICKS) {
      runtime.status = Status.CHARGING;
      return false;
    }
    runtime.status = Status.CHARGED;
    if (runtime.readyAtTick < 0) {
      runtime.readyAtTick = now + LightningRules.READY_DELAY_TICKS;
      runtime.nextReadySparkTick = now + 20;
      // Fresh targeting immediately on becoming ready, rather than waiting out a pre-charging search gate.
      runtime.nextSearchTick = 0;
      flashRods(world, Set.copyOf(runtime.rodBlocks));
      return false;
    }
    if (now >= runtime.nextReadySparkTick) {
      runtime.nextReadySparkTick = now + 20;
      // With 3 rods, the cursor cycles 0, 1, 2, 0.
      BlockPos spark = runtime.rodBlocks.get(runtime.sparkCursor);
      runtime.sparkCursor = (runtime.sparkCursor + 1) % runtime.rodBlocks.size();
      flashRods(world, Set.of(spark));
    }
    return now >= runtime.readyAtTick;
  }

  /**
   * Spark failures are caught so a failing effect never stops the tower's work.
   */
  private void flashRods(World world, Set<BlockPos> rods) {
    try {
      rodEffectEvents += TowerRodEffects.flash(world, rods);
    } catch (RuntimeException exception) {
      if (!rodEffectWarningLogged) {
        rodEffectWarningLogged = true;
        plugin.getLogger()
            .warning("Lightning rod sparks unavailable: " + exception.getMessage());
      }
    }
  }

  /** A conservative continuous segment-voxel walk; unloaded chunks correctly fail closed. */
  static boolean clearShot(World world, Location from, Location to, Set<BlockPos> allowed) {
    // Points in another world are never treated as clear.
    if (from.getWorld() != world || to.getWorld() != world) {
      return false;
    }
    // Do not start a block trace in an unloaded chunk. A failed pre-check must mean
    // that the tower does not know the shot is clear, so unloaded terrain blocks the action.
    int minChunkX =
        (int) Math.floor(Math.min(from.getX(), to.getX()) - 0.02) >> 4;
    // A 0.02 margin widens the bounds. For x from 15.99 to 20, floor(15.97) >> 4 = 0 and
    // floor(20.02) >> 4 = 1, so chunks 0 and 1 must both be loaded.
    int maxChunkX =
        (int) Math.floor(Math.max(from.getX(), to.getX()) + 0.02) >> 4;
    int minChunkZ =
        (int) Math.floor(Math.min(from.getZ(), to.getZ()) - 0.02) >> 4;
    int maxChunkZ =
        (int) Math.floor(Math.max(from.getZ(), to.getZ()) + 0.02) >> 4;
    for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
      for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
          return false;
        }
      }
    }
    Vector delta = to.toVector().subtract(from.toVector());
    double remaining = delta.length();
    // Coincident endpoints count as blocked.
    if (remaining <= 0) {
      return false;
    }
    Vector direction = delta.clone().multiply(1 / remaining);
    Location ray = from.clone();
    // A bounded number of exits prevents an epsilon impact loop at a face, edge or corner.
    for (int block = 0; block < 32; block++) {
      // Each pass traces from the current point toward the end. No hit means clear; hitting a
      // block outside the allowed set means blocked.
      double distance = to.distance(ray);
      if (distance <= 0.02) {
        return true;
      }
      RayTraceResult hit =
          world.rayTraceBlocks(
              ray, direction, distance, FluidCollisionMode.NEVER, true);
      if (hit == null || hit.getHitBlock() == null) {
        return true;
      }
      Block hitBlock = hit.getHitBlock();
      var blockPos = new BlockPos(hitBlock.getX(), hitBlock.getY(), hitBlock.getZ());
      if (!allowed.contains(blockPos)) {
        return false;
      }
      // Continue from the actual boundary crossed. A fixed step could re-read the same block near a
      // large voxel.
      var point = hit.getHitPosition();
      // Finds the distance along the ray to the face where it leaves the hit block. Moving +x from
      // x = 5.3 in block 5 gives (6 - 5.3) / 1 = 0.7, and the next pass starts 0.02 beyond that
      // face.
      double boundary = Double.POSITIVE_INFINITY;
      double[] pointCoords = {point.getX(), point.getY(), point.getZ()};
      double[] directionCoords = {direction.getX(), direction.getY(), direction.getZ()};
      int[] blockCoords = {hitBlock.getX(), hitBlock.getY(), hitBlock.getZ()};
      for (int axis = 0; axis < 3; axis++) {
        if (directionCoords[axis] > 1.0E-6) {
          boundary = Math.min(boundary, (blockCoords[axis] + 1 - pointCoords[axis]) / directionCoords[axis]);
        } else if (directionCoords[axis] < -1.0E-6) {
          boundary = Math.min(boundary, (blockCoords[axis] - pointCoords[axis]) / directionCoords[axis]);
        }
      }
      // A direction with every component near zero has no exit face.
      if (!Double.isFinite(boundary)) {
        return false;
      }
      double exitDistance = Math.max(0, boundary) + 0.02;
      ray = point.toLocation(world).add(direction.clone().multiply(exitDistance));
    }
    // Still obstructed after 32 exits, so the shot counts as blocked.
    return false;
  }

  /**
   * Particles are sent per player rather than to the whole world.
   */
  private static void showShot(Location from, Location to) {
    var world = from.getWorld();
    if (world == null) {
      return;
    }
    // Only players within 48 blocks of the muzzle see the beam.
    var viewers =
        world.getPlayers().stream()
            .filter(player -> player.getLocation().distanceSquared(from) <= 48 * 48)
            .toList();
    if (viewers.isEmpty()) {
      return;
    }
    // One dust particle every 0.45 blocks along the beam.
    var delta = to.toVector().subtract(from.toVector());
    // A 9-block beam gives 20 segments, so 21 points including both ends.
    int segments = Math.max(1, (int) Math.ceil(delta.length() / .45));
    var color = new Particle.DustOptions(Color.fromRGB(175, 95, 255), 1.25F);
    for (int index = 0; index <= segments; index++) {
      var point = from.clone().add(delta.clone().multiply(index / (double) segments));
      for (var player : viewers) {
        player.spawnParticle(Particle.DUST, point, 1, 0, 0, 0, 0, color);
      }
    }
  }

  /**
   * Hands the current energy and capacity to the local fuel logic. The supplier lets it recheck
   * the lever, and the callback saves each new energy value.
   */
  private void refill(World world, Runtime runtime) {
    BlockPos anchor = runtime.key.anchor();
    BukkitLocalFuel.refill(
        plugin,
        world,
        anchor,
        type(),
        BukkitLocalFuel.attached(world, anchor),
        runtime.record.energy(),
        profile.capacity,
        () ->
            profile.controlState(new BukkitControlView(world), anchor, runtime.rear) == ControlState.ON,
        energy -> {
          runtime.record = runtime.record.withEnergy(energy);
          store.write(world, anchor, runtime.record);
        });
  }

  /**
   * Per-tower transient state. Only record is persisted; every other field is rebuilt on
   * activation.
   */
  private static final class Runtime {
    private final LocationKey key;
    private HorizontalFacing rear;
    private TowerRecordStore.Record record;
    private Status status = Status.UNCLAIMED;
    private boolean locked;
    /**
     * Tick fields use world game time. readyAtTick is -1 while no ready delay is pending.
     */
    private long nextAttackTick, nextSearchTick, lastChargeTick, readyAtTick = -1, nextReadySparkTick;
    /**
     * True when the previous visit reached the charging step; workOne uses it to decide whether
     * the elapsed time counts as charge.
     */
    private boolean chargingLastVisit;
    private int sparkCursor;
    private List<BlockPos> rodBlocks = List.of();
    private Set<BlockPos> ownBlocks = Set.of();

    private Runtime(LocationKey key, HorizontalFacing rear) {
      this.key = key;
      this.rear = rear;
    }
  }
}
