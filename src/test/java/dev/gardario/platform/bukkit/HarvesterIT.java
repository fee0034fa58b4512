/*
 * Tests the harvester built at ANCHOR facing north, whose field lies west. It takes its tool, fuel
 * and seeds from the input chest, puts drops in the output barrel and needs its lever ON. Its menu
 * opens on the anchor, where slot 12 selects auto, 13 replant and 14 harvest only. Most tests call
 * assemble to ripen the field's middle crop, tick 180 times, then compare blocks, container counts
 * and /arw inspect lines. The status test supplies each missing requirement in turn and reads the
 * word before the first " |".
 */
package dev.gardario.platform.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.harvester.HarvesterStructure;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import stubserver.StubPlayer;

class HarvesterIT extends PluginHarness {
    /** Glass on the anchor is in plain sight of the player at spawn; the field lies west. */
    private static final BlockPos ANCHOR = new BlockPos(0, 64, 4);
    private static final HorizontalFacing FACING = HorizontalFacing.NORTH;
    private static final BlockPos INPUT = HarvesterStructure.input(ANCHOR, FACING);
    private static final BlockPos OUTPUT = HarvesterStructure.output(ANCHOR, FACING);
    private static final BlockPos LEVER = HarvesterStructure.controlPosition(ANCHOR, FACING);
    /**
     * The 7x7 field lies three to nine blocks west of the anchor: its middle holds the ripe crop,
     * its first cell is bare grass.
     */
    private static final BlockPos CROP = new BlockPos(-6, 64, 4);
    private static final BlockPos BARE = new BlockPos(-3, 64, 7);

    @Test
    void autoHarvestsIntoTheBarrelReplantsTillsAndPlantsFromTheChest() {
        start();
        assemble(item("iron_hoe", 1), item("coal", 1), item("wheat_seeds", 5));
        // 180 ticks cover a full cycle: the ripe crop goes to the barrel and is replanted, and the
        // bare grass is tilled and sown from the chest, leaving 4 of 5 seeds.
        server.tick(180);

        assertEquals("minecraft:wheat[age=0]", block(CROP), "harvested and replanted");
        assertEquals(1, count(container(OUTPUT), Material.WHEAT), container(OUTPUT).toString());
        assertEquals("minecraft:farmland[moisture=0]", block(below(BARE)), "tilled");
        assertEquals("minecraft:wheat[age=0]", block(BARE), "planted from the chest");
        assertEquals(4, count(container(INPUT), Material.WHEAT_SEEDS));
        List<String> report = inspect();
        // Radius 3 matches the 7x7 field, 2 * 3 + 1 = 7 cells across.
        assertTrue(report.contains("Mode: auto | resonance: 135/1000 | radius: 3."), report.toString());
    }

    @Test
    void menuOpensOnTheAmethystAndReplantChangesTheMode() {
        start();
        build(HarvesterStructure.blueprint(), ANCHOR, FACING);
        server.tick(1);
        player.rightClick(ANCHOR.x(), ANCHOR.y(), ANCHOR.z());
        server.tick(1);
        Inventory menu = player.getOpenInventory().getTopInventory();
        assertEquals("Harvester", plain(player.getOpenInventory().getTitle()));
        // The selected mode carries a "[Selected]" prefix, and a new harvester starts in auto.
        assertEquals("[Selected] Mode: auto", plain(menu.getItem(12).getItemMeta().getDisplayName()));
        assertEquals("Mode: replant", plain(menu.getItem(13).getItemMeta().getDisplayName()));

        player.click(13, false, false);
        server.tick(1);
        assertTrue(player.messages().contains("Harvester set to Replant: harvests and replants using only its own drops; "
                + "no chest planting or tilling."), player.messages().toString());
        assertEquals("[Selected] Mode: replant", plain(menu.getItem(13).getItemMeta().getDisplayName()));
        // The empty cursor shows the menu click was cancelled, so no menu item was taken.
        assertTrue(player.getItemOnCursor().getType().isAir(), "the click is cancelled");
        List<String> report = inspect();
        // Resonance stays 0 because no fuel was added.
        assertTrue(report.contains("Mode: replant | resonance: 0/1000 | radius: 3."), report.toString());
    }

    @Test
    void nonOwnersModeClickIsRefusedWhileOwnershipIsEnforced() {
        start("ownership:\n  enforced: true\n");
        build(HarvesterStructure.blueprint(), ANCHOR, FACING);
        server.tick(1);
        StubPlayer bob = server.join("bob", false);
        bob.rightClick(ANCHOR.x(), ANCHOR.y(), ANCHOR.z());
        server.tick(1);
        // Slot 14 would pick harvest-only; with ownership enforced bob is refused and the mode
        // stays auto.
        bob.click(14, false, false);
        server.tick(1);
        assertEquals(List.of("Only the owner can change this harvester."), bob.messages());
        List<String> report = inspect();
        assertTrue(report.contains("Mode: auto | resonance: 0/1000 | radius: 3."), report.toString());
    }

    @Test
    void replantModeReplantsFromItsDropsWithoutTillingOrPlanting() {
        start();
        assemble(item("iron_hoe", 1), item("coal", 1), item("wheat_seeds", 5));
        selectMode(13);
        server.tick(180);

        assertEquals("minecraft:wheat[age=0]", block(CROP));
        assertEquals(1, count(container(OUTPUT), Material.WHEAT));
        // Replant mode leaves the bare cell as untouched grass and the five chest seeds unused.
        assertEquals("minecraft:air", block(BARE));
        assertEquals("minecraft:grass_block[snowy=false]", block(below(BARE)));
        assertEquals(5, count(container(INPUT), Material.WHEAT_SEEDS));
    }

    @Test
    void harvestOnlyModeLeavesTheCellEmpty() {
        start();
        assemble(item("iron_hoe", 1), item("coal", 1), item("wheat_seeds", 5));
        selectMode(14);
        server.tick(180);

        // Harvest-only leaves the crop cell as air, and the wheat's dropped seeds go to the
        // barrel.
        assertEquals("minecraft:air", block(CROP));
        assertEquals(1, count(container(OUTPUT), Material.WHEAT));
        assertTrue(count(container(OUTPUT), Material.WHEAT_SEEDS) >= 1, container(OUTPUT).toString());
        assertEquals("minecraft:air", block(BARE));
        assertEquals(5, count(container(INPUT), Material.WHEAT_SEEDS));
    }

    @Test
    void waitsWithTheCropRipeWhileLeverToolPowerOrRoomIsMissing() {
        start();
        // No input items at all, so the first status is NO_TOOL.
        assemble();
        server.tick(60);
        assertEquals("Harvester: NO_TOOL", status());

        container(INPUT).addItem(item("iron_hoe", 1));
        server.tick(70);
        assertEquals("Harvester: NO_POWER", status());

        container(INPUT).addItem(item("coal", 1));
        // Fills every barrel slot with stone so the drops have no room.
        for (int slot = 0; slot < container(OUTPUT).getSize(); slot++) container(OUTPUT).setItem(slot, item("stone", 64));
        server.tick(70);
        assertEquals("Harvester: OUTPUT_FULL", status());

        // The second flip turns the lever OFF; with the barrel cleared the status is PAUSED, and
        // the crop stays at age 7 with nothing harvested.
        flip(LEVER);
        container(OUTPUT).clear();
        server.tick(60);
        assertEquals("Harvester: PAUSED", status());
        assertEquals("minecraft:wheat[age=7]", block(CROP));
        assertTrue(container(OUTPUT).isEmpty());
    }

    /** Builds the harvester, fills its chest, ripens the middle crop and turns the lever ON. */
    private void assemble(ItemStack... input) {
        build(HarvesterStructure.blueprint(), ANCHOR, FACING);
        server.tick(1);
        // addItem is skipped when nothing is passed.
        if (input.length > 0) container(INPUT).addItem(input);
        // Farmland goes under the crop, then wheat at its ripe age 7.
        world.setBlock(CROP.x(), CROP.y() - 1, CROP.z(), "farmland");
        world.setBlock(CROP.x(), CROP.y(), CROP.z(), "wheat[age=7]");
        flip(LEVER);
    }

    /** Picks a mode in the harvester's menu as the player. */
    private void selectMode(int slot) {
        player.rightClick(ANCHOR.x(), ANCHOR.y(), ANCHOR.z());
        server.tick(1);
        player.click(slot, false, false);
        server.tick(1);
        player.closeInventory();
    }

    private List<String> inspect() {
        player.clearMessages();
        player.lookAt(ANCHOR.x(), ANCHOR.y() + 1, ANCHOR.z());
        player.command("arw inspect");
        return player.messages();
    }

    private String status() {
        String line = inspect().get(1);
        // From "Harvester: NO_TOOL | ..." this keeps "Harvester: NO_TOOL".
        return line.substring(0, line.indexOf(" |"));
    }

    private Inventory container(BlockPos at) {
        return world.contents(at.x(), at.y(), at.z());
    }

    private String block(BlockPos at) {
        return world.blockString(at.x(), at.y(), at.z());
    }

    private static BlockPos below(BlockPos at) {
        return at.add(0, -1, 0);
    }

    private static int count(Inventory inventory, Material material) {
        return Arrays.stream(inventory.getContents()).filter(Objects::nonNull)
                .filter(stack -> stack.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }

    private static String plain(String text) {
        // Strips each section sign and the character after it.
        return text.replaceAll("\u00A7.", "");
    }
}
