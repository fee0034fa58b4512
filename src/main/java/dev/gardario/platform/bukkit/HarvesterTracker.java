/*
 * Keeps the harvester machine service in step with the blocks in the world, tracked per anchor
 * position and world. Block, piston, explosion and lever-physics events queue candidate anchors
 * near the changed block into a pending set, and a single next-tick task drains that set through
 * recheck. For each anchor, recheck decides whether to disassemble, activate or suspend the
 * machine. The known, persisted and active collections are shared by all handlers: persisted
 * mirrors the per-chunk anchor index kept by ChunkAnchorStore, and active maps running machines to
 * their facing. start restores anchors from already loaded chunks, and stop cancels the pending
 * task and clears all state.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.harvester.HarvesterCandidates;
import dev.gardario.harvester.HarvesterStructure;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.scheduler.BukkitTask;

final class HarvesterTracker implements Listener {
    private final GardaRioPlugin plugin;
    private final boolean enabled;
    private final boolean buildable;
    private final ChunkAnchorStore anchorStore;
    private final HarvesterMachineService machines;
    /**
     * Anchors that last showed an amethyst block or came from a chunk index; dropping one from
     * here makes recheck call disassemble.
     */
    private final Set<Anchor> known = new HashSet<>();
    /**
     * Anchors written to the chunk index; saveChunkIndex rebuilds a chunk's whole stored list from
     * this set.
     */
    private final Set<Anchor> persisted = new HashSet<>();
    /**
     * Running machines with the facing found at activation; chunk unload uses the facing to tell
     * which chunks hold their parts.
     */
    private final Map<Anchor, HorizontalFacing> active = new HashMap<>();
    private final Set<Anchor> pending = new HashSet<>();
    /**
     * Player behind a block placement near an anchor, handed to activate at the next flush; a
     * later placement before the flush overwrites the earlier one.
     */
    private final Map<Anchor, UUID> pendingOwners = new HashMap<>();
    /**
     * Non-null exactly while a flush is queued, so many schedule calls in one tick share one task.
     */
    private BukkitTask recheckTask;

    HarvesterTracker(GardaRioPlugin plugin, HarvesterMachineService machines) {
        this(plugin, machines, true);
    }

    HarvesterTracker(GardaRioPlugin plugin, HarvesterMachineService machines, boolean enabled) {
        this(plugin, machines, enabled, true);
    }

    HarvesterTracker(GardaRioPlugin plugin, HarvesterMachineService machines, boolean enabled, boolean buildable) {
        this.plugin = plugin;
        this.anchorStore = new ChunkAnchorStore(plugin, "harvester_anchors", "harvester");
        this.machines = machines;
        this.enabled = enabled;
        this.buildable = buildable;
    }

    /**
     * Returns false whenever the tracker is disabled, and true when building is allowed or the
     * anchor is already in persisted.
     */
    boolean mayAssemble(World world, BlockPos anchor) {
        if (!enabled) {
            return false;
        }
        if (buildable || persisted.contains(new Anchor(
            world.getUID(),
            anchor
        ))) {
            return true;
        }
        // When new machines can't be built, only anchors already recorded in the chunk index may assemble.
        return world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)
            && anchorStore.read(world.getChunkAt(anchor.x() >> 4, anchor.z() >> 4)).contains(anchor);
    }

    /**
     * Each restored anchor is queued, so the first flush on the next tick rechecks every indexed
     * anchor in loaded chunks.
     */
    void start() {
        if (!enabled) {
            return;
        }
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                restoreFromChunk(chunk);
            }
        }
    }

    void observe(World world, BlockPos anchor) {
        if (!enabled) {
            return;
        }
        // Runs at once instead of waiting for the batched flush, and records no owner.
        recheck(new Anchor(world.getUID(), anchor), null);
    }

    /**
     * Runs even when disabled; queued rechecks are dropped with the task, and machines are not
     * told to suspend.
     */
    void stop() {
        if (recheckTask != null) {
            recheckTask.cancel();
        }
        recheckTask = null;
        pending.clear();
        pendingOwners.clear();
        active.clear();
        known.clear();
        persisted.clear();
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Only placements pass a player, so only they set a pending owner.
        scheduleAround(event.getBlockPlaced(), event.getPlayer().getUniqueId());
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        scheduleAround(event.getBlock());
    }

    @EventHandler(ignoreCancelled = true)
    public void onPhysics(BlockPhysicsEvent event) {
        // Physics updates are followed only for lever blocks; all other physics events are
        // ignored.
        if (event.getBlock().getType() == Material.LEVER) {
            scheduleAround(event.getBlock());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        for (Block block : event.blockList()) {
            scheduleAround(block);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        for (Block block : event.blockList()) {
            scheduleAround(block);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // A pushed block both leaves its old position and arrives one step in the push direction,
        // so anchors around both are queued.
        for (Block block : event.getBlocks()) {
            scheduleAround(block);
            scheduleAround(block.getRelative(event.getDirection()));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        for (Block block : event.getBlocks()) {
            scheduleAround(block);
            // The destination is taken one step opposite to the event's direction, and anchors
            // around it are queued together with those around the old position.
            scheduleAround(block.getRelative(event.getDirection().getOppositeFace()));
        }
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        UUID worldId = event.getWorld().getUID();
        int chunkX = event.getChunk().getX();
        int chunkZ = event.getChunk().getZ();
        // Active machines with any part, at their recorded facing, in the unloading chunk are
        // suspended and removed here; the queued recheck then suspends again if the anchor's chunk
        // is unloaded, or reactivates if the structure still matches.
        active.entrySet().removeIf(entry -> {
            Anchor anchor = entry.getKey();
            if (!anchor.worldId().equals(worldId) || !containsPart(anchor.position(), entry.getValue(), chunkX, chunkZ)) {
                return false;
            }
            plugin.getLogger().info("Harvester suspended at " + anchor.position() + " (chunk unload)");
            machines.suspend(event.getWorld(), anchor.position());
            schedule(anchor);
            return true;
        });
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Anchors stored in this chunk's index are restored first. Every known anchor whose
        // structure could reach this chunk at any facing is then queued, because inactive anchors
        // keep no facing.
        restoreFromChunk(event.getChunk());
        UUID worldId = event.getWorld().getUID();
        int chunkX = event.getChunk().getX();
        int chunkZ = event.getChunk().getZ();
        for (Anchor anchor : known) {
            if (anchor.worldId().equals(worldId) && containsPossiblePart(anchor.position(), chunkX, chunkZ)) {
                schedule(anchor);
            }
        }
    }

    /**
     * True when any block of the structure placed at this anchor and facing falls in the given
     * chunk.
     */
    private static boolean containsPart(BlockPos anchor, HorizontalFacing facing, int chunkX, int chunkZ) {
        return HarvesterStructure.positions(anchor, facing).stream()
            .anyMatch(position -> inChunk(position, chunkX, chunkZ));
    }

    private static boolean containsPossiblePart(BlockPos anchor, int chunkX, int chunkZ) {
        for (HorizontalFacing facing : HorizontalFacing.values()) {
            if (containsPart(anchor, facing, chunkX, chunkZ)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The shift by 4 is floor division by 16 for negatives too: x = -1 gives chunk -1, and x = 17
     * gives chunk 1.
     */
    private static boolean inChunk(BlockPos position, int chunkX, int chunkZ) {
        return position.x() >> 4 == chunkX && position.z() >> 4 == chunkZ;
    }

    private void scheduleAround(Block block) {
        scheduleAround(block, null);
    }

    private void scheduleAround(Block block, UUID player) {
        if (!enabled) {
            return;
        }
        BlockPos position = new BlockPos(block.getX(), block.getY(), block.getZ());
        UUID worldId = block.getWorld().getUID();
        // Every candidate anchor near the changed block is queued, since the block may belong to a
        // structure anchored at any of them.
        for (BlockPos anchor : HarvesterCandidates.near(position)) {
            Anchor tracked = new Anchor(worldId, anchor);
            schedule(tracked);
            if (player != null) {
                pendingOwners.put(tracked, player);
            }
        }
    }

    // Rechecks are batched into a single task on the next tick.
    private void schedule(Anchor anchor) {
        pending.add(anchor);
        if (recheckTask == null) {
            // The task runs on the main thread on the next tick.
            recheckTask = Bukkit.getScheduler().runTask(plugin, this::flush);
        }
    }

    private void flush() {
        // The task field is cleared and both queues are copied and emptied before rechecking. A
        // schedule call made during a recheck then goes into the fresh set and starts a new task
        // instead of changing the set being iterated.
        recheckTask = null;
        Set<Anchor> anchors = Set.copyOf(pending);
        pending.clear();
        Map<Anchor, UUID> owners = Map.copyOf(pendingOwners);
        pendingOwners.clear();
        for (Anchor anchor : anchors) {
            recheck(anchor, owners.get(anchor));
        }
    }

    /**
     * Has four outcomes. If the world is missing or the anchor chunk is unloaded, the machine is
     * suspended but stays in known and persisted, so a later load resumes it. If no amethyst block
     * is at the anchor, the tracker forgets the anchor and disassembles its machine. If the
     * structure matches, the machine is activated. If it doesn't match, an active machine is
     * suspended.
     */
    private void recheck(Anchor anchor, UUID player) {
        World world = Bukkit.getWorld(anchor.worldId());
        BlockPos position = anchor.position();
        if (world == null || !world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
            active.remove(anchor);
            if (world != null) {
                machines.suspend(world, position);
            }
            return;
        }
        if (world.getBlockAt(position.x(), position.y(), position.z()).getType() != Material.AMETHYST_BLOCK) {
            boolean tracked = known.remove(anchor);
            boolean indexed = persisted.remove(anchor);
            if (indexed) {
                saveChunkIndex(world, position);
            }
            boolean wasActive = active.remove(anchor) != null;
            // Disassemble is called only for anchors this tracker held in some set, so a stray
            // recheck of an empty spot does nothing.
            if (tracked || indexed || wasActive) {
                machines.disassemble(world, position);
            }
            if (wasActive) {
                plugin.getLogger().info("Harvester disassembled at " + position);
            }
            return;
        }
        known.add(anchor);
        Optional<HorizontalFacing> facing = HarvesterStructure.findFacing(new BukkitBlockView(world), position);
        if (facing.isPresent()) {
            if (!mayAssemble(world, position)) {
                return;
            }
            // add returns true only for a new entry, so the index is rewritten once per newly
            // built machine.
            if (persisted.add(anchor)) {
                saveChunkIndex(world, position);
            }
            HorizontalFacing previous = active.put(anchor, facing.get());
            // Activate is called on every matching recheck, even when nothing changed; the log
            // line only appears when the facing is new or different, and previous is null for a
            // first activation.
            machines.activate(world, position, facing.get(), player);
            if (previous != facing.get()) {
                plugin.getLogger().info("Harvester assembled at " + position + " facing " + facing.get());
            }
        } else if (active.remove(anchor) != null) {
            machines.suspend(world, position);
            plugin.getLogger().info("Harvester suspended at " + position + " (structure changed)");
        }
    }

    private void restoreFromChunk(Chunk chunk) {
        if (!enabled) {
            return;
        }
        UUID worldId = chunk.getWorld().getUID();
        // Each stored position becomes known and persisted, and is queued for a recheck.
        for (BlockPos position : anchorStore.read(chunk)) {
            Anchor anchor = new Anchor(worldId, position);
            known.add(anchor);
            persisted.add(anchor);
            schedule(anchor);
        }
    }

    private void saveChunkIndex(World world, BlockPos anchor) {
        int chunkX = anchor.x() >> 4;
        int chunkZ = anchor.z() >> 4;
        // When the chunk is unloaded, nothing is written, and the stored list keeps its earlier
        // entries.
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            return;
        }
        Set<BlockPos> positions = new HashSet<>();
        // The chunk's list is rebuilt from persisted, so an anchor removed from persisted
        // disappears from the stored list on the next write.
        for (Anchor tracked : persisted) {
            if (tracked.worldId().equals(world.getUID()) && inChunk(tracked.position(), chunkX, chunkZ)) {
                positions.add(tracked.position());
            }
        }
        anchorStore.write(world.getChunkAt(chunkX, chunkZ), positions);
    }

    /**
     * Record equality covers both fields, so the same position in two worlds gives two separate
     * keys.
     */
    private record Anchor(UUID worldId, BlockPos position) {
    }
}
