/* Stand-in for the Bukkit server: a flat world whose chunks are generated, loaded and unloaded in memory. */
package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Chunk;
import org.bukkit.Effect;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.Bee;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class StubWorld implements World {
    public static final int MIN_HEIGHT = -64, MAX_HEIGHT = 320, SURFACE = 63, VIEW_DISTANCE = 3;
    private static final BlockFace[] FACES = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST,
        BlockFace.UP, BlockFace.DOWN};
    private static final BlockData BEDROCK = Material.BEDROCK.createBlockData(), STONE = Material.STONE.createBlockData(),
            DIRT = Material.DIRT.createBlockData(), GRASS = Material.GRASS_BLOCK.createBlockData(),
            AIR = Material.AIR.createBlockData();

    final StubServer server;
    private final String name;
    private final UUID uid;
    /** Seeded per world, for drops and other chance. */
    final Random random;
    private final StubPdc pdc = new StubPdc();
    private final Map<Long, StubChunk> chunks = new HashMap<>();
    /** Entities other than players, in spawn order. */
    final Map<UUID, StubEntity> entities = new LinkedHashMap<>();
    /** Sounds and effects played, by name. */
    private final Map<String, Integer> effects = new TreeMap<>();
    private long gameTime;

    StubWorld(StubServer server, String name) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
        this.random = new Random(name.hashCode());
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) chunk(x, z, false);
    }

    // ----- terrain and storage

    private static BlockData generated(int y) {
        return y == MIN_HEIGHT ? BEDROCK : y < 60 ? STONE : y < SURFACE ? DIRT : y == SURFACE ? GRASS : AIR;
    }

    /** The chunk, generated if new and loaded when asked. */
    StubChunk chunk(int x, int z, boolean load) {
        StubChunk chunk = chunks.get(key(x, z));
        if (chunk == null) chunks.put(key(x, z), chunk = new StubChunk(this, x, z));
        if (load && !chunk.loaded) load(chunk);
        return chunk;
    }

    private static long key(int x, int z) { return (long) x << 32 | z & 0xFFFFFFFFL; }

    /** The stored data (not a copy), loading the chunk. */
    BlockData data(int x, int y, int z) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return AIR;
        BlockData data = chunk(x >> 4, z >> 4, true).blocks.get(StubChunk.index(x, y, z));
        return data == null ? generated(y) : data;
    }

    /** The stored data without loading; null when the chunk is not loaded. */
    BlockData peek(int x, int y, int z) {
        StubChunk chunk = chunks.get(key(x >> 4, z >> 4));
        if (chunk == null || !chunk.loaded) return null;
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return AIR;
        BlockData data = chunk.blocks.get(StubChunk.index(x, y, z));
        return data == null ? generated(y) : data;
    }

    /**
     * Sets a block. A new type drops the old block entity. With physics, the six neighbours get a
     * BlockPhysicsEvent; any block whose redstone power turns on or off gets a BlockRedstoneEvent.
     */
    void put(int x, int y, int z, BlockData data, boolean physics) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return;
        StubChunk chunk = chunk(x >> 4, z >> 4, true);
        int index = StubChunk.index(x, y, z);
        BlockData old = data(x, y, z);
        boolean[] before = power(x, y, z);
        if (data.equals(generated(y))) chunk.blocks.remove(index);
        else chunk.blocks.put(index, data.clone());
        if (old.getMaterial() != data.getMaterial()) chunk.tiles.remove(index);
        if (physics) {
            Block source = getBlockAt(x, y, z);
            for (BlockFace face : FACES) {
                if (peek(x + face.getModX(), y + face.getModY(), z + face.getModZ()) == null) continue;
                server.getPluginManager().callEvent(new BlockPhysicsEvent(source.getRelative(face)));
            }
        }
        boolean[] after = power(x, y, z);
        for (int i = 0; i < 7; i++) {
            if (before[i] == after[i]) continue;
            BlockFace face = i < 6 ? FACES[i] : BlockFace.SELF;
            server.getPluginManager().callEvent(new BlockRedstoneEvent(
                    getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ())));
        }
    }

    /** Power of the six neighbours and (last) of the block itself, as source or powered block. */
    private boolean[] power(int x, int y, int z) {
        boolean[] power = new boolean[7];
        for (int i = 0; i < 7; i++) {
            BlockFace face = i < 6 ? FACES[i] : BlockFace.SELF;
            int bx = x + face.getModX(), by = y + face.getModY(), bz = z + face.getModZ();
            BlockData data = peek(bx, by, bz);
            power[i] = data != null && (StubRules.powerSource(data) || powered(bx, by, bz));
        }
        return power;
    }

    /** True when a neighbour is a power source, or the block is a redstone block; unloaded neighbours give none. */
    boolean powered(int x, int y, int z) {
        // Redstone here reaches only directly adjacent blocks, with no travel along wire and no
        // signal strength, unlike a server, where power spreads through redstone wire and weakens
        // over distance.
        BlockData self = peek(x, y, z);
        if (self != null && self.getMaterial() == Material.REDSTONE_BLOCK) return true;
        for (BlockFace face : FACES) {
            BlockData data = peek(x + face.getModX(), y + face.getModY(), z + face.getModZ());
            if (data != null && StubRules.powerSource(data)) return true;
        }
        return false;
    }

    /** The live inventory of the container at the position, made empty the first time. */
    StubInventory inventory(int x, int y, int z) {
        Material type = data(x, y, z).getMaterial();
        int size = StubRules.containerSize(type);
        if (size == 0) return new StubInventory(0, null, type.name());
        StubChunk chunk = chunk(x >> 4, z >> 4, true);
        return (StubInventory) chunk.tiles.computeIfAbsent(StubChunk.index(x, y, z), ignored -> {
            java.util.function.Supplier<InventoryHolder> holder = () -> (InventoryHolder) getBlockAt(x, y, z).getState();
            String title = type.getKey().getKey();
            return size == 3 ? (StubInventory) StubInventory.furnace(holder, title)
                    : new StubInventory(size, size, holder, title);
        });
    }

    int bees(int x, int y, int z) {
        return chunk(x >> 4, z >> 4, true).tiles.get(StubChunk.index(x, y, z)) instanceof int[] bees ? bees[0] : 0;
    }

    /** Puts bees into the beehive or bee nest at the position. */
    public void setBees(int x, int y, int z, int count) {
        Material type = data(x, y, z).getMaterial();
        if (type != Material.BEEHIVE && type != Material.BEE_NEST) throw new IllegalArgumentException("No hive at " + x + "," + y + "," + z);
        chunk(x >> 4, z >> 4, true).tiles.put(StubChunk.index(x, y, z), new int[] {count});
    }

    // ----- chunk loading

    private void load(StubChunk chunk) {
        chunk.loaded = true;
        List<StubEntity> saved = new ArrayList<>(chunk.saved);
        chunk.saved.clear();
        for (StubEntity entity : saved) entities.put(entity.getUniqueId(), entity);
        server.getPluginManager().callEvent(new ChunkLoadEvent(chunk));
    }

    private void unload(StubChunk chunk) {
        server.getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
        for (StubEntity entity : new ArrayList<>(entities.values())) {
            if (!chunk.inside(entity.getLocation().getBlockX(), entity.getLocation().getBlockZ())) continue;
            entities.remove(entity.getUniqueId());
            if (entity.isPersistent() && !entity.isDead()) chunk.saved.add(entity.unloadCopy());
            else entity.discard();
        }
        chunk.loaded = false;
    }

    /** Loads every chunk near a player; unloads the others that hold no plug-in ticket. */
    void tick() {
        gameTime++;
        List<StubPlayer> players = server.players(this);
        for (StubPlayer player : players) loadAround(player);
        for (StubChunk chunk : new ArrayList<>(chunks.values())) {
            if (!chunk.loaded || !chunk.tickets.isEmpty() || nearPlayer(chunk, players)) continue;
            unload(chunk);
        }
        for (StubEntity entity : new ArrayList<>(entities.values())) entity.tick();
        for (StubChunk chunk : new ArrayList<>(chunks.values())) {
            if (!chunk.loaded) continue;
            for (Map.Entry<Integer, Object> tile : new ArrayList<>(chunk.tiles.entrySet())) {
                int index = tile.getKey();
                if (tile.getValue() instanceof StubInventory.Furnace furnace) {
                    furnace.tick(this, chunk.x << 4 | index >> 4 & 15, (index >> 8) + MIN_HEIGHT, chunk.z << 4 | index & 15);
                }
            }
        }
    }

    /** Loads the chunks within view distance of the player. */
    void loadAround(StubPlayer player) {
        int cx = player.getLocation().getBlockX() >> 4, cz = player.getLocation().getBlockZ() >> 4;
        for (int x = cx - VIEW_DISTANCE; x <= cx + VIEW_DISTANCE; x++) {
            for (int z = cz - VIEW_DISTANCE; z <= cz + VIEW_DISTANCE; z++) chunk(x, z, true);
        }
    }

    private static boolean nearPlayer(StubChunk chunk, List<StubPlayer> players) {
        for (StubPlayer player : players) {
            int cx = player.getLocation().getBlockX() >> 4, cz = player.getLocation().getBlockZ() >> 4;
            if (Math.abs(cx - chunk.x) <= VIEW_DISTANCE && Math.abs(cz - chunk.z) <= VIEW_DISTANCE) return true;
        }
        return false;
    }

    /** Loads the chunk (generating it when new), firing ChunkLoadEvent. */
    public Chunk loadChunk(int x, int z) { return chunk(x, z, true); }

    @Override
    public boolean loadChunk(int x, int z, boolean generate) {
        if (!generate && !isChunkGenerated(x, z)) return false;
        loadChunk(x, z);
        return true;
    }

    /** Forces the chunk to unload, firing ChunkUnloadEvent, whatever players or tickets hold it. */
    public boolean unloadChunk(int x, int z) {
        StubChunk chunk = chunks.get(key(x, z));
        if (chunk == null || !chunk.loaded) return false;
        unload(chunk);
        return true;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        StubChunk chunk = chunks.get(key(x, z));
        return chunk != null && chunk.loaded;
    }

    @Override
    public boolean isChunkGenerated(int x, int z) { return chunks.containsKey(key(x, z)); }

    @Override
    public Chunk getChunkAt(int x, int z) { return chunk(x, z, true); }

    @Override
    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(chunk -> chunk.loaded).toArray(Chunk[]::new);
    }

    @Override
    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("plugin is not enabled");
        return chunk(x, z, true).tickets.add(plugin);
    }

    @Override
    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        StubChunk chunk = chunks.get(key(x, z));
        return chunk != null && chunk.tickets.remove(plugin);
    }

    /** Drops every ticket the plug-in holds, as the server does when it disables. */
    void removeTickets(Plugin plugin) { chunks.values().forEach(chunk -> chunk.tickets.remove(plugin)); }

    // ----- blocks

    @Override
    public Block getBlockAt(int x, int y, int z) {
        if (y >= MIN_HEIGHT && y < MAX_HEIGHT) chunk(x >> 4, z >> 4, true);
        return new StubBlock(this, x, y, z);
    }

    /** Sets a block from data text such as {@code lever[face=wall,facing=north]}, with physics. */
    public void setBlock(int x, int y, int z, String data) { getBlockAt(x, y, z).setBlockData(StubBlockData.parse(data, null), true); }

    /** Flips the lever at the position (redstone updates follow); returns whether it is now on. */
    public boolean switchLever(int x, int y, int z) {
        Block block = getBlockAt(x, y, z);
        if (!(block.getBlockData() instanceof org.bukkit.block.data.type.Switch lever)) {
            throw new IllegalArgumentException("No lever at " + x + "," + y + "," + z);
        }
        lever.setPowered(!lever.isPowered());
        block.setBlockData(lever, true);
        return lever.isPowered();
    }

    /** The block's data text. */
    public String blockString(int x, int y, int z) { return data(x, y, z).getAsString(); }

    /** Adds items to the container at the position; returns what did not fit. */
    public List<ItemStack> addItems(int x, int y, int z, ItemStack... items) {
        Inventory inventory = getBlockAt(x, y, z).getState() instanceof org.bukkit.block.Container container
                ? container.getInventory() : null;
        if (inventory == null) throw new IllegalArgumentException("No container at " + x + "," + y + "," + z);
        return new ArrayList<>(inventory.addItem(items).values());
    }

    /** The container's inventory (both halves of a double chest); null when the block has none. */
    public StubInventory contents(int x, int y, int z) {
        return getBlockAt(x, y, z).getState() instanceof org.bukkit.block.Container container
                ? (StubInventory) container.getInventory() : null;
    }

    /**
     * Every block that counts as a hit is treated as a full cube, unlike a server, which tests
     * each block's real collision shape, so slabs, fences and similar blocks are struck at their
     * cube boundary here.
     */
    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode mode, boolean ignorePassableBlocks) {
        Vector dir = direction.clone().normalize();
        double px = start.getX(), py = start.getY(), pz = start.getZ();
        int bx = (int) Math.floor(px), by = (int) Math.floor(py), bz = (int) Math.floor(pz);
        int sx = (int) Math.signum(dir.getX()), sy = (int) Math.signum(dir.getY()), sz = (int) Math.signum(dir.getZ());
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.getX());
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.getY());
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.getZ());
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? bx + 1 - px : px - bx) * tdx;
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? by + 1 - py : py - by) * tdy;
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? bz + 1 - pz : pz - bz) * tdz;
        double t = 0;
        BlockFace face = null;
        while (t <= maxDistance) {
            if (hits(bx, by, bz, mode, ignorePassableBlocks)) {
                Vector hit = new Vector(px + dir.getX() * t, py + dir.getY() * t, pz + dir.getZ() * t);
                return new RayTraceResult(hit, getBlockAt(bx, by, bz), face == null ? BlockFace.SELF : face);
            }
            if (tx <= ty && tx <= tz) {
                t = tx;
                tx += tdx;
                bx += sx;
                face = sx > 0 ? BlockFace.WEST : BlockFace.EAST;
            } else if (ty <= tz) {
                t = ty;
                ty += tdy;
                by += sy;
                face = sy > 0 ? BlockFace.DOWN : BlockFace.UP;
            } else {
                t = tz;
                tz += tdz;
                bz += sz;
                face = sz > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
            }
        }
        return null;
    }

    private boolean hits(int x, int y, int z, FluidCollisionMode mode, boolean ignorePassable) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return false;
        BlockData data = data(x, y, z);
        Material type = data.getMaterial();
        if (type == Material.WATER || type == Material.LAVA) {
            return mode == FluidCollisionMode.ALWAYS
                    || mode == FluidCollisionMode.SOURCE_ONLY && ((Levelled) data).getLevel() == 0;
        }
        return !type.isAir() && (!ignorePassable || !StubRules.passable(type));
    }

    // ----- entities

    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(server.players(this));
        all.addAll(entities.values());
        return all;
    }

    @Override
    public List<Player> getPlayers() { return new ArrayList<>(server.players(this)); }

    /**
     * Only the entity's location point is compared against the box, unlike Bukkit, which tests
     * each entity's bounding box, so a large entity whose centre lies just outside is missed here.
     */
    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z,
            Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z && (filter == null || filter.test(entity))) {
                found.add(entity);
            }
        }
        return found;
    }

    public <T extends Entity> T spawn(Location location, Class<T> type) { return spawn(location, type, null); }

    /**
     * Only a handful of classes are supported, and any other class throws, whereas Bukkit spawns
     * any spawnable entity type; Enemy and LivingEntity both give the zombie-like hostile mob
     * here.
     */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        StubEntity entity;
        if (type == BlockDisplay.class) entity = new StubEntity.Display(this, location);
        else if (type == Interaction.class) entity = new StubEntity.Hitbox(this, location);
        else if (type == Zombie.class || type == Enemy.class || type == LivingEntity.class) entity = new StubEntity.Hostile(this, location);
        else if (type == Bee.class) entity = new StubEntity.HiveBee(this, location);
        else if (type == LightningStrike.class) entity = new StubEntity.Lightning(this, location, false);
        else throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
        T typed = type.cast(entity);
        if (function != null) function.accept(typed);
        add(entity);
        return typed;
    }

    void add(StubEntity entity) {
        chunk(entity.getLocation().getBlockX() >> 4, entity.getLocation().getBlockZ() >> 4, true);
        entities.put(entity.getUniqueId(), entity);
    }

    /** Spawns the hostile mob at the block position's centre. */
    public Zombie spawnHostile(double x, double y, double z) { return spawn(new Location(this, x, y, z), Zombie.class); }

    public Item dropItem(Location location, ItemStack item) {
        StubEntity.Dropped dropped = new StubEntity.Dropped(this, location.clone(), item);
        add(dropped);
        return dropped;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        Location at = location.clone().add(random.nextDouble() * 0.5 + 0.25, random.nextDouble() * 0.5 + 0.25,
                random.nextDouble() * 0.5 + 0.25);
        return dropItem(at, item);
    }

    /** The items lying in the world, e.g. what broken blocks dropped. */
    public List<Item> items() {
        return entities.values().stream().filter(entity -> entity instanceof Item).map(entity -> (Item) entity).toList();
    }

    @Override
    public LightningStrike strikeLightningEffect(Location location) {
        StubEntity.Lightning strike = new StubEntity.Lightning(this, location.clone(), true);
        add(strike);
        effect("LIGHTNING");
        return strike;
    }

    /**
     * The effect is only counted by its name; location, data and radius are ignored and nothing is
     * shown, unlike a server, which sends the effect to players near the location.
     */
    @Override
    public <T> void playEffect(Location location, Effect effect, T data, int radius) { effect(effect.name()); }

    /**
     * The sound is only counted by its name; location, volume and pitch are ignored and nobody
     * hears it, unlike a server, which plays it to nearby players.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) { effect(sound.name()); }

    void effect(String name) { effects.merge(name, 1, Integer::sum); }

    /** How many times each sound and effect was played. */
    public Map<String, Integer> effects() { return Map.copyOf(effects); }

    // ----- the rest of World

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUID() { return uid; }

    @Override
    public int getMinHeight() { return MIN_HEIGHT; }

    @Override
    public int getMaxHeight() { return MAX_HEIGHT; }

    @Override
    public long getGameTime() { return gameTime; }

    /**
     * This spawn point is fixed at the column centre just above the grass layer, whereas on a
     * server it comes from the world data and can be moved.
     */
    public Location getSpawnLocation() { return new Location(this, 0.5, SURFACE + 1, 0.5); }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override
    public String toString() { return "StubWorld{name=" + name + "}"; }
}
