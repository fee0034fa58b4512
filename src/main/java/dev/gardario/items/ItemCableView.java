/*
 * Lookup that the cable rules query for a block's kind and, for crystals, their facing.
 */
package dev.gardario.items;

import dev.gardario.core.BlockDirection;
import dev.gardario.core.BlockPos;

import java.util.Optional;

public interface ItemCableView {
    ItemCableKind kindAt(BlockPos pos);

    Optional<BlockDirection> crystalFacingAt(BlockPos pos);
}
