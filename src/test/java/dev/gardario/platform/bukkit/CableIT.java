/*
 * Exercises cable links in the running plug-in. A generator feeds a fertilizer over two facing
 * clusters, and bare amethyst links are used to watch the beam display through redstone, chunk
 * unloads, reload and restart. A stone block is also used to break the line. State is read back
 * through right-click reports on a cluster, the fertilizer's /arw inspect resonance and the tagged
 * BlockDisplay entities in the world.
 */
package dev.gardario.platform.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.fertilizer.FertilizerStructure;
import dev.gardario.generator.GeneratorStructure;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class CableIT extends PluginHarness {
    /** A generator facing east; its optional rear amethyst (3,66,10) carries a cluster at x=4. */
    private static final BlockPos GENERATOR = new BlockPos(0, 66, 10);
    /** A fertilizer facing west; its connector (10,66,10) carries a cluster at x=9, facing back. */
    private static final BlockPos FERTILIZER = new BlockPos(12, 66, 10);

    @Test
    void generatorPowersMachineOverLink() {
        start();
        buildGeneratorAndMachine();
        tickUntil(() -> resonance() > 0);
        // The report names the far end's amethyst base at (10,66,10), not its cluster.
        assertEquals(List.of("Cable EAST: linked to amethyst at 10,66,10. Enabled for resonance."), report(4, 66, 10));
    }

    @Test
    void poweredBaseDisablesItsLink() {
        start();
        bareLink(4, 12);
        // A wall lever facing north hangs on the block south of it, (4,64,4), which is the west
        // base of the link.
        assertTrue(player.place(4, 64, 3, "lever[face=wall,facing=north]", false));
        server.tick(21);
        assertEquals(List.of("Cable EAST: linked to amethyst at 12,64,4. Enabled for resonance."), report(5, 64, 4));
        assertEquals(1, beams().size());
        flip(new BlockPos(4, 64, 3));
        server.tick(1);
        // Power to the base switches the link off in the report and removes its beam within one
        // tick.
        assertEquals(List.of("Cable EAST: linked to amethyst at 12,64,4. Disabled by redstone."), report(5, 64, 4));
        assertEquals(0, beams().size());
        flip(new BlockPos(4, 64, 3));
        server.tick(1);
        assertEquals(List.of("Cable EAST: linked to amethyst at 12,64,4. Enabled for resonance."), report(5, 64, 4));
    }

    @Test
    void beamIsTaggedShownNearAPlayerAndLeavesWithAChunkItCrosses() {
        start();
        // Bases in chunks 0 and 2; the link's air crosses chunk 1 alone.
        bareLink(15, 32);
        server.tick(21);
        List<BlockDisplay> shown = beams();
        assertEquals(1, shown.size());
        BlockDisplay beam = shown.getFirst();
        // The beam carries the byte tag that beams() filters on, and it is not persistent, so it
        // is never saved with a chunk.
        assertTrue(beam.getPersistentDataContainer().has(new NamespacedKey(plugin, "cable_beam"), PersistentDataType.BYTE));
        assertFalse(beam.isPersistent());
        // Chunk 1 holds x=16 to 31, which is all of the air plus both clusters, so unloading it
        // removes the beam.
        world.unloadChunk(1, 0);
        assertFalse(beam.isValid());
        // 50 blocks from the link's middle, with its chunks still loaded.
        player.moveTo(23.5, 64, 54.5);
        server.tick(20);
        // The beam goes away near no player, even though the link stands.
        assertEquals(0, beams().size());
    }

    @Test
    void noBeamWhileCableBeamsIsOff() {
        start("visuals:\n  cable-beams: false\n");
        bareLink(4, 12);
        server.tick(21);
        assertEquals(0, beams().size());
        // The link still carries resonance with beams off; only the display is skipped.
        assertEquals(List.of("Cable EAST: linked to amethyst at 12,64,4. Enabled for resonance."), report(5, 64, 4));
    }

    @Test
    void cablePortsComeBackAfterReloadAndRestart() {
        start();
        bareLink(4, 12);
        server.tick(21);
        assertEquals(1, beams().size());
        // Chunk 0 holds both bases at x=4 and x=12, so unloading it drops the beam and reloading
        // brings it back.
        world.unloadChunk(0, 0);
        assertEquals(0, beams().size());
        world.loadChunk(0, 0);
        server.tick(20);
        assertEquals(1, beams().size());
        // No machine leads the restarted plug-in to these bare ports: only their saved index does.
        server.restart();
        server.tick(21);
        assertEquals(1, beams().size());
    }

    @Test
    void blockedLineCarriesNoResonance() {
        start();
        buildGeneratorAndMachine();
        // The stone sits in the air between the clusters at x=4 and x=9.
        assertTrue(player.place(6, 66, 10, "stone", false));
        server.tick(200);
        assertEquals(0, resonance());
        assertEquals(List.of("Cable EAST: no link. Face another cluster toward this one across up to 16 clear air blocks."),
                report(4, 66, 10));
        assertTrue(player.breakBlock(6, 66, 10));
        // Breaking the stone restores the link without rebuilding either machine.
        tickUntil(() -> resonance() > 0);
    }

    /** Amethyst at x=from and x=to on row y=64, z=4, with clusters facing each other. */
    private void bareLink(int from, int to) {
        // Each cluster sits one block inward of its base and faces the other, so the air runs from
        // from+2 to to-2; bareLink(4, 12) leaves five blocks.
        assertTrue(player.place(from, 64, 4, "amethyst_block", false));
        assertTrue(player.place(from + 1, 64, 4, "amethyst_cluster[facing=east]", false));
        assertTrue(player.place(to, 64, 4, "amethyst_block", false));
        assertTrue(player.place(to - 1, 64, 4, "amethyst_cluster[facing=west]", false));
    }

    private void buildGeneratorAndMachine() {
        build(GeneratorStructure.blueprint(), GENERATOR, HorizontalFacing.EAST);
        assertTrue(player.place(3, 66, 10, "amethyst_block", false));
        assertTrue(player.place(4, 66, 10, "amethyst_cluster[facing=east]", false));
        // Coal in the chest at (0,66,8) and the lever at (-1,66,10) flipped ON start the
        // generator.
        world.addItems(0, 66, 8, item("coal", 16));
        flip(new BlockPos(-1, 66, 10));
        build(FertilizerStructure.blueprint(), FERTILIZER, HorizontalFacing.WEST);
        // This cluster at x=9 leaves air at x=5 to 8 between it and the generator's cluster at
        // x=4.
        assertTrue(player.place(9, 66, 10, "amethyst_cluster[facing=west]", false));
    }

    /** What right-clicking the cluster tells the player. */
    private List<String> report(int x, int y, int z) {
        // Cleared first so only this click's messages are returned.
        player.clearMessages();
        player.rightClick(x, y, z);
        return player.messages();
    }

    /** The fertilizer's resonance (its lever stays off, so it spends none), read from /arw inspect. */
    private int resonance() {
        // Stands south of the fertilizer and looks at its anchor, so inspect reports that machine.
        player.moveTo(12.5, 66, 7.5);
        player.lookAt(12, 66, 10);
        player.clearMessages();
        player.command("arw inspect");
        String line = player.messages().stream().filter(message -> message.startsWith("Resonance: "))
                .findFirst().orElseThrow(() -> new AssertionError(player.messages()));
        // Parses the number between "Resonance: " and the first slash; "Resonance: 160/1000" gives
        // 160.
        return Integer.parseInt(line.substring("Resonance: ".length(), line.indexOf('/')));
    }

    private List<BlockDisplay> beams() {
        NamespacedKey tag = new NamespacedKey(plugin, "cable_beam");
        return world.getEntities().stream()
                .filter(entity -> entity instanceof BlockDisplay && entity.isValid()
                        && entity.getPersistentDataContainer().has(tag, PersistentDataType.BYTE))
                .map(entity -> (BlockDisplay) entity).toList();
    }

    private void tickUntil(BooleanSupplier condition) {
        // Checks before each 10-tick step and gives up at 400 ticks, so at most 40 steps; the
        // final assert reruns the condition.
        for (int tick = 0; tick < 400 && !condition.getAsBoolean(); tick += 10) server.tick(10);
        assertTrue(condition.getAsBoolean(), "not reached within 400 ticks");
    }
}
