/*
 * Declares the server-level operations the plugin relies on: start and stop, a tick counter,
 * chunk-load concurrency, asynchronous loading of existing chunks, a geyser effect and a
 * description.
 */
package dev.gardario.platform.bukkit;

import java.util.concurrent.CompletionStage;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

interface ServerPlatform {
    void start();
    void stop();
    int currentTick();
    int chunkLoadConcurrency();
    CompletionStage<Chunk> loadExistingChunk(World world,int x,int z);
    void geyser(Player target,Location location,int height);
    String description();
}
