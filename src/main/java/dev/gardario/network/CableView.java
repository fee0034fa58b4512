/*
 * A read-only world lookup that the cable rules and graph search use to classify blocks and read
 * crystal facings.
 */
package dev.gardario.network;

import dev.gardario.core.BlockDirection;
import dev.gardario.core.BlockPos;

import java.util.Optional;

public interface CableView {
    CableBlockKind kindAt(BlockPos position);

    Optional<BlockDirection> crystalFacingAt(BlockPos position);
}
