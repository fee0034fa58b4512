/*
 * Persists one quarry record per anchor as a pipe-separated string in the anchor chunk's
 * persistent data container, keyed by the anchor's coordinates. Reads accept versions 1 to 3,
 * while writes always produce version 3. Values with an unknown prefix make read and write throw,
 * and remove leaves them untouched. Every operation requires the anchor chunk to be loaded.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.quarry.QuarryRules;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class QuarryRecordStore {
    private static final String V1_PREFIX="1|", V2_PREFIX="2|", V3_PREFIX="3|";
    private final GardaRioPlugin plugin;

    QuarryRecordStore(GardaRioPlugin plugin) { this.plugin=plugin; }

    Optional<Record> read(World world,BlockPos anchor) {
        var container=container(world,anchor);
        String encoded=container.get(key(anchor),PersistentDataType.STRING);
        if(encoded==null) return Optional.empty();
        boolean v1=encoded.startsWith(V1_PREFIX);
        if(!v1&&!encoded.startsWith(V2_PREFIX)&&!encoded.startsWith(V3_PREFIX)) throw new IllegalStateException("Unknown quarry record version");
        // Dropping the two-character prefix leaves the fields, and limit -1 keeps trailing empty
        // fields so the count check is exact; e.g. "2|id|5|60|0|3|4|8" splits into 7 parts with
        // left 3, right 4 and depth 8.
        String[] parts=encoded.substring(2).split("\\|",-1);
        if(parts.length!=(v1?6:7)) throw new IllegalStateException("Malformed quarry record");
        try {
            int left=Integer.parseInt(parts[4]);
            // Version 1 has one width field, used for both sides.
            int right=v1?left:Integer.parseInt(parts[5]);
            int depth=Integer.parseInt(parts[v1?5:6]);
            var record=new Record(UUID.fromString(parts[0]),Integer.parseInt(parts[1]),Integer.parseInt(parts[2]),
                Integer.parseInt(parts[3]),left,right,depth);
            // Only v3 records keep their cursor and boundary; older ones restart below the anchor
            return Optional.of(encoded.startsWith(V3_PREFIX)?record:new Record(record.owner(),record.energy(),anchor.y()-1,0,0,0,0));
        } catch(IllegalArgumentException e) {
            throw new IllegalStateException("Malformed quarry record",e);
        }
    }

    void write(World world,BlockPos anchor,Record record) {
        var container=container(world,anchor);
        String existing=container.get(key(anchor),PersistentDataType.STRING);
        if(existing!=null&&!existing.startsWith(V1_PREFIX)&&!existing.startsWith(V2_PREFIX)&&!existing.startsWith(V3_PREFIX))
            throw new IllegalStateException("Cannot overwrite unknown quarry record version");
        container.set(key(anchor),PersistentDataType.STRING,V3_PREFIX+record.owner()+"|"+record.energy()+"|"+record.y()+"|"+
            record.index()+"|"+record.left()+"|"+record.right()+"|"+record.depth());
    }

    void remove(World world,BlockPos anchor) {
        var container=container(world,anchor);
        String existing=container.get(key(anchor),PersistentDataType.STRING);
        // An absent or known-version value is cleared; an unknown-version value is kept.
        if(existing==null||existing.startsWith(V1_PREFIX)||existing.startsWith(V2_PREFIX)||existing.startsWith(V3_PREFIX)) container.remove(key(anchor));
    }

    private PersistentDataContainer container(World world,BlockPos anchor) {
        // Throws rather than loading the chunk, so callers must check loading first.
        if(!world.isChunkLoaded(anchor.x()>>4,anchor.z()>>4)) throw new IllegalStateException("Anchor chunk is unloaded");
        return world.getChunkAt(anchor.x()>>4,anchor.z()>>4).getPersistentDataContainer();
    }

    private NamespacedKey key(BlockPos anchor) {
        // Coordinates make each key unique per anchor, e.g. anchor (10, 64, -3) gives
        // quarry_10_64_-3.
        return new NamespacedKey(plugin,"quarry_"+anchor.x()+"_"+anchor.y()+"_"+anchor.z());
    }

    record Record(UUID owner,int energy,int y,int index,int left,int right,int depth) {
        Record {
            // Energy, widths and depth are bounded by the quarry rules and index must be
            // non-negative; y is not checked.
            if(owner==null||energy<0||energy>QuarryRules.ENERGY_CAPACITY||index<0||left<0||left>QuarryRules.MAX_HALF_WIDTH||right<0||right>QuarryRules.MAX_HALF_WIDTH||depth<0||depth>QuarryRules.MAX_DEPTH)
                throw new IllegalArgumentException("invalid quarry record");
        }
        Record withOwner(UUID newOwner) { return new Record(newOwner,energy,y,index,left,right,depth); }
        Record withEnergy(int newEnergy) { return new Record(owner,newEnergy,y,index,left,right,depth); }
        Record withCursor(int newY,int newIndex) { return new Record(owner,energy,newY,newIndex,left,right,depth); }
        Record withBoundary(int newLeft,int newRight,int newDepth,int newY) {
            // A new boundary restarts the cursor at index 0 on the given layer.
            return new Record(owner,energy,newY,0,newLeft,newRight,newDepth);
        }
    }
}
