/*
 * Moves items between container systems linked by item cables, once every 20 ticks on the server
 * scheduler. Each cycle collects every enabled PUSH or AUTO port whose system has a potential
 * container, sorts the ports into a stable order and works through them round-robin from a
 * rotating cursor. For each port, moveOne scans the slots of the source containers, plans
 * destinations for each item type when first needed, and performs at most one move. The loop stops
 * at a cap on ports, on transfers or on total plan cost. Sources from the same world share maps
 * that cache containers and the potential-container check for that cycle.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.items.ItemCableRules;
import dev.gardario.items.ItemFlow;
import dev.gardario.items.ItemPortMode;
import dev.gardario.items.ItemPortSettings;
import dev.gardario.items.ItemRoutePlanner;
import dev.gardario.items.LapisPort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

final class ItemTransferService {
  /**
   * Upper bound on how many source ports a single cycle visits, however many exist.
   */
  private static final int MAX_SOURCE_PORTS_PER_CYCLE = 256;
  /**
   * Budget for planning work across one cycle: each new item type planned costs 1, or 2 when its
   * world has furnace ports.
   */
  private static final int MAX_ROUTE_PLANS_PER_CYCLE = 512;
  /**
   * Orders ports by base position, then by facing name, so that sorting and the TreeMap in plan
   * give the same order every time.
   */
  private static final Comparator<LapisPort> PORT_ORDER = Comparator
      .comparing(LapisPort::base, ItemCableService.POSITION_ORDER)
      .thenComparing(port -> port.facing().name());
  private final GardaRioPlugin plugin;
  private final ItemCableService cables;
  private final ItemSystemInventories inventories;
  private final ItemSystemTransfer transfer;
  /**
   * Null until start runs and again after stop, so stop can be called at any time.
   */
  private BukkitTask task;
  /**
   * The three cursors only grow and shift the starting source, destination and container, so the
   * same entries are not always tried first.
   */
  private long sourceCursor;
  private long destinationCursor;
  private long containerCursor;

  ItemTransferService(GardaRioPlugin plugin, ItemCableService cables) {
    this.plugin = plugin;
    this.cables = cables;
    inventories = new ItemSystemInventories();
    transfer = new BukkitItemSystemTransfer(inventories);
  }

  void start() {
    // The first run comes after 20 ticks, and then one run every 20 ticks.
    task = Bukkit.getScheduler().runTaskTimer(plugin, this::transferCycle, 20L, 20L);
  }

  void stop() {
    if (task != null) {
      task.cancel();
    }
    task = null;
  }

  /**
   * The containers and potential maps are created once per world per cycle and are shared by every
   * Source of that world.
   */
  private record Source(World world, ItemCableService.Topology topology, LapisPort port,
      Map<BlockPos, List<ItemSystemInventories.Container>> containers, Map<BlockPos, Boolean> potential,
      boolean furnacePorts) {}

  private void transferCycle() {
    // Nothing moves while claim protection is unavailable; routeEnabled checks this again before
    // each move.
    if (ClaimSafety.unavailable(plugin)) {
      return;
    }
    List<Source> sources = new ArrayList<>();
    for (World world : Bukkit.getWorlds()) {
      var topology = cables.topology(world);
      // Fresh caches each cycle, so inventories collected in an earlier cycle are never reused.
      Map<BlockPos, List<ItemSystemInventories.Container>> containersByPos = new HashMap<>();
      Map<BlockPos, Boolean> potentialByPos = new HashMap<>();
      // One furnace port anywhere in the world switches planning for all of that world's sources
      // to the INPUT and FUEL flows.
      boolean furnacePorts = topology.ports().keySet().stream()
          .anyMatch(port -> cables.isFurnacePort(world, port));
      topology.ports().forEach((port, node) -> {
        // Only enabled PUSH or AUTO ports act as sources, and the potential check runs once per
        // system, cached by system position.
        if (node.enabled() && (node.settings().mode() == ItemPortMode.PUSH
            || node.settings().mode() == ItemPortMode.AUTO)
            && potentialByPos.computeIfAbsent(node.system(),
                pos -> inventories.hasPotentialContainer(world, topology.systems().get(pos)))) {
          sources.add(new Source(world, topology, port, containersByPos, potentialByPos, furnacePorts));
        }
      });
    }
    // Sorting by world UUID and then PORT_ORDER gives the cursor a stable meaning from cycle to
    // cycle while the topology stays the same.
    sources.sort(Comparator.comparing((Source source) -> source.world().getUID())
        .thenComparing(Source::port, PORT_ORDER));
    int transfers = 0;
    int planCost = 0;
    int visited = 0;
    for (int index = 0; index < Math.min(sources.size(), MAX_SOURCE_PORTS_PER_CYCLE)
        && transfers < plugin.settings().itemTransfers && planCost < MAX_ROUTE_PLANS_PER_CYCLE; index++) {
      // With 3 sources and sourceCursor 5, the indices tried are 2, 0, 1. floorMod keeps the index
      // in range even if the cursor ever wraps negative.
      Source source = sources.get(Math.floorMod(sourceCursor + index, sources.size()));
      visited++;
      // Passes only the plan budget still left, so planning can never push the cycle past
      // MAX_ROUTE_PLANS_PER_CYCLE.
      int[] counts = moveOne(source, MAX_ROUTE_PLANS_PER_CYCLE - planCost);
      transfers += counts[0];
      planCost += counts[1];
    }
    // If the loop stopped early, the next cycle resumes after the last source visited (10 sources,
    // 4 visited: +4). If all were visited, it shifts by one; it always shifts by at least one.
    sourceCursor += Math.max(1, visited < sources.size() ? visited : 1);
    destinationCursor++;
    containerCursor++;
  }

  private record RoutePlan(ItemRoutePlanner.Route route, ItemPortSettings target, ItemFlow flow) {}

  private record Destination(LapisPort port, List<RoutePlan> plans) {}

  /**
   * Returns {transfers, planCost}: transfers is 1 only when a move succeeded, and planCost counts
   * the plans built in this call even when nothing moved.
   */
  private int[] moveOne(Source source, int budget) {
    var sourceNode = source.topology().ports().get(source.port());
    List<ItemSystemInventories.Container> sourceContainers = containers(source, sourceNode.system());
    if (cables.isFurnacePort(source.world(), source.port())) {
      // A furnace port extracts only through the OUTPUT view of its containers.
      sourceContainers = withFlow(sourceContainers, ItemFlow.OUTPUT);
    }
    if (sourceContainers.isEmpty()) {
      return new int[] {0, 0};
    }
    // Targets that share an inventory with the source are filtered out later, so items never move
    // back into where they came from.
    Set<Inventory> sourceInventories = sourceContainers.stream()
        .map(ItemSystemInventories.Container::inventory).collect(Collectors.toSet());
    // Destinations are planned at most once per material name in each call.
    Map<String, List<Destination>> destinationsByType = new HashMap<>();
    int planCost = 0;
    for (int c = 0; c < sourceContainers.size(); c++) {
      ItemSystemInventories.Container container = sourceContainers
          .get(Math.floorMod(containerCursor + c, sourceContainers.size()));
      for (int slot : inventories.extractionSlots(container)) {
        ItemStack item = container.inventory().getItem(slot);
        // Skips empty or air slots and any material the source port's filter rejects.
        if (item == null || item.getType().isAir() || item.getAmount() < 1
            || !sourceNode.settings().filter().allows(item.getType().name())) {
          continue;
        }
        int itemsPerTransfer = plugin.settings().itemsPerTransfer;
        if (sourceNode.settings().mode() == ItemPortMode.PUSH) {
          // A PUSH port may export only what its fill setting allows, given the total of this
          // material across all source containers. An AUTO port moves up to the full
          // itemsPerTransfer.
          itemsPerTransfer = Math.min(itemsPerTransfer, sourceNode.settings().fill().exportable(
              inventories.count(sourceContainers, item.getType(), true), item.getMaxStackSize()));
        }
        if (itemsPerTransfer <= 0) {
          continue;
        }
        String typeName = item.getType().name();
        if (!destinationsByType.containsKey(typeName)) {
          // When the plan budget runs out before a new type can be planned, the call ends without
          // moving anything but still reports the cost it spent.
          if (planCost >= budget) {
            return new int[] {0, planCost};
          }
          // A furnace world plans two flows for each type, so it is charged twice.
          int cost = source.furnacePorts() ? 2 : 1;
          if (planCost + cost > budget) {
            return new int[] {0, planCost};
          }
          destinationsByType.put(typeName, plan(source, typeName));
          planCost += cost;
        }
        var destinations = destinationsByType.get(typeName);
        for (int j = 0; j < destinations.size(); j++) {
          // Destinations start from a rotating offset so that equal candidates share the traffic.
          var destination = destinations.get(Math.floorMod(destinationCursor + j, destinations.size()));
          for (var plan : destination.plans()) {
            // Target containers come from the destination's system cache, minus any inventory that
            // is also a source.
            List<ItemSystemInventories.Container> targetContainers = containers(source,
                source.topology().ports().get(destination.port()).system()).stream()
                .filter(candidate -> !sourceInventories.contains(candidate.inventory())).toList();
            // A STORAGE plan uses the containers as collected; furnace plans use the INPUT or FUEL
            // view.
            if (plan.flow() != ItemFlow.STORAGE) {
              targetContainers = withFlow(targetContainers, plan.flow());
            }
            if (targetContainers.isEmpty()) {
              continue;
            }
            int moveAmount = itemsPerTransfer;
            if (plan.target().mode() == ItemPortMode.PULL) {
              // A PULL target caps the amount at what its fill setting still accepts, given the
              // material already in the targets.
              moveAmount = Math.min(moveAmount, plan.target().fill().remaining(
                  inventories.count(targetContainers, item.getType(), false), item.getMaxStackSize()));
            }
            // The route is checked for ownership, crystal state and port validity only now, after
            // a usable amount has been found.
            if (moveAmount <= 0 || !routeEnabled(source, plan.route())) {
              continue;
            }
            try {
              // A non-positive result means this plan took nothing, so the next plan or
              // destination is tried.
              if (transfer.move(container, slot, item, targetContainers, moveAmount) <= 0) {
                continue;
              }
              return new int[] {1, planCost};
            } catch (RuntimeException e) {
              plugin.getLogger().warning("Item system transfer rolled back: " + e);
              return new int[] {0, planCost};
            }
          }
        }
      }
    }
    return new int[] {0, planCost};
  }

  /**
   * Builds the destinations for one material as a list ordered by PORT_ORDER, each destination
   * holding its plans in flow order.
   */
  private List<Destination> plan(Source source, String typeName) {
    Map<LapisPort, List<RoutePlan>> byDestination = new TreeMap<>(PORT_ORDER);
    for (ItemFlow flow : source.furnacePorts()
        ? List.of(ItemFlow.INPUT, ItemFlow.FUEL)
        : List.of(ItemFlow.STORAGE)) {
      // In a furnace world the port map is copied first, because replaceAll would otherwise
      // overwrite the topology's own map.
      var ports = source.furnacePorts() ? new HashMap<>(source.topology().ports())
          : source.topology().ports();
      if (source.furnacePorts()) {
        // Furnace ports get their furnace settings for the current flow, except the source port
        // itself, which is always seen as OUTPUT.
        ports.replaceAll((port, existing) -> cables.isFurnacePort(source.world(), port)
            ? new ItemRoutePlanner.Node(existing.system(),
                cables.furnaceSettings(source.world(), port)
                    .flow(port.equals(source.port()) ? ItemFlow.OUTPUT : flow),
                existing.enabled())
            : existing);
      }
      for (var route : ItemRoutePlanner.destinations(source.port(), typeName,
          ports, source.topology().links())) {
        var node = ports.get(route.destination());
        // Skips destinations whose system has no potential container, using the cache shared by
        // the world's sources.
        if (!source.potential().computeIfAbsent(node.system(),
            pos -> inventories.hasPotentialContainer(source.world(),
                source.topology().systems().get(pos)))) {
          continue;
        }
        boolean furnacePort = cables.isFurnacePort(source.world(), route.destination());
        // The FUEL pass adds only furnace ports; plain ports were already added as STORAGE in the
        // INPUT pass.
        if (!furnacePort && flow == ItemFlow.FUEL) {
          continue;
        }
        // One furnace port can collect both an INPUT plan and a FUEL plan.
        byDestination
            .computeIfAbsent(route.destination(), ignored -> new ArrayList<>())
            .add(new RoutePlan(route, ports.get(route.destination()).settings(),
                furnacePort ? flow : ItemFlow.STORAGE));
      }
    }
    return byDestination.entrySet().stream()
        .map(entry -> new Destination(entry.getKey(), List.copyOf(entry.getValue()))).toList();
  }

  private static List<ItemSystemInventories.Container> withFlow(
      List<ItemSystemInventories.Container> containers, ItemFlow flow) {
    return containers.stream().map(container -> container.withFlow(flow)).toList();
  }

  /**
   * Collects a system's containers once per cycle and caches them under the system position.
   */
  private List<ItemSystemInventories.Container> containers(Source source,
      BlockPos pos) {
    return source.containers().computeIfAbsent(pos, ignored -> inventories.collect(source.world(),
        source.topology().systems().get(pos)));
  }

  private boolean routeEnabled(Source source, ItemRoutePlanner.Route route) {
    if (ClaimSafety.unavailable(plugin)) {
      return false;
    }
    // Ownership is judged against the owner of the source port's system.
    UUID uuid = source.topology().systems()
        .get(source.topology().ports().get(source.port()).system()).owner();
    BukkitItemCableView view = cables.view(source.world());
    // Every port on the path must allow a connection to the source owner, have its crystal control
    // enabled and be a valid port in the cable view.
    return route.path().stream().allMatch(port -> plugin.settings().ownership
        .mayConnect(uuid, cables.owner(source.world(), port.base()))
        && CrystalPortControl.enabled(source.world(), port.base())
        && ItemCableRules.validPort(view, port));
  }
}
