/*
 * Draws gauge readings as two block display entities placed inside glass: a brightly lit fill part
 * and a dimmer empty part. start first deletes tagged displays left in loaded chunks, then runs
 * update every 20 ticks. Each update collects readings from every source and keeps those whose
 * chunks are loaded, whose glass block is still glass and that have a player within 32 blocks. It
 * then reconciles them with the visible map: stale or changed visuals are removed, missing ones
 * are spawned and unchanged ones only move their boundary. Chunk unloads drop the visuals that
 * touch the chunk, and stop cancels the task and removes every display.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.visual.GaugeLayout;
import dev.gardario.visual.GaugeLevels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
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

final class GlassGaugeService implements Listener {
    /**
     * Distances are compared squared, which avoids a square root; a player offset by 20, 20 and 10
     * blocks gives 400 + 400 + 100 = 900, which is at most 1024, so the gauge is shown.
     */
    private static final double VIEW_DISTANCE_SQUARED = 32.0 * 32.0;
    /**
     * Used both as the initial delay and as the repeat period of the update task.
     */
    private static final int UPDATE_PERIOD_TICKS = 20;

    /**
     * Polled once per update, so a source may return a different list each period.
     */
    interface Source {
        List<Reading> readings();
    }

    /**
     * One gauge to draw: value out of capacity, split into steps, laid on a face of renderBlock.
     * World, anchor and metricId together identify the gauge from one update to the next.
     */
    record Reading(
        UUID worldId,
        BlockPos anchor,
        BlockPos glassBlock,
        String metricId,
        HorizontalFacing face,
        int value,
        int capacity,
        int steps,
        double lateralOffset,
        double width,
        Material fillMaterial,
        Material emptyMaterial,
        BlockPos renderBlock
    ) {
        /**
         * Short form that renders in the glass block itself.
         */
        Reading(UUID worldId, BlockPos anchor, BlockPos glassBlock, String metricId,
                HorizontalFacing face, int value, int capacity, int steps,
                double lateralOffset, double width, Material fillMaterial,
                Material emptyMaterial) {
            this(worldId, anchor, glassBlock, metricId, face, value, capacity, steps,
                lateralOffset, width, fillMaterial, emptyMaterial, glassBlock);
        }

        Reading {
            if (worldId == null || anchor == null || glassBlock == null || renderBlock == null
                || metricId == null || metricId.isBlank() || face == null
                || fillMaterial == null || emptyMaterial == null
                || !fillMaterial.isBlock() || !emptyMaterial.isBlock()) {
                throw new IllegalArgumentException("invalid gauge source");
            }
            // Both results are discarded; the calls run only so that a reading whose level or
            // layout cannot be computed fails here at construction rather than later during
            // rendering.
            GaugeLevels.filledSteps(value, capacity, steps);
            GaugeLayout.insideGlass(
                renderBlock, face, lateralOffset, width, 0, steps);
        }
    }

    private final GardaRioPlugin plugin;
    private final List<Source> sources;
    private final NamespacedKey displayKey;
    /**
     * Holds at most one visual per world, anchor and metric key, and owns their display entities.
     */
    private final Map<GaugeKey, Visual> visible = new HashMap<>();
    /**
     * Keys whose rendering failure has already been logged, so each failure is warned about once
     * until the key renders or disappears.
     */
    private final Set<GaugeKey> reportedFailures = new HashSet<>();
    /**
     * Null whenever the service is not running.
     */
    private BukkitTask updateTask;

    GlassGaugeService(GardaRioPlugin plugin, List<Source> sources) {
        this.plugin = plugin;
        // Copied so later changes to the caller's list do not alter which sources are polled.
        this.sources = List.copyOf(sources);
        // Tag written into every display this service spawns, so removeOrphans can tell them apart
        // from other block displays.
        displayKey = new NamespacedKey(plugin, "glass_gauge");
    }

    void start() {
        // Chunks that are already loaded will not fire a load event, so their tagged displays are
        // cleared here before the first update.
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                removeOrphans(chunk);
            }
        }
        updateTask = Bukkit.getScheduler().runTaskTimer(
            plugin, this::update, UPDATE_PERIOD_TICKS, UPDATE_PERIOD_TICKS);
    }

    /**
     * Safe to call twice; clearing reportedFailures lets a restarted service log the same failures
     * again.
     */
    void stop() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
        for (Visual visual : visible.values()) visual.remove();
        visible.clear();
        reportedFailures.clear();
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        removeOrphans(event.getChunk());
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        UUID worldId = event.getWorld().getUID();
        int chunkX = event.getChunk().getX();
        int chunkZ = event.getChunk().getZ();
        // A visual is dropped when its anchor, glass block or render block lies in the unloading
        // chunk; update respawns it once all three chunks are loaded and it is eligible again.
        visible.entrySet().removeIf(entry -> {
            if (!entry.getKey().worldId().equals(worldId)) return false;
            Reading reading = entry.getValue().reading;
            if (inChunk(reading.anchor(), chunkX, chunkZ)
                || inChunk(reading.glassBlock(), chunkX, chunkZ)
                || inChunk(reading.renderBlock(), chunkX, chunkZ)) {
                entry.getValue().remove();
                return true;
            }
            return false;
        });
    }

    private void update() {
        Map<GaugeKey, Reading> current = new HashMap<>();
        for (Source source : sources) {
            for (Reading reading : source.readings()) {
                World world = Bukkit.getWorld(reading.worldId());
                if (world == null || !eligible(world, reading)) continue;
                // When several readings share world, anchor and metric, the first found wins, in
                // source order and then list order.
                current.putIfAbsent(
                    new GaugeKey(reading.worldId(), reading.anchor(), reading.metricId()),
                    reading);
            }
        }

        // Drops visuals whose key vanished, whose entities are no longer valid, or whose geometry
        // or materials changed; a change in value or capacity alone keeps the visual and is
        // handled by setLevel below.
        visible.entrySet().removeIf(entry -> {
            Reading reading = current.get(entry.getKey());
            if (reading != null && entry.getValue().valid()
                && entry.getValue().sameAppearance(reading)) return false;
            entry.getValue().remove();
            return true;
        });

        for (var entry : current.entrySet()) {
            try {
                Reading reading = entry.getValue();
                Visual visual = visible.get(entry.getKey());
                if (visual == null) {
                    // The world was found non-null for this reading earlier in this same call.
                    visual = spawn(Bukkit.getWorld(reading.worldId()), reading);
                    visible.put(entry.getKey(), visual);
                } else {
                    visual.setLevel(GaugeLevels.filledSteps(
                        reading.value(), reading.capacity(), reading.steps()));
                }
                // A success forgets any logged failure, so a later failure of the same key is
                // warned about again.
                reportedFailures.remove(entry.getKey());
            } catch (RuntimeException e) {
                // The key leaves visible, so the next update tries a fresh spawn.
                Visual partial = visible.remove(entry.getKey());
                if (partial != null) partial.remove();
                if (reportedFailures.add(entry.getKey())) {
                    plugin.getLogger().warning("Could not render gauge at "
                        + entry.getKey().anchor() + " (" + entry.getKey().metricId()
                        + "): " + e);
                }
            }
        }
        // Keys that are no longer current are forgotten, so if they return and fail again they are
        // logged again.
        reportedFailures.retainAll(current.keySet());
    }

    private boolean eligible(World world, Reading reading) {
        // The right shift turns block coordinates into chunk coordinates and floors for negatives:
        // x = -1 gives chunk -1, and x = 17 gives chunk 1.
        if (!world.isChunkLoaded(reading.anchor().x() >> 4, reading.anchor().z() >> 4)
            || !world.isChunkLoaded(reading.glassBlock().x() >> 4,
                    reading.glassBlock().z() >> 4)
            || !world.isChunkLoaded(reading.renderBlock().x() >> 4,
                    reading.renderBlock().z() >> 4)) {
            return false;
        }
        // Only plain GLASS qualifies; any other material at that position hides the gauge.
        if (world.getBlockAt(reading.glassBlock().x(), reading.glassBlock().y(),
                reading.glassBlock().z()).getType() != Material.GLASS) return false;
        // Distance is measured from the centre of the render block, not from the anchor.
        double centerX = reading.renderBlock().x() + 0.5;
        double centerY = reading.renderBlock().y() + 0.5;
        double centerZ = reading.renderBlock().z() + 0.5;
        for (Player player : world.getPlayers()) {
            Location location = player.getLocation();
            double dx = location.getX() - centerX;
            double dy = location.getY() - centerY;
            double dz = location.getZ() - centerZ;
            if (dx * dx + dy * dy + dz * dz <= VIEW_DISTANCE_SQUARED) return true;
        }
        return false;
    }

    /**
     * Spawns the fill part first and then the empty part; if either spawn throws, whatever was
     * already spawned is removed before the exception is rethrown, so no untracked display is
     * left.
     */
    private Visual spawn(World world, Reading reading) {
        int filled = GaugeLevels.filledSteps(
            reading.value(), reading.capacity(), reading.steps());
        GaugeLayout.Shape shape = GaugeLayout.insideGlass(
            reading.renderBlock(), reading.face(), reading.lateralOffset(),
            reading.width(), filled, reading.steps());
        List<BlockDisplay> displays = new ArrayList<>(2);
        try {
            displays.add(spawnPart(
                world, reading.renderBlock(), shape.fill(), reading.fillMaterial(), 15));
            displays.add(spawnPart(
                world, reading.renderBlock(), shape.empty(), reading.emptyMaterial(), 6));
            return new Visual(reading, displays.get(0), displays.get(1), filled);
        } catch (RuntimeException e) {
            for (BlockDisplay display : displays) {
                if (display.isValid()) display.remove();
            }
            throw e;
        }
    }

    private BlockDisplay spawnPart(World world, BlockPos base, GaugeLayout.Box box,
                                   Material material, int light) {
        // The consumer configures the entity before it is added to the world, so it never appears
        // without its block, shape or tag.
        return world.spawn(
            new Location(world, base.x() + 0.5, base.y() + 0.5, base.z() + 0.5),
            BlockDisplay.class,
            display -> {
                display.setBlock(material.createBlockData());
                setBox(display, base, box);
                display.setBrightness(new Display.Brightness(light, light));
                display.setDisplayWidth(1.5F);
                display.setDisplayHeight(1.5F);
                display.setViewRange(2.0F);
                display.setShadowRadius(0.0F);
                // Not saved with the chunk; the tag still lets removeOrphans delete any that
                // remain in the world.
                display.setPersistent(false);
                display.getPersistentDataContainer().set(
                    displayKey, PersistentDataType.BYTE, (byte) 1);
            });
    }

    /**
     * The box is given in world coordinates; the scale equals the box size because a block model
     * is a unit cube. For example, with base x 10 and box x 10.1, the translation is 10.1 - 10 -
     * 0.5 = -0.4.
     */
    private static void setBox(BlockDisplay display, BlockPos base,
                               GaugeLayout.Box box) {
        // The display entity sits at the block centre, so the translation is
        // taken relative to that point rather than the block's corner.
        display.setTransformation(new Transformation(
            new Vector3f((float) (box.x() - base.x() - 0.5),
                (float) (box.y() - base.y() - 0.5),
                (float) (box.z() - base.z() - 0.5)),
            new AxisAngle4f(),
            new Vector3f((float) box.sizeX(), (float) box.sizeY(), (float) box.sizeZ()),
            new AxisAngle4f()));
    }

    /**
     * Removes every display in the chunk that carries the tag, whether or not a visual currently
     * tracks it.
     */
    private void removeOrphans(Chunk chunk) {
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof BlockDisplay display
                && display.getPersistentDataContainer().has(
                    displayKey, PersistentDataType.BYTE)) {
                display.remove();
            }
        }
    }

    private static boolean inChunk(BlockPos pos, int chunkX, int chunkZ) {
        return pos.x() >> 4 == chunkX && pos.z() >> 4 == chunkZ;
    }

    /**
     * Value, capacity and appearance are left out of the key, so changing them never creates a
     * second gauge.
     */
    private record GaugeKey(UUID worldId, BlockPos anchor, String metricId) {}

    /**
     * Owns the two display entities for one key, the reading they were built from and the number
     * of filled steps currently shown.
     */
    private static final class Visual {
        private final Reading reading;
        private final BlockDisplay fill;
        private final BlockDisplay empty;
        private int level;

        private Visual(Reading reading, BlockDisplay fill, BlockDisplay empty,
                       int level) {
            this.reading = reading;
            this.fill = fill;
            this.empty = empty;
            this.level = level;
            // A full gauge shows its empty part as air; the entity stays spawned so setLevel can
            // restore its material later.
            if (level == reading.steps()) {
                empty.setBlock(Material.AIR.createBlockData());
            }
        }

        private boolean valid() { return fill.isValid() && empty.isValid(); }

        /**
         * Compares only the fields that decide geometry and materials; the doubles must match
         * exactly.
         */
        private boolean sameAppearance(Reading other) {
            return reading.glassBlock().equals(other.glassBlock())
                && reading.renderBlock().equals(other.renderBlock())
                && reading.face() == other.face()
                && reading.steps() == other.steps()
                && reading.lateralOffset() == other.lateralOffset()
                && reading.width() == other.width()
                && reading.fillMaterial() == other.fillMaterial()
                && reading.emptyMaterial() == other.emptyMaterial();
        }

        /**
         * Recomputes the layout from the stored reading; update only calls this after
         * sameAppearance has matched, so the stored geometry still applies.
         */
        private void setLevel(int filled) {
            if (filled == level) return;
            GaugeLayout.Shape shape = GaugeLayout.insideGlass(
                reading.renderBlock(), reading.face(), reading.lateralOffset(),
                reading.width(), filled, reading.steps());
            setBox(fill, reading.renderBlock(), shape.fill());
            setBox(empty, reading.renderBlock(), shape.empty());
            // Parsed as (level == steps) != (filled == steps), so the block is swapped only when
            // crossing the full mark: with 8 steps, 7 to 8 sets air, 8 to 5 restores the empty
            // material, and 3 to 5 leaves it unchanged.
            if (level == reading.steps() != (filled == reading.steps())) {
                empty.setBlock((filled == reading.steps()
                    ? Material.AIR : reading.emptyMaterial()).createBlockData());
            }
            level = filled;
        }

        /**
         * The validity checks skip entities that are already gone.
         */
        private void remove() {
            if (fill.isValid()) fill.remove();
            if (empty.isValid()) empty.remove();
        }
    }
}
