/*
 * Tests moving items between chests through crystal ports, each a crystal on a lapis block in
 * front of a container. Menu slots 10 to 13 set AUTO, PUSH, PULL or OFF, and slot 18 holds a
 * filter item. port and pylon lay everything out on row z=0, setMode opens a port's menu, clicks a
 * slot and closes it, and the counting helpers read a container at given coordinates. The tests
 * cover per-cycle limits from config, relays through AUTO pylons with no container, a blocked
 * line, a filter, a full target and persistence.
 */
package dev.gardario.platform.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gardario.core.BlockPos;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ItemNetworkIT extends PluginHarness {
    /**
     * Menu slot numbers for the four port modes.
     */
    private static final int AUTO = 10, PUSH = 11, PULL = 12, OFF = 13;

    @Test
    void pushPortsFeedPullPortsByConfiguredAmounts() {
        // One transfer of 5 items per cycle, so the first delivery into the shared chest is
        // exactly 5.
        start("networks:\n  items:\n    max-transfers-per-cycle: 1\n    items-per-transfer: 5\n");
        // Chest (2,64,0) behind lapis (3,64,0) pushes east; chest (16,64,0) behind lapis (15,64,0)
        // pushes west; both reach the two pulling crystals of lapis (9,64,0), with its chest south.
        port(2, 3, 4, "east");
        pylon(9, 8, "west");
        assertTrue(player.place(10, 64, 0, "amethyst_cluster[facing=east]", false));
        assertTrue(player.place(9, 64, 1, "chest", false));
        port(16, 15, 14, "west");
        player.moveTo(9.5, 64, 3.5);
        setMode(4, PUSH);
        setMode(14, PUSH);
        setMode(8, PULL);
        setMode(10, PULL);
        world.addItems(2, 64, 0, item("cobblestone", 64));
        world.addItems(16, 64, 0, item("dirt", 64));
        // Two pushing sources feed one pulling chest: 20 ticks later it holds 5 cobblestone and 5
        // dirt, and 64 - 5 = 59 cobblestone remain at the source.
        tickUntil(() -> total(9, 64, 1) > 0);
        assertEquals(5, total(9, 64, 1));
        server.tick(20);
        assertEquals(5, count(9, 64, 1, Material.COBBLESTONE));
        assertEquals(5, count(9, 64, 1, Material.DIRT));
        assertEquals(59, count(2, 64, 0, Material.COBBLESTONE));
    }

    @Test
    void autoPortsRelayUntilOffOrAPoweredBasePausesThem() {
        start();
        // Pushing port at x=4; relay lapis (9..10,64,0) with AUTO crystals at x=8 and x=11 and no
        // container; pulling port at x=15 before chest (17,64,0).
        port(2, 3, 4, "east");
        pylon(9, 8, "west");
        pylon(10, 11, "east");
        port(17, 16, 15, "west");
        player.moveTo(9.5, 64, 3.5);
        setMode(4, PUSH);
        setMode(15, PULL);
        // The source holds 192 items. The target reaches 64, holds there while the relay crystal
        // at x=11 is OFF, and reaches 128 once it is AUTO again.
        world.addItems(2, 64, 0, item("cobblestone", 64), item("cobblestone", 64), item("cobblestone", 64));
        tickUntil(() -> total(17, 64, 0) == 64);
        setMode(11, OFF);
        server.tick(60);
        assertEquals(64, total(17, 64, 0));
        setMode(11, AUTO);
        tickUntil(() -> total(17, 64, 0) == 128);
        // A lever on the relay lapis at (10,64,-1), flipped ON, powers that base and stops
        // transfers, so 128 stays.
        assertTrue(player.place(10, 64, -1, "lever[face=wall,facing=north]", false));
        flip(new BlockPos(10, 64, -1));
        server.tick(60);
        assertEquals(128, total(17, 64, 0));
    }

    @Test
    void blockedLineRefusingFilterAndFullTargetKeepItemsAtTheSource() {
        start();
        pushToPullFilteredForCobblestone();
        // Stone at x=6 blocks the line between the crystals at x=4 and x=8, so nothing arrives.
        assertTrue(player.place(6, 64, 0, "stone", false));
        world.addItems(2, 64, 0, item("cobblestone", 64), item("dirt", 16));
        server.tick(60);
        assertEquals(0, total(10, 64, 0));
        assertTrue(player.breakBlock(6, 64, 0));
        tickUntil(() -> total(10, 64, 0) == 64);
        server.tick(60);
        // The cobblestone filter refuses the dirt, which stays at the source.
        assertEquals(List.of(item("dirt", 16)), contents(2, 64, 0));
        // Slot 0 already holds the 64 cobblestone, and the other 26 slots get stone, filling all
        // 27 to 64 * 27 items.
        for (int slot = 1; slot < 27; slot++) world.addItems(10, 64, 0, item("stone", 64));
        world.addItems(2, 64, 0, item("cobblestone", 10));
        server.tick(60);
        // The 10 new cobblestone stay at the source and none are dropped in the world.
        assertEquals(10, count(2, 64, 0, Material.COBBLESTONE));
        assertEquals(64 * 27, total(10, 64, 0));
        assertTrue(world.items().isEmpty());
    }

    @Test
    void pylonsAndPortSettingsComeBackAfterReloadAndRestart() {
        start("ownership:\n  enforced: true\n");
        pushToPullFilteredForCobblestone();
        assertSettings();
        world.unloadChunk(0, 0);
        world.loadChunk(0, 0);
        assertSettings();
        server.restart();
        assertSettings();
        world.addItems(2, 64, 0, item("cobblestone", 64), item("dirt", 16));
        tickUntil(() -> total(10, 64, 0) == 64);
        assertEquals(List.of(item("dirt", 16)), contents(2, 64, 0));
    }

    private void assertSettings() {
        Inventory menu = openPortMenu(player, 8, 64, 0);
        assertEquals(List.of("Crystal port", "Mode: PULL", "COBBLESTONE"),
                List.of(name(menu, 0), name(menu, 1), name(menu, 18)));
        assertEquals("§7Owner: You", menu.getItem(0).getItemMeta().getLore().get(1));
        player.closeInventory();
        // The pushing port at x=4 keeps PUSH as well.
        assertEquals("Mode: PUSH", name(openPortMenu(player, 4, 64, 0), 1));
        player.closeInventory();
    }

    /** A container at x=chest, lapis at x=lapis and a crystal at x=crystal facing away, on row z=0. */
    private void port(int chest, int lapis, int crystal, String facing) {
        assertTrue(player.place(chest, 64, 0, "chest", false));
        pylon(lapis, crystal, facing);
    }

    private void pylon(int lapis, int crystal, String facing) {
        assertTrue(player.place(lapis, 64, 0, "lapis_block", false));
        assertTrue(player.place(crystal, 64, 0, "amethyst_cluster[facing=" + facing + "]", false));
    }

    private void setMode(int crystal, int slot) {
        openPortMenu(player, crystal, 64, 0);
        clickMenu(player, slot, false);
        player.closeInventory();
    }

    private static String name(Inventory menu, int slot) {
        // Strips each section sign and the character after it.
        return menu.getItem(slot).getItemMeta().getDisplayName().replaceAll("§.", "");
    }

    private List<ItemStack> contents(int x, int y, int z) {
        return Arrays.stream(world.contents(x, y, z).getContents()).filter(Objects::nonNull).toList();
    }

    private int count(int x, int y, int z, Material type) {
        return contents(x, y, z).stream().filter(stack -> stack.getType() == type).mapToInt(ItemStack::getAmount).sum();
    }

    private int total(int x, int y, int z) {
        return contents(x, y, z).stream().mapToInt(ItemStack::getAmount).sum();
    }

    private void tickUntil(BooleanSupplier condition) {
        for (int tick = 0; tick < 400 && !condition.getAsBoolean(); tick++) server.tick(1);
        assertTrue(condition.getAsBoolean(), "not reached within 400 ticks");
    }

    /** A pushing chest at 2,64,0 linked to a pulling chest at 10,64,0 whose port takes only cobblestone. */
    private void pushToPullFilteredForCobblestone() {
        port(2, 3, 4, "east");
        port(10, 9, 8, "west");
        player.moveTo(6.5, 64, 3.5);
        setMode(4, PUSH);
        setMode(8, PULL);
        // Clicking slot 18 with cobblestone on the cursor sets the filter; the cursor is emptied
        // afterwards.
        player.setCursor(item("cobblestone", 1));
        openPortMenu(player, 8, 64, 0);
        clickMenu(player, 18, false);
        player.setCursor(null);
        player.closeInventory();
    }
}
