/*
 * Works out which amethyst positions are joined, combining stored links with face-adjacent
 * amethyst in a breadth-first search that stops at a fixed visit count. The public reachable
 * overloads first drop every stored link that CableRules.findLink no longer rebuilds from its
 * first port. They then build a Prepared adjacency index and search it. connected checks one
 * target against that result. A Prepared can be built once and reused across searches when its
 * links are already known valid.
 */
package dev.gardario.network;

import dev.gardario.core.BlockDirection;
import dev.gardario.core.BlockPos;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Traverses stored links and contiguous solid amethyst as one component; air never joins. */
public final class CrystalGraph {
    /**
     * Cap on positions visited per search. When the cap is hit the loop ends and returns what was
     * visited so far, so a large network yields a partial set.
     */
    private static final int MAX_VISITED_BLOCKS = 2048;
    private CrystalGraph() {}

    public static boolean connected(CableView view, Collection<CrystalLink> links,
                                    BlockPos first, BlockPos second) {
        // Only positions that are amethyst when dequeued get into the result, so a non-amethyst
        // target fails at once without a search.
        return view.kindAt(second) == CableBlockKind.AMETHYST
                && reachable(view, links, first).contains(second);
    }

    public static Set<BlockPos> reachable(CableView view, Collection<CrystalLink> storedLinks,
                                          BlockPos start) {
        return reachable(view, storedLinks, List.of(start));
    }

    public static Set<BlockPos> reachable(CableView view, Collection<CrystalLink> storedLinks,
                                          Collection<BlockPos> starts) {
        var links = new ArrayList<CrystalLink>();
        for (var link : storedLinks) {
            // A stored link is kept only if running the gap search again from its first port gives
            // an equal link, so a broken crystal, a filled gap or a turned facing drops it.
            // Equality does not depend on stored side order because CrystalLink puts its endpoints
            // in a fixed order.
            if (CableRules.findLink(view, link.first()).filter(link::equals).isPresent()) links.add(link);
        }
        return prepareValidated(links).reachable(view, starts);
    }

    /** Builds the reusable stored-link index; callers must supply only links already revalidated. */
    public static Prepared prepareValidated(Collection<CrystalLink> validLinksFromSnapshot) {
        var adjacency = new HashMap<BlockPos, List<BlockPos>>();
        for (var link : validLinksFromSnapshot) {
            // Each link is indexed from both bases, so the search can cross it from either end.
            adjacency.computeIfAbsent(link.first().base(), ignored -> new ArrayList<>())
                    .add(link.second().base());
            adjacency.computeIfAbsent(link.second().base(), ignored -> new ArrayList<>())
                    .add(link.first().base());
        }
        // Freezes the lists and the map so that a Prepared shared between searches cannot be
        // changed.
        adjacency.replaceAll((ignored, values) -> List.copyOf(values));
        return new Prepared(Map.copyOf(adjacency));
    }

    public static final class Prepared {
        private final Map<BlockPos, List<BlockPos>> adjacency;
        private Prepared(Map<BlockPos, List<BlockPos>> adjacency) {
            this.adjacency = adjacency;
        }

        public boolean isEmpty() {
            return adjacency.isEmpty();
        }

        public Set<BlockPos> reachable(CableView view, Collection<BlockPos> starts) {
            var queue = new ArrayDeque<BlockPos>();
            for (var start : starts) {
                // Only starts that are amethyst right now seed the queue. If none qualify, the
                // result is empty and no search runs.
                if (view.kindAt(start) == CableBlockKind.AMETHYST) queue.add(start);
            }
            if (queue.isEmpty()) return Set.of();
            var visited = new HashSet<BlockPos>();
            while (!queue.isEmpty() && visited.size() < MAX_VISITED_BLOCKS) {
                var position = queue.removeFirst();
                // The queue can hold duplicates and link ends of any kind, so each entry is
                // checked again here. Non-amethyst entries and repeats are dropped before they
                // expand.
                if (view.kindAt(position) != CableBlockKind.AMETHYST || !visited.add(position)) continue;
                // Link ends are queued without a kind check; the dequeue check above drops them if
                // they are not amethyst.
                for (var linked : adjacency.getOrDefault(position, List.of())) {
                    if (!visited.contains(linked)) queue.add(linked);
                }
                // Only steps onto amethyst spread the component. Crystal and air blocks are never
                // walked, so crossing a gap is possible only through the link adjacency.
                for (var direction : BlockDirection.values()) {
                    var neighbour = direction.step(position, 1);
                    if (!visited.contains(neighbour)
                            && view.kindAt(neighbour) == CableBlockKind.AMETHYST) queue.add(neighbour);
                }
            }
            return Set.copyOf(visited);
        }
    }
}
