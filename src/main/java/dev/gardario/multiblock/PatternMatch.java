/*
 * Pairs the expected and actual kind at one world position for a facing. Because RotatedPattern
 * takes the expected kind from PatternBlock, an UNLOADED reading is never valid there.
 */
package dev.gardario.multiblock;

import dev.gardario.core.BlockKind;
import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;

public record PatternMatch(HorizontalFacing facing, BlockPos position, BlockKind expected, BlockKind actual) {
    public boolean valid() {
        return expected == actual;
    }
}
