/*
 * Integration tests run a pump built at (4, 64, 4) facing north through the stub server. Each test
 * starts the plugin and assembles the pump, and most then fill its input chest and the blocks one
 * below its rear area before flipping the front lever and advancing ticks. Results are read back
 * from the output barrel, the input chest, the source blocks and the lines that /arw inspect or
 * /arw claim return at the lever. The private helpers turn a cell index into a world position
 * through PumpStructure, using the shared ANCHOR and FACING.
 */
package dev.gardario.platform.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.pump.PumpStructure;

import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import stubserver.Items;
import stubserver.StubInventory;
import stubserver.StubPlayer;

class PumpIT extends PluginHarness {
    static final BlockPos ANCHOR = new BlockPos(4, 64, 4);
    static final HorizontalFacing FACING = HorizontalFacing.NORTH;
    static final BlockPos LEVER = PumpStructure.control(ANCHOR, FACING);

    @Test
    void fillsEmptyBucketsFromTheSourcesOneBelowItsRearArea() {
        start();
        // Four buckets but only three usable sources, so exactly one empty bucket should be left
        // in the input chest.
        assemble(item("bucket", 4), item("coal", 1));
        source(0, "water");
        source(1, "lava");
        source(2, "lava_cauldron");
        // Water with level 1 is not taken: it stays in place and no fourth bucket is filled.
        source(3, "water[level=1]");
        flip(LEVER);
        // 170 ticks leave room for three fills at one bucket per 2 seconds, which is 40 ticks per
        // fill by the inspect line checked in redstoneInItsChestWidensTheArea.
        server.tick(170);

        assertEquals("0: water_bucket, 1: lava_bucket, 2: lava_bucket", output().describe());
        assertEquals("0: bucket", input().describe());
        // The lava cauldron is emptied to a plain cauldron rather than to air, while the water and
        // lava blocks become air.
        assertEquals(List.of("minecraft:air", "minecraft:air", "minecraft:cauldron", "minecraft:water[level=1]"),
                List.of(block(0), block(1), block(2), block(3)));
        // Three fills at 5 resonance a bucket leave 135 of the single coal's charge.
        assertEquals("Resonance: 135/1000 | lever: ON", atLever(player, ANCHOR, LEVER, "arw inspect").get(1));
    }

    @Test
    void leverReportsTheNewState() {
        start();
        // With no items, only the structure is built and the input stays empty.
        assemble();
        flip(LEVER);
        server.tick(1);
        flip(LEVER);
        server.tick(1);
        // Each flip sends one message with the state the lever now has, ON and then OFF.
        assertEquals(List.of("Pump lever ON. Use /arw inspect for machine status.",
                "Pump lever OFF. Use /arw inspect for machine status."), player.messages());
    }

    @Test
    void waitsWithoutPowerWithItsLeverOffOrWithAFullBarrel() {
        start();
        assemble(item("bucket", 2));
        source(0, "water");
        flip(LEVER);
        server.tick(45);
        // Buckets and a source are present but no coal, so the lever alone does not pump.
        assertEquals("minecraft:water[level=0]", block(0));

        // The lever is turned off before coal is added, so the check below shows that an idle pump
        // leaves its fuel in the chest.
        flip(LEVER);
        input().addItem(item("coal", 1));
        server.tick(45);
        assertEquals("0: bucket*2, 1: coal", input().describe());

        // A full stack of dirt in each of the 27 barrel slots leaves a water bucket nowhere to go.
        for (int slot = 0; slot < 27; slot++) output().setItem(slot, item("dirt", 64));
        flip(LEVER);
        server.tick(45);
        // The coal has now been drawn, yet the water stays because the barrel has no room.
        assertEquals("0: bucket*2", input().describe());
        assertEquals("minecraft:water[level=0]", block(0));

        // Freeing one slot is enough for the next fill within 40 ticks.
        output().setItem(0, null);
        server.tick(40);
        assertEquals("minecraft:air", block(0));
        assertEquals("water_bucket", Items.format(output().getItem(0)));
    }

    @Test
    void redstoneInItsChestWidensTheArea() {
        start();
        assemble(item("bucket", 1), item("coal", 1));
        // Area parameter 2 reaches past the 3x3 ring that source and block use; the inspect line
        // below reports this area as 5x5.
        BlockPos wide = PumpStructure.extractionCell(ANCHOR, FACING, 2, 0);
        world.setBlock(wide.x(), wide.y(), wide.z(), "water");
        flip(LEVER);
        server.tick(45);
        // Without redstone, the cell in the wider area is left alone.
        assertEquals("minecraft:water[level=0]", world.blockString(wide.x(), wide.y(), wide.z()));

        // Redstone added to the input chest while the pump runs widens the area without a restart.
        input().addItem(item("redstone", 1));
        server.tick(40);
        assertEquals("minecraft:air", world.blockString(wide.x(), wide.y(), wide.z()));
        assertEquals("Rear source area: 5x5 one block below controller/outline; 5 resonance/bucket, one bucket per 2 seconds.",
                atLever(player, ANCHOR, LEVER, "arw inspect").get(2));
    }

    @Test
    void anUnclaimedPumpWaitsForAnOperatorsClaim() {
        // Config text that enforces ownership; bob joins with false and is refused a claim below
        // as a non-operator.
        start("ownership:\n  enforced: true\n");
        StubPlayer bob = server.join("bob", false);
        // The pump is placed with paste rather than build, and the claim replies below show it has
        // no owner.
        paste(PumpStructure.blueprint(), ANCHOR, FACING);
        input().addItem(item("bucket", 1), item("coal", 1));
        source(0, "water");
        flip(LEVER);
        server.tick(45);
        // Fuel, buckets, a source and the lever are all ready, yet an unclaimed pump does not
        // fill.
        assertEquals("minecraft:water[level=0]", block(0));

        assertEquals(List.of("Only an operator can claim an existing unowned pump."), atLever(bob, ANCHOR, LEVER, "arw claim"));
        assertEquals(List.of("Pump claimed. Add buckets and fuel or network power, then turn the front lever ON."),
                atLever(player, ANCHOR, LEVER, "arw claim"));
        // A second claim is refused and names the owner's UUID.
        assertEquals(List.of("Pump already belongs to " + player.getUniqueId() + "."), atLever(player, ANCHOR, LEVER, "arw claim"));
        server.tick(40);
        assertEquals("minecraft:air", block(0));
    }

    /**
     * Items are added only when given, so assemble() with no arguments leaves the input chest
     * empty.
     */
    private void assemble(ItemStack... items) {
        build(PumpStructure.blueprint(), ANCHOR, FACING);
        if (items.length > 0) input().addItem(items);
    }

    /** Sets the block one below the cell of the 3x3 rear area. */
    private void source(int cell, String data) {
        // Area parameter 1 selects the 3x3 rear ring; cell is the index within it.
        BlockPos at = PumpStructure.extractionCell(ANCHOR, FACING, 1, cell);
        world.setBlock(at.x(), at.y(), at.z(), data);
    }

    private String block(int cell) {
        // Reads the same position that source writes, so a test can see whether a source was
        // taken.
        BlockPos at = PumpStructure.extractionCell(ANCHOR, FACING, 1, cell);
        return world.blockString(at.x(), at.y(), at.z());
    }

    private StubInventory input() {
        // The pump's input chest, whose contents the tests fill and describe.
        BlockPos at = PumpStructure.input(ANCHOR, FACING);
        return world.contents(at.x(), at.y(), at.z());
    }

    private StubInventory output() {
        // The pump's output barrel, where filled buckets land.
        BlockPos at = PumpStructure.output(ANCHOR, FACING);
        return world.contents(at.x(), at.y(), at.z());
    }
}
