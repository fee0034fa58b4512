/* Stand-in for the Bukkit server: a connected player, with the actions tests and the console perform. */
package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.FaceAttachable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.type.AmethystCluster;
import org.bukkit.block.data.type.LightningRod;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public final class StubPlayer extends StubEntity.Living implements Player {
    private final StubServer server;
    private final String name;
    private final boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sneaking;
    boolean online = true;
    private final StubPlayerInventory inventory = new StubPlayerInventory(this);
    private final StubView ownView;
    private StubView view;
    private ItemStack cursor;
    private final List<String> messages = new ArrayList<>();
    private final Set<UUID> hidden = new HashSet<>(), shown = new HashSet<>();
    private ItemStack book;
    private final Map<Location, BlockData> fakeBlocks = new LinkedHashMap<>();
    private int particles, sounds;

    StubPlayer(StubServer server, StubWorld world, String name, boolean op) {
        super(world, world.getSpawnLocation(), UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), 20);
        this.server = server;
        this.name = name;
        this.op = op;
        this.ownView = new StubView(new StubInventory(5, this, "Crafting"), this, "Crafting");
        this.view = ownView;
    }

    // ----- actions

    /** Moves the player, firing PlayerTeleportEvent (and PlayerChangedWorldEvent across worlds); false when cancelled. */
    public boolean moveTo(double x, double y, double z) { return teleport(new Location(world, x, y, z, location.getYaw(), location.getPitch())); }

    public boolean teleport(Location target) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, target.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        StubWorld from = world;
        location = event.getTo().clone();
        world = (StubWorld) location.getWorld();
        if (from != world) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        world.loadAround(this);
        return true;
    }

    /** Turns the eyes towards the centre of the block. */
    public void lookAt(int x, int y, int z) {
        location.setDirection(new Vector(x + 0.5, y + 0.5, z + 0.5).subtract(getEyeLocation().toVector()));
    }

    /** Puts the item into the player's main hand. */
    public void give(ItemStack item) { inventory.setItemInMainHand(item); }

    /**
     * Places a block as the player would, against the block it attaches to (or the one below), if the
     * spot is free (air, fluid, fire, vine) and holds the block up (crops need farmland...): the
     * held item must be the block's item, else one is put in hand. Fires PlayerInteractEvent on the
     * block placed against, then BlockPlaceEvent; a cancelled place puts the old block back.
     * Returns whether the block stands.
     */
    public boolean place(int x, int y, int z, String blockData, boolean sneak) {
        BlockData data = StubBlockData.parse(blockData, null);
        Block target = world.getBlockAt(x, y, z);
        if (!StubRules.replaceable(target.getType()) || !data.isSupported(target)) return false;
        Material item = data.getMaterial();
        if (inventory.getItemInMainHand().getType() != item && item.isItem()) give(new ItemStack(item));
        BlockFace toward = attachment(data, target);
        Block against = target.getRelative(toward);
        boolean wasSneaking = sneaking;
        sneaking = sneak;
        try {
            PlayerInteractEvent interact = new PlayerInteractEvent(this, Action.RIGHT_CLICK_BLOCK,
                    against, toward.getOppositeFace(), EquipmentSlot.HAND);
            server.getPluginManager().callEvent(interact);
            if (interact.isCancelled()) return false;
            if (!(sneaking && !inventory.getItemInMainHand().getType().isAir()) && use(against)) return false;
            StubWorld at = (StubWorld) target.getWorld();
            BlockState replaced = target.getState();
            Object tile = at.chunk(x >> 4, z >> 4, true).tiles.get(StubChunk.index(x, y, z));
            at.put(x, y, z, data, false);
            BlockPlaceEvent place = new BlockPlaceEvent(target, this, true);
            server.getPluginManager().callEvent(place);
            if (place.isCancelled() || !place.canBuild()) {
                at.put(x, y, z, replaced.getBlockData(), false);
                if (tile != null) at.chunk(x >> 4, z >> 4, true).tiles.put(StubChunk.index(x, y, z), tile);
                return false;
            }
            at.put(x, y, z, data, true);
            if (gameMode != GameMode.CREATIVE) {
                ItemStack held = inventory.getItemInMainHand().clone();
                held.setAmount(held.getAmount() - 1);
                inventory.setItemInMainHand(held.getAmount() > 0 ? held : null);
            }
            return true;
        } finally {
            sneaking = wasSneaking;
        }
    }

    /**
     * The side of the target that the placed block hangs on; a free-standing block goes against a
     * solid neighbour that does nothing when clicked (below first), else against the block below.
     */
    private static BlockFace attachment(BlockData data, Block target) {
        if (data instanceof FaceAttachable attached) {
            return switch (attached.getAttachedFace()) {
                case FLOOR -> BlockFace.DOWN;
                case CEILING -> BlockFace.UP;
                case WALL -> ((Directional) data).getFacing().getOppositeFace();
            };
        }
        if (data instanceof AmethystCluster || data instanceof LightningRod) {
            return ((Directional) data).getFacing().getOppositeFace();
        }
        for (BlockFace face : new BlockFace[] {BlockFace.DOWN, BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH,
            BlockFace.WEST, BlockFace.UP}) {
            Material side = target.getRelative(face).getType();
            if (!StubRules.replaceable(side) && !StubRules.interactable(side)) return face;
        }
        return BlockFace.DOWN;
    }

    /** The vanilla use of a block: a lever flips, a container opens. */
    private boolean use(Block block) {
        Material type = block.getType();
        if (!StubRules.interactable(type)) return false;
        if (type == Material.LEVER) {
            Powerable lever = (Powerable) block.getBlockData();
            lever.setPowered(!lever.isPowered());
            block.setBlockData(lever, true);
        } else if (block.getState() instanceof Container container) {
            openInventory(container.getInventory());
        }
        return true;
    }

    /**
     * Breaks a block as the player would: fires BlockBreakEvent; unless cancelled, drops what the
     * held tool gets (and a container's contents) outside creative and sets air. Returns whether it broke.
     */
    public boolean breakBlock(int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        if (block.getType().isAir() || block.isLiquid()) return false;
        BlockBreakEvent event = new BlockBreakEvent(block);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        Location at = block.getLocation();
        if (gameMode != GameMode.CREATIVE && event.isDropItems()) {
            ItemStack tool = inventory.getItemInMainHand();
            for (ItemStack drop : block.getDrops(tool.getType().isAir() ? null : tool)) world.dropItemNaturally(at, drop);
        }
        if (gameMode != GameMode.CREATIVE && block.getState() instanceof Container container) {
            Inventory own = container instanceof org.bukkit.block.Chest chest ? chest.getBlockInventory() : container.getInventory();
            for (ItemStack item : own.getContents()) if (item != null) world.dropItemNaturally(at, item);
        }
        block.setType(Material.AIR, true);
        return true;
    }

    /**
     * Right-clicks a block with the main hand, on the face towards the player's eyes: fires
     * PlayerInteractEvent and, unless cancelled, does the vanilla use (lever, container) when not
     * sneaking with an item in hand. Returns whether the event went through uncancelled.
     */
    public boolean rightClick(int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        PlayerInteractEvent event = new PlayerInteractEvent(this, Action.RIGHT_CLICK_BLOCK,
                block, faceToward(x, y, z), EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        if (!(sneaking && !inventory.getItemInMainHand().getType().isAir())) use(block);
        return true;
    }

    private BlockFace faceToward(int x, int y, int z) {
        Vector eye = getEyeLocation().toVector();
        Vector centre = new Vector(x + 0.5, y + 0.5, z + 0.5);
        Vector d = eye.subtract(centre);
        double ax = Math.abs(d.getX()), ay = Math.abs(d.getY()), az = Math.abs(d.getZ());
        if (ay >= ax && ay >= az) return d.getY() >= 0 ? BlockFace.UP : BlockFace.DOWN;
        if (ax >= az) return d.getX() >= 0 ? BlockFace.EAST : BlockFace.WEST;
        return d.getZ() >= 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    /** Right-clicks an entity with the main hand; returns whether the event went through uncancelled. */
    public boolean rightClickEntity(Entity entity) {
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(this, entity, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    /** Hits an entity (1 damage, or more with a tool); returns whether the hit went through uncancelled. */
    public boolean attack(Entity entity) {
        String tool = inventory.getItemInMainHand().getType().name();
        double damage = tool.endsWith("_AXE") ? 7 : tool.endsWith("_PICKAXE") ? 3 : 1;
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(this, entity, damage);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        if (entity instanceof LivingEntity living && !(entity instanceof Player)) living.damage(event.getDamage(), this);
        return true;
    }

    /** Runs a command line (with or without the slash) as this player. */
    public boolean command(String line) { return server.dispatch(this, line); }

    public List<String> tabComplete(String line) { return server.tabComplete(this, line); }

    /**
     * Clicks a raw slot of the open view (-999 outside): fires InventoryClickEvent and, unless
     * cancelled, moves items as vanilla does. Returns whether the click went through.
     */
    public boolean click(int rawSlot, boolean right, boolean shift) {
        ClickType type = shift ? (right ? ClickType.SHIFT_RIGHT : ClickType.SHIFT_LEFT) : right ? ClickType.RIGHT : ClickType.LEFT;
        StubView clicked = view;
        InventoryClickEvent event = new InventoryClickEvent(clicked, rawSlot, type);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || clicked != view) return !event.isCancelled();
        if (rawSlot == InventoryView.OUTSIDE) {
            if (cursor != null) {
                ItemStack thrown = cursor.clone();
                thrown.setAmount(right ? 1 : cursor.getAmount());
                world.dropItem(getEyeLocation(), thrown);
                cursor = shrink(cursor, thrown.getAmount());
            }
            return true;
        }
        Inventory inventory = view.getInventory(rawSlot);
        if (inventory == null) return true;
        int slot = view.convertSlot(rawSlot);
        ItemStack current = inventory.getItem(slot);
        boolean resultSlot = inventory instanceof FurnaceInventory && slot == 2;
        if (shift) {
            if (current == null || view == ownView) return true;
            Inventory other = inventory == view.getTopInventory() ? this.inventory : view.getTopInventory();
            Map<Integer, ItemStack> left = other.addItem(current.clone());
            inventory.setItem(slot, left.isEmpty() ? null : left.get(0));
            return true;
        }
        int max = current == null ? 0 : Math.min(current.getMaxStackSize(), inventory.getMaxStackSize());
        if (cursor == null) {
            if (current == null) return true;
            int taken = right ? (current.getAmount() + 1) / 2 : current.getAmount();
            cursor = current.clone();
            cursor.setAmount(taken);
            inventory.setItem(slot, shrink(current, taken));
        } else if (resultSlot) {
            if (current != null && current.isSimilar(cursor) && cursor.getAmount() + current.getAmount() <= cursor.getMaxStackSize()) {
                cursor.setAmount(cursor.getAmount() + current.getAmount());
                inventory.setItem(slot, null);
            }
        } else if (current == null || current.isSimilar(cursor)) {
            int room = current == null ? Math.min(cursor.getMaxStackSize(), inventory.getMaxStackSize()) : max - current.getAmount();
            int moved = Math.min(room, right ? 1 : cursor.getAmount());
            if (moved <= 0) return true;
            ItemStack placed = cursor.clone();
            placed.setAmount((current == null ? 0 : current.getAmount()) + moved);
            inventory.setItem(slot, placed);
            cursor = shrink(cursor, moved);
        } else {
            ItemStack swapped = current.clone();
            inventory.setItem(slot, cursor);
            cursor = swapped;
        }
        return true;
    }

    /**
     * Drags the cursor stack over raw slots, spreading it evenly (left) or one each (right): fires
     * InventoryDragEvent and applies it unless cancelled. Returns whether the drag went through.
     */
    public boolean drag(boolean right, int... rawSlots) {
        if (cursor == null || rawSlots.length == 0) return false;
        Map<Integer, ItemStack> added = new LinkedHashMap<>();
        List<Integer> usable = new ArrayList<>();
        for (int raw : rawSlots) {
            ItemStack there = view.getItem(raw);
            if (view.getInventory(raw) != null && (there == null || there.isSimilar(cursor))) usable.add(raw);
        }
        if (usable.isEmpty()) return false;
        int each = right ? 1 : cursor.getAmount() / usable.size();
        int left = cursor.getAmount();
        for (int raw : usable) {
            ItemStack there = view.getItem(raw);
            int have = there == null ? 0 : there.getAmount();
            int put = Math.min(Math.min(each, left), cursor.getMaxStackSize() - have);
            if (put <= 0) continue;
            ItemStack result = cursor.clone();
            result.setAmount(have + put);
            added.put(raw, result);
            left -= put;
        }
        ItemStack newCursor = left > 0 ? shrink(cursor, cursor.getAmount() - left) : null;
        InventoryDragEvent event = new InventoryDragEvent(view, added);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        added.forEach(view::setItem);
        cursor = newCursor;
        return true;
    }

    /** Puts the item on the cursor (null for none). */
    public void setCursor(ItemStack item) { setItemOnCursor(item); }

    private static ItemStack shrink(ItemStack stack, int by) {
        if (stack.getAmount() <= by) return null;
        ItemStack rest = stack.clone();
        rest.setAmount(stack.getAmount() - by);
        return rest;
    }

    /** Leaves the server (PlayerQuitEvent). */
    public void quit() { server.quit(this); }

    // ----- what the player was told and shown

    /** The messages sent to the player, oldest first. */
    public List<String> messages() { return List.copyOf(messages); }

    public void clearMessages() { messages.clear(); }

    /** The last book opened for the player, or null. */
    public ItemStack openedBook() { return book == null ? null : book.clone(); }

    /** Fake block changes the player was sent, by position (latest wins). */
    public Map<Location, BlockData> fakeBlocks() { return Map.copyOf(fakeBlocks); }

    public int particleCount() { return particles; }

    public int soundCount() { return sounds; }

    // ----- Player

    @Override
    public String getName() { return name; }

    /**
     * Unlike Bukkit, nothing reaches a client. The message is stored for messages() and echoed on
     * the console with the player's name.
     */
    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.echo("[" + name + " <-] " + message);
    }

    /**
     * An operator gets every permission here. Bukkit still denies operators a permission whose
     * default is false or not-op, and it also weighs permission attachments, which this stub does
     * not have.
     */
    @Override
    public boolean hasPermission(String permission) { return op || server.defaultPermission(permission); }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public boolean isValid() { return online && super.isValid(); }

    @Override
    public boolean isSneaking() { return sneaking; }

    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    @Override
    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode mode) { this.gameMode = mode; }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public InventoryView getOpenInventory() { return view; }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // Unlike Bukkit, which fires an InventoryOpenEvent that listeners can cancel, this stub
        // opens the view at once without firing any event. Closing a menu that is already open
        // first goes through closeInventory, so that menu's cursor stack goes back into the
        // inventory.
        if (view != ownView) closeInventory();
        String title = inventory instanceof StubInventory stub ? stub.getTitle() : "";
        view = new StubView(inventory, this, title);
        return view;
    }

    /** Closes the open menu; the cursor stack goes back into the inventory. */
    @Override
    public void closeInventory() {
        // Unlike Bukkit, which fires an InventoryCloseEvent when a menu is closed, this stub fires
        // no event. It only switches back to the player's own crafting view and returns the cursor
        // stack to the inventory, dropping at the eyes whatever does not fit.
        view = ownView;
        if (cursor != null) {
            for (ItemStack left : inventory.addItem(cursor).values()) world.dropItem(getEyeLocation(), left);
            cursor = null;
        }
    }

    public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR, 0) : cursor; }

    public void setItemOnCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item.clone(); }

    @Override
    public void openBook(ItemStack book) {
        if (book.getType() != Material.WRITTEN_BOOK) throw new IllegalArgumentException("Book must be Material.WRITTEN_BOOK");
        // Unlike Bukkit, nothing is sent to a client. The stub keeps a copy of the book for
        // openedBook and echoes its title and page count on the console.
        this.book = book.clone();
        if (book.getItemMeta() instanceof org.bukkit.inventory.meta.BookMeta meta) {
            server.echo("[" + name + " <-] opened book \"" + meta.getTitle() + "\", " + meta.getPageCount() + " pages");
        }
    }

    /**
     * The plugin argument is ignored. Bukkit keeps track of hiding per plugin, so an entity stays
     * hidden until every plugin that hid it shows it again. Here a single showEntity call from any
     * plugin makes the entity visible again.
     */
    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        shown.remove(entity.getUniqueId());
        hidden.add(entity.getUniqueId());
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        hidden.remove(entity.getUniqueId());
        shown.add(entity.getUniqueId());
    }

    public boolean canSee(Entity entity) {
        if (hidden.contains(entity.getUniqueId())) return false;
        return entity.isVisibleByDefault() || shown.contains(entity.getUniqueId());
    }

    /**
     * No sound is played. The stub only counts the call for soundCount, ignoring the location,
     * sound, category, volume and pitch.
     */
    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) { sounds++; }

    /**
     * Unlike Bukkit, which sends these block changes to the client, the stub only records each
     * state's block data by its location. A later change at the same spot replaces the earlier
     * one.
     */
    @Override
    public void sendBlockChanges(Collection<BlockState> blocks) {
        for (BlockState state : blocks) fakeBlocks.put(state.getLocation(), state.getBlockData());
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, T data) {
        spawnParticle(particle, location, count, 0, 0, 0, 0, data);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data) {
        if (data != null && !particle.getDataType().isInstance(data)) {
            throw new IllegalArgumentException("data (" + data.getClass() + ") should be " + particle.getDataType());
        }
        if (data == null && particle.getDataType() != Void.class) {
            throw new IllegalArgumentException("Particle " + particle + " needs data " + particle.getDataType());
        }
        // Unlike Bukkit, no particles are sent or shown. The stub checks the data against the
        // particle's data type and then only counts the call for particleCount, ignoring the
        // count, offsets and extra value.
        particles++;
    }

    @Override
    public void remove() { throw new UnsupportedOperationException("Cannot remove a player"); }

    @Override
    public String toString() { return "StubPlayer{" + name + "}"; }
}
