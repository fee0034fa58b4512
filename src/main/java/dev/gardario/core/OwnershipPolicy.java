/*
 * Answers ownership questions about a block's owner id; when unenforced, anyone may edit or
 * connect.
 */
package dev.gardario.core;

import java.util.UUID;

public record OwnershipPolicy(boolean enforced) {
    public static final UUID UNASSIGNED = new UUID(0L, 0L);

    public UUID initialOwner(UUID placer) {
        // A null placer becomes UNASSIGNED only when unenforced; when enforced it stays null and
        // is never operational.
        return placer == null && !enforced ? UNASSIGNED : placer;
    }

    public boolean operational(UUID owner) {
        return owner != null && (!enforced || !UNASSIGNED.equals(owner));
    }

    public boolean mayEdit(UUID owner, UUID player, boolean server) {
        // The server may always edit; otherwise the owner must be operational and equal the
        // player.
        return !enforced || server || operational(owner) && owner.equals(player);
    }

    public boolean mayConnect(UUID owner, UUID player) {
        return !enforced || operational(owner) && owner.equals(player);
    }

    public boolean claimable(UUID owner) {
        return owner == null || UNASSIGNED.equals(owner);
    }
}
