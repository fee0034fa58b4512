/*
 * Integration tests for a quarry at (0, 64, 6) facing south whose mining area is the smallest ring
 * of redstone wire, which the harness player lays beside it. Helpers place the wire, map an
 * interior cell and layer to a position through QuarryPerimeter with the fixed BOUNDS, read block
 * types, and count or remove items in the input chest and the output barrel. The tests cover the
 * full dig to bedrock with drop and pickaxe wear counts, each condition that holds the quarry
 * back, the re-mining of a placed block and the ownership claim. The tests treat cell 2 as the
 * last one mined in a layer and work from the top layer down.
 */
package dev.gardario.platform.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.quarry.QuarryPerimeter;
import dev.gardario.quarry.QuarryStructure;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.Test;

import stubserver.StubInventory;
import stubserver.StubPlayer;

class QuarryIT extends PluginHarness {
    private static final BlockPos ANCHOR = new BlockPos(0, 64, 6);
    private static final HorizontalFacing FACING = HorizontalFacing.SOUTH;
    /**
     * The lever is one step from the anchor in the direction opposite the wire, whose first
     * offsets run 1 to 3.
     */
    private static final BlockPos LEVER = FACING.relative(ANCHOR, -1, 0, 0);
    /** The smallest ring: sides 2/2, depth 2, so one row of three cells per layer. */
    private static final QuarryPerimeter.Bounds BOUNDS = new QuarryPerimeter.Bounds(2, 2, 2);

    /** Redstone dust as the player lays it: the near row, both side walls and the far row but its last wire. */
    private void layOpenRing() {
        // Each pair gives the first two offsets to FACING.relative, with the third left at 0; the
        // far-row wire at (3, 2) is missing until closeRing adds it.
        for (int[] wire : new int[][] {{1, -2}, {1, 2}, {2, -2}, {2, 2}, {3, -2}, {3, -1}, {3, 0}, {3, 1}}) {
            BlockPos at = FACING.relative(ANCHOR, wire[0], wire[1], 0);
            // The assertion names the position when the stub server refuses a placement.
            assertTrue(player.place(at.x(), at.y(), at.z(), "redstone_wire", false), "wire at " + at);
        }
    }

    private void closeRing() {
        // The one missing far-row wire; placing it closes the ring.
        BlockPos at = FACING.relative(ANCHOR, 3, 2, 0);
        assertTrue(player.place(at.x(), at.y(), at.z(), "redstone_wire", false), "wire at " + at);
    }

    private BlockPos cell(int index, int y) {
        // index 0 to 2 picks the interior cell in the row and y is the absolute layer height.
        return QuarryPerimeter.cell(ANCHOR, FACING, BOUNDS, index, y);
    }

    private Material type(BlockPos at) {
        return world.getBlockAt(at.x(), at.y(), at.z()).getType();
    }

    private StubInventory input() {
        BlockPos chest = QuarryStructure.input(ANCHOR, FACING);
        return world.contents(chest.x(), chest.y(), chest.z());
    }

    private StubInventory output() {
        BlockPos barrel = QuarryStructure.output(ANCHOR, FACING);
        return world.contents(barrel.x(), barrel.y(), barrel.z());
    }

    private static int count(StubInventory inventory, Material material) {
        int total = 0;
        // Sums the amounts of every stack of the material and skips empty slots.
        for (ItemStack stack : inventory.getContents()) if (stack != null && stack.getType() == material) total += stack.getAmount();
        return total;
    }

    private void take(StubInventory inventory, Material material) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            // Clears each slot that holds the material, wherever it sits in the inventory.
            if (inventory.getItem(slot) != null && inventory.getItem(slot).getType() == material) inventory.setItem(slot, null);
        }
    }

    /** Runs the command as the player, aimed at the quarry; returns what they were told. */
    private String command(StubPlayer by, String line) {
        return String.join("\n", atLever(by, ANCHOR, LEVER, line));
    }

    /** Ticks until the first cell of the top layer is mined, at most the given ticks. */
    private void tickUntilFirstCellMined(int ticks) {
        // Stops as soon as cell 0 at y 63 is no longer grass, so the caller does not depend on
        // exact timing.
        for (int tick = 0; tick < ticks && type(cell(0, 63)) == Material.GRASS_BLOCK; tick++) server.tick(1);
    }

    @Test
    void minesTheWiredRectangleDownToBedrock() {
        start();
        build(QuarryStructure.blueprint(), ANCHOR, FACING);
        layOpenRing();
        closeRing();
        // The dig below mines 381 blocks at 5 resonance each, 1905 in all, which 16 coal cover at
        // the 150 per coal stated in the next test.
        input().addItem(item("diamond_pickaxe", 1), item("coal", 16));
        flip(LEVER);
        server.tick(100);
        String mining = command(player, "arw inspect");
        assertTrue(mining.contains("Quarry: MINING"), mining);
        // Advances in steps of 100 ticks, up to 12,000, until cell 2 at y -63, the last cell above
        // bedrock, is air.
        for (int ticks = 0; ticks < 12_000 && type(cell(2, -63)) != Material.AIR; ticks += 100) server.tick(100);
        for (int y = 63; y >= -63; y--) {
            for (int index = 0; index < 3; index++) assertEquals(Material.AIR, type(cell(index, y)), "cell " + index + " at y " + y);
        }
        // The bedrock layer at y -64 is never mined.
        for (int index = 0; index < 3; index++) assertEquals(Material.BEDROCK, type(cell(index, -64)));
        // The wire forms the edge of the area, so neither the wire nor the ground under it is dug.
        assertEquals(Material.REDSTONE_WIRE, type(FACING.relative(ANCHOR, 2, -2, 0)), "the ring is not mined");
        assertEquals(Material.GRASS_BLOCK, type(FACING.relative(ANCHOR, 2, -2, -1)), "nor is the ground under it");
        // Grass and three layers of dirt give dirt; 123 layers of stone give cobblestone.
        assertEquals(12, count(output(), Material.DIRT), output().describe());
        // 123 stone layers times three cells give 369 cobblestone.
        assertEquals(369, count(output(), Material.COBBLESTONE), output().describe());
        ItemStack pickaxe = input().getItem(0);
        // 12 dirt plus 369 cobblestone is 381 blocks, and each one adds one point of damage to the
        // pickaxe.
        assertEquals(381, ((Damageable) pickaxe.getItemMeta()).getDamage(), "one use per block");
        String report = command(player, "arw inspect");
        // Once bedrock is reached, the mining cursor has moved below it to Y -65 and back to cell
        // 0.
        assertTrue(report.contains("Boundary sides 2/2, depth 2 | mining Y -65, cell 0"), report);
    }

    @Test
    void waitsForAClosedRingOutputRoomAPickaxeTheLeverAndPower() {
        start();
        build(QuarryStructure.blueprint(), ANCHOR, FACING);
        layOpenRing();
        input().addItem(item("diamond_pickaxe", 1), item("coal", 1));
        flip(LEVER);
        server.tick(150);
        // The far-row wire is still missing, so 150 ticks pass without mining.
        assertEquals(Material.GRASS_BLOCK, type(cell(0, 63)), "the ring is open");

        closeRing();
        // Every barrel slot gets a full stack, so there is no room for drops.
        for (int slot = 0; slot < output().getSize(); slot++) output().setItem(slot, item("cobblestone", 64));
        server.tick(150);
        assertEquals(Material.GRASS_BLOCK, type(cell(0, 63)), "the barrel is full");

        output().clear();
        // The barrel is emptied and the pickaxe removed, so the missing pickaxe is the only thing
        // that holds the quarry back.
        take(input(), Material.DIAMOND_PICKAXE);
        server.tick(150);
        assertEquals(Material.GRASS_BLOCK, type(cell(0, 63)), "no pickaxe");

        input().addItem(item("diamond_pickaxe", 1));
        // The lever has been ON since the first flip, so this flip turns it OFF.
        flip(LEVER);
        server.tick(150);
        assertEquals(Material.GRASS_BLOCK, type(cell(0, 63)), "lever OFF");

        flip(LEVER);
        // 900 ticks is more than enough; the run stops when the resonance runs out, not when time
        // runs out.
        server.tick(900);
        // The coal's 150 resonance pays for 30 blocks at 5 each: ten layers, y 63 to 54.
        for (int index = 0; index < 3; index++) {
            assertEquals(Material.AIR, type(cell(index, 54)), "cell " + index + " at y 54");
            assertEquals(Material.STONE, type(cell(index, 53)), "no resonance left for cell " + index + " at y 53");
        }
        // The 30 blocks are four top layers of grass and dirt (12 dirt) and six stone layers (18
        // cobblestone).
        assertEquals(12, count(output(), Material.DIRT), output().describe());
        assertEquals(18, count(output(), Material.COBBLESTONE), output().describe());
    }

    @Test
    void minesAgainABlockPlacedIntoAMinedLayer() {
        start();
        build(QuarryStructure.blueprint(), ANCHOR, FACING);
        layOpenRing();
        closeRing();
        input().addItem(item("diamond_pickaxe", 1), item("coal", 1));
        flip(LEVER);
        // Waits, for at most 300 ticks, until cell 2 at y 62 is air, which means the top two
        // layers are done.
        for (int tick = 0; tick < 300 && type(cell(2, 62)) != Material.AIR; tick++) server.tick(1);
        assertEquals(Material.AIR, type(cell(1, 63)));
        BlockPos placed = cell(1, 63);
        // Cobblestone is placed back into the top layer, which is already mined.
        assertTrue(player.place(placed.x(), placed.y(), placed.z(), "cobblestone", false));
        server.tick(60);
        assertEquals(Material.AIR, type(placed), "the placed block is mined again");
        // Layers 63 and 62 give only dirt, so the single cobblestone can only come from the placed
        // block.
        assertEquals(1, count(output(), Material.COBBLESTONE), output().describe());
    }

    @Test
    void unclaimedQuarryWaitsForAnOperatorsClaim() {
        // Ownership is enforced; bob joins with false and is refused a claim below.
        start("ownership:\n  enforced: true\n");
        StubPlayer bob = server.join("bob", false);
        // The quarry is placed with paste, and the report below shows it with no owner.
        paste(QuarryStructure.blueprint(), ANCHOR, FACING);
        layOpenRing();
        closeRing();
        input().addItem(item("diamond_pickaxe", 1), item("coal", 1));
        flip(LEVER);
        server.tick(150);
        String report = command(player, "arw inspect");
        // The report line starts with the UNCLAIMED status and a null owner.
        assertTrue(report.contains("Quarry: UNCLAIMED | owner null"), report);
        assertEquals(Material.GRASS_BLOCK, type(cell(0, 63)), "an unclaimed quarry does not mine");

        assertEquals("Only an operator can claim an existing unowned quarry.", command(bob, "arw claim"));
        String claimed = command(player, "arw claim");
        assertTrue(claimed.startsWith("Quarry claimed."), claimed);
        // A second claim is refused and names the owner's UUID.
        assertEquals("Quarry already belongs to " + player.getUniqueId() + ".", command(player, "arw claim"));
        // Once claimed, the quarry starts on the top layer within 300 ticks.
        tickUntilFirstCellMined(300);
        assertEquals(Material.AIR, type(cell(0, 63)));
    }
}
