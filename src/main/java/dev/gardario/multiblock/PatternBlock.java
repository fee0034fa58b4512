/*
 * One expected block kind at a forward, right and up offset from a pattern's anchor; UNLOADED is
 * rejected when the record is built.
 */
package dev.gardario.multiblock;

import dev.gardario.core.BlockKind;

public record PatternBlock(int forward, int right, int up, BlockKind kind) {
    public PatternBlock {
        if (kind == BlockKind.UNLOADED) {
            throw new IllegalArgumentException("UNLOADED is a view result, not a pattern block");
        }
    }
}
