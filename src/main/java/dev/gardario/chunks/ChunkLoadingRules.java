/*
 * Decides whether a chunk loader request fits within per-owner and server-wide limits, where each
 * request covers a square of chunks around its anchor.
 */
package dev.gardario.chunks;

import dev.gardario.core.BlockPos;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class ChunkLoadingRules {
    public record ChunkKey(UUID world, int x, int z) {}
    public record Key(UUID world, BlockPos anchor) {}

    public record Request(Key key, UUID owner, int radius) {
        public Request {
            // Radius is limited to 0 through 2, so a request covers 1 to 25 chunks.
            if (key == null || key.world() == null || key.anchor() == null || owner == null
                    || radius < 0 || radius > 2)
                throw new IllegalArgumentException("invalid chunk loader request");
        }

        public Set<ChunkKey> chunks() {
            Set<ChunkKey> result = new HashSet<>();
            // Shifting by 4 divides by 16 rounding down, so anchor x of -1 lands in chunk -1, not
            // 0.
            int cx = key.anchor().x() >> 4, cz = key.anchor().z() >> 4;
            for (int x = -radius; x <= radius; x++)
                for (int z = -radius; z <= radius; z++)
                    result.add(new ChunkKey(key.world(), cx + x, cz + z));
            return Set.copyOf(result);
        }
    }

    private ChunkLoadingRules() {}

    public static String refusal(Collection<Request> active, Request request, int ownerLimit, int serverLimit) {
        Set<ChunkKey> own = new HashSet<>(), server = new HashSet<>();
        // Starts at 1 so the request itself counts among the owner's loaders.
        int ownerLoaders = 1;
        for (Request existing : active) {
            // An existing loader at the same key is replaced by the request, so it is not counted.
            if (existing.key().equals(request.key())) continue;
            server.addAll(existing.chunks());
            if (existing.owner().equals(request.owner())) {
                own.addAll(existing.chunks());
                ownerLoaders++;
            }
        }
        // Overlapping squares merge in the sets, so limits count distinct chunks.
        own.addAll(request.chunks());
        server.addAll(request.chunks());
        // The first failing check supplies the message; null means the request is allowed.
        if (ownerLoaders > 16) return "Owner limit: 16 chunk loaders.";
        if (own.size() > ownerLimit) return "Owner chunk limit: " + ownerLimit + " tickets.";
        if (server.size() > serverLimit) return "Server chunk limit: " + serverLimit + " tickets.";
        // Replacing a loader at an active key adds no loader, so only new keys are refused at 512.
        if (active.size() >= 512 && active.stream().noneMatch(entry -> entry.key().equals(request.key())))
            return "Server loader limit: 512.";
        return null;
    }
}
