/*
 * Runs the battery on the stub server through PluginHarness. Each test builds the battery, adds a
 * fuel chest or a cable to a generator or magma tower, flips levers and ticks. It then reads the
 * battery's /arw inspect lines and the tower's resonance line. Together the tests pin a limit of
 * 160 per second in each direction, a capacity of 10000, 500 stored per lava bucket, and no
 * burning or giving while the lever is OFF.
 */
package dev.gardario.platform.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.gardario.battery.BatteryStructure;
import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.generator.GeneratorStructure;
import dev.gardario.tesla.TeslaStructure;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import stubserver.StubPlayer;

/**
 * A battery whose top amethysts link by cable to a magma tower on the east and a generator on the
 * west; each far end rises to the cable's height on a column of amethyst.
 */
class BatteryIT extends PluginHarness {
    static final HorizontalFacing FACING = HorizontalFacing.NORTH;
    static final BlockPos BATTERY = new BlockPos(-6, 64, 10);
    /**
     * Derived from the anchor and facing, so the lever follows any change to either.
     */
    static final BlockPos LEVER = BatteryStructure.control(BATTERY, FACING);
    static final BlockPos TOWER = new BlockPos(2, 64, 11);
    static final BlockPos GENERATOR = new BlockPos(-14, 64, 9);

    @Test
    void storesWhatAGeneratorSendsThroughACable() {
        start();
        build(BatteryStructure.blueprint(), BATTERY, FACING);
        build(GeneratorStructure.blueprint(), GENERATOR, HorizontalFacing.EAST);
        BlockPos fuel = GeneratorStructure.fuelChest(GENERATOR, HorizontalFacing.EAST);
        world.addItems(fuel.x(), fuel.y(), fuel.z(), item("coal", 4));
        BlockPos connector = GeneratorStructure.rearConnector(GENERATOR, HorizontalFacing.EAST);
        // The connector is plain amethyst at y=64; column() stacks two more so the west cluster of
        // the cable at y=66 has an amethyst base behind it.
        player.place(connector.x(), connector.y(), connector.z(), "amethyst_block", false);
        column(connector.x(), connector.z());
        link(-10, -8, 9);
        flip(LEVER);
        flip(GeneratorStructure.control(GENERATOR, HorizontalFacing.EAST));
        server.tick(100);

        assertEquals(List.of("Stored resonance: 160/10000 | lever: ON",
                "Recent input/output: 40/0 | limit: 160 resonance per second in each direction."), report().subList(1, 3));
    }

    @Test
    void givesAConnectedMachineAtMost160PerSecond() {
        start();
        buildWithTower();
        // Three lava buckets go into the chest just west of the battery anchor, where
        // towerOnTheEastCable placed it.
        world.addItems(BATTERY.x() - 1, 64, BATTERY.z(), item("lava_bucket", 1), item("lava_bucket", 1), item("lava_bucket", 1));
        flip(LEVER);
        // Twenty ticks is one second at the server's normal rate. Three buckets give 1500, the
        // tower takes the 160 cap, and 1340 stays stored. The tower's own lever stays OFF, so it
        // spends none.
        server.tick(20);
        assertEquals("Resonance: 160/1000 | lever: OFF", towerEnergy());
        assertEquals(List.of("Stored resonance: 1340/10000 | lever: ON",
                "Recent input/output: 0/160 | limit: 160 resonance per second in each direction."), report().subList(1, 3));

        // Another second adds exactly 160 more, so the cap applies each second and does not stop
        // after one transfer.
        server.tick(20);
        assertEquals("Resonance: 320/1000 | lever: OFF", towerEnergy());
    }

    @Test
    void burnsAndGivesNothingWithItsLeverOffAndStopsAtTenThousand() {
        start();
        buildWithTower();
        // One bucket stores 500 and the battery holds 10000, so 20 of these 21 fit.
        for (int i = 0; i < 21; i++) world.addItems(BATTERY.x() - 1, 64, BATTERY.z(), item("lava_bucket", 1));
        server.tick(20);
        // With the lever OFF, no bucket burns and nothing reaches the tower.
        assertEquals("Resonance: 0/1000 | lever: OFF", towerEnergy());
        assertEquals(21, lavaLeft());

        flip(LEVER);
        server.tick(20);
        assertEquals("Resonance: 160/1000 | lever: OFF", towerEnergy());
        // 9840 is 10000 minus the 160 sent; filling to 10000 left the twenty-first bucket
        // unburned.
        assertEquals("Stored resonance: 9840/10000 | lever: ON", report().get(1));
        assertEquals(1, lavaLeft());
    }

    @Test
    void feedsNoMachineOfAnotherOwnerWhileOwnershipIsEnforced() {
        start("ownership:\n  enforced: true\n");
        // bob builds the battery and alice, the harness's default player, builds the tower, so the
        // two machines have different owners.
        StubPlayer alice = player, bob = server.join("bob", false);
        player = bob;
        build(BatteryStructure.blueprint(), BATTERY, FACING);
        server.tick(1);
        player = alice;
        towerOnTheEastCable();
        world.addItems(BATTERY.x() - 1, 64, BATTERY.z(), item("lava_bucket", 1));
        // bob, the battery's owner, turns its lever ON.
        bob.rightClick(LEVER.x(), LEVER.y(), LEVER.z());
        server.tick(40);

        // The single bucket burns into 500 stored, yet none of it reaches alice's tower.
        assertEquals("Resonance: 0/1000 | lever: OFF", towerEnergy());
        assertEquals("Stored resonance: 500/10000 | lever: ON", report().get(1));
    }

    private void buildWithTower() {
        build(BatteryStructure.blueprint(), BATTERY, FACING);
        towerOnTheEastCable();
    }

    /** The battery's fuel chest, and a magma tower on its east cable. */
    private void towerOnTheEastCable() {
        player.place(BATTERY.x() - 1, 64, BATTERY.z(), "chest", false);
        build(TeslaStructure.blueprint(), TOWER, FACING);
        // Raises the tower's amethyst at (1,64,9) to y=66, making it the base behind the
        // west-facing cluster at x=0.
        column(1, 9);
        // Clusters at x=-4 and x=0 leave three air blocks, x=-3 to -1.
        link(-4, 0, 9);
    }

    /** Two more amethyst blocks on top of the machine's amethyst at x, 64, z. */
    private void column(int x, int z) {
        player.place(x, 65, z, "amethyst_block", false);
        player.place(x, 66, z, "amethyst_block", false);
    }

    /** Clusters at y 66 from x west to x east, facing each other across the air between. */
    private void link(int west, int east, int z) {
        player.place(west, 66, z, "amethyst_cluster[facing=east]", true);
        player.place(east, 66, z, "amethyst_cluster[facing=west]", true);
    }

    private long lavaLeft() {
        // Counts slots holding a lava bucket; lava buckets do not stack, so each slot is one
        // bucket.
        return Arrays.stream(world.contents(BATTERY.x() - 1, 64, BATTERY.z()).getContents())
                .filter(item -> item != null && item.getType() == Material.LAVA_BUCKET).count();
    }

    private List<String> report() {
        return atLever(player, BATTERY, LEVER, "arw inspect");
    }

    private String towerEnergy() {
        return atLever(player, TOWER, TeslaStructure.control(TOWER, FACING), "arw inspect").get(1);
    }
}
