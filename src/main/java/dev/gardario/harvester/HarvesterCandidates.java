package dev.gardario.harvester;

import dev.gardario.core.BlockPos;

import java.util.List;

/** Returns nearby candidate anchors for the harvester pattern. */
public final class HarvesterCandidates {

    private HarvesterCandidates() {}

    public static List<BlockPos> near(BlockPos position) {
        // Copies the anchor set into an unmodifiable list whose order is the set's iteration
        // order.
        return List.copyOf(HarvesterStructure.candidateAnchors(position));
    }
}
