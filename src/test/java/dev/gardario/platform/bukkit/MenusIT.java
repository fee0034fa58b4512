/*
 * Checks machine menus opened by right-clicking a machine's amethyst anchor. One test covers a
 * fluid pump's state and progress lore, and the other shows a generator's menu closing once its
 * anchor is broken. Titles and lore are compared after stripping formatting codes.
 */
package dev.gardario.platform.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.generator.GeneratorStructure;
import dev.gardario.pump.PumpStructure;

import java.util.List;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class MenusIT extends PluginHarness {
    static final BlockPos ANCHOR = new BlockPos(4, 64, 4);
    static final HorizontalFacing FACING = HorizontalFacing.NORTH;

    @Test
    void rightClickingAPumpOpensFluidPumpWithItsStatus() {
        start();
        build(PumpStructure.blueprint(), ANCHOR, FACING);
        // The water source goes in extraction cell (1, 0) relative to the anchor and facing.
        BlockPos input = PumpStructure.input(ANCHOR, FACING), source = PumpStructure.extractionCell(ANCHOR, FACING, 1, 0);
        world.addItems(input.x(), input.y(), input.z(), item("bucket", 1), item("coal", 1));
        world.setBlock(source.x(), source.y(), source.z(), "water");
        flip(PumpStructure.control(ANCHOR, FACING));
        Inventory menu = open();
        assertEquals("Fluid Pump", plain(player.getOpenInventory().getTitle()));
        // Right after the lever is flipped, the state is READY.
        assertEquals(List.of("State: READY", "Access: Everyone"), lore(menu, 0));

        server.tick(45);
        assertEquals(List.of("State: PUMPING", "Access: Everyone"), lore(menu, 0));
        // After 45 ticks, the first lore line of slot 2 shows progress as 145 out of 1000.
        assertEquals("145/1000", lore(menu, 2).get(0));
    }

    @Test
    void aMenuClosesWhenItsMachineIsBroken() {
        start();
        assembleGenerator();
        open();
        assertEquals("Generator", plain(player.getOpenInventory().getTitle()));
        player.breakBlock(ANCHOR.x(), ANCHOR.y(), ANCHOR.z());
        server.tick(6);

        // Six ticks after the anchor breaks, the open view's title is Crafting, showing the
        // machine's menu was closed.
        assertEquals("Crafting", player.getOpenInventory().getTitle());
    }

    private void assembleGenerator() {
        build(GeneratorStructure.blueprint(), ANCHOR, FACING);
        BlockPos fuel = GeneratorStructure.fuelChest(ANCHOR, FACING);
        world.addItems(fuel.x(), fuel.y(), fuel.z(), item("coal", 1));
        flip(GeneratorStructure.control(ANCHOR, FACING));
    }

    /** Right-clicks the amethyst anchor; the menu opens a tick later. */
    private Inventory open() {
        player.rightClick(ANCHOR.x(), ANCHOR.y(), ANCHOR.z());
        server.tick(1);
        return player.getOpenInventory().getTopInventory();
    }

    private static List<String> lore(Inventory menu, int slot) {
        ItemMeta meta = menu.getItem(slot).getItemMeta();
        return meta.getLore().stream().map(MenusIT::plain).toList();
    }

    private static String plain(String text) {
        // Removes each section sign and the character after it, so titles and lore compare as
        // plain text.
        return text.replaceAll("\u00A7.", "");
    }
}
