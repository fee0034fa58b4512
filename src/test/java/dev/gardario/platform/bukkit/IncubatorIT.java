/*
 * Tests the crystal incubator, which grows amethyst in nine growth cells through four stages,
 * using water from buckets and resonance from fuel. It harvests clusters into the output barrel,
 * with water buckets and coal taken from the input chest while the lever is ON. growth sums the
 * cell stages through STAGES, so nine clusters make 9 * 4 = 36. /arw inspect reports state and
 * water, and water parses the water level from it. The last test shows a pasted, unowned incubator
 * waiting for an operator's claim.
 */
package dev.gardario.platform.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.incubator.IncubatorStructure;

import java.util.List;
import java.util.stream.IntStream;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import stubserver.StubInventory;
import stubserver.StubPlayer;

class IncubatorIT extends PluginHarness {
    private static final BlockPos ANCHOR = new BlockPos(0, 64, 4);
    private static final HorizontalFacing FACING = HorizontalFacing.SOUTH;
    private static final BlockPos LEVER = FACING.relative(ANCHOR, -1, 0, 0);
    /**
     * A material's index here is its growth stage, AIR 0 to AMETHYST_CLUSTER 4; indexOf returns -1
     * for any other material, which would lower growth.
     */
    private static final List<Material> STAGES = List.of(Material.AIR, Material.SMALL_AMETHYST_BUD,
            Material.MEDIUM_AMETHYST_BUD, Material.LARGE_AMETHYST_BUD, Material.AMETHYST_CLUSTER);

    private BlockPos cell(int index) {
        return IncubatorStructure.growthCell(ANCHOR, FACING, index);
    }

    /** The chamber's cells as block data, in cell order. */
    private List<String> chamber() {
        return IntStream.range(0, 9).mapToObj(index -> world.blockString(cell(index).x(), cell(index).y(), cell(index).z())).toList();
    }

    /** The sum of the cells' growth stages: a small bud is 1, a cluster 4. */
    private int growth() {
        int total = 0;
        for (int index = 0; index < 9; index++) {
            total += STAGES.indexOf(world.getBlockAt(cell(index).x(), cell(index).y(), cell(index).z()).getType());
        }
        return total;
    }

    private void fillChamberWithClusters() {
        for (int index = 0; index < 9; index++) world.setBlock(cell(index).x(), cell(index).y(), cell(index).z(), "amethyst_cluster[facing=up]");
    }

    private StubInventory input() {
        BlockPos chest = IncubatorStructure.input(ANCHOR, FACING);
        return world.contents(chest.x(), chest.y(), chest.z());
    }

    private StubInventory output() {
        BlockPos barrel = IncubatorStructure.output(ANCHOR, FACING);
        return world.contents(barrel.x(), barrel.y(), barrel.z());
    }

    private static int count(StubInventory inventory, Material material) {
        int total = 0;
        for (ItemStack stack : inventory.getContents()) if (stack != null && stack.getType() == material) total += stack.getAmount();
        return total;
    }

    /** Runs the command as the player, aimed at the incubator; returns what they were told. */
    private String command(StubPlayer by, String line) {
        // The reply lines are joined with newlines so a single contains or equals check covers
        // them.
        return String.join("\n", atLever(by, ANCHOR, LEVER, line));
    }

    /** The water level /arw inspect reports. */
    private int water() {
        String report = command(player, "arw inspect");
        int at = report.indexOf("water: ");
        assertTrue(at >= 0, report);
        // Reads the digits after "water: " up to the next '/', so "water: 40/1000" gives 40.
        return Integer.parseInt(report.substring(at + 7, report.indexOf('/', at)));
    }

    private void tickUntilClusterHarvested(int ticks) {
        // Stops at the first cluster found in the barrel or after the given ticks.
        for (int tick = 0; tick < ticks && count(output(), Material.AMETHYST_CLUSTER) == 0; tick++) server.tick(1);
    }

    @Test
    void growsAmethystStageByStageFromWaterAndResonance() {
        start();
        build(IncubatorStructure.blueprint(), ANCHOR, FACING);
        input().addItem(item("water_bucket", 1), item("water_bucket", 1), item("coal", 8));
        flip(LEVER);
        tickUntilClusterHarvested(1_000);
        assertEquals(1, count(output(), Material.AMETHYST_CLUSTER), output().describe());
        // Both water buckets stay in the chest as empty buckets.
        assertEquals(2, count(input(), Material.BUCKET), "both buckets emptied: " + input().describe());
        for (String data : chamber()) assertTrue(data.equals("minecraft:air") || data.contains("facing=up"), data);
        // Every stage, and the harvest that takes a cluster back to a small bud, uses 2 of the 200 water.
        int stages = growth() + 4;
        String report = command(player, "arw inspect");
        assertTrue(report.contains("Crystal incubator: HARVESTING"), report);
        assertTrue(report.contains("water: " + (200 - 2 * stages) + "/1000"), report + "\n" + chamber());
    }

    @Test
    void waitsForWaterPowerOutputRoomAndTheLever() {
        start();
        build(IncubatorStructure.blueprint(), ANCHOR, FACING);
        input().addItem(item("coal", 1));
        flip(LEVER);
        server.tick(60);
        assertEquals(0, growth(), "no water");

        input().addItem(item("water_bucket", 1));
        server.tick(800);
        // The coal's 150 resonance pays for 30 stages at 5 each; then growth stops with water left.
        assertEquals(40, water(), chamber().toString());
        assertEquals(30, growth() + 4 * count(output(), Material.AMETHYST_CLUSTER), chamber().toString());

        // Nine clusters total growth 36, so nothing can grow and the next step is a harvest.
        fillChamberWithClusters();
        List<String> full = chamber();
        input().addItem(item("coal", 1));
        for (int slot = 0; slot < output().getSize(); slot++) output().setItem(slot, item("cobblestone", 64));
        // With every barrel slot full of cobblestone the harvest is refused and the chamber stays
        // as it was.
        server.tick(60);
        assertEquals(full, chamber(), "the barrel is full");
        assertEquals(40, water(), "no water spent on a refused harvest");

        output().clear();
        flip(LEVER);
        server.tick(60);
        assertEquals(full, chamber(), "lever OFF");

        flip(LEVER);
        tickUntilClusterHarvested(40);
        assertEquals(1, count(output(), Material.AMETHYST_CLUSTER), output().describe());
        // One harvest turns a cluster into a small bud, giving 36 - 4 + 1 = 33, and costs 2 water,
        // giving 40 - 2 = 38.
        assertEquals(33, growth(), "one cluster back to a small bud: " + chamber());
        assertEquals(38, water());
    }

    @Test
    void unclaimedIncubatorWaitsForAnOperatorsClaim() {
        start("ownership:\n  enforced: true\n");
        StubPlayer bob = server.join("bob", false);
        paste(IncubatorStructure.blueprint(), ANCHOR, FACING);
        input().addItem(item("water_bucket", 1), item("coal", 1));
        flip(LEVER);
        server.tick(60);
        String report = command(player, "arw inspect");
        // The pasted incubator reports no owner and stays at growth 0 while ownership is enforced.
        assertTrue(report.contains("Crystal incubator: UNCLAIMED | owner null"), report);
        assertEquals(0, growth(), "an unclaimed incubator does not grow");

        // Bob is refused; the player's claim succeeds, and a second claim names the owner's UUID.
        assertEquals("Only an operator can claim an existing unowned incubator.", command(bob, "arw claim"));
        String claimed = command(player, "arw claim");
        assertTrue(claimed.startsWith("Crystal incubator claimed."), claimed);
        assertEquals("Crystal incubator already belongs to " + player.getUniqueId() + ".", command(player, "arw claim"));
        server.tick(40);
        // Forty ticks after the claim two stages have grown.
        assertEquals(2, growth(), chamber().toString());
    }
}
