/*
 * Watches block, explosion, piston, lever-physics and chunk events for changes near possible
 * device anchors, and collects the affected anchors into one batch that runs on the next tick.
 * Each anchor in the batch is checked against a Definition that knows the shape of one multiblock.
 * An anchor is an amethyst block, and recheck decides whether its structure is assembled,
 * suspended or gone, then calls activate, suspend or disassemble to match. Anchors of verified
 * structures are written to a per-chunk index, so start and chunk loads can restore them and check
 * them again. The known, persisted and active collections are shared by every handler and by
 * recheck.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;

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

/**
 * Tracks candidate device anchors, verifies their complete structures, and
 * drives multiblock assembly plus chunk unload/reload suspension.
 */
final class DeviceTracker implements Listener {
    /**
     * Shape and behaviour of one multiblock kind. candidateAnchors maps a changed block to the
     * anchors whose structure could contain it. findFacing reports the facing of a complete
     * structure, or empty. positions lists the structure's blocks for a facing, and the chunk
     * handlers use it for overlap tests. indexKey also picks the fuel-credit id freed on
     * disassembly.
     */
    interface Definition {
        String name();
        String indexKey();
        Set<BlockPos> candidateAnchors(BlockPos changed);
        Optional<HorizontalFacing> findFacing(World world, BlockPos anchor);
        List<BlockPos> positions(BlockPos anchor, HorizontalFacing facing);
        void activate(World world, BlockPos anchor, HorizontalFacing facing, UUID owner);
        void suspend(World world, BlockPos anchor);
        void disassemble(World world, BlockPos anchor);
    }

    /**
     * Anchor key qualified by world UUID, so equal coordinates in two worlds stay distinct entries
     * in every set and map below.
     */
    private record Anchor(UUID worldId, BlockPos position) {}

    private final GardaRioPlugin plugin;
    private final Definition definition;
    private final ChunkAnchorStore index;
    /**
     * Anchors restored from a chunk index or seen on a verified structure; kept while suspended
     * and dropped only when the amethyst block is gone.
     */
    private final Set<Anchor> known = new HashSet<>();
    /**
     * Anchors currently written to their chunk's persistent index; saveChunkIndex rebuilds a
     * chunk's entry from this set.
     */
    private final Set<Anchor> persisted = new HashSet<>();
    /**
     * Assembled anchors with the facing they were activated with; onChunkUnload needs that facing
     * to work out which chunks the structure spans.
     */
    private final Map<Anchor, HorizontalFacing> active = new HashMap<>();
    /**
     * Anchors waiting for the next flush, with the placing player's UUID kept in pendingOwners; a
     * later placement touching the same anchor before the flush overwrites that owner.
     */
    private final Set<Anchor> pending = new HashSet<>();
    private final Map<Anchor, UUID> pendingOwners = new HashMap<>();
    /**
     * Non-null only while a flush is scheduled, so many events in one tick collapse into one
     * batch.
     */
    private BukkitTask recheckTask;
    private final boolean enabled;
    private final boolean buildable;

    /**
     * Defaults to an enabled, buildable tracker.
     */
    DeviceTracker(GardaRioPlugin plugin, Definition definition) {
        this(plugin, definition, true);
    }

    DeviceTracker(GardaRioPlugin plugin, Definition definition, boolean enabled) {
        this(plugin, definition, enabled, true);
    }

    DeviceTracker(GardaRioPlugin plugin, Definition definition,
                  boolean enabled, boolean buildable) {
        this.plugin = plugin;
        this.definition = definition;
        this.index = new ChunkAnchorStore(plugin, definition.indexKey(), definition.name());
        this.enabled = enabled;
        this.buildable = buildable;
    }

    /**
     * A machine may be assembled only if its module is enabled and building is
     * allowed. When building is not allowed, an anchor that is already
     * persisted or listed in its chunk index is still accepted; only anchors
     * unknown so far are refused.
     */
    boolean mayAssemble(World world, BlockPos anchor) {
        if (!enabled) return false;
        if (buildable) return true;
        if (persisted.contains(new Anchor(world.getUID(), anchor))) return true;
        // Block to chunk coordinates by arithmetic shift, which floors: x = 17 gives chunk 1 and x
        // = -1 gives chunk -1. The index is read only for a loaded chunk, so an anchor in an
        // unloaded chunk that is not in persisted is refused.
        return world.isChunkLoaded(anchor.x() >> 4, anchor.z() >> 4)
                && index.read(world.getChunkAt(anchor.x() >> 4, anchor.z() >> 4))
                .contains(anchor);
    }

    void start() {
        if (!enabled) return;
        // Chunks that are already loaded never fire ChunkLoadEvent for this
        // listener, so restore their persisted anchors once at startup.
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) restoreFromChunk(chunk);
        }
    }

    /**
     * Cancels a scheduled flush and forgets all state in memory; chunk indexes already written are
     * not touched.
     */
    void stop() {
        if (recheckTask != null) recheckTask.cancel();
        recheckTask = null;
        known.clear();
        persisted.clear();
        active.clear();
        pending.clear();
        pendingOwners.clear();
    }

    /**
     * Rechecks one anchor at once rather than on the next tick, and with no owner.
     */
    void observe(World world, BlockPos anchor) {
        if (!enabled) return;
        recheck(new Anchor(world.getUID(), anchor), null);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Only placements carry an owner, which reaches activate through pendingOwners.
        scheduleAround(event.getBlockPlaced(), event.getPlayer().getUniqueId());
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        scheduleAround(event.getBlock());
    }

    @EventHandler(ignoreCancelled = true)
    public void onPhysics(BlockPhysicsEvent event) {
        // Lever physics is the only physics update watched, so lever changes reach the candidate
        // anchors around the lever.
        if (event.getBlock().getType() == Material.LEVER) scheduleAround(event.getBlock());
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        for (Block block : event.blockList()) scheduleAround(block);
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        for (Block block : event.blockList()) scheduleAround(block);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // Both the pushed block's old position and the one it moves to are scheduled, since either
        // may now break or complete a structure.
        for (Block block : event.getBlocks()) {
            scheduleAround(block);
            scheduleAround(block.getRelative(event.getDirection()));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        for (Block block : event.getBlocks()) {
            scheduleAround(block);
            // Retraction uses the face opposite the event direction as the neighbour of each moved
            // block.
            scheduleAround(block.getRelative(event.getDirection().getOppositeFace()));
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Anchors indexed in this chunk are restored and scheduled first; the loop then also
        // rechecks known anchors elsewhere whose structure may reach into it.
        restoreFromChunk(event.getChunk());
        UUID world = event.getWorld().getUID();
        for (Anchor anchor : known) {
            if (!anchor.worldId().equals(world)) continue;
            // An inactive anchor has no stored facing, so every facing is tried; one overlap is
            // enough to schedule that anchor and stop checking it.
            for (HorizontalFacing facing : HorizontalFacing.values()) {
                boolean affected = definition.positions(anchor.position(), facing).stream()
                        .anyMatch(pos -> inChunk(pos, event.getChunk().getX(), event.getChunk().getZ()));
                if (affected) { schedule(anchor); break; }
            }
        }
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        UUID world = event.getWorld().getUID();
        // An active structure with any block in the unloading chunk is suspended, dropped from
        // active and scheduled. The next flush then decides, from the chunks loaded at that point,
        // whether to reassemble it or keep it suspended.
        active.entrySet().removeIf(entry -> {
            Anchor anchor = entry.getKey();
            boolean affected = anchor.worldId().equals(world) && !definition.positions(
                    anchor.position(), entry.getValue()).stream()
                    .noneMatch(pos -> inChunk(pos, event.getChunk().getX(), event.getChunk().getZ()));
            if (affected) {
                definition.suspend(event.getWorld(), anchor.position());
                schedule(anchor);
                return true;
            }
            return false;
        });
    }

    private void scheduleAround(Block changed) {
        scheduleAround(changed, null);
    }

    private void scheduleAround(Block changed, UUID owner) {
        if (!enabled) return;
        BlockPos changedPos = new BlockPos(changed.getX(), changed.getY(), changed.getZ());
        UUID world = changed.getWorld().getUID();
        for (BlockPos anchor : definition.candidateAnchors(changedPos)) {
            Anchor key = new Anchor(world, anchor);
            schedule(key);
            // Owner is recorded after schedule; with a null owner, any owner already pending for
            // the key is kept.
            if (owner != null) pendingOwners.put(key, owner);
        }
    }

    private void schedule(Anchor anchor) {
        pending.add(anchor);
        if (recheckTask == null) {
            // runTask runs flush on the next server tick.
            recheckTask = Bukkit.getScheduler().runTask(plugin, this::flush);
        }
    }

    private void flush() {
        // Cleared first so that any schedule call made while the batch runs starts a new task
        // instead of joining a batch already in progress.
        recheckTask = null;
        // Working on copies and clearing the shared collections keeps the loop free of concurrent
        // modification if recheck leads to new schedule calls.
        Set<Anchor> anchors = Set.copyOf(pending);
        Map<Anchor, UUID> owners = Map.copyOf(pendingOwners);
        pending.clear();
        pendingOwners.clear();
        for (Anchor anchor : anchors) recheck(anchor, owners.get(anchor));
    }

    /**
     * Decides the anchor's state in stages: unreachable, anchor block gone, or structure complete
     * or incomplete; owner may be null.
     */
    private void recheck(Anchor anchor, UUID owner) {
        World world = Bukkit.getWorld(anchor.worldId());
        BlockPos position = anchor.position();
        // A missing world or an unloaded anchor chunk only suspends; known and persisted are kept,
        // so a later chunk load can restore the anchor.
        if (world == null || !world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
            active.remove(anchor);
            if (world != null) definition.suspend(world, position);
            return;
        }
        if (world.getBlockAt(position.x(), position.y(), position.z()).getType()
                != Material.AMETHYST_BLOCK) {
            // With the anchor block gone, it is forgotten everywhere and the chunk index is
            // rewritten without it. Teardown runs only if some collection still tracked it, so a
            // bare amethyst block that was never assembled produces no calls.
            boolean hadIndex = persisted.remove(anchor);
            if (hadIndex) saveChunkIndex(world, position);
            boolean knownAnchor = known.remove(anchor);
            boolean assembled = active.remove(anchor) != null;
            if (knownAnchor || hadIndex || assembled) {
                definition.disassemble(world, position);
                // Free the machine's stored fuel credits together with it.
                new FuelCreditStore(plugin).remove(world, position,
                        switch (definition.indexKey()) {
                            // Four index keys map to fixed credit ids; any other key just loses
                            // its _anchors suffix, so mill_anchors becomes mill.
                            case "lightning_anchors" -> "lightning-tower";
                            case "tesla_anchors" -> "tesla-tower";
                            case "incubator_anchors" -> "crystal-incubator";
                            case "blast_furnace_anchors" -> "blast-furnace";
                            default -> definition.indexKey().replace("_anchors", "");
                        });
            }
            return;
        }
        Optional<HorizontalFacing> facing = definition.findFacing(world, position);
        if (facing.isPresent()) {
            // Gate assembly on the build flag (see mayAssemble).
            if (!mayAssemble(world, position)) return;
            // Only remember an anchor once it is seen on a verified complete
            // structure. A bare amethyst block can be placed freely.
            known.add(anchor);
            if (persisted.add(anchor)) saveChunkIndex(world, position);
            // activate is called on every successful recheck, even when the anchor is already
            // active with the same facing. The log line appears only when the facing is new or has
            // changed.
            HorizontalFacing previous = active.put(anchor, facing.get());
            definition.activate(world, position, facing.get(), owner);
            if (previous != facing.get()) {
                plugin.getLogger().info(definition.name() + " assembled at " + position
                        + " facing " + facing.get());
            }
        } else if (active.remove(anchor) != null) {
            definition.suspend(world, position);
            plugin.getLogger().info(definition.name() + " suspended at " + position);
        }
    }

    private void restoreFromChunk(Chunk chunk) {
        if (!enabled) return;
        UUID world = chunk.getWorld().getUID();
        // Each indexed anchor is taken as known and persisted, then scheduled so flush verifies it
        // against the blocks now loaded.
        for (BlockPos pos : index.read(chunk)) {
            Anchor anchor = new Anchor(world, pos);
            known.add(anchor);
            persisted.add(anchor);
            schedule(anchor);
        }
    }

    private void saveChunkIndex(World world, BlockPos sourceAnchor) {
        int chunkX = sourceAnchor.x() >> 4;
        int chunkZ = sourceAnchor.z() >> 4;
        // Nothing is written when the chunk is not loaded.
        if (!world.isChunkLoaded(chunkX, chunkZ)) return;
        // The chunk's whole anchor set is rebuilt from persisted and written in one go, so both
        // additions and removals in that chunk are reflected.
        Set<BlockPos> chunkAnchors = new HashSet<>();
        for (Anchor anchor : persisted) {
            if (anchor.worldId().equals(world.getUID()) && inChunk(anchor.position(), chunkX, chunkZ)) {
                chunkAnchors.add(anchor.position());
            }
        }
        index.write(world.getChunkAt(chunkX, chunkZ), chunkAnchors);
    }

    private static boolean inChunk(BlockPos pos, int chunkX, int chunkZ) {
        // Example: (-1, 64, 33) lies in chunk (-1, 2).
        return (pos.x() >> 4) == chunkX && (pos.z() >> 4) == chunkZ;
    }
}
