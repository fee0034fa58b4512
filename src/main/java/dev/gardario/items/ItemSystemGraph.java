/*
 * Flood-fills the lapis blocks joined by faces from a starting block into one system. The result
 * is empty when the start is not lapis, when more than MAX_BLOCKS are found, or when any neighbour
 * of a visited block is unloaded.
 */
package dev.gardario.items;

import dev.gardario.core.BlockPos;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public final class ItemSystemGraph {
    public static final int MAX_BLOCKS = 2048;
    /**
     * Offsets to the six blocks sharing a face.
     */
    private static final int[][] NEIGHBORS = {
        {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    private ItemSystemGraph() {}

    public static Optional<Set<BlockPos>> collect(ItemCableView view, BlockPos pos) {
        if (view.kindAt(pos) != ItemCableKind.LAPIS) {
            return Optional.empty();
        }
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(pos);
        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            // A block can be queued twice before it is visited, so repeats are skipped here.
            if (!visited.add(current)) {
                continue;
            }
            // The check follows the add, so exactly 2048 blocks succeed and the 2049th fails.
            if (visited.size() > MAX_BLOCKS) {
                return Optional.empty();
            }
            for (int[] offset : NEIGHBORS) {
                BlockPos next = current.add(offset[0], offset[1], offset[2]);
                ItemCableKind kind = view.kindAt(next);
                // An unloaded neighbour of any visited block fails the whole search, since the
                // system might continue past it.
                if (kind == ItemCableKind.UNLOADED) {
                    return Optional.empty();
                }
                if (kind == ItemCableKind.LAPIS && !visited.contains(next)) {
                    queue.add(next);
                }
            }
        }
        return Optional.of(Set.copyOf(visited));
    }
}
