/*
 * Tests the generator built at ANCHOR facing south. While its lever is ON it burns fuel from its
 * chest into a battery, and it passes resonance through its rear amethyst to fertilizers owned by
 * the same player. Each test builds the blueprint, ticks once, loads fuel and flips the lever,
 * then reads numbers from /arw inspect. battery and resonance parse the figure between the label
 * and the first '/'.
 */
package dev.gardario.platform.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.fertilizer.FertilizerStructure;
import dev.gardario.generator.GeneratorStructure;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

import stubserver.StubPlayer;

class GeneratorIT extends PluginHarness {
    /** Faces south, lever towards the player at spawn, so the glass on the anchor is in sight. */
    private static final BlockPos ANCHOR = new BlockPos(0, 64, 4);
    private static final HorizontalFacing FACING = HorizontalFacing.SOUTH;
    private static final BlockPos CHEST = GeneratorStructure.fuelChest(ANCHOR, FACING);
    private static final BlockPos LEVER = GeneratorStructure.control(ANCHOR, FACING);
    /** The optional rear amethyst, the port that the fertilizers' connectors touch. */
    private static final BlockPos REAR = GeneratorStructure.rearConnector(ANCHOR, FACING);

    @Test
    void burnsOneFuelItemPerCycleAtTheConfiguredYieldAndEfficiency() {
        // Coal yields 100 and the multiplier is 1.5, so one coal stores 100 * 1.5 = 150; after 41
        // ticks exactly one of the three coal is gone.
        start("fuel:\n  yields:\n    coal: 100\nmachines:\n  generator:\n    fuel-efficiency-multiplier: 1.5\n");
        build(GeneratorStructure.blueprint(), ANCHOR, FACING);
        server.tick(1);
        chest().addItem(item("coal", 3));
        flip(LEVER);
        server.tick(41);
        assertEquals(List.of("Generator: CHARGING | owner " + player.getUniqueId(),
                "Battery: 150/1000 | recent output: 0/40 | lever: ON"), inspect(ANCHOR).subList(0, 2));
        assertEquals(2, chest().getItem(0).getAmount());
    }

    @Test
    void feedsItsOwnersMachinesAtMostFortyPerSecond() {
        start("ownership:\n  enforced: true\n");
        build(GeneratorStructure.blueprint(), ANCHOR, FACING);
        server.tick(1);
        // The rear amethyst block is the port both fertilizers touch, each three blocks to one
        // side.
        assertTrue(player.place(REAR.x(), REAR.y(), REAR.z(), "amethyst_block", false));
        BlockPos own = new BlockPos(REAR.x() + 3, REAR.y(), REAR.z());
        build(FertilizerStructure.blueprint(), own, HorizontalFacing.WEST);
        // Bob builds the fertilizer on the other side of the same port.
        BlockPos other = new BlockPos(REAR.x() - 3, REAR.y(), REAR.z());
        // build places blocks as the current player field, so swapping it makes bob the owner of
        // the second fertilizer; alice is restored before the checks.
        StubPlayer alice = player;
        player = server.join("bob", false);
        build(FertilizerStructure.blueprint(), other, HorizontalFacing.EAST);
        player = alice;
        server.tick(1);
        chest().addItem(item("lava_bucket", 1));
        flip(LEVER);
        // Waits up to 100 ticks for the lava to show in the battery.
        for (int tick = 0; tick < 100 && battery() == 0; tick++) server.tick(1);
        int fed = resonance(own);
        // The lava's 1000 is split between battery and the owner's fertilizer, with 40 moving each
        // 20 ticks; bob's fertilizer gets nothing while ownership is enforced.
        assertEquals(1000, fed + battery());
        server.tick(20);
        assertEquals(fed + 40, resonance(own));
        server.tick(20);
        assertEquals(fed + 80, resonance(own));
        assertEquals(1000, resonance(own) + battery());
        assertEquals(0, resonance(other));
    }

    @Test
    void burnsNothingWhileTheLeverIsOff() {
        start();
        build(GeneratorStructure.blueprint(), ANCHOR, FACING);
        server.tick(1);
        chest().addItem(item("coal", 1));
        // With the lever OFF for 80 ticks no coal burns; once it is ON, default settings store 300
        // from one coal within 40 ticks.
        server.tick(80);
        assertEquals(0, battery());
        assertEquals("[COAL x 1]", contents(chest()));
        flip(LEVER);
        server.tick(40);
        assertEquals(300, battery());
    }

    private Inventory chest() {
        return world.contents(CHEST.x(), CHEST.y(), CHEST.z());
    }

    /** The generator's stored resonance from /arw inspect. */
    private int battery() {
        String line = inspect(ANCHOR).get(1);
        // For "Battery: 150/1000 | ..." this returns 150.
        return Integer.parseInt(line.substring("Battery: ".length(), line.indexOf('/')));
    }

    /** A fertilizer's stored resonance from /arw inspect. */
    private int resonance(BlockPos fertilizer) {
        String line = inspect(fertilizer).get(1);
        return Integer.parseInt(line.substring("Resonance: ".length(), line.indexOf('/')));
    }

    /** Looks at the glass on the anchor and runs /arw inspect. */
    private List<String> inspect(BlockPos anchor) {
        player.clearMessages();
        player.lookAt(anchor.x(), anchor.y() + 1, anchor.z());
        player.command("arw inspect");
        return player.messages();
    }

    private static String contents(Inventory inventory) {
        return Arrays.stream(inventory.getContents()).filter(Objects::nonNull)
                .map(stack -> stack.getType() + " x " + stack.getAmount()).toList().toString();
    }
}
