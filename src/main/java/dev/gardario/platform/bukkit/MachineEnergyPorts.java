/*
 * Finds where a multiblock machine takes energy: each amethyst block of its pattern, turned into a
 * world position from the anchor and facing, followed by the extra positions the caller passes.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockKind;
import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.multiblock.PatternBlock;

import java.util.LinkedHashSet;
import java.util.List;

final class MachineEnergyPorts {
    private MachineEnergyPorts() {
    }

    static List<BlockPos> positions(
            List<PatternBlock> occupied,
            BlockPos anchor,
            HorizontalFacing facing,
            BlockPos... alwaysVisible) {
        // LinkedHashSet drops duplicates, such as an extra position that is also an amethyst
        // block, and keeps pattern positions first.
        LinkedHashSet<BlockPos> ports = new LinkedHashSet<>();
        for (PatternBlock block : occupied) {
            if (block.kind() == BlockKind.AMETHYST) {
                ports.add(facing.relative(
                        anchor, block.forward(), block.right(), block.up()));
            }
        }
        ports.addAll(List.of(alwaysVisible));
        return List.copyOf(ports);
    }
}
