/*
 * Tests a tree-cutting machine built at a fixed anchor east of spawn. Helpers plant trees, fill
 * the input chest, flip the lever and tick the server. The assertions then read blocks and count
 * items in the input chest and the output barrel. Every position comes from LumberStructure with
 * ANCHOR and FACING, so moving the anchor moves the field, chest, barrel and lever together. Tests
 * cover cutting and replanting, joined mangrove roots, limits on height, root reach and unloaded
 * chunks, the conditions the cutter waits for, and claiming an unowned cutter.
 */
package dev.gardario.platform.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.lumber.LumberStructure;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import stubserver.StubInventory;
import stubserver.StubPlayer;

class LumberIT extends PluginHarness {
    /** East of spawn, so the field's far edge (x 63, at radius 8) borders chunk 4, beyond the view of a player at spawn. */
    private static final BlockPos ANCHOR = new BlockPos(44, 64, 0);
    private static final HorizontalFacing FACING = HorizontalFacing.EAST;
    /**
     * Forward offset -1 puts the lever one block behind the anchor, against the facing, at x 43.
     */
    private static final BlockPos LEVER = FACING.relative(ANCHOR, -1, 0, 0);
    /** Field cell 3: the first row, straight ahead. */
    private static final BlockPos ROOT = LumberStructure.fieldCell(ANCHOR, FACING, 3, 3);

    /**
     * Leaves the lever switched on. Every later flip toggles it, which the waiting test relies on
     * to turn the machine off and back on.
     */
    private void assemble(ItemStack... input) {
        build(LumberStructure.blueprint(), ANCHOR, FACING);
        input().addItem(input);
        flip(LEVER);
    }

    /** Four oak logs with a crown of natural leaves around and above the top two. */
    private void plantOak(BlockPos root) {
        for (int up = 0; up < 4; up++) world.setBlock(root.x(), root.y() + up, root.z(), "oak_log");
        // Leaves fill the 3x3 around the trunk at heights 2 to 4. They skip the trunk column
        // except at height 4, where one leaf caps the top log at height 3.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) for (int up = 2; up <= 4; up++) {
            if (dx != 0 || dz != 0 || up == 4) {
                world.setBlock(root.x() + dx, root.y() + up, root.z() + dz, "oak_leaves[persistent=false]");
            }
        }
    }

    private Material type(BlockPos at, int up) {
        return world.getBlockAt(at.x(), at.y() + up, at.z()).getType();
    }

    private StubInventory input() {
        BlockPos chest = LumberStructure.input(ANCHOR, FACING);
        return world.contents(chest.x(), chest.y(), chest.z());
    }

    private StubInventory output() {
        BlockPos barrel = LumberStructure.output(ANCHOR, FACING);
        return world.contents(barrel.x(), barrel.y(), barrel.z());
    }

    /**
     * Sums amounts across every stack of the material, skipping empty slots, so split stacks count
     * as one total.
     */
    private static int count(StubInventory inventory, Material material) {
        int total = 0;
        for (ItemStack stack : inventory.getContents()) if (stack != null && stack.getType() == material) total += stack.getAmount();
        return total;
    }

    /** Ticks until the log at the root is gone, at most the given ticks. */
    private void tickUntilCut(BlockPos root, int ticks) {
        // Stops as soon as the root is no longer an oak log, so later checks run right after the
        // cut. If no cut comes, it returns after the limit and the next assertions see the log.
        for (int tick = 0; tick < ticks && type(root, 0) == Material.OAK_LOG; tick++) server.tick(1);
    }

    /** Runs the command as the player, aimed at the cutter; returns what they were told. */
    private String command(StubPlayer by, String line) {
        // The reply lines are joined with newlines so a single contains check can search all of
        // them.
        return String.join("\n", atLever(by, ANCHOR, LEVER, line));
    }

    private void take(StubInventory inventory, Material material) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null && inventory.getItem(slot).getType() == material) inventory.setItem(slot, null);
        }
    }

    @Test
    void cutsTreeReplantsAndStoresTheWood() {
        start();
        plantOak(ROOT);
        assemble(item("iron_axe", 1), item("oak_sapling", 4), item("coal", 1));
        tickUntilCut(ROOT, 200);
        String report = command(player, "arw inspect");
        assertTrue(report.contains("Lumber: CUTTING"), report);
        assertTrue(report.contains("Tree roots: 7x7 ahead facing EAST;"), report);
        // Right-clicking the anchor opens the machine menu one tick later, and slot 17 there names
        // the field in plain text.
        player.rightClick(ANCHOR.x(), ANCHOR.y(), ANCHOR.z());
        server.tick(1);
        assertEquals("Tree roots: 7x7 ahead facing EAST",
                player.getOpenInventory().getTopInventory().getItem(17).getItemMeta().getDisplayName().replaceAll("\u00A7.", ""));
        // One sapling is replanted at the root: 4 were loaded and 3 remain in the chest.
        assertEquals(Material.OAK_SAPLING, type(ROOT, 0));
        for (int up = 1; up <= 4; up++) assertEquals(Material.AIR, type(ROOT, up), "trunk at height " + up);
        assertEquals(Material.AIR, type(ROOT.add(1, 0, 1), 3), "leaf beside the trunk");
        // Only the four trunk logs are counted. The leaves are checked gone but their drops are
        // not asserted.
        assertEquals(4, count(output(), Material.OAK_LOG), output().describe());
        assertEquals(3, count(input(), Material.OAK_SAPLING), input().describe());
    }

    @Test
    void cutsAMangroveWithTheRootsJoinedToItsBaseAndReplantsWhereTheyMeetTheGround() {
        start();
        // ROOT is (47,64,0): roots under a four-log trunk, one more beside them and one apart.
        world.setBlock(47, 64, 0, "mangrove_roots[waterlogged=true]");
        world.setBlock(47, 65, 0, "mangrove_roots");
        world.setBlock(48, 65, 0, "mangrove_roots");
        world.setBlock(48, 64, 0, "mangrove_roots[waterlogged=true]");
        world.setBlock(47, 64, -2, "mangrove_roots");
        // The trunk runs from height 2 to 5, sitting on the root block at y 65.
        for (int up = 2; up < 6; up++) world.setBlock(ROOT.x(), ROOT.y() + up, ROOT.z(), "mangrove_log");
        assemble(item("iron_axe", 1), item("mangrove_propagule", 1), item("coal", 1));
        for (int tick = 0; tick < 200 && type(ROOT, 2) == Material.MANGROVE_LOG; tick++) server.tick(1);
        // The propagule goes where the roots met the ground, in the waterlogged root's cell, and
        // keeps waterlogged=true.
        assertEquals("minecraft:mangrove_propagule[age=0,hanging=false,stage=0,waterlogged=true]", world.blockString(47, 64, 0));
        // Joined roots are cut. The waterlogged one beside the base leaves water behind, and the
        // detached root at z -2 stays.
        assertEquals(List.of(Material.AIR, Material.AIR, Material.WATER, Material.MANGROVE_ROOTS),
                List.of(type(ROOT, 1), type(ROOT.add(1, 0, 0), 1), type(ROOT.add(1, 0, 0), 0), type(ROOT.add(0, 0, -2), 0)));
        // Four logs, plus four roots: the two at x 47 and the two at x 48 that join the base.
        assertEquals(List.of(4, 4), List.of(count(output(), Material.MANGROVE_LOG), count(output(), Material.MANGROVE_ROOTS)), output().describe());
        assertEquals(0, count(input(), Material.MANGROVE_PROPAGULE));
    }

    @Test
    void leavesTreesPastABoundOrReachingIntoAnUnloadedChunk() {
        start();
        // Radius 8 (25 dust): field rows x 47..63, z -8..8. Chunk 4 (x 64..) lies beyond the player's view.
        BlockPos small = new BlockPos(50, 64, 6);
        BlockPos tall = new BlockPos(50, 64, -6);
        BlockPos border = new BlockPos(63, 64, 0);
        plantOak(small);
        // A column of 65 logs, from y 64 to 128.
        for (int up = 0; up <= 64; up++) world.setBlock(tall.x(), tall.y() + up, tall.z(), "oak_log");
        plantOak(border);
        // A mangrove whose roots trail nine blocks from its base, one past MAX_MANGROVE_ROOT_REACH.
        for (int z = 0; z <= 9; z++) world.setBlock(55, 64, z, "mangrove_roots");
        world.setBlock(55, 65, 0, "mangrove_roots");
        world.setBlock(55, 66, 0, "mangrove_log");
        server.tick(1);
        // Chunk 4 must be unloaded before the cutter starts, and the closing check shows the
        // cutter did not load it.
        assertFalse(world.isChunkLoaded(4, 0));
        // The 25 redstone give the radius-8 field from the comment above, which reaches the border
        // tree at x 63.
        assemble(item("iron_axe", 1), item("oak_sapling", 4), item("coal", 5), item("redstone", 25));
        server.tick(300);
        assertEquals(Material.OAK_SAPLING, type(small, 0), "the small tree is cut");
        for (int up = 0; up <= 64; up++) assertEquals(Material.OAK_LOG, type(tall, up), "65 logs pass MAX_HEIGHT, at " + up);
        for (int up = 0; up < 4; up++) assertEquals(Material.OAK_LOG, type(border, up), "a crown in chunk 4, at " + up);
        assertEquals(Material.MANGROVE_LOG, type(new BlockPos(55, 64, 0), 2), "roots past their reach");
        // Only the small tree's four logs arrive. Every other tree is left standing.
        assertEquals(4, count(output(), Material.OAK_LOG), output().describe());
        assertFalse(world.isChunkLoaded(4, 0));
    }

    @Test
    void waitsForPowerOutputRoomAnAxeAndTheLever() {
        start();
        plantOak(ROOT);
        assemble(item("iron_axe", 1), item("oak_sapling", 1));
        // With an axe and a sapling but no coal, 150 ticks pass without a cut.
        server.tick(150);
        assertEquals(Material.OAK_LOG, type(ROOT, 0), "no fuel, no resonance");

        input().addItem(item("coal", 1));
        // Every barrel slot is filled with a full stack, so there is no room for wood.
        for (int slot = 0; slot < output().getSize(); slot++) output().setItem(slot, item("cobblestone", 64));
        server.tick(150);
        assertEquals(Material.OAK_LOG, type(ROOT, 0), "the barrel is full");

        output().clear();
        // The barrel now has room, but the axe is taken away.
        take(input(), Material.IRON_AXE);
        server.tick(150);
        assertEquals(Material.OAK_LOG, type(ROOT, 0), "no axe");

        input().addItem(item("iron_axe", 1));
        // The axe is back, but this flip turns the lever off, because assemble left it on.
        flip(LEVER);
        server.tick(150);
        assertEquals(Material.OAK_LOG, type(ROOT, 0), "lever OFF");

        flip(LEVER);
        // With fuel, room, an axe and the lever on, the tree is cut and replanted.
        tickUntilCut(ROOT, 200);
        assertEquals(Material.OAK_SAPLING, type(ROOT, 0));
        assertEquals(4, count(output(), Material.OAK_LOG), output().describe());
    }

    @Test
    void unclaimedCutterWaitsForAnOperatorsClaim() {
        start("ownership:\n  enforced: true\n");
        StubPlayer bob = server.join("bob", false);
        plantOak(ROOT);
        // Pasting sets the blocks without a player, so the cutter has no owner.
        paste(LumberStructure.blueprint(), ANCHOR, FACING);
        input().addItem(item("iron_axe", 1), item("oak_sapling", 1), item("coal", 1));
        flip(LEVER);
        server.tick(150);
        String report = command(player, "arw inspect");
        // The inspect report shows the unclaimed state with a null owner.
        assertTrue(report.contains("Lumber: UNCLAIMED | owner null"), report);
        assertEquals(Material.OAK_LOG, type(ROOT, 0), "an unclaimed cutter does not cut");

        assertEquals("Only an operator can claim an existing unowned lumber machine.", command(bob, "arw claim"));
        String claimed = command(player, "arw claim");
        assertTrue(claimed.startsWith("Lumber machine claimed."), claimed);
        // A second claim is refused, and the reply names the new owner by UUID.
        assertEquals("Lumber machine already belongs to " + player.getUniqueId() + ".", command(player, "arw claim"));
        tickUntilCut(ROOT, 200);
        assertEquals(Material.OAK_SAPLING, type(ROOT, 0));
    }
}
