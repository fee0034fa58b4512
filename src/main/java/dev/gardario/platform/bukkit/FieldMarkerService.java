/*
 * Draws lime glass strips around the work area of each harvester, fertilizer, lumber and pump
 * machine whose whole field is in loaded chunks and has a player within 48 blocks of its center.
 * start() first removes tagged displays from loaded chunks, then runs update() every 20 ticks.
 * Each update builds the set of wanted markers from the four machine services and reconciles it
 * with the visible map, despawning stale outlines and spawning missing ones. Chunk load and unload
 * events keep strips from outliving their chunks. stop() cancels the timer and despawns everything
 * it tracks.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.ForwardWorkPlane;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.fertilizer.FertilizerRules;
import dev.gardario.fertilizer.FertilizerStructure;
import dev.gardario.harvester.HarvesterField;
import dev.gardario.harvester.HarvesterRules;
import dev.gardario.harvester.HarvesterStructure;
import dev.gardario.lumber.LumberStructure;
import dev.gardario.pump.PumpStructure;
import dev.gardario.visual.workarea.WorkAreaOutline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Chest;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Displays translucent edges for a configured machine working area only when a
 * nearby player could plausibly need the spatial context.
 */
final class FieldMarkerService implements Listener {
  /**
   * Thickness in blocks of each strip's square cross-section.
   */
  private static final float STRIP_WIDTH = 0.08F;
  /**
   * Squared so hasNearbyPlayer can compare squared distances without a square root.
   */
  private static final double VIEW_DISTANCE_SQUARED = 48D * 48D;
  /**
   * One second at the server's normal rate of 20 ticks per second.
   */
  private static final int UPDATE_PERIOD_TICKS = 20;

  private final GardaRioPlugin plugin;
  private final HarvesterMachineService machines;
  private final FertilizerMachineService fertilizers;
  private final LumberMachineService lumber;
  private final PumpMachineService pumps;
  private final NamespacedKey markerKey;
  /**
   * Marker is a record, so equality covers world, anchor and both corners; a changed radius or
   * facing yields a new key, and update replaces the old outline.
   */
  private final Map<Marker, List<BlockDisplay>> visible = new HashMap<>();
  /**
   * Markers already warned about, so a repeated spawn failure logs once rather than every second.
   */
  private final Set<Marker> reportedFailures = new HashSet<>();
  private BukkitTask updateTask;

  FieldMarkerService(
      GardaRioPlugin plugin,
      HarvesterMachineService machines,
      FertilizerMachineService fertilizers,
      LumberMachineService lumber,
      PumpMachineService pumps) {
    this.plugin = plugin;
    this.machines = machines;
    this.fertilizers = fertilizers;
    this.lumber = lumber;
    this.pumps = pumps;
    // Every spawned strip carries this key, which is how removeOrphans tells this service's
    // displays from any other BlockDisplay.
    markerKey = new NamespacedKey(plugin, "field_outline");
  }

  void start() {
    // Purging before the timer starts means the only tagged strips left are the ones recorded in
    // visible.
    for (World world : Bukkit.getWorlds())
      for (Chunk chunk : world.getLoadedChunks()) removeOrphans(chunk);
    // The first run waits one period, then repeats at the same interval.
    updateTask = Bukkit.getScheduler().runTaskTimer(plugin, this::update, UPDATE_PERIOD_TICKS,
        UPDATE_PERIOD_TICKS);
  }

  void stop() {
    // Null check lets stop run before start or twice.
    if (updateTask != null) updateTask.cancel();
    updateTask = null;
    for (List<BlockDisplay> strips : visible.values()) remove(strips);
    visible.clear();
    reportedFailures.clear();
  }

  /**
   * Tagged strips found in a newly loaded chunk are not in visible, so they are removed; update
   * respawns outlines when they are still wanted.
   */
  @EventHandler public void onChunkLoad(ChunkLoadEvent event) {removeOrphans(event.getChunk());}

  @EventHandler public void onChunkUnload(ChunkUnloadEvent event) {
    var worldId = event.getWorld().getUID();
    int chunkX = event.getChunk().getX();
    int chunkZ = event.getChunk().getZ();
    // Any outline whose chunk range includes the unloading chunk is despawned and forgotten;
    // update spawns it again once every field chunk is loaded.
    visible.entrySet().removeIf(entry -> {
      Marker marker = entry.getKey();
      if (!marker.worldId().equals(worldId) || !touchesChunk(marker, chunkX, chunkZ)) return false;
      remove(entry.getValue());
      return true;
    });
  }

  /**
   * A machine is skipped when its world is gone, its anchor chunk is unloaded or its structure
   * facing cannot be found.
   */
  private void update() {
    Set<Marker> wanted = new HashSet<>();
    for (HarvesterMachineService.FieldCandidate field : machines.fieldCandidates()) {
      World world = Bukkit.getWorld(field.worldId());
      BlockPos anchor = field.anchor();
      // The arithmetic shift floors toward negative infinity, so x = -1 maps to chunk -1, not 0.
      if (world == null || !world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)) continue;
      Marker marker = harvesterMarker(world, anchor);
      if (marker != null && allFieldChunksLoaded(world, marker) && hasNearbyPlayer(world, marker))
        wanted.add(marker);
    }
    for (FertilizerMachineService.Location fertilizer : fertilizers.locations()) {
      World world = Bukkit.getWorld(fertilizer.worldId());
      BlockPos anchor = fertilizer.anchor();
      if (world == null || !world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)) continue;
      var facing = FertilizerStructure.findFacing(new BukkitBlockView(world), anchor);
      if (facing.isEmpty()) continue;
      // The fertilizer field has the fixed radius FIELD_RADIUS; its corners are the first cell and
      // the cell at cellCount - 1.
      Marker marker = new Marker(fertilizer.worldId(), anchor,
          FertilizerStructure.fieldCell(anchor, facing.get(), 0),
          FertilizerStructure.fieldCell(anchor, facing.get(),
              ForwardWorkPlane.cellCount(FertilizerRules.FIELD_RADIUS) - 1));
      if (allFieldChunksLoaded(world, marker) && hasNearbyPlayer(world, marker))
        wanted.add(marker);
    }
    for (LumberMachineService.Location lumberMachine : lumber.locations()) {
      World world = Bukkit.getWorld(lumberMachine.worldId());
      BlockPos anchor = lumberMachine.anchor();
      if (world == null || !world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)) continue;
      var facing = LumberStructure.findFacing(new BukkitBlockView(world), anchor);
      if (facing.isEmpty()) continue;
      // The radius is read from the world on every update, so a changed radius gives a different
      // Marker and the outline is rebuilt.
      int radius = LumberMachineService.radius(world, anchor, facing.get());
      Marker marker = new Marker(lumberMachine.worldId(), anchor,
          LumberStructure.fieldCell(anchor, facing.get(), radius, 0),
          LumberStructure.fieldCell(anchor, facing.get(), radius,
              ForwardWorkPlane.cellCount(radius) - 1));
      if (allFieldChunksLoaded(world, marker) && hasNearbyPlayer(world, marker))
        wanted.add(marker);
    }
    for (PumpMachineService.Location pumpMachine : pumps.locations()) {
      World world = Bukkit.getWorld(pumpMachine.worldId());
      if (world == null || !world.isChunkLoaded(
          pumpMachine.anchor().x() >> 4, pumpMachine.anchor().z() >> 4)) continue;
      var facing = PumpStructure.findFacing(new BukkitBlockView(world), pumpMachine.anchor());
      if (facing.isEmpty()) continue;
      int radius = PumpMachineService.radius(world, pumpMachine.anchor(), facing.get());
      Marker marker = new Marker(pumpMachine.worldId(), pumpMachine.anchor(),
          PumpStructure.fieldCell(pumpMachine.anchor(), facing.get(), radius, 0),
          PumpStructure.fieldCell(pumpMachine.anchor(), facing.get(), radius,
              ForwardWorkPlane.cellCount(radius) - 1));
      if (allFieldChunksLoaded(world, marker) && hasNearbyPlayer(world, marker))
        wanted.add(marker);
    }

    // An entry survives only if it is still wanted and none of its strips has become invalid;
    // otherwise its strips are removed, and the loop below respawns it if it is still wanted.
    visible.entrySet().removeIf(entry -> {
      if (wanted.contains(entry.getKey()) && entry.getValue().stream()
          .allMatch(org.bukkit.entity.Entity::isValid)) return false;
      remove(entry.getValue());
      return true;
    });
    for (Marker marker : wanted) {
      if (visible.containsKey(marker)) continue;
      World world = Bukkit.getWorld(marker.worldId());
      if (world == null) continue;
      try {
        // Success clears any earlier failure, so a later failure for the same marker warns again.
        visible.put(marker, spawnOutline(world, marker));
        reportedFailures.remove(marker);
      } catch (RuntimeException exception) {
        // add returns true only for the first failure, which limits the warning to once per
        // marker.
        if (reportedFailures.add(marker)) plugin.getLogger().warning(
            "Could not render field outline at " + marker.anchor() + ": " + exception);
      }
    }
    // Forgetting failures for markers that are no longer wanted lets them warn again if they
    // return.
    reportedFailures.retainAll(wanted);
  }

  /**
   * The harvester radius comes from the redstone count in the input chest; returns null when
   * facing is unknown, the input chunk is unloaded or the input block is not a chest.
   */
  private static Marker harvesterMarker(World world, BlockPos anchor) {
    var facing = HarvesterStructure.findFacing(new BukkitBlockView(world), anchor);
    if (facing.isEmpty()) return null;
    BlockPos inputPosition = HarvesterStructure.input(anchor, facing.get());
    if (world.isChunkLoaded(inputPosition.x() >> 4, inputPosition.z() >> 4)
        && world.getBlockAt(inputPosition.x(), inputPosition.y(), inputPosition.z()).getState()
        instanceof Chest input) {
      int redstone = BukkitHarvesterItems.redstoneCount(input.getBlockInventory());
      int radius = HarvesterRules.radius(redstone);
      return new Marker(world.getUID(), anchor,
          HarvesterField.cell(anchor, facing.get(), radius, 0),
          HarvesterField.cell(anchor, facing.get(), radius,
              HarvesterField.cellCount(radius) - 1));
    }
    return null;
  }

  /**
   * If any strip fails to spawn, the strips already spawned are removed before rethrowing, so none
   * are left untracked.
   */
  private List<BlockDisplay> spawnOutline(World world, Marker marker) {
    List<BlockDisplay> strips = new ArrayList<>(4);
    try {
      for (WorkAreaOutline.Segment segment : WorkAreaOutline.rectangle(
          firstCell(marker), lastCell(marker))) strips.add(spawnStrip(world, segment));
      return List.copyOf(strips);
    } catch (RuntimeException exception) {
      remove(strips);
      throw exception;
    }
  }

  /**
   * The translation shifts the unit box by half its size so the spawn location is the strip's
   * center; for a length-5 X segment it spans x - 2.5 to x + 2.5 with 0.08 thickness.
   */
  private BlockDisplay spawnStrip(World world, WorkAreaOutline.Segment segment) {
    boolean alongX = segment.axis() == WorkAreaOutline.Axis.X;
    float length = (float) segment.length();
    Vector3f translation = alongX
        ? new Vector3f(-length / 2F, -STRIP_WIDTH / 2F, -STRIP_WIDTH / 2F)
        : new Vector3f(-STRIP_WIDTH / 2F, -STRIP_WIDTH / 2F, -length / 2F);
    Vector3f scale = alongX ? new Vector3f(length, STRIP_WIDTH, STRIP_WIDTH)
        : new Vector3f(STRIP_WIDTH, STRIP_WIDTH, length);
    return world.spawn(new Location(world, segment.x(), segment.y(), segment.z()),
        BlockDisplay.class, display -> {
      display.setBlock(Material.LIME_STAINED_GLASS.createBlockData());
      display.setTransformation(
          new Transformation(translation, new AxisAngle4f(), scale, new AxisAngle4f()));
      display.setBrightness(new Display.Brightness(15, 15));
      display.setDisplayWidth(length + 1F);
      display.setDisplayHeight(1F);
      display.setViewRange(2F);
      display.setShadowRadius(0F);
      // Not saved with the chunk; removeOrphans still clears any tagged display that appears.
      display.setPersistent(false);
      display.getPersistentDataContainer().set(markerKey, PersistentDataType.BYTE, (byte) 1);
    });
  }

  private void removeOrphans(Chunk chunk) {
    for (Entity entity : chunk.getEntities()) {
      if (entity instanceof BlockDisplay display && display
          .getPersistentDataContainer().has(markerKey, PersistentDataType.BYTE))
        display.remove();
    }
  }

  private static void remove(List<BlockDisplay> strips) {
    for (BlockDisplay strip : strips) if (strip.isValid()) strip.remove();
  }

  /**
   * The upper bound adds 1 because the far edge of the last cell lies on the next block boundary;
   * a max x of 15 gives (15 + 1) >> 4 = 1, so chunk 1 must also be loaded.
   */
  private static boolean allFieldChunksLoaded(World world, Marker marker) {
    BlockPos first = firstCell(marker);
    BlockPos last = lastCell(marker);
    for (int chunkX = Math.min(first.x(), last.x()) >> 4;
        chunkX <= (Math.max(first.x(), last.x()) + 1) >> 4; chunkX++)
      for (int chunkZ = Math.min(first.z(), last.z()) >> 4;
          chunkZ <= (Math.max(first.z(), last.z()) + 1) >> 4; chunkZ++)
        if (!world.isChunkLoaded(chunkX, chunkZ)) return false;
    return true;
  }

  /**
   * Uses the same chunk range as allFieldChunksLoaded, so an unload in any chunk that gated
   * spawning also despawns the outline.
   */
  private static boolean touchesChunk(Marker marker, int chunkX, int chunkZ) {
    BlockPos first = firstCell(marker);
    BlockPos last = lastCell(marker);
    return chunkX >= (Math.min(first.x(), last.x()) >> 4)
        && chunkX <= ((Math.max(first.x(), last.x()) + 1) >> 4)
        && chunkZ >= (Math.min(first.z(), last.z()) >> 4)
        && chunkZ <= ((Math.max(first.z(), last.z()) + 1) >> 4);
  }

  private static boolean hasNearbyPlayer(World world, Marker marker) {
    BlockPos first = firstCell(marker);
    BlockPos last = lastCell(marker);
    // The center is the middle of the rectangle in X and Z at the height of the first cell, with
    // 0.5 added to reach the middle of the block.
    double centerX = (first.x() + last.x()) / 2D + 0.5D;
    double centerY = first.y() + 0.5D;
    double centerZ = (first.z() + last.z()) / 2D + 0.5D;
    for (Player player : world.getPlayers()) {
      Location location = player.getLocation();
      double x = location.getX() - centerX;
      double y = location.getY() - centerY;
      double z = location.getZ() - centerZ;
      if (x * x + y * y + z * z <= VIEW_DISTANCE_SQUARED) return true;
    }
    return false;
  }

  private static BlockPos firstCell(Marker marker) {
    return marker.first();
  }

  private static BlockPos lastCell(Marker marker) {
    return marker.last();
  }

  /**
   * Identifies one outline by world, machine anchor and opposite corner cells of its field.
   */
  private record Marker(
      UUID worldId, BlockPos anchor, BlockPos first, BlockPos last) {}
}
