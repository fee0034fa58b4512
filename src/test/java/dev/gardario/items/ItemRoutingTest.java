package dev.gardario.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gardario.core.BlockDirection;
import dev.gardario.core.BlockPos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ItemRoutingTest {
    private static final LapisPort SOURCE = new LapisPort(new BlockPos(0, 64, 0), BlockDirection.EAST);
    private static final LapisPort RELAY_IN = new LapisPort(new BlockPos(5, 64, 0), BlockDirection.WEST);
    private static final LapisPort RELAY_OUT = new LapisPort(new BlockPos(5, 64, 3), BlockDirection.EAST);
    private static final LapisPort SINK = new LapisPort(new BlockPos(9, 64, 3), BlockDirection.WEST);
    private static final Set<LapisLink> LINKS = Set.of(new LapisLink(SOURCE, RELAY_IN), new LapisLink(RELAY_OUT, SINK));

    private static Map<LapisPort, ItemRoutePlanner.Node> nodes(ItemPortMode source, ItemPortMode relay, ItemPortMode sink) {
        Map<LapisPort, ItemRoutePlanner.Node> nodes = new HashMap<>();
        nodes.put(SOURCE, node(SOURCE, source, ItemMaterialFilter.ALL, true));
        nodes.put(RELAY_IN, node(RELAY_IN, relay, ItemMaterialFilter.ALL, true));
        nodes.put(RELAY_OUT, new ItemRoutePlanner.Node(RELAY_IN.base(), ItemPortSettings.DEFAULT.withMode(relay), true));
        nodes.put(SINK, node(SINK, sink, ItemMaterialFilter.ALL, true));
        return nodes;
    }

    private static ItemRoutePlanner.Node node(LapisPort port, ItemPortMode mode, ItemMaterialFilter filter, boolean enabled) {
        return new ItemRoutePlanner.Node(port.base(), new ItemPortSettings(mode, filter, ItemFillMode.AUTO), enabled);
    }

    @Test
    void flowFollowsPushThenPullAndOffPauses() {
        assertEquals(Optional.of(ItemRoutingRules.Flow.FIRST_TO_SECOND), ItemRoutingRules.flow(ItemPortMode.PUSH, ItemPortMode.AUTO));
        assertEquals(Optional.of(ItemRoutingRules.Flow.SECOND_TO_FIRST), ItemRoutingRules.flow(ItemPortMode.AUTO, ItemPortMode.PUSH));
        assertEquals(Optional.of(ItemRoutingRules.Flow.SECOND_TO_FIRST), ItemRoutingRules.flow(ItemPortMode.PULL, ItemPortMode.AUTO));
        assertEquals(Optional.of(ItemRoutingRules.Flow.FIRST_TO_SECOND), ItemRoutingRules.flow(ItemPortMode.AUTO, ItemPortMode.AUTO));
        assertEquals(Optional.empty(), ItemRoutingRules.flow(ItemPortMode.PUSH, ItemPortMode.PUSH));
        assertEquals(Optional.empty(), ItemRoutingRules.flow(ItemPortMode.PULL, ItemPortMode.PULL));
        assertEquals(Optional.empty(), ItemRoutingRules.flow(ItemPortMode.PUSH, ItemPortMode.OFF));
    }

    @Test
    void pushRoutesThroughAnAutoRelayToEveryReceivingPort() {
        List<ItemRoutePlanner.Route> routes = ItemRoutePlanner.destinations(SOURCE, "COBBLESTONE",
                nodes(ItemPortMode.PUSH, ItemPortMode.AUTO, ItemPortMode.PULL), LINKS);
        assertEquals(List.of(
                new ItemRoutePlanner.Route(SOURCE, RELAY_IN, List.of(SOURCE, RELAY_IN)),
                new ItemRoutePlanner.Route(SOURCE, SINK, List.of(SOURCE, RELAY_IN, RELAY_OUT, SINK))), routes);

        List<ItemRoutePlanner.Route> autoOnly = ItemRoutePlanner.destinations(SOURCE, "COBBLESTONE",
                nodes(ItemPortMode.AUTO, ItemPortMode.AUTO, ItemPortMode.PULL), LINKS);
        assertEquals(List.of(SINK), autoOnly.stream().map(ItemRoutePlanner.Route::destination).toList(),
                "an AUTO partner reached from AUTO only relays");
    }

    @Test
    void pullSourcesOffPortsDisabledPortsAndFiltersStopRoutes() {
        assertTrue(ItemRoutePlanner.destinations(SOURCE, "COBBLESTONE",
                nodes(ItemPortMode.PULL, ItemPortMode.AUTO, ItemPortMode.PULL), LINKS).isEmpty());
        assertTrue(ItemRoutePlanner.destinations(SOURCE, "COBBLESTONE",
                nodes(ItemPortMode.PUSH, ItemPortMode.PUSH, ItemPortMode.PULL), LINKS).isEmpty(), "a PUSH partner never receives");

        Map<LapisPort, ItemRoutePlanner.Node> nodes = nodes(ItemPortMode.PUSH, ItemPortMode.OFF, ItemPortMode.PULL);
        assertTrue(ItemRoutePlanner.destinations(SOURCE, "COBBLESTONE", nodes, LINKS).isEmpty());

        nodes = nodes(ItemPortMode.PUSH, ItemPortMode.AUTO, ItemPortMode.PULL);
        nodes.put(SINK, node(SINK, ItemPortMode.PULL, ItemMaterialFilter.ALL.add("OAK_LOG"), true));
        nodes.put(RELAY_IN, node(RELAY_IN, ItemPortMode.AUTO, ItemMaterialFilter.ALL, false));
        assertTrue(ItemRoutePlanner.destinations(SOURCE, "COBBLESTONE", nodes, LINKS).isEmpty(),
                "a powered relay and a filter that refuses the item");
        nodes.put(RELAY_IN, node(RELAY_IN, ItemPortMode.AUTO, ItemMaterialFilter.ALL, true));
        assertEquals(List.of(RELAY_IN), ItemRoutePlanner.destinations(SOURCE, "COBBLESTONE", nodes, LINKS).stream()
                .map(ItemRoutePlanner.Route::destination).toList());
        assertEquals(2, ItemRoutePlanner.destinations(SOURCE, "OAK_LOG", nodes, LINKS).size());
    }

    @Test
    void furnaceRolesKeepTheirDirectionOrOff() {
        FurnacePortSettings settings = FurnacePortSettings.DEFAULT
                .withFlow(ItemFlow.OUTPUT, ItemPortSettings.DEFAULT.withMode(ItemPortMode.OFF));
        assertEquals(ItemPortMode.OFF, settings.flow(ItemFlow.OUTPUT).mode());
        assertEquals(ItemPortMode.PULL, settings.flow(ItemFlow.FUEL).mode());
        assertThrows(IllegalArgumentException.class, () -> settings.withFlow(ItemFlow.INPUT, ItemPortSettings.DEFAULT));
        assertThrows(IllegalArgumentException.class, () -> settings.withFlow(ItemFlow.FUEL,
                ItemPortSettings.DEFAULT.withMode(ItemPortMode.PUSH)));
        assertThrows(IllegalArgumentException.class, () -> settings.flow(ItemFlow.STORAGE));
    }

    @Test
    void itemLinksNeedAFacingCrystalOnLapisOrAContainer() {
        Map<BlockPos, ItemCableKind> kinds = new HashMap<>();
        Map<BlockPos, BlockDirection> facings = new HashMap<>();
        ItemCableView view = new ItemCableView() {
            @Override public ItemCableKind kindAt(BlockPos pos) { return kinds.getOrDefault(pos, ItemCableKind.AIR); }
            @Override public Optional<BlockDirection> crystalFacingAt(BlockPos pos) { return Optional.ofNullable(facings.get(pos)); }
        };
        LapisPort up = new LapisPort(new BlockPos(0, 64, 0), BlockDirection.UP);
        LapisPort down = new LapisPort(new BlockPos(0, 72, 0), BlockDirection.DOWN);
        kinds.put(up.base(), ItemCableKind.LAPIS);
        kinds.put(down.base(), ItemCableKind.CONTAINER);
        for (LapisPort port : List.of(up, down)) {
            kinds.put(port.crystal(), ItemCableKind.CRYSTAL);
            facings.put(port.crystal(), port.facing());
        }
        assertEquals(Optional.of(new LapisLink(down, up)), ItemCableRules.findLink(view, up));

        facings.put(down.crystal(), BlockDirection.UP);
        assertTrue(ItemCableRules.findLink(view, up).isEmpty(), "far crystal faces away");
        facings.put(down.crystal(), BlockDirection.DOWN);
        kinds.put(new BlockPos(0, 68, 0), ItemCableKind.BLOCKED);
        assertTrue(ItemCableRules.findLink(view, up).isEmpty(), "blocked gap");
    }
}
