/*
 * Picks a tower's target. nearest gathers up to a limit of living enemies whose eyes lie within
 * range of the muzzle, sorted nearest first, and select walks them in that order, returning the
 * first with a clear shot past the blockers. The instance keeps running totals of queries,
 * entities examined, sight checks and time spent in select, which metrics copies into a snapshot.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

final class TowerTargeting {

    static final int MAX_SIGHT_CANDIDATES = 8;

    private long queries;
    private long examined;
    private long sightChecks;
    private long nanos;

    Candidate select(World world, Location muzzle, double range, Set<BlockPos> blockers) {
        long startedAt = System.nanoTime();
        try {
            for(Candidate candidate : nearest(world, muzzle, range, MAX_SIGHT_CANDIDATES)) {
                // Entries are filled from the front, so the first null means no farther candidates
                // exist.
                if(candidate == null) return null;
                sightChecks++;
                if(TowerMachineService.clearShot(world, muzzle, candidate.eye(), blockers)) return candidate;
            }
            return null;
        } finally {
            // In finally so the time counts even on an early return or when clearShot throws.
            nanos += System.nanoTime() - startedAt;
        }
    }

    Candidate[] nearest(World world, Location muzzle, double range, int limit) {
        queries++;
        Candidate[] nearest = new Candidate[limit];
        int found = 0;
        // Squared so it compares directly with distanceSquared; the box query covers a cube, and
        // this trims it to a sphere around the muzzle.
        double maxDistance = range * range;
        for(Entity nearby : world.getNearbyEntities(muzzle, range, range, range,
            entity -> entity instanceof Enemy && entity instanceof LivingEntity && entity.isValid() && !entity.isDead())) {
            examined++;
            LivingEntity enemy = (LivingEntity)nearby;
            var eye = enemy.getEyeLocation();
            if(!world.isChunkLoaded(eye.getBlockX() >> 4, eye.getBlockZ() >> 4)) continue;
            double distance = eye.distanceSquared(muzzle);
            // Once full, only a candidate strictly closer than the last entry gets in; limit must
            // be positive, since nearest[limit - 1] is read here. Example with limit 3 holding 4,
            // 9, 16: distance 10 starts at index 2, stops beside 9 and replaces 16.
            if(distance > maxDistance || (found == limit && distance >= nearest[limit - 1].distanceSquared())) continue;
            int insertAt = Math.min(found, limit - 1);
            // Keep the array sorted by distance so only the closest candidates get a sight check.
            while(insertAt > 0 && distance < nearest[insertAt - 1].distanceSquared()) {
                nearest[insertAt] = nearest[insertAt - 1];
                insertAt--;
            }
            nearest[insertAt] = new Candidate(enemy, eye, distance);
            if(found < limit) found++;
        }
        return nearest;
    }

    Metrics metrics() {
        return new Metrics(queries, examined, sightChecks, nanos);
    }

    record Candidate(LivingEntity entity, Location eye, double distanceSquared) { }

    record Metrics(long queries, long examined, long sightChecks, long nanos) { }
}
