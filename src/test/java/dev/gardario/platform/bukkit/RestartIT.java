/*
 * Builds seven machines at separate anchors facing north, charges each from fuel, switches them
 * off and sets the harvester's mode. It then checks that /arw inspect gives the same lines after
 * their chunks unload and reload, and again after a server restart. MACHINES pairs each anchor
 * with its lever, so the lever flips and reports() visit the machines in one fixed order.
 * reports() removes the status word that changes while a machine runs, so only owner, stored
 * energy and settings are compared.
 */
package dev.gardario.platform.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gardario.battery.BatteryStructure;
import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.furnace.BlastFurnaceStructure;
import dev.gardario.generator.GeneratorStructure;
import dev.gardario.harvester.HarvesterStructure;
import dev.gardario.lightning.LightningStructure;
import dev.gardario.pump.PumpStructure;
import dev.gardario.tesla.TeslaStructure;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RestartIT extends PluginHarness {
    static final HorizontalFacing FACING = HorizontalFacing.NORTH;
    static final BlockPos TESLA = new BlockPos(2, 64, 2), BATTERY = new BlockPos(8, 64, 2), PUMP = new BlockPos(2, 64, 12),
            FURNACE = new BlockPos(10, 64, 12), HARVESTER = new BlockPos(-8, 64, 4), LIGHTNING = new BlockPos(-8, 64, 14),
            GENERATOR = new BlockPos(-8, 64, -6);
    /** Each machine's anchor and wall lever. */
    static final List<BlockPos[]> MACHINES = List.of(
            new BlockPos[] {TESLA, TeslaStructure.control(TESLA, FACING)},
            new BlockPos[] {LIGHTNING, LightningStructure.control(LIGHTNING, FACING)},
            new BlockPos[] {BATTERY, BatteryStructure.control(BATTERY, FACING)},
            new BlockPos[] {PUMP, PumpStructure.control(PUMP, FACING)},
            new BlockPos[] {FURNACE, BlastFurnaceStructure.control(FURNACE, FACING)},
            new BlockPos[] {GENERATOR, GeneratorStructure.control(GENERATOR, FACING)},
            new BlockPos[] {HARVESTER, HarvesterStructure.controlPosition(HARVESTER, FACING)});

    @Test
    void machinesKeepOwnerEnergyAndSettingsOverAChunkReloadAndARestart() {
        start();
        assembleAndCharge();
        List<String> before = reports();
        // Each tower burnt two coal and holds 300; the battery holds 500 from a lava bucket.
        assertTrue(before.contains("Resonance: 300/1000 | lever: OFF"), before.toString());
        assertTrue(before.contains("Stored resonance: 500/10000 | lever: OFF"), before.toString());
        assertTrue(before.contains("Mode: replant | resonance: 150/1000 | radius: 3."), before.toString());
        // The number of owner lines with the player's UUID equals the number of machines, so each
        // machine has an owner line.
        assertEquals(MACHINES.size(), before.stream().filter(line -> line.contains("| owner " + player.getUniqueId())).count());

        // Shifting by 4 gives chunk coordinates; HARVESTER at x -8, z 4 falls in chunk (-1, 0)
        // because the shift rounds toward negative infinity.
        for (BlockPos[] machine : MACHINES) world.unloadChunk(machine[0].x() >> 4, machine[0].z() >> 4);
        server.tick(2);
        // The whole list must match line for line, in MACHINES order.
        assertEquals(before, reports());

        server.restart();
        server.tick(2);
        assertEquals(before, reports());
    }

    /**
     * Builds every machine with fuel, runs it until the fuel is burnt into resonance, turns it off
     * and sets the harvester to replant.
     */
    private void assembleAndCharge() {
        build(TeslaStructure.blueprint(), TESLA, FACING);
        build(LightningStructure.blueprint(), LIGHTNING, FACING);
        build(BatteryStructure.blueprint(), BATTERY, FACING);
        build(PumpStructure.blueprint(), PUMP, FACING);
        build(BlastFurnaceStructure.blueprint(), FURNACE, FACING);
        build(GeneratorStructure.blueprint(), GENERATOR, FACING);
        build(HarvesterStructure.blueprint(), HARVESTER, FACING);
        for (BlockPos tower : List.of(TESLA, LIGHTNING)) {
            // The block under each tower anchor is replaced by a chest holding two coal, which the
            // tower takes as fuel.
            player.breakBlock(tower.x(), 63, tower.z());
            player.place(tower.x(), 63, tower.z(), "chest", false);
            world.addItems(tower.x(), 63, tower.z(), item("coal", 2));
        }
        // The battery's fuel chest goes one block toward lower x from its anchor.
        player.place(BATTERY.x() - 1, 64, BATTERY.z(), "chest", false);
        world.addItems(BATTERY.x() - 1, 64, BATTERY.z(), item("lava_bucket", 1));
        for (BlockPos chest : List.of(PumpStructure.input(PUMP, FACING), GeneratorStructure.fuelChest(GENERATOR, FACING),
                HarvesterStructure.input(HARVESTER, FACING))) {
            world.addItems(chest.x(), chest.y(), chest.z(), item("coal", 1));
        }
        BlockPos furnace = BlastFurnaceStructure.input(FURNACE, FACING);
        // The furnace gets its coal in slot 26 of its input chest, the last slot of a 27-slot
        // chest.
        world.contents(furnace.x(), furnace.y(), furnace.z()).setItem(26, item("coal", 1));
        // Every lever goes ON for 45 ticks so the fuel is burnt, then OFF, which is the lever
        // state the reports expect.
        for (BlockPos[] machine : MACHINES) flip(machine[1]);
        server.tick(45);
        for (BlockPos[] machine : MACHINES) flip(machine[1]);

        // The player stands 3 blocks along z from the harvester so that the right-click below
        // reaches its anchor and opens its menu.
        player.moveTo(HARVESTER.x() + 0.5, 64, HARVESTER.z() + 3.5);
        player.rightClick(HARVESTER.x(), HARVESTER.y(), HARVESTER.z());
        server.tick(1);
        // Clicking slot 13 of the menu is what sets the replant mode that the "Mode: replant"
        // check expects.
        player.click(13, false, false);
        server.tick(1);
        player.closeInventory();
    }

    /** What /arw inspect tells of every machine, without the status words that change as it runs. */
    private List<String> reports() {
        List<String> lines = new ArrayList<>();
        for (BlockPos[] machine : MACHINES) {
            for (String line : atLever(player, machine[0], machine[1], "arw inspect")) {
                // Only a status made of capital letters and underscores is removed: "Quarry:
                // MINING | owner x" becomes "Quarry: | owner x", while "Resonance: 300/1000 |
                // lever: OFF" does not match and is kept as it is.
                lines.add(line.replaceFirst("^([A-Za-z ]+): [A-Z_]+ \\|", "$1: |"));
            }
        }
        return lines;
    }
}
