/*
 * Tests /arw chunks on a harvester. An operator's ticket keeps a 3-by-3 square of chunks loaded
 * after the player quits and across a plug-in disable and enable, until it is turned off or the
 * machine breaks. Requests are refused when the server switch is off, for a bad radius, for a
 * non-owner, or over an owner's chunk limit. Players move far away before each check, so only the
 * loader can be holding those chunks.
 */
package dev.gardario.platform.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.harvester.HarvesterStructure;

import java.util.List;

import org.junit.jupiter.api.Test;

import stubserver.StubPlayer;

class ChunkLoadingIT extends PluginHarness {
    private static final BlockPos ANCHOR = new BlockPos(0, 64, -4);
    /**
     * The anchor's chunk is (0,-1), so radius 1 spans x -1 to 1 and z -2 to 0, nine chunks.
     */
    private static final String ON = "Chunk loading on: radius 1, 9 chunks from -1,-2 to 1,0 (9 loaded).";

    @Test
    void operatorKeepsNineChunksLoadedThroughQuitAndRestartUntilOff() {
        startWithHarvester("chunk-loading:\n  enabled: true\n");
        assertEquals(List.of(ON), chunks(player, "on 1"));
        player.quit();
        server.tick(5);
        assertLoaderChunks(true);
        // Chunk (2,2) lies outside the square and unloads once the player quits, so the loaded
        // square is held by the ticket alone.
        assertFalse(world.isChunkLoaded(2, 2), "a chunk outside the loader unloads");

        player = server.join("alice", true);
        assertEquals(List.of(ON), chunks(player, "status"));
        // At x=400 the player is far from the loader, so only the ticket can hold its chunks.
        player.moveTo(400.5, 64, 400.5);
        server.getPluginManager().disablePlugin(plugin);
        server.tick(1);
        // Disabling the plug-in releases its tickets.
        assertLoaderChunks(false);
        server.getPluginManager().enablePlugin(plugin);
        server.tick(120);
        // Re-enabling brings the ticket back within 120 ticks with no new command.
        assertLoaderChunks(true);

        assertEquals(List.of("Chunk loading off; 9 chunks released."), chunks(player, "off"));
        player.moveTo(400.5, 64, 400.5);
        server.tick(1);
        assertLoaderChunks(false);
    }

    @Test
    void loaderIsReleasedOnceItsMachineBreaks() {
        startWithHarvester("chunk-loading:\n  enabled: true\n");
        chunks(player, "on 1");
        // Breaks the harvester's glass above the anchor, leaving the structure incomplete.
        player.breakBlock(ANCHOR.x(), ANCHOR.y() + 1, ANCHOR.z());
        player.moveTo(400.5, 64, 400.5);
        server.tick(120);
        assertLoaderChunks(false);
    }

    @Test
    void refusedWhileTheServerSwitchIsOff() {
        // With no configuration, chunk loading stays disabled.
        startWithHarvester(null);
        assertEquals(List.of("Chunk loading is disabled by the server."), chunks(player, "on 1"));
    }

    @Test
    void refusesBadRadiusNonOwnerAndOwnerChunkLimit() {
        startWithHarvester("ownership:\n  enforced: true\nchunk-loading:\n  enabled: true\n  max-chunks-per-owner: 4\n");
        StubPlayer bob = server.join("bob", false);
        assertEquals(List.of("Radius must be 0, 1 or 2."), chunks(player, "on 3"));
        assertEquals(List.of("Only the machine's owner can load its chunks."), chunks(bob, "on 0"));
        // Radius 1 needs nine tickets, more than the limit of four.
        assertEquals(List.of("Owner chunk limit: 4 tickets."), chunks(player, "on 1"));
        assertEquals(List.of("Usage: /arw chunks on [radius] | off | status"), chunks(player, "of"));
        // None of the refused requests turned loading on.
        assertEquals(List.of("Chunk loading is off for this machine."), chunks(player, "status"));
    }

    private void startWithHarvester(String configuration) {
        start(configuration);
        build(HarvesterStructure.blueprint(), ANCHOR, HorizontalFacing.NORTH);
        server.tick(2);
    }

    /** Runs /arw chunks looking at the harvester's wall lever. */
    private static List<String> chunks(StubPlayer who, String arguments) {
        who.moveTo(2.5, 64, -3.5);
        who.lookAt(ANCHOR.x() + 1, ANCHOR.y(), ANCHOR.z());
        who.clearMessages();
        who.command("arw chunks " + arguments);
        return who.messages();
    }

    private void assertLoaderChunks(boolean loaded) {
        for (int x = -1; x <= 1; x++) {
            for (int z = -2; z <= 0; z++) {
                assertEquals(loaded, world.isChunkLoaded(x, z), "chunk " + x + "," + z);
            }
        }
    }
}
