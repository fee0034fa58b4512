/*
 * Runs the blast furnace on the stub server. Inputs go in a chest, fuel only in its last slot, and
 * results in a separate output container. Power comes from that fuel or from a generator over a
 * cable. The tests follow items between the input and output inventories through lever flips and
 * ticks, and check claims when ownership is enforced.
 */
package dev.gardario.platform.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.furnace.BlastFurnaceStructure;
import dev.gardario.generator.GeneratorStructure;

import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import stubserver.Items;
import stubserver.StubInventory;
import stubserver.StubPlayer;

class BlastFurnaceIT extends PluginHarness {
    static final BlockPos ANCHOR = new BlockPos(4, 64, 4);
    static final HorizontalFacing FACING = HorizontalFacing.NORTH;
    static final BlockPos LEVER = BlastFurnaceStructure.control(ANCHOR, FACING);
    /**
     * The last slot of a 27-slot chest and the only one read as fuel; coal anywhere else stays
     * where it is.
     */
    static final int FUEL_SLOT = 26;

    @Test
    void smeltsItsInputByTheFurnaceRecipesOnTheFuelInItsLastSlot() {
        start();
        assemble(item("raw_iron", 2), item("sand", 1));
        input().setItem(FUEL_SLOT, item("coal", 1));
        flip(LEVER);
        server.tick(650);

        // Two raw iron come out as four ingots and one sand as one glass. The coal is used up as
        // well, which empties the input.
        assertEquals("0: iron_ingot*4, 1: glass", output().describe());
        assertEquals("(empty)", input().describe());
        // The resonance left over from the coal after these smelts, with the lever still ON.
        assertEquals("Resonance: 120/1000 | lever: ON", atLever(player, ANCHOR, LEVER, "arw inspect").get(1));
    }

    @Test
    void smeltsOnResonanceFromAGeneratorThroughACable() {
        start();
        assemble(item("raw_iron", 1));
        BlockPos generator = new BlockPos(12, 64, 2);
        build(GeneratorStructure.blueprint(), generator, HorizontalFacing.WEST);
        BlockPos connector = GeneratorStructure.rearConnector(generator, HorizontalFacing.WEST);
        player.place(connector.x(), connector.y(), connector.z(), "amethyst_block", false);
        BlockPos fuel = GeneratorStructure.fuelChest(generator, HorizontalFacing.WEST);
        world.addItems(fuel.x(), fuel.y(), fuel.z(), item("coal", 1));
        // Clusters at x=6 facing east and x=8 facing west leave one air block, x=7, between them.
        player.place(6, 64, 2, "amethyst_cluster[facing=east]", true);
        player.place(8, 64, 2, "amethyst_cluster[facing=west]", true);
        flip(LEVER);
        flip(GeneratorStructure.control(generator, HorizontalFacing.WEST));
        server.tick(300);

        // One raw iron gives two ingots with no fuel in the chest, so the power arrived over the
        // cable.
        assertEquals("0: iron_ingot*2", output().describe());
    }

    @Test
    void waitsWithoutPowerWithItsLeverOffOrWithAFullBarrel() {
        start();
        assemble(item("coal", 1), item("raw_iron", 1));
        flip(LEVER);
        server.tick(250);
        // Lever ON with coal only in slot 0: nothing is used, because only the last slot counts as
        // fuel.
        assertEquals("0: coal, 1: raw_iron", input().describe());

        flip(LEVER);
        input().setItem(FUEL_SLOT, item("coal", 1));
        server.tick(250);
        // Lever OFF with fuel in the last slot: the fuel stays unburned.
        assertEquals("0: coal, 1: raw_iron, 26: coal", input().describe());

        for (int slot = 0; slot < 27; slot++) output().setItem(slot, item("dirt", 64));
        flip(LEVER);
        server.tick(250);
        // With every output slot full, the last-slot coal is burned but the raw iron waits for
        // room.
        assertEquals("0: coal, 1: raw_iron", input().describe());

        output().setItem(0, null);
        server.tick(210);
        // Freeing one output slot lets the waiting iron smelt into it without new fuel.
        assertEquals("iron_ingot*2", Items.format(output().getItem(0)));
    }

    @Test
    void anUnclaimedBlastFurnaceWaitsForAnOperatorsClaim() {
        start("ownership:\n  enforced: true\n");
        StubPlayer bob = server.join("bob", false);
        // Pasted with no claim, so the furnace starts unowned and the first run below smelts
        // nothing.
        paste(BlastFurnaceStructure.blueprint(), ANCHOR, FACING);
        input().addItem(item("raw_iron", 1));
        input().setItem(FUEL_SLOT, item("coal", 1));
        flip(LEVER);
        server.tick(250);
        assertEquals("(empty)", output().describe());

        // bob, who is not an operator, is refused. The operator's claim succeeds, and claiming
        // again reports the owner's UUID.
        assertEquals(List.of("Only an operator can claim an existing unowned blast furnace."),
                atLever(bob, ANCHOR, LEVER, "arw claim"));
        assertEquals(List.of("Blast furnace claimed. Put smeltable inputs in its chest; fuel goes in the last slot, "
                + "or connect network power. Turn the front lever ON."), atLever(player, ANCHOR, LEVER, "arw claim"));
        assertEquals(List.of("Blast furnace already belongs to " + player.getUniqueId() + "."),
                atLever(player, ANCHOR, LEVER, "arw claim"));
        server.tick(250);
        // Once claimed, the same input and fuel smelt.
        assertEquals("0: iron_ingot*2", output().describe());
    }

    private void assemble(ItemStack... items) {
        build(BlastFurnaceStructure.blueprint(), ANCHOR, FACING);
        input().addItem(items);
    }

    private StubInventory input() {
        BlockPos at = BlastFurnaceStructure.input(ANCHOR, FACING);
        return world.contents(at.x(), at.y(), at.z());
    }

    private StubInventory output() {
        BlockPos at = BlastFurnaceStructure.output(ANCHOR, FACING);
        return world.contents(at.x(), at.y(), at.z());
    }
}
