/*
 * Lists where items of one material can go from a port. Links pair ports, and each port's Node
 * names the system it belongs to. The breadth-first search crosses from an exit port to its linked
 * partner. A route is recorded when the partner is in another system and either the source pushes
 * or the partner pulls. Through an AUTO partner the search continues out of the partner system's
 * other usable AUTO ports, so each route carries every port passed.
 */
package dev.gardario.items;

import dev.gardario.core.BlockPos;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ItemRoutePlanner {
    /**
     * system groups ports into one network, and enabled gates the port together with its mode and
     * filter.
     */
    public record Node(BlockPos system, ItemPortSettings settings, boolean enabled) {}

    /**
     * exit is the port to leave through next; path holds the ports passed so far, ending with
     * exit.
     */
    private record Step(LapisPort exit, List<LapisPort> path) {}

    public record Route(
        LapisPort source,
        LapisPort destination,
        List<LapisPort> path
    ) {
        public Route {
            // Copies the list so a route does not share the mutable lists built during the search.
            path = List.copyOf(path);
        }
    }

    private ItemRoutePlanner() {}

    public static List<Route> destinations(
        LapisPort port,
        String material,
        Map<LapisPort, Node> nodes,
        Set<LapisLink> links
    ) {
        Node node = nodes.get(port);
        // A source that is missing, disabled, OFF, filtered out or PULL sends nothing.
        if (!usable(node, material) || node.settings().mode() == ItemPortMode.PULL) {
            return List.of();
        }
        // Both ends are entered so a partner can be found from either side of a link.
        Map<LapisPort, LapisPort> partners = new HashMap<>();
        for (LapisLink link : links) {
            partners.put(link.first(), link.second());
            partners.put(link.second(), link.first());
        }
        // Groups ports by system so an AUTO relay can find its sibling ports.
        Map<BlockPos, List<LapisPort>> systemPorts = new HashMap<>();
        nodes.forEach((other, otherNode) -> systemPorts
            .computeIfAbsent(otherNode.system(), k -> new ArrayList<>()).add(other));

        List<Route> routes = new ArrayList<>();
        Set<LapisPort> visited = new HashSet<>();
        ArrayDeque<Step> queue = new ArrayDeque<>();
        queue.add(new Step(port, List.of(port)));
        // MAX_BLOCKS caps how many exit ports are expanded.
        while (!queue.isEmpty() && visited.size() < ItemSystemGraph.MAX_BLOCKS) {
            Step step = queue.removeFirst();
            if (!visited.add(step.exit())) {
                continue;
            }
            LapisPort partner = partners.get(step.exit());
            if (partner == null) {
                continue;
            }
            Node partnerNode = nodes.get(partner);
            // A PUSH partner never accepts items and is not crossed.
            if (!usable(partnerNode, material) || partnerNode.settings().mode() == ItemPortMode.PUSH) {
                continue;
            }
            List<LapisPort> path = new ArrayList<>(step.path());
            path.add(partner);
            // For example, a PUSH source to an AUTO partner, or an AUTO source to a PULL partner,
            // records a route. An AUTO source to an AUTO partner records none but may still relay.
            if (!partnerNode.system().equals(node.system())
                && (node.settings().mode() == ItemPortMode.PUSH
                    || partnerNode.settings().mode() == ItemPortMode.PULL)) {
                routes.add(new Route(port, partner, path));
            }
            // Only AUTO partners relay, and only through usable AUTO siblings not yet visited.
            if (partnerNode.settings().mode() == ItemPortMode.AUTO) {
                for (LapisPort candidate : systemPorts.getOrDefault(partnerNode.system(), List.of())) {
                    Node candidateNode = nodes.get(candidate);
                    if (!candidate.equals(partner) && usable(candidateNode, material)
                        && candidateNode.settings().mode() == ItemPortMode.AUTO
                        && !visited.contains(candidate)) {
                        List<LapisPort> nextPath = new ArrayList<>(path);
                        nextPath.add(candidate);
                        queue.add(new Step(candidate, nextPath));
                    }
                }
            }
        }
        return List.copyOf(routes);
    }

    private static boolean usable(Node node, String material) {
        return node != null && node.enabled() && node.settings().mode() != ItemPortMode.OFF
            && node.settings().filter().allows(material);
    }
}
