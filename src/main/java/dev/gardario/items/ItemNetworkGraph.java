/*
 * Groups block positions into connected networks. Each LapisLink joins its two ports' bases, and
 * each vertical link joins its lower and upper blocks. Edges are stored in both directions in an
 * adjacency map. A breadth-first search from each position not yet visited gathers one component.
 * The returned list and sets are unmodifiable, and positions with no link do not appear.
 */
package dev.gardario.items;

import dev.gardario.core.BlockPos;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ItemNetworkGraph {
    private ItemNetworkGraph() {}

    public static List<Set<BlockPos>> components(Set<LapisLink> links) {
        // Same as the two-argument form with no vertical links.
        return components(links, Set.of());
    }

    public static List<Set<BlockPos>> components(
        Set<LapisLink> links,
        Set<LapisVerticalLink> verticalLinks
    ) {
        Objects.requireNonNull(links);
        Objects.requireNonNull(verticalLinks);
        Map<BlockPos, Set<BlockPos>> adjacency = new HashMap<>();
        for (LapisLink link : links) {
            Objects.requireNonNull(link);
            connect(adjacency, link.first().base(), link.second().base());
        }
        for (LapisVerticalLink link : verticalLinks) {
            Objects.requireNonNull(link);
            connect(adjacency, link.lower(), link.upper());
        }

        List<Set<BlockPos>> components = new ArrayList<>();
        Set<BlockPos> visited = new HashSet<>();
        // visited.add is false for positions already placed in a component, so each position ends
        // up in exactly one component.
        for (BlockPos pos : adjacency.keySet()) {
            if (!visited.add(pos)) {
                continue;
            }
            Set<BlockPos> component = new HashSet<>();
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            queue.add(pos);
            while (!queue.isEmpty()) {
                BlockPos current = queue.removeFirst();
                component.add(current);
                for (BlockPos next : adjacency.getOrDefault(current, Set.of())) {
                    // Marking a position on enqueue rather than on dequeue keeps it from entering
                    // the queue twice.
                    if (visited.add(next)) {
                        queue.addLast(next);
                    }
                }
            }
            components.add(Set.copyOf(component));
        }
        return List.copyOf(components);
    }

    private static void connect(
        Map<BlockPos, Set<BlockPos>> adjacency,
        BlockPos a,
        BlockPos b
    ) {
        // Both directions are added so the search can cross the edge from either end.
        adjacency.computeIfAbsent(a, k -> new HashSet<>()).add(b);
        adjacency.computeIfAbsent(b, k -> new HashSet<>()).add(a);
    }
}
