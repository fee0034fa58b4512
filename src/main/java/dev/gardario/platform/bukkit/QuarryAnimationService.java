/*
 * Maintains per-player block-display animations of each quarry's gantry, driven by a supplier of
 * readings. A 5-tick timer runs refresh, which calls sync for every reading to spawn, move or
 * despawn four displays and drops visuals whose quarry left the supplier. A 1-tick timer only
 * flips each beam between firing and idle. The visible, dirty and warned maps are shared by the
 * timers and the event handlers: rim block changes, chunk unloads and player moves despawn
 * visuals, and the next refresh rebuilds them from fresh readings.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.visual.animation.GantryFrame;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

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
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

final class QuarryAnimationService implements Listener {
    /**
     * One quarry snapshot: the two rims bound the horizontal rectangle, fireAt and breakAt bound
     * the beam window in ticks, moveTicks is the interpolation length, and validatedAt is compared
     * against the tick stored in dirty.
     */
    record Reading(UUID worldId, BlockPos anchor, BlockPos firstRim, BlockPos secondRim,
                   BlockPos target, long fireAt, long breakAt, int moveTicks, long validatedAt) {}

    /**
     * Squared so sync can compare squared distances without a square root.
     */
    private static final double RANGE_SQUARED = 48D * 48D;
    private final GardaRioPlugin plugin;
    private final Supplier<List<Reading>> source;
    private final NamespacedKey displayKey;
    private final Map<Key,Visual> visible = new HashMap<>();
    /**
     * Tick at which a rim block last changed; readings validated at or before it are refused until
     * a newer one arrives.
     */
    private final Map<Key,Long> dirty = new HashMap<>();
    /**
     * Keys whose failure was already logged, so a repeating error is logged once until a sync
     * succeeds.
     */
    private final Set<Key> warned = new HashSet<>();
    private BukkitTask task, beamTask;
    /**
     * Lets sync bail out if a refresh still runs after stop.
     */
    private boolean enabled;

    QuarryAnimationService(GardaRioPlugin plugin,Supplier<List<Reading>> source) {
        // Spawned displays carry this tag so cleanOrphans can find and delete them by scanning
        // chunk entities.
        this.plugin=plugin; this.source=source; this.displayKey=new NamespacedKey(plugin,"quarry_gantry");
    }

    void start() {
        enabled=true;
        // Any tagged display already present in a loaded chunk is deleted before this instance
        // starts spawning its own.
        for (World world : Bukkit.getWorlds()) for (var chunk:world.getLoadedChunks()) cleanOrphans(chunk);
        task=Bukkit.getScheduler().runTaskTimer(plugin,this::refresh,5L,5L);
        beamTask=Bukkit.getScheduler().runTaskTimer(plugin,this::updateBeams,1L,1L);
    }

    void stop() {
        enabled=false;
        // Tasks are nulled so a later start can schedule fresh timers.
        if(task!=null) task.cancel(); if(beamTask!=null) beamTask.cancel(); task=null; beamTask=null;
        // Keys are copied because remove mutates visible during the loop.
        for (Key key:new ArrayList<>(visible.keySet())) remove(key);
        dirty.clear();
        warned.clear();
    }

    private void refresh() {
        // With nobody online every visual is despawned and the supplier is not queried.
        if(Bukkit.getOnlinePlayers().isEmpty()) {
            for(Key key:new ArrayList<>(visible.keySet())) remove(key);
            return;
        }
        // Every supplied key counts as live, even when skipped, so its dirty and warned entries
        // survive this pass.
        Set<Key> live=new HashSet<>();
        Map<UUID,List<Player>> playersByWorld=new HashMap<>();
        for(Reading reading:source.get()) {
            Key key=new Key(reading.worldId(),reading.anchor()); live.add(key);
            World world=Bukkit.getWorld(reading.worldId());
            if(world==null) { remove(key); continue; }
            try {
                // Each world's player list is fetched once per refresh and shared by all readings
                // in that world.
                sync(reading,playersByWorld.computeIfAbsent(reading.worldId(),id->world.getPlayers()));
                warned.remove(key);
            } catch(RuntimeException e) {
                remove(key);
                // Set.add returns true only the first time, which limits logging to one warning
                // per key.
                if(warned.add(key)) plugin.getLogger().warning("Quarry visual at "+reading.anchor()+": "+e);
            }
        }
        // Visuals whose quarry no longer appears are despawned, and dirty and warned are trimmed
        // to the same live set.
        for(Key key:new ArrayList<>(visible.keySet())) if(!live.contains(key)) remove(key);
        dirty.keySet().retainAll(live);
        warned.retainAll(live);
    }

    private void sync(Reading reading,Collection<Player> worldPlayers) {
        if(!enabled) return;
        Key key=new Key(reading.worldId(),reading.anchor());
        World world=Bukkit.getWorld(reading.worldId());
        // The anchor chunk and every rim chunk must be loaded, and the reading must postdate any
        // rim change: with dirty at tick 100, validatedAt 100 is refused and 101 passes and clears
        // the entry; with no entry the default -1 lets it through.
        if(world==null||!loaded(world,reading)||reading.validatedAt()<=dirty.getOrDefault(key,-1L)) {
            remove(key);
            return;
        }
        dirty.remove(key);
        Map<UUID,Player> nearby=new LinkedHashMap<>();
        // The rectangle is in block bounds, so max gets +1 to cover the far block; e.g. rims at x
        // 10 and 20 give 10 to 21.
        double minX=Math.min(reading.firstRim().x(),reading.secondRim().x());
        double maxX=Math.max(reading.firstRim().x(),reading.secondRim().x())+1;
        double minZ=Math.min(reading.firstRim().z(),reading.secondRim().z());
        double maxZ=Math.max(reading.firstRim().z(),reading.secondRim().z())+1;
        // Checked again because the list was taken at the start of refresh.
        for(Player player:worldPlayers) if(player.isOnline()&&player.getWorld().getUID().equals(reading.worldId())) {
            Location location=player.getLocation();
            // Clamping gives the nearest point of the rectangle, so a player inside it has dx and
            // dz of 0; e.g. x 25 against 10..21 gives dx 4, and with dy 3 the total 25 is well
            // within 2304.
            double dx=location.getX()-Math.clamp(location.getX(),minX,maxX), dz=location.getZ()-Math.clamp(location.getZ(),minZ,maxZ);
            double dy=location.getY()-reading.anchor().y();
            if(dx*dx+dy*dy+dz*dz<=RANGE_SQUARED) nearby.put(player.getUniqueId(),player);
        }
        if(nearby.isEmpty()) {
            remove(key);
            return;
        }
        GantryFrame.Frame frame=GantryFrame.at(reading.firstRim(),reading.secondRim(),reading.target());
        Visual visual=visible.get(key);
        // If any display was removed elsewhere, all four are rebuilt so slots stay aligned.
        if(visual!=null&&visual.displays.stream().anyMatch(display->!display.isValid())) {
            remove(key);
            visual=null;
        }
        if(visual==null) {
            visual=new Visual(reading);
            // Registered before spawning so remove can despawn a partly built set if a spawn
            // throws.
            visible.put(key,visual);
            try {
                // Slots: 0 x rail, 1 z rail, 2 crystal, 3 beam
                for(int i=0;i<4;i++) {
                    // Copied into an effectively final local for the lambda; the index matches the
                    // order in boxes.
                    int slot=i;
                    GantryFrame.Box box=boxes(frame).get(slot);
                    // Each display sits at the anchor, and its box position is applied through the
                    // transformation.
                    BlockDisplay display=world.spawn(new Location(world,reading.anchor().x(),reading.anchor().y(),reading.anchor().z()),
                        BlockDisplay.class,spawned -> {
                            // Hidden from everyone by default; sync reveals it only to nearby
                            // players through showEntity.
                            spawned.setPersistent(false); spawned.setVisibleByDefault(false);
                            spawned.getPersistentDataContainer().set(displayKey,PersistentDataType.BYTE,(byte)1);
                            // Slot 2 is a downward amethyst cluster, slot 3 starts as air until
                            // beam sets it, and both rails are tinted glass.
                            spawned.setBlock((slot==2?Material.AMETHYST_CLUSTER:slot==3?Material.AIR:Material.TINTED_GLASS)
                                    .createBlockData(slot==2?"[facing=down,waterlogged=false]":""));
                            spawned.setTransformation(transform(box,reading.anchor()));
                            spawned.setInterpolationDuration(reading.moveTicks());
                            spawned.setBrightness(new Display.Brightness(15,15));
                            spawned.setViewRange(2F); spawned.setShadowRadius(0F);
                            spawned.setDisplayWidth(0F); spawned.setDisplayHeight(0F);
                        });
                    visual.displays.add(display);
                }
                // The frame is recorded only after all four spawned, and a failure rethrows so
                // refresh logs it.
                visual.frame=frame;
            } catch(RuntimeException e) {
                remove(key);
                throw e;
            }
        }
        // Only boxes that changed get a new transformation, with delay 0 so the move starts at
        // once over moveTicks.
        if(!frame.equals(visual.frame)) {
            List<GantryFrame.Box> next=boxes(frame), previous=boxes(visual.frame);
            for(int i=0;i<next.size();i++) if(!next.get(i).equals(previous.get(i))) {
                BlockDisplay display=visual.displays.get(i);
                display.setInterpolationDuration(reading.moveTicks());
                display.setInterpolationDelay(0);
                display.setTransformation(transform(next.get(i),reading.anchor()));
            }
            visual.frame=frame;
        }
        // The int tick is widened as unsigned so a wrapped counter never compares as negative.
        beam(visual,reading,Integer.toUnsignedLong(plugin.platform().currentTick()));
        // Former viewers who are no longer near have all four displays hidden, skipped once the
        // plugin is disabled.
        for(Player player:new ArrayList<>(visual.viewers.values())) if(!nearby.containsKey(player.getUniqueId())&&plugin.isEnabled())
            for(Entity display:visual.displays) player.hideEntity(plugin,display);
        // Only players new to this visual need showEntity; existing viewers already see it.
        for(Player player:nearby.values()) if(!visual.viewers.containsKey(player.getUniqueId()))
            for(Entity display:visual.displays) player.showEntity(plugin,display);
        // The stored reading lets updateBeams and the event handlers work between refreshes.
        visual.viewers.clear(); visual.viewers.putAll(nearby); visual.reading=reading;
    }

    private void updateBeams() {
        if(visible.isEmpty()) return;
        long now=Integer.toUnsignedLong(plugin.platform().currentTick());
        for(Visual visual:visible.values()) beam(visual,visual.reading,now);
    }

    private static void beam(Visual visual,Reading reading,long now) {
        // Firing covers the half-open window [fireAt, breakAt), and a negative fireAt never fires;
        // with fireAt 200 and breakAt 220, tick 210 fires and tick 220 does not.
        boolean firing=reading.fireAt()>=0&&now>=reading.fireAt()&&now<reading.breakAt();
        // The block is set only when the state flips, so the per-tick timer rarely touches the
        // entity.
        if(firing!=visual.firing) { visual.displays.get(3).setBlock((firing?Material.PURPLE_STAINED_GLASS:Material.AIR).createBlockData()); visual.firing=firing; }
    }

    /**
     * This order defines the slot indices used for displays.
     */
    private static List<GantryFrame.Box> boxes(GantryFrame.Frame frame) { return List.of(frame.xRail(),frame.zRail(),frame.crystal(),frame.beam()); }

    private static Transformation transform(GantryFrame.Box box,BlockPos anchor) {
        // Translation is the box corner relative to the anchor and scale is the box size, with no
        // rotation; a box at x 105 with anchor x 100 translates by 5.
        return new Transformation(new Vector3f((float)(box.x()-anchor.x()),(float)(box.y()-anchor.y()),(float)(box.z()-anchor.z())),
            new AxisAngle4f(),new Vector3f((float)box.width(),(float)box.height(),(float)box.depth()),new AxisAngle4f());
    }

    private static boolean loaded(World world,Reading reading) {
        // Shifting right by 4 floors to chunk coordinates for negatives too, e.g. -1 gives chunk
        // -1.
        if(!world.isChunkLoaded(reading.anchor().x()>>4,reading.anchor().z()>>4)) return false;
        for(int x=Math.min(reading.firstRim().x(),reading.secondRim().x())>>4;x<=Math.max(reading.firstRim().x(),reading.secondRim().x())>>4;x++)
            for(int z=Math.min(reading.firstRim().z(),reading.secondRim().z())>>4;z<=Math.max(reading.firstRim().z(),reading.secondRim().z())>>4;z++)
                if(!world.isChunkLoaded(x,z)) return false;
        return true;
    }

    private void remove(Key key) { Visual visual=visible.remove(key); if(visual!=null) visual.displays.forEach(Entity::remove); }

    /**
     * A placed or broken block counts only on the rim perimeter at the anchor's height; with rims
     * 0..10, block (5, y, 0) is on the edge while (5, y, 5) is inside and ignored.
     */
    private void changed(BlockPos position,UUID world) {
        for(var entry:new ArrayList<>(visible.entrySet())) {
            Reading reading=entry.getValue().reading;
            if(!reading.worldId().equals(world)||position.y()!=reading.anchor().y()) continue;
            int minX=Math.min(reading.firstRim().x(),reading.secondRim().x()),maxX=Math.max(reading.firstRim().x(),reading.secondRim().x());
            int minZ=Math.min(reading.firstRim().z(),reading.secondRim().z()),maxZ=Math.max(reading.firstRim().z(),reading.secondRim().z());
            if(position.x()>=minX&&position.x()<=maxX&&position.z()>=minZ&&position.z()<=maxZ
                    &&(position.x()==minX||position.x()==maxX||position.z()==minZ||position.z()==maxZ)) {
                // The tick recorded here makes sync refuse readings validated before the change.
                dirty.put(entry.getKey(),Integer.toUnsignedLong(plugin.platform().currentTick()));
                remove(entry.getKey());
            }
        }
    }

    private void clear(Player player) {
        for(var entry:new ArrayList<>(visible.entrySet())) {
            Visual visual=entry.getValue();
            if(visual.viewers.remove(player.getUniqueId())!=null&&plugin.isEnabled())
                for(Entity display:visual.displays) player.hideEntity(plugin,display);
            // Any visual left with no viewers is despawned, including ones this player never saw.
            if(visual.viewers.isEmpty()) remove(entry.getKey());
        }
    }

    private void cleanOrphans(Chunk chunk) {
        for(Entity entity:chunk.getEntities()) if(entity.getPersistentDataContainer().has(displayKey,PersistentDataType.BYTE)) entity.remove();
    }

    @EventHandler public void onQuit(PlayerQuitEvent event) { clear(event.getPlayer()); }
    @EventHandler public void onWorldChange(PlayerChangedWorldEvent event) { clear(event.getPlayer()); }
    /**
     * At monitor priority after cancellation is settled; the next refresh shows the visual again
     * if the player is still near.
     */
    @EventHandler(ignoreCancelled=true,priority=EventPriority.MONITOR)
    public void onTeleport(PlayerTeleportEvent event) { clear(event.getPlayer()); }
    @EventHandler public void onLoad(ChunkLoadEvent event) { cleanOrphans(event.getChunk()); }
    @EventHandler(ignoreCancelled=true,priority=EventPriority.MONITOR)
    public void onUnload(ChunkUnloadEvent event) {
        // Mirrors loaded: a visual goes when its anchor chunk or any chunk across its rim
        // rectangle unloads, since the && tests bind before the ||.
        for(var entry:new ArrayList<>(visible.entrySet())) {
            Reading reading=entry.getValue().reading;
            if(!reading.worldId().equals(event.getWorld().getUID())) continue;
            int cx=event.getChunk().getX(),cz=event.getChunk().getZ();
            if((reading.anchor().x()>>4)==cx&&(reading.anchor().z()>>4)==cz||cx>=Math.min(reading.firstRim().x(),reading.secondRim().x())>>4&&cx<=Math.max(reading.firstRim().x(),reading.secondRim().x())>>4
                    &&cz>=Math.min(reading.firstRim().z(),reading.secondRim().z())>>4&&cz<=Math.max(reading.firstRim().z(),reading.secondRim().z())>>4)
                remove(entry.getKey());
        }
    }
    @EventHandler(ignoreCancelled=true,priority=EventPriority.MONITOR)
    public void onBreak(BlockBreakEvent event) { changed(new BlockPos(event.getBlock().getX(),event.getBlock().getY(),event.getBlock().getZ()),event.getBlock().getWorld().getUID()); }
    @EventHandler(ignoreCancelled=true,priority=EventPriority.MONITOR)
    public void onPlace(BlockPlaceEvent event) { changed(new BlockPos(event.getBlock().getX(),event.getBlock().getY(),event.getBlock().getZ()),event.getBlock().getWorld().getUID()); }

    /**
     * Identifies one quarry by world and anchor block.
     */
    private record Key(UUID worldId,BlockPos anchor) {}
    private static final class Visual {
        Reading reading; GantryFrame.Frame frame; boolean firing;
        /**
         * Displays are kept in slot order; viewers holds the players the displays were last shown
         * to.
         */
        final List<BlockDisplay> displays=new ArrayList<>(4); final Map<UUID,Player> viewers=new HashMap<>();
        Visual(Reading reading) { this.reading=reading; }
    }
}
