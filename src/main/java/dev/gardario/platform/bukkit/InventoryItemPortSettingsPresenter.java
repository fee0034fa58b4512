/*
 * Builds and drives a 36-slot settings menu for one crystal item port, and shows one chosen flow's
 * snapshot from ItemCableService. open and createMenu build the menu. A MenuHolder records the
 * world, port, viewer and selected flow for that menu, and later events use it to recognise the
 * menu and the port it belongs to. A repeating task redraws open menus and closes them once the
 * port can no longer be resolved. Click handlers cancel every change to the menu itself and send
 * setting changes to the cable service in later scheduled tasks, which check the viewer again
 * before they call the service.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;
import dev.gardario.items.ItemFillMode;
import dev.gardario.items.ItemFlow;
import dev.gardario.items.ItemPortMode;
import dev.gardario.items.LapisPort;
import dev.gardario.platform.bukkit.ItemCableService.Snapshot;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

final class InventoryItemPortSettingsPresenter implements Listener {
  /**
   * Four rows of nine slots; any raw slot below this value belongs to the menu, and any slot at or
   * above it belongs to the player's own inventory.
   */
  private static final int SIZE = 36;
  /**
   * The filter shows nine slots, 18 through 26 (the third row), so only the first nine allowed
   * types in sorted order get a visible slot.
   */
  private static final int FILTER_FIRST = 18;
  private static final int FILTER_LAST = 26;
  private final GardaRioPlugin plugin;
  private final ItemCableService cables;
  private final BukkitTask refreshTask;

  /**
   * Registers itself for click and drag events, then starts a timer that redraws open menus every
   * 20 ticks, starting 20 ticks after construction.
   */
  InventoryItemPortSettingsPresenter(GardaRioPlugin plugin, ItemCableService cables) {
    this.plugin = plugin;
    this.cables = cables;
    Bukkit.getPluginManager().registerEvents(this, plugin);
    refreshTask = Bukkit.getScheduler().runTaskTimer(plugin, this::refreshOpenMenus, 20L, 20L);
  }

  void stop() {
    refreshTask.cancel();
  }

  void open(Player player, LapisPort port) {
    Inventory inventory = createMenu(player.getWorld(), port, player.getUniqueId());
    if (inventory == null) {
      player.sendMessage("Look at a crystal attached to lapis or a container.");
      return;
    }
    player.openInventory(inventory);
  }

  /**
   * Returns null when the cable service has no snapshot for the port, and open reports that as a
   * bad target. The first snapshot is taken without a flow and only tells whether the port serves
   * a furnace; furnace menus start on INPUT and others on STORAGE, and the displayed data comes
   * from a second snapshot for that flow.
   */
  Inventory createMenu(World world, LapisPort port, UUID viewerId) {
    Snapshot snapshot = cables.snapshot(world, port);
    if (snapshot == null) return null;
    MenuHolder holder = new MenuHolder(world.getUID(), port, viewerId);
    holder.flow = snapshot.furnace() ? ItemFlow.INPUT : ItemFlow.STORAGE;
    Snapshot flowSnapshot = cables.snapshot(world, port, holder.flow);
    Inventory inventory = Bukkit.createInventory(holder, SIZE, ChatColor.DARK_BLUE + "Item Port " + port.facing());
    holder.inventory = inventory;
    ItemStack filler = MachineMenuTopBar.item(
        Material.BLUE_STAINED_GLASS_PANE, ChatColor.DARK_BLUE + " ");
    // Every slot gets the filler pane first, so any slot that refresh and the fixed buttons below
    // leave untouched still shows the pane.
    for (int i = 0; i < SIZE; i++) inventory.setItem(i, filler);
    refresh(inventory, flowSnapshot);
    inventory.setItem(27, MachineMenuTopBar.item(Material.BOOK,
        ChatColor.AQUA + "Routing and filters",
        ChatColor.GRAY + "Connected lapis shares adjacent containers.",
        ChatColor.GRAY + "Push exports; Pull imports; Auto transits.",
        ChatColor.GRAY + "Push retains stock; Pull fills stock.",
        ChatColor.GRAY + "Hold an item on your cursor, then click",
        ChatColor.GRAY + "an empty filter slot to allow its type.",
        ChatColor.GRAY + "Right-click a filter to remove it."));
    inventory.setItem(31, MachineMenuTopBar.item(Material.BUCKET,
        ChatColor.YELLOW + "Clear filters", ChatColor.GRAY + "Allow all item types again."));
    inventory.setItem(35, MachineMenuTopBar.item(Material.BARRIER, ChatColor.RED + "Close"));
    return inventory;
  }

  /**
   * Redraws the changing parts of the menu from a snapshot: the top bar in slots 0 to 4, the mode
   * buttons in 10 to 13, the quantity buttons in 14 to 16, the furnace flow row in 28 to 30 and
   * the filter slots. The viewer, port and flow come from the MenuHolder, so the inventory passed
   * in must be one that createMenu built.
   */
  private void refresh(Inventory inventory, Snapshot snapshot) {
    UUID viewerId = ((MenuHolder) inventory.getHolder()).viewerId;
    // A claimable owner shows as Unclaimed before any comparison with the viewer; otherwise the
    // label depends on whether the owner is the viewer.
    String ownerLabel = plugin.settings().ownership.claimable(snapshot.owner()) ? "Unclaimed"
        : snapshot.owner().equals(viewerId) ? "You" : "Another player";
    MachineMenuTopBar.setIfChanged(inventory, 0, MachineMenuTopBar.item(
        Material.AMETHYST_CLUSTER, ChatColor.BLUE + "Crystal port",
        ChatColor.GRAY + "Face: " + ((MenuHolder) inventory.getHolder()).port.facing(),
        ChatColor.GRAY + (plugin.settings().ownership.enforced() ? "Owner: " + ownerLabel : "Access: Everyone")));
    MachineMenuTopBar.setIfChanged(inventory, 1, MachineMenuTopBar.item(
        modeIcon(snapshot.mode()), ChatColor.AQUA + "Mode: " + snapshot.mode(),
        snapshot.enabled() ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled",
        ChatColor.GRAY + "Obeys redstone on its supporting block."));
    MachineMenuTopBar.setIfChanged(inventory, 2, MachineMenuTopBar.item(Material.LAPIS_BLOCK,
        ChatColor.AQUA + "Local item system",
        ChatColor.GRAY + "" + snapshot.networkSize() + " system block(s); " + snapshot.links() + " crystal link(s)",
        ChatColor.GRAY + "" + snapshot.pushers() + " Push / " + snapshot.pullers() + " Pull"));
    MachineMenuTopBar.setIfChanged(inventory, 3, MachineMenuTopBar.item(
        Material.HOPPER, ChatColor.AQUA + "Item filter",
        snapshot.filter().materials().isEmpty() ? ChatColor.GREEN + "All item types allowed"
            : ChatColor.YELLOW + "" + snapshot.filter().materials().size() + " allowed type(s)",
        ChatColor.GRAY + "Applies to the selected flow or transit."));
    MachineMenuTopBar.setIfChanged(inventory, 4, MachineMenuTopBar.item(
        fillIcon(snapshot.fill()), ChatColor.AQUA + "Quantity: " + snapshot.fill(),
        ChatColor.GRAY + "Push keeps local stock; Pull fills local stock."));
    option(inventory, 10, ItemPortMode.AUTO, Material.COMPASS, snapshot.mode(),
        "Transit; receives Push or supplies Pull");
    option(inventory, 11, ItemPortMode.PUSH, Material.DROPPER, snapshot.mode(),
        "Export items from the local system");
    option(inventory, 12, ItemPortMode.PULL, Material.HOPPER, snapshot.mode(),
        "Import items into the local system");
    option(inventory, 13, ItemPortMode.OFF, Material.REDSTONE_BLOCK, snapshot.mode(),
        "Pause this crystal port");
    fillOption(inventory, 14, ItemFillMode.ONE, snapshot.fill(),
        "Keep one / fill to one of each type");
    fillOption(inventory, 15, ItemFillMode.STACK, snapshot.fill(),
        "Keep one stack / fill to one stack");
    fillOption(inventory, 16, ItemFillMode.AUTO, snapshot.fill(),
        "Move all matching items that fit");
    // For furnace ports, slot 2 is replaced with the furnace flow summary, the flow buttons appear
    // in the bottom row, and two of the three direction buttons are greyed out.
    if (snapshot.furnace()) {
      ItemFlow flow = ((MenuHolder) inventory.getHolder()).flow;
      // Each furnace flow has a fixed direction; the other mode buttons are greyed out.
      for (int i = 10; i <= 12; i++) {
        ItemPortMode required = i == 10 ? ItemPortMode.AUTO
            : i == 11 ? ItemPortMode.PUSH : ItemPortMode.PULL;
        // Keeps only the button for the flow's direction: OUTPUT keeps PUSH in slot 11, and INPUT
        // or FUEL keeps PULL in slot 12. For example, with flow FUEL, slots 10 and 11 become grey
        // panes. Slot 13 (OFF) is never greyed.
        if (required == (flow == ItemFlow.OUTPUT ? ItemPortMode.PUSH : ItemPortMode.PULL)) continue;
        MachineMenuTopBar.setIfChanged(inventory, i, MachineMenuTopBar.item(
            Material.GRAY_STAINED_GLASS_PANE, ChatColor.GRAY + "Fixed furnace direction"));
      }
      flowOption(inventory, 28, ItemFlow.INPUT, flow, Material.IRON_ORE, "Pull into the recipe slot");
      flowOption(inventory, 29, ItemFlow.OUTPUT, flow, Material.IRON_INGOT, "Push from finished output only");
      flowOption(inventory, 30, ItemFlow.FUEL, flow, Material.COAL, "Pull into the fuel slot");
      MachineMenuTopBar.setIfChanged(inventory, 2, MachineMenuTopBar.item(
          Material.FURNACE, ChatColor.AQUA + "Furnace flow: " + flow,
          ChatColor.GRAY + "One crystal, three independent flows.",
          ChatColor.GRAY + "Choose a flow in the bottom row."));
    }
    // Sorting here must match the sorting in onClick's right-click branch, so that a filter slot
    // maps to the same material name in both places.
    List<String> materials = snapshot.filter().materials().stream().sorted().toList();
    for (int slot = FILTER_FIRST; slot <= FILTER_LAST; slot++) {
      int index = slot - FILTER_FIRST;
      if (index < materials.size()) {
        String name = materials.get(index);
        // A stored name that Material.matchMaterial cannot resolve still gets a slot, shown with a
        // barrier icon and its raw name.
        Material material = Material.matchMaterial(name);
        MachineMenuTopBar.setIfChanged(inventory, slot, MachineMenuTopBar.item(
            material == null ? Material.BARRIER : material, ChatColor.GREEN + name.replace('_', ' '),
            ChatColor.GRAY + "Allowed item type", ChatColor.YELLOW + "Right-click to remove"));
      } else {
        MachineMenuTopBar.setIfChanged(inventory, slot, MachineMenuTopBar.item(
            Material.GRAY_STAINED_GLASS_PANE, ChatColor.GRAY + "Empty filter slot",
            ChatColor.YELLOW + "Click with an item on your cursor"));
      }
    }
  }

  private static void flowOption(Inventory inventory, int index, ItemFlow option,
      ItemFlow current, Material icon, String description) {
    MachineMenuTopBar.setIfChanged(inventory, index, MachineMenuTopBar.item(icon,
        (option == current ? ChatColor.GREEN : ChatColor.WHITE) + option.name(),
        ChatColor.GRAY + description,
        ChatColor.GRAY + "Separate filter, quantity and Off setting"));
  }

  private static Material modeIcon(ItemPortMode mode) {
    return switch (mode) { case AUTO -> Material.COMPASS; case PUSH -> Material.DROPPER;
    case PULL -> Material.HOPPER; case OFF -> Material.REDSTONE_BLOCK; };
  }

  private static void fillOption(Inventory inventory, int index, ItemFillMode option,
      ItemFillMode current, String description) {
    MachineMenuTopBar.setIfChanged(inventory, index, MachineMenuTopBar.item(fillIcon(option),
        (option == current ? ChatColor.GREEN : ChatColor.WHITE) + "Quantity: " + option,
        ChatColor.GRAY + description,
        option == current ? ChatColor.GREEN + "Current setting" : ChatColor.YELLOW + "Click to select"));
  }

  private static Material fillIcon(ItemFillMode mode) {
    return switch (mode) { case ONE -> Material.IRON_NUGGET; case STACK -> Material.CHEST;
    case AUTO -> Material.HOPPER; };
  }

  private static void option(Inventory inventory, int index, ItemPortMode option, Material material,
      ItemPortMode current, String description) {
    boolean selected = option == current;
    MachineMenuTopBar.setIfChanged(inventory, index, MachineMenuTopBar.item(material,
        (selected ? ChatColor.GREEN + "[Selected] " : ChatColor.WHITE.toString()) + option, ChatColor.GRAY + description,
        selected ? ChatColor.GREEN + "Current setting" : ChatColor.YELLOW + "Click to select"));
  }

  /**
   * Runs once a second from the timer. A menu is only redrawn for its own viewer; it is closed
   * when the viewer is in another world, when the port's chunk is unloaded, or when the port no
   * longer yields a snapshot.
   */
  private void refreshOpenMenus() {
    for (Player player : Bukkit.getOnlinePlayers()) {
      if (!(player.getOpenInventory().getTopInventory().getHolder() instanceof MenuHolder holder)) continue;
      if (!holder.viewerId.equals(player.getUniqueId())) continue;
      World world = player.getWorld();
      if (!world.getUID().equals(holder.worldId)
          || !world.isChunkLoaded(holder.base.x() >> 4, holder.base.z() >> 4)) {
        player.closeInventory();
        continue;
      }
      Snapshot snapshot = cables.snapshot(world, holder.port, holder.flow);
      if (snapshot == null) { player.closeInventory(); continue; }
      refresh(player.getOpenInventory().getTopInventory(), snapshot);
    }
  }

  @EventHandler
  public void onClick(InventoryClickEvent event) {
    // Only clicks made while this menu is the top inventory are handled. Anyone other than the
    // recorded viewer has every click cancelled.
    if (!(event.getView().getTopInventory().getHolder() instanceof MenuHolder holder)) return;
    if (!(event.getWhoClicked() instanceof Player player)
        || !holder.viewerId.equals(player.getUniqueId())) { event.setCancelled(true); return; }
    int slot = event.getRawSlot();
    // The flow is captured at click time, so the deferred tasks below act on the flow that was
    // shown when the click was made, even if holder.flow changes before they run.
    ItemFlow flow = holder.flow;
    // Clicks in the player's own inventory stay allowed, except shift-clicks and double-clicks,
    // which could move items into the menu or collect items out of it.
    if (slot >= SIZE) {
      if (event.isShiftClick() || event.getClick() == ClickType.DOUBLE_CLICK) event.setCancelled(true);
      return;
    }
    event.setCancelled(true);
    // The close is scheduled for a later tick instead of being run inside the click event.
    if (slot == 35) { Bukkit.getScheduler().runTask(plugin, player::closeInventory); return; }
    // Flow buttons only react on furnace ports. Switching flow changes the holder's flow and
    // redraws at once, without a permission check, because it changes only what the menu shows.
    if (slot >= 28 && slot <= 30 && cables.isFurnacePort(player.getWorld(), holder.port)) {
      holder.flow = slot == 28 ? ItemFlow.INPUT : slot == 29 ? ItemFlow.OUTPUT : ItemFlow.FUEL;
      refreshOrClose(player, holder); return;
    }
    if (slot == 31) { Bukkit.getScheduler().runTask(plugin, () -> applyFilter(player, holder, flow, "clear", null)); return; }
    if (slot >= FILTER_FIRST && slot <= FILTER_LAST) {
      // A right-click removes the type shown in that slot by rebuilding the same sorted list. A
      // click past the end of the list does nothing, and a name that cannot be resolved passes a
      // null material on to setFilter.
      if (event.getClick().isRightClick()) {
        List<String> materials = cables.settings(player.getWorld(), holder.port, flow)
            .filter().materials().stream().sorted().toList();
        int index = slot - FILTER_FIRST;
        if (index < materials.size()) {
          Material material = Material.matchMaterial(materials.get(index));
          Bukkit.getScheduler().runTask(plugin, () -> applyFilter(player, holder, flow, "remove", material));
        }
      } else if (event.getClick().isLeftClick()) {
        ItemStack cursor = event.getCursor();
        // A left-click with an empty or air cursor does nothing; otherwise the cursor item's type
        // is added as an allowed type.
        if (cursor != null && !cursor.getType().isAir()) {
          Material material = cursor.getType();
          Bukkit.getScheduler().runTask(plugin, () -> applyFilter(player, holder, flow, "add", material));
        }
      }
      return;
    }
    // Slots that match no case, such as the top bar or the help book, give null here and in the
    // mode switch below, so those clicks are cancelled and do nothing else.
    ItemFillMode fill = switch (slot) { case 14 -> ItemFillMode.ONE; case 15 -> ItemFillMode.STACK;
    case 16 -> ItemFillMode.AUTO; default -> null; };
    if (fill != null) Bukkit.getScheduler().runTask(plugin, () -> {
      if (!validViewer(player, holder)) return;
      player.sendMessage(cables.setFill(player.getWorld(), holder.port, player.getUniqueId(),
          player.hasPermission("gardario.admin"), flow, fill));
      refreshOrClose(player, holder); });
    ItemPortMode choice = switch (slot) { case 10 -> ItemPortMode.AUTO; case 11 -> ItemPortMode.PUSH;
    case 12 -> ItemPortMode.PULL; case 13 -> ItemPortMode.OFF; default -> null; };
    if (choice != null) Bukkit.getScheduler().runTask(plugin, () -> applyChoice(player, holder, flow, choice));
  }

  /**
   * Like the fill and filter handlers, it runs a tick after the click, checks the viewer again,
   * shows the player the service's returned message, and redraws. The admin permission is passed
   * to the service, which decides whether the change is allowed.
   */
  private void applyChoice(Player player, MenuHolder holder, ItemFlow flow, ItemPortMode choice) {
    if (!validViewer(player, holder)) return;
    World world = player.getWorld();
    player.sendMessage(cables.setMode(world, holder.port, player.getUniqueId(),
        player.hasPermission("gardario.admin"), flow, choice));
    refreshOrClose(player, holder);
  }

  private void applyFilter(Player player, MenuHolder holder, ItemFlow flow, String action, Material material) {
    if (!validViewer(player, holder)) return;
    player.sendMessage(cables.setFilter(player.getWorld(), holder.port, player.getUniqueId(),
        player.hasPermission("gardario.admin"), flow, action, material));
    refreshOrClose(player, holder);
  }

  /**
   * Rejects the change if the player has gone offline, now has a different top inventory (compared
   * by identity), or has left the port's world. It also rejects players more than 8 blocks from
   * the centre of the base block (64 is 8 squared); for example, an offset of 6 on both x and z
   * gives 72 and is rejected.
   */
  private boolean validViewer(Player player, MenuHolder holder) {
    if (!player.isOnline() || player.getOpenInventory().getTopInventory() != holder.inventory) return false;
    World world = player.getWorld();
    return world.getUID().equals(holder.worldId)
        && player.getLocation().distanceSquared(new Location(world,
            holder.base.x() + 0.5D, holder.base.y() + 0.5D, holder.base.z() + 0.5D)) <= 64.0D;
  }

  /**
   * Draws into the holder's own inventory rather than the player's current view, and closes the
   * player's inventory if the port no longer yields a snapshot.
   */
  private void refreshOrClose(Player player, MenuHolder holder) {
    World world = player.getWorld();
    Snapshot snapshot = cables.snapshot(world, holder.port, holder.flow);
    if (snapshot == null) player.closeInventory();
    else refresh(holder.inventory, snapshot);
  }

  @EventHandler
  public void onDrag(InventoryDragEvent event) {
    // A drag is cancelled if any of its slots falls in the menu. Drags that stay inside the
    // player's own inventory are allowed.
    if (event.getView().getTopInventory().getHolder() instanceof MenuHolder
        && event.getRawSlots().stream().anyMatch(slot -> slot < SIZE)) event.setCancelled(true);
  }

  /**
   * Marks an inventory as one of these menus and carries its context: the world and base block for
   * the distance and chunk checks, the port for service calls, and the only viewer allowed to use
   * it. inventory is set once createMenu has built the menu, and flow is the only field that
   * changes afterwards.
   */
  private static final class MenuHolder implements InventoryHolder {
    private final UUID worldId;
    private final BlockPos base;
    private final LapisPort port;
    private final UUID viewerId;
    private Inventory inventory;
    private ItemFlow flow = ItemFlow.STORAGE;

    private MenuHolder(UUID worldId, LapisPort port, UUID viewerId) {
      this.worldId = worldId;
      this.base = port.base();
      this.port = port;
      this.viewerId = viewerId;
    }

    @Override public Inventory getInventory() { return inventory; }
  }
}
