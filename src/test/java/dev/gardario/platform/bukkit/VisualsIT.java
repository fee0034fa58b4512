/*
 * Checks the client-side visuals that working machines send: block display entities, fake block
 * updates, sounds and particles. A pump, a blast furnace and a quarry are set up at fixed anchors
 * along x, all facing north, and run for some ticks. displays() collects every BlockDisplay in the
 * world, and shown() reads the last fake block sent to the harness player at a position.
 * startWithFarPlayer puts bob 300 blocks away so that what he can see can be compared with the
 * nearby player. The last test turns every visual off through config.yml and a restart.
 */
package dev.gardario.platform.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.furnace.BlastFurnaceStructure;
import dev.gardario.pump.PumpStructure;
import dev.gardario.quarry.QuarryStructure;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.junit.jupiter.api.Test;

import stubserver.StubPlayer;

/** A working pump, blast furnace and quarry side by side; alice stands among them, bob far off. */
class VisualsIT extends PluginHarness {
    static final HorizontalFacing FACING = HorizontalFacing.NORTH;
    static final BlockPos PUMP = new BlockPos(4, 64, 4);
    static final BlockPos FURNACE = new BlockPos(12, 64, 4);
    static final BlockPos QUARRY = new BlockPos(-6, 64, 4);

    @Test
    void aNearbyPlayerSeesThePumpsGaugeFieldOutlineAndPistons() {
        StubPlayer bob = startWithFarPlayer();
        workingPump();
        server.tick(45);

        // Two displays sit at the centre of the block one above the pump anchor, the gauge
        // position.
        assertEquals(2, displays().stream().filter(display -> display.getLocation().equals(new Location(world, 4.5, 65.5, 4.5))).count());
        // Four lime glass displays make up the field outline.
        assertEquals(4, displays(Material.LIME_STAINED_GLASS).size());
        List<BlockDisplay> heads = displays(Material.PISTON_HEAD);
        assertEquals(3, heads.size());
        // Each piston head display can be seen by the nearby player and by no one far off.
        assertTrue(heads.stream().allMatch(player::canSee));
        assertTrue(heads.stream().noneMatch(bob::canSee));
        for (BlockPos piston : PumpStructure.pistons(PUMP, FACING)) {
            // The pistons are shown extended through fake blocks sent to the player, not changed
            // in the world.
            assertEquals("minecraft:piston[extended=true,facing=up]", shown(piston).getAsString());
        }
        assertTrue(player.soundCount() > 0);
    }

    @Test
    void aNearbyPlayerSeesTheFurnaceGlowWhileItCooks() {
        startWithFarPlayer();
        workingFurnace();
        server.tick(30);
        BlockPos furnace = BlastFurnaceStructure.furnace(FURNACE, FACING), molten = BlastFurnaceStructure.molten(FURNACE, FACING);
        // 30 ticks in, the player is shown a lit blast furnace and lava at the molten position.
        assertEquals("minecraft:blast_furnace[facing=north,lit=true]", shown(furnace).getAsString());
        assertEquals("minecraft:lava[level=0]", shown(molten).getAsString());
        assertTrue(player.particleCount() > 0);

        server.tick(200);
        // After 200 more ticks the single raw iron is done, and the player is shown an unlit
        // furnace and air.
        assertEquals("minecraft:blast_furnace[facing=north,lit=false]", shown(furnace).getAsString());
        assertEquals("minecraft:air", shown(molten).getAsString());
    }

    @Test
    void aNearbyPlayerSeesTheQuarryGantry() {
        StubPlayer bob = startWithFarPlayer();
        quarry();
        server.tick(20);

        List<BlockDisplay> gantry = displays().stream()
                .filter(display -> display.getLocation().equals(new Location(world, QUARRY.x(), QUARRY.y(), QUARRY.z()))).toList();
        assertEquals(4, gantry.size());
        assertTrue(gantry.stream().allMatch(player::canSee));
        assertTrue(gantry.stream().noneMatch(bob::canSee));
    }

    @Test
    void switchingTheSettingsOffStopsThemAll() throws IOException {
        start();
        workingPump();
        workingFurnace();
        quarry();
        server.tick(45);
        assertFalse(displays().isEmpty());

        // The whole config is replaced by a visuals section with all five switches false.
        Files.writeString(new File(directory, "plugins/GardaRio/config.yml").toPath(), "visuals:\n  gauges: false\n"
                + "  field-outlines: false\n  piston-animations: false\n  furnace-effects: false\n  quarry-animations: false\n");
        // The restart reads the new config; 100 ticks then pass.
        server.restart();
        server.tick(100);
        assertEquals(List.of(), displays());
        // The fake blocks go back to a retracted piston and an unlit furnace.
        assertEquals("minecraft:piston[extended=false,facing=up]", shown(PumpStructure.pistons(PUMP, FACING).get(0)).getAsString());
        assertEquals("minecraft:blast_furnace[facing=north,lit=false]",
                shown(BlastFurnaceStructure.furnace(FURNACE, FACING)).getAsString());
    }

    private StubPlayer startWithFarPlayer() {
        start();
        StubPlayer bob = server.join("bob", false);
        // 300 blocks away puts bob far from all three machines.
        bob.moveTo(300, 64, 300);
        return bob;
    }

    private void workingPump() {
        build(PumpStructure.blueprint(), PUMP, FACING);
        // Area parameter 1, cell 0: the first cell of the 3x3 rear ring is given water.
        BlockPos input = PumpStructure.input(PUMP, FACING), source = PumpStructure.extractionCell(PUMP, FACING, 1, 0);
        world.addItems(input.x(), input.y(), input.z(), item("bucket", 2), item("coal", 1));
        world.setBlock(source.x(), source.y(), source.z(), "water");
        flip(PumpStructure.control(PUMP, FACING));
    }

    private void workingFurnace() {
        build(BlastFurnaceStructure.blueprint(), FURNACE, FACING);
        BlockPos input = BlastFurnaceStructure.input(FURNACE, FACING);
        world.addItems(input.x(), input.y(), input.z(), item("raw_iron", 1));
        // The furnace coal goes in slot 26 of its input chest, apart from the raw iron.
        world.contents(input.x(), input.y(), input.z()).setItem(26, item("coal", 1));
        flip(BlastFurnaceStructure.control(FURNACE, FACING));
    }

    /** A quarry with the smallest ring of redstone wire: two sides of two, two rows deep. */
    private void quarry() {
        build(QuarryStructure.blueprint(), QUARRY, FACING);
        // All nine wires at once, so the ring is closed: the smallest ring of sides 2/2, depth 2.
        int[][] wire = {{1, -2}, {1, 2}, {2, -2}, {2, 2}, {3, -2}, {3, -1}, {3, 0}, {3, 1}, {3, 2}};
        for (int[] cell : wire) {
            BlockPos at = FACING.relative(QUARRY, cell[0], cell[1], 0);
            player.place(at.x(), at.y(), at.z(), "redstone_wire", false);
        }
        BlockPos input = QuarryStructure.input(QUARRY, FACING);
        world.addItems(input.x(), input.y(), input.z(), item("iron_pickaxe", 1), item("coal", 1));
        // The quarry lever is one step from the anchor, on the side away from the wire.
        flip(FACING.relative(QUARRY, -1, 0, 0));
    }

    private List<BlockDisplay> displays() {
        return world.getEntities().stream().filter(BlockDisplay.class::isInstance).map(BlockDisplay.class::cast).toList();
    }

    private List<BlockDisplay> displays(Material material) {
        return displays().stream().filter(display -> display.getBlock().getMaterial() == material).toList();
    }

    /** The block alice was last sent for the position. */
    private BlockData shown(BlockPos at) {
        return player.fakeBlocks().get(new Location(world, at.x(), at.y(), at.z()));
    }
}
