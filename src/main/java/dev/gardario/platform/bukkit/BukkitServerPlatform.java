/*
 * Adapts server operations to whatever the running API offers. At construction, reflection looks
 * for a native tick counter and an asynchronous chunk-load method, and checks which data type the
 * geyser particle needs. A missing method leaves its field null, and every method below branches
 * on those nulls. Without the native counter, `start` schedules a per-tick task that increments
 * `tick` and `stop` cancels it, so `currentTick` only advances between those calls. Without async
 * loading, each chunk load runs as a scheduled task on the server thread, and the reported
 * concurrency drops to 1.
 */
package dev.gardario.platform.bukkit;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Selects the optional Paper asynchronous-load and native-tick methods while retaining safe fallbacks. */
final class BukkitServerPlatform implements ServerPlatform {
    private final JavaPlugin plugin;
    private final Method nativeTick;
    private final Method asyncLoad;
    private final Constructor<?> geyserData;
    private BukkitTask clockTask;
    private int tick;

    BukkitServerPlatform(JavaPlugin plugin) {
        this.plugin = plugin;
        this.nativeTick = method(Bukkit.class, "getCurrentTick");
        this.asyncLoad = method(World.class, "getChunkAtAsync", int.class, int.class, boolean.class);
        Class<?> data = Particle.GEYSER.getDataType();
        try {
            // If the particle takes a plain Integer, the power is passed boxed. Any other data
            // type must have a public int constructor, or construction fails with
            // IllegalStateException.
            this.geyserData = data == Integer.class ? null : data.getConstructor(int.class);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Unsupported geyser API: " + data.getName(), error);
        }
    }

    /**
     * Returns null instead of throwing for an absent public method; callers treat null as "use the
     * fallback".
     */
    private static Method method(Class<?> type, String name, Class<?>... arguments) {
        try {
            return type.getMethod(name, arguments);
        } catch (NoSuchMethodException missing) {
            return null;
        }
    }

    @Override
    public void start() {
        if (nativeTick == null) {
            // A delay and period of 1 make the counter start at 0 and rise by one on each
            // following tick.
            clockTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> tick++, 1L, 1L);
        }
    }

    @Override
    public void stop() {
        if (clockTask != null) {
            clockTask.cancel();
        }
        // Clearing the reference makes a repeated stop a no-op.
        clockTask = null;
    }

    @Override
    public int currentTick() {
        if (nativeTick == null) {
            return tick;
        }
        try {
            // The method is static, so the receiver is null; the cast unboxes the returned
            // Integer.
            return (int) nativeTick.invoke(null);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot read server tick", error);
        }
    }

    @Override
    public int chunkLoadConcurrency() {
        // Paper supplies the optional asynchronous method without exposing it in Bukkit's API.
        return asyncLoad == null ? 1 : 2;
    }

    @Override
    public CompletionStage<Chunk> loadExistingChunk(World world, int x, int z) {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Chunk requests require the server thread");
        }
        // Chunks that were never generated complete with null, and both load paths below pass
        // false for generation, so this method never creates terrain.
        if (!world.isChunkGenerated(x, z)) {
            return CompletableFuture.completedFuture(null);
        }
        if (asyncLoad != null) {
            try {
                // An unchecked cast of the reflective result to the future the method returns.
                return (CompletionStage<Chunk>) asyncLoad.invoke(world, x, z, false);
            } catch (ReflectiveOperationException error) {
                // A reflection failure is handed to the caller as a failed stage rather than
                // thrown.
                return CompletableFuture.failedFuture(error);
            }
        }
        // Without the async method, load on the next server tick.
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(plugin, () -> {
            // If the plugin was disabled before the task ran, the future still completes (with
            // null) so that waiters are released.
            if (!plugin.isEnabled()) {
                future.complete(null);
                return;
            }
            try {
                boolean loaded = world.loadChunk(x, z, false);
                // When loadChunk reports that nothing was loaded, the result is null rather than a
                // chunk.
                future.complete(loaded ? world.getChunkAt(x, z) : null);
            } catch (RuntimeException error) {
                future.completeExceptionally(error);
            }
        });
        return future;
    }

    @Override
    public void geyser(Player player, Location location, int power) {
        try {
            // For power 3, the data is either Integer 3 or the data type's constructor called with
            // 3.
            Object data = geyserData == null ? power : geyserData.newInstance(power);
            // Spawns exactly one particle, with zero offsets and zero extra speed, visible only to
            // this player.
            player.spawnParticle(Particle.GEYSER, location, 1, 0, 0, 0, 0, data);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot create geyser data", error);
        }
    }

    @Override
    public String description() {
        String load = asyncLoad == null ? "bounded synchronous existing-chunk loading"
                : "Paper async existing-chunk loading";
        String ticks = nativeTick == null ? "shared plugin tick clock" : "native tick clock";
        return "Bukkit; " + load + "; " + ticks + "; geyser " + Particle.GEYSER.getDataType().getSimpleName();
    }
}
