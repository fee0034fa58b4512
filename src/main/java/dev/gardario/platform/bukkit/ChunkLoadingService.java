package dev.gardario.platform.bukkit;

import dev.gardario.chunks.ChunkLoadingRules;
import dev.gardario.core.BlockPos;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps the chunks around a machine loaded with plugin chunk tickets while its owner asks for it.
 * Loaders are kept in their world's persistent data, so they outlive a restart.
 */
final class ChunkLoadingService {
    /**
     * Entries follow as x,y,z,radius,owner,type joined by ';'. Reads and writes leave values with
     * any other prefix untouched.
     */
    private static final String V1_PREFIX = "1|";
    /** No event reports a broken, disabled or re-owned machine, so loaders are checked this often. */
    private static final int RECHECK_PERIOD_TICKS = 100;
    private static final String USAGE = "Usage: /arw chunks on [radius] | off | status";

    /** Resolves a machine's owner; null when nothing owns a complete machine of that type there. */
    interface OwnerLookup {
        UUID owner(World world, BlockPos anchor, MachineConfiguration.Type type);
    }

    /** Read once at load. Any bad value throws IllegalArgumentException naming its config path. */
    record Settings(boolean enabled, int ownerLimit, int serverLimit) {
        static Settings load(ConfigurationSection configuration) {
            ServerSettings.section(configuration, "chunk-loading");
            // Radius 2 covers 25 chunks, and the rules allow 16 loaders per owner and 512 in all.
            return new Settings(
                    ServerSettings.flag(configuration, "chunk-loading.enabled", false),
                    ServerSettings.integer(configuration, "chunk-loading.max-chunks-per-owner", 25, 1, 400),
                    ServerSettings.integer(configuration, "chunk-loading.max-chunks", 256, 1, 12_800));
        }
    }

    /** The type is kept so the timer asks the lookup about the same machine. */
    private record Loader(ChunkLoadingRules.Request request, MachineConfiguration.Type type) {}

    private final GardaRioPlugin plugin;
    private final Settings settings;
    private final OwnerLookup owners;
    private final Predicate<MachineConfiguration.Type> enabled;
    private final NamespacedKey key;

    private final Map<ChunkLoadingRules.Key, Loader> loaders = new HashMap<>();
    /** The union of every loader's chunks, recomputed by sync(). */
    private Set<ChunkLoadingRules.ChunkKey> wanted = Set.of();
    /** Chunks that hold this plugin's ticket. */
    private final Set<ChunkLoadingRules.ChunkKey> ticketed = new HashSet<>();
    /** Chunks waiting for a load slot or being loaded, so none is requested twice. */
    private final Set<ChunkLoadingRules.ChunkKey> pending = new HashSet<>();
    private final Deque<ChunkLoadingRules.ChunkKey> queue = new ArrayDeque<>();
    private int inFlight;
    private boolean pumping;
    /** Bumped by stop(), so loads that complete afterwards are ignored. */
    private int session;
    private BukkitTask recheckTask;

    ChunkLoadingService(
            GardaRioPlugin plugin,
            Settings settings,
            OwnerLookup owners,
            Predicate<MachineConfiguration.Type> enabled) {
        this.plugin = plugin;
        this.settings = settings;
        this.owners = owners;
        this.enabled = enabled;
        key = new NamespacedKey(plugin, "chunk_loaders");
    }

    /**
     * Brings back the loaders kept in every loaded world. With the switch off nothing is loaded,
     * but the stored loaders are left in place for when it is turned on again.
     */
    void start() {
        if (!settings.enabled()) return;
        for (World world : Bukkit.getWorlds()) {
            for (Loader loader : read(world)) loaders.put(loader.request().key(), loader);
        }
        sync();
        recheckTask = Bukkit.getScheduler().runTaskTimer(
                plugin, this::recheck, RECHECK_PERIOD_TICKS, RECHECK_PERIOD_TICKS);
    }

    /** Cancels the timer and removes every ticket. The stored loaders stay for the next start. */
    void stop() {
        if (recheckTask != null) recheckTask.cancel();
        recheckTask = null;
        session++;
        for (ChunkLoadingRules.ChunkKey chunk : ticketed) {
            World world = Bukkit.getWorld(chunk.world());
            if (world != null) world.removePluginChunkTicket(chunk.x(), chunk.z(), plugin);
        }
        ticketed.clear();
        pending.clear();
        queue.clear();
        wanted = Set.of();
        inFlight = 0;
        loaders.clear();
    }

    /** Handles /arw chunks; args[0] is "chunks". */
    void command(Player player, World world, BlockPos anchor, String[] args) {
        String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "";
        boolean on = action.equals("on") && args.length <= 3;
        boolean off = action.equals("off") && args.length == 2;
        boolean status = action.equals("status") && args.length == 2;
        if (!on && !off && !status) {
            player.sendMessage(USAGE);
            return;
        }
        if (!settings.enabled()) {
            player.sendMessage("Chunk loading is disabled by the server.");
            return;
        }
        ChunkLoadingRules.Key machine = new ChunkLoadingRules.Key(world.getUID(), anchor);
        Loader current = loaders.get(machine);
        boolean admin = player.hasPermission("gardario.admin");
        if (status) {
            player.sendMessage(current == null ? "Chunk loading is off for this machine." : describe(current));
            return;
        }
        if (off) {
            if (current == null) {
                player.sendMessage("Chunk loading is already off for this machine.");
            } else if (!plugin.settings().ownership.mayEdit(current.request().owner(), player.getUniqueId(), admin)) {
                player.sendMessage("Only the machine's owner can release its chunks.");
            } else {
                loaders.remove(machine);
                save(world);
                sync();
                player.sendMessage("Chunk loading off; " + current.request().chunks().size() + " chunks released.");
            }
            return;
        }
        // The radius is checked here, because the request record only throws on a bad one.
        int radius;
        try {
            radius = args.length == 3 ? Integer.parseInt(args[2]) : 0;
        } catch (NumberFormatException invalid) {
            radius = -1;
        }
        if (radius < 0 || radius > 2) {
            player.sendMessage("Radius must be 0, 1 or 2.");
            return;
        }
        // The plugin sends chunk commands before its disabled-machine check, so disabled types are
        // skipped here and such a machine is simply not found.
        MachineConfiguration.Type type = null;
        UUID owner = null;
        for (MachineConfiguration.Type candidate : MachineConfiguration.Type.values()) {
            if (!enabled.test(candidate)) continue;
            owner = owners.owner(world, anchor, candidate);
            if (owner != null) {
                type = candidate;
                break;
            }
        }
        if (owner == null) {
            player.sendMessage("Look at a complete, enabled machine to load its chunks.");
            return;
        }
        if (!plugin.settings().ownership.mayEdit(owner, player.getUniqueId(), admin)) {
            player.sendMessage("Only the machine's owner can load its chunks.");
            return;
        }
        ChunkLoadingRules.Request request = new ChunkLoadingRules.Request(machine, owner, radius);
        String refusal = ChunkLoadingRules.refusal(requests(), request, settings.ownerLimit(), settings.serverLimit());
        if (refusal != null) {
            player.sendMessage(refusal);
            return;
        }
        // A request at the same key replaces the old loader.
        Loader loader = new Loader(request, type);
        loaders.put(machine, loader);
        save(world);
        sync();
        player.sendMessage(describe(loader));
    }

    private String describe(Loader loader) {
        ChunkLoadingRules.Request request = loader.request();
        int cx = request.key().anchor().x() >> 4, cz = request.key().anchor().z() >> 4, radius = request.radius();
        long loaded = request.chunks().stream().filter(ticketed::contains).count();
        return "Chunk loading on: radius " + radius + ", " + request.chunks().size() + " chunks from "
                + (cx - radius) + "," + (cz - radius) + " to " + (cx + radius) + "," + (cz + radius)
                + " (" + loaded + " loaded).";
    }

    private List<ChunkLoadingRules.Request> requests() {
        return loaders.values().stream().map(Loader::request).toList();
    }

    /**
     * Asks the lookup again about every loader whose anchor chunk is loaded, and releases those
     * whose owner is now null or different. An anchor chunk still waiting for its load is skipped,
     * because the lookup answers null for an unloaded chunk.
     */
    private void recheck() {
        Set<World> changed = new HashSet<>();
        loaders.values().removeIf(loader -> {
            ChunkLoadingRules.Key machine = loader.request().key();
            World world = Bukkit.getWorld(machine.world());
            if (world == null || !world.isChunkLoaded(machine.anchor().x() >> 4, machine.anchor().z() >> 4)) {
                return false;
            }
            UUID owner = owners.owner(world, machine.anchor(), loader.type());
            if (loader.request().owner().equals(owner)) return false;
            changed.add(world);
            return true;
        });
        for (World world : changed) save(world);
        // Also retries chunks whose load failed or that were not generated yet.
        sync();
    }

    /** Removes tickets no loader wants, and queues loads for wanted chunks without one. */
    private void sync() {
        Set<ChunkLoadingRules.ChunkKey> union = new HashSet<>();
        for (Loader loader : loaders.values()) union.addAll(loader.request().chunks());
        wanted = Set.copyOf(union);
        ticketed.removeIf(chunk -> {
            if (wanted.contains(chunk)) return false;
            World world = Bukkit.getWorld(chunk.world());
            if (world != null) world.removePluginChunkTicket(chunk.x(), chunk.z(), plugin);
            return true;
        });
        for (ChunkLoadingRules.ChunkKey chunk : wanted) {
            if (!ticketed.contains(chunk) && pending.add(chunk)) queue.add(chunk);
        }
        pump();
    }

    /**
     * Starts queued loads while fewer than the platform's limit are in flight. A load that
     * completes at once calls back into this method; the flag keeps that from recursing, and the
     * loop here goes on instead.
     */
    private void pump() {
        if (pumping) return;
        pumping = true;
        while (inFlight < plugin.platform().chunkLoadConcurrency() && !queue.isEmpty()) {
            ChunkLoadingRules.ChunkKey chunk = queue.poll();
            World world = Bukkit.getWorld(chunk.world());
            if (world == null || !wanted.contains(chunk)) {
                pending.remove(chunk);
                continue;
            }
            // A chunk that is already loaded needs no load, only the ticket.
            if (world.isChunkLoaded(chunk.x(), chunk.z())) {
                pending.remove(chunk);
                world.addPluginChunkTicket(chunk.x(), chunk.z(), plugin);
                ticketed.add(chunk);
                continue;
            }
            inFlight++;
            int started = session;
            plugin.platform().loadExistingChunk(world, chunk.x(), chunk.z()).whenComplete((loaded, error) -> {
                if (started != session) return;
                inFlight--;
                pending.remove(chunk);
                if (error != null) {
                    plugin.getLogger().warning("Cannot load chunk " + chunk.x() + "," + chunk.z()
                            + " for chunk loading: " + error.getMessage());
                }
                // Null means the chunk was never generated; the next recheck tries it again.
                if (loaded != null && wanted.contains(chunk)) {
                    world.addPluginChunkTicket(chunk.x(), chunk.z(), plugin);
                    ticketed.add(chunk);
                }
                pump();
            });
        }
        pumping = false;
    }

    private List<Loader> read(World world) {
        String encoded = world.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        if (encoded == null) return List.of();
        if (!encoded.startsWith(V1_PREFIX)) {
            plugin.getLogger().warning("Unknown chunk loader index version in world "
                    + world.getUID() + "; leaving it untouched.");
            return List.of();
        }
        List<Loader> result = new ArrayList<>();
        for (String entry : encoded.substring(V1_PREFIX.length()).split(";")) {
            // A bare "1|" splits into a single empty entry.
            if (entry.isEmpty()) continue;
            // The -1 limit keeps trailing empty fields, so a trailing comma is rejected.
            String[] parts = entry.split(",", -1);
            try {
                if (parts.length != 6) throw new IllegalArgumentException("expected x,y,z,radius,owner,type");
                BlockPos anchor = new BlockPos(
                        Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                // The request rejects a radius outside 0 to 2, and UUID and valueOf reject bad
                // owners and types, all with IllegalArgumentException.
                result.add(new Loader(new ChunkLoadingRules.Request(
                        new ChunkLoadingRules.Key(world.getUID(), anchor),
                        UUID.fromString(parts[4]), Integer.parseInt(parts[3])),
                        MachineConfiguration.Type.valueOf(parts[5])));
            } catch (IllegalArgumentException invalid) {
                plugin.getLogger().warning("Skipping invalid chunk loader '" + entry
                        + "' in world " + world.getUID());
            }
        }
        return result;
    }

    private void save(World world) {
        PersistentDataContainer container = world.getPersistentDataContainer();
        String existing = container.get(key, PersistentDataType.STRING);
        if (existing != null && !existing.startsWith(V1_PREFIX)) {
            // Leave an index in an unknown encoding untouched.
            plugin.getLogger().warning("Cannot update unknown chunk loader index version in world "
                    + world.getUID());
            return;
        }
        List<Loader> stored = new ArrayList<>(loaders.values().stream()
                .filter(loader -> loader.request().key().world().equals(world.getUID())).toList());
        // Removing the key makes read() return nothing.
        if (stored.isEmpty()) {
            container.remove(key);
            return;
        }
        // The fixed order makes equal loader sets encode to the same string.
        stored.sort(Comparator
                .comparingInt((Loader loader) -> loader.request().key().anchor().x())
                .thenComparingInt(loader -> loader.request().key().anchor().y())
                .thenComparingInt(loader -> loader.request().key().anchor().z()));
        StringBuilder encoded = new StringBuilder(V1_PREFIX);
        for (Loader loader : stored) {
            if (encoded.length() > V1_PREFIX.length()) encoded.append(';');
            BlockPos anchor = loader.request().key().anchor();
            encoded.append(anchor.x()).append(',').append(anchor.y()).append(',').append(anchor.z())
                    .append(',').append(loader.request().radius()).append(',').append(loader.request().owner())
                    .append(',').append(loader.type().name());
        }
        container.set(key, PersistentDataType.STRING, encoded.toString());
    }
}
