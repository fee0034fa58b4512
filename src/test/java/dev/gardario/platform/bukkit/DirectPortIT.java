/*
 * Drives the plugin through PluginHarness's stub server to check crystal ports placed directly on
 * a container. A crystal placed while sneaking against a chest or furnace becomes a BlockDisplay
 * plus an Interaction entity rather than a block. Right-clicking the Interaction opens the port's
 * menu and attacking it breaks the port. The tests cover linking to a crystal on lapis, keeping
 * per-flow modes across a chunk reload and a restart, and refusing a blocked space or a non-owner.
 */
package dev.gardario.platform.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Material;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

import stubserver.StubPlayer;

class DirectPortIT extends PluginHarness {
    @Test
    void sneakPlacedCrystalMakesADirectPortThatOpensAndBreaks() {
        start();
        assertTrue(player.place(2, 64, 0, "chest", false));
        player.give(item("amethyst_cluster", 2));
        // Placed while sneaking, the crystal returns false and leaves air at (3,64,0), since the
        // port lives only as entities; exactly one of the two held crystals is spent, so 1 stays
        // in hand.
        assertFalse(player.place(3, 64, 0, "amethyst_cluster[facing=east]", true));
        assertEquals("minecraft:air", world.blockString(3, 64, 0));
        assertEquals(item("amethyst_cluster", 1), player.getInventory().getItemInMainHand());
        assertEquals(Material.AMETHYST_CLUSTER, ((BlockDisplay) only(BlockDisplay.class)).getBlock().getMaterial());
        // The direct port links to a crystal on lapis with a chest behind it.
        assertTrue(player.place(8, 64, 0, "lapis_block", false));
        assertTrue(player.place(7, 64, 0, "amethyst_cluster[facing=west]", false));
        assertTrue(player.place(9, 64, 0, "chest", false));
        player.moveTo(4.5, 64, 2.5);
        player.rightClickEntity(only(Interaction.class));
        assertEquals("§1Item Port EAST", player.getOpenInventory().getTitle());
        player.clearMessages();
        // Slot 11 selects PUSH, as the reply shows, so the chest at x=2 feeds through this port to
        // the crystal at x=7, which delivers into the chest at x=9.
        clickMenu(player, 11, false);
        assertEquals(List.of("Crystal EAST mode: PUSH."), player.messages());
        player.closeInventory();
        world.addItems(2, 64, 0, item("cobblestone", 64));
        // Waits until all 64 cobblestone sit in slot 0 of the far chest.
        tickUntil(() -> item("cobblestone", 64).equals(world.contents(9, 64, 0).getItem(0)));
        // Breaking removes both entities and drops the one crystal; an item list holding only that
        // crystal also shows no cobblestone was spilled.
        player.attack(only(Interaction.class));
        assertEquals(List.of(), entities(Interaction.class));
        assertEquals(List.of(), entities(BlockDisplay.class));
        assertEquals(List.of(item("amethyst_cluster", 1)), world.items().stream().map(Item::getItemStack).toList());
    }

    @Test
    void directPortsAndTheirFlowsComeBackAfterReloadAndRestart() {
        start();
        assertTrue(player.place(2, 64, 0, "furnace", false));
        player.place(3, 64, 0, "amethyst_cluster[facing=east]", true);
        player.moveTo(4.5, 64, 2.5);
        player.rightClickEntity(only(Interaction.class));
        // Slot 30 and then slot 13 leave the furnace port's FUEL flow in mode OFF, which
        // assertFuelOff checks after the chunk reload and again after the restart.
        clickMenu(player, 30, false);
        clickMenu(player, 13, false);
        player.closeInventory();
        world.unloadChunk(0, 0);
        world.loadChunk(0, 0);
        server.tick(20);
        assertFuelOff();
        server.restart();
        server.tick(1);
        assertFuelOff();
    }

    @Test
    void directPortsRefuseABlockedSpaceAndOtherPlayers() {
        start("ownership:\n  enforced: true\n");
        StubPlayer bob = server.join("bob", false);
        assertTrue(player.place(2, 64, 0, "chest", false));
        player.place(3, 64, 0, "amethyst_cluster[facing=east]", true);
        // Stone beside the chest on bob's side fills the block the crystal would take, so the
        // first refusal is about space rather than ownership.
        assertTrue(player.place(2, 64, 1, "stone", false));
        bob.moveTo(2.5, 64, 3.5);
        bob.setSneaking(true);
        bob.give(item("amethyst_cluster", 1));
        bob.clearMessages();
        bob.rightClick(2, 64, 0);
        assertEquals(List.of("The crystal needs a clear, loaded block beside a container."), bob.messages());
        assertTrue(player.breakBlock(2, 64, 1));
        bob.clearMessages();
        bob.rightClick(2, 64, 0);
        // With the space clear the owner check decides, and the chest's port at x=3 belongs to the
        // player, not bob.
        assertEquals(List.of("Only the container port owner can add a crystal."), bob.messages());
        bob.clearMessages();
        bob.attack(only(Interaction.class));
        assertEquals(List.of("Only the port owner can change its settings."), bob.messages());
        assertEquals(1, entities(Interaction.class).size());
        // Bob's attack leaves the port standing and his crystal unspent.
        assertEquals(item("amethyst_cluster", 1), bob.getInventory().getItemInMainHand());
    }

    /**
     * Reopens the menu and picks the furnace flow with slot 30, expecting item 2 to read FUEL and
     * item 1 to read OFF; slot 28 then sets PULL to show the buttons still work.
     */
    private void assertFuelOff() {
        player.rightClickEntity(only(Interaction.class));
        Inventory menu = player.getOpenInventory().getTopInventory();
        clickMenu(player, 30, false);
        assertEquals(List.of("Furnace flow: FUEL", "Mode: OFF"), List.of(name(menu, 2), name(menu, 1)));
        clickMenu(player, 28, false);
        assertEquals("Mode: PULL", name(menu, 1));
        player.closeInventory();
    }

    /**
     * Fails unless exactly one entity of the type exists, printing what was found, and returns it.
     */
    private <T extends Entity> Entity only(Class<T> type) {
        List<Entity> found = entities(type);
        assertEquals(1, found.size(), found.toString());
        return found.getFirst();
    }

    private List<Entity> entities(Class<? extends Entity> type) {
        return world.getEntities().stream().filter(type::isInstance).toList();
    }

    /**
     * Strips each section sign and the character after it, the colour codes, from the display
     * name.
     */
    private static String name(Inventory menu, int slot) {
        return menu.getItem(slot).getItemMeta().getDisplayName().replaceAll("§.", "");
    }

    private void tickUntil(BooleanSupplier condition) {
        // Stops at the first tick the condition holds; if 400 ticks pass first, the final
        // assertion fails.
        for (int tick = 0; tick < 400 && !condition.getAsBoolean(); tick++) server.tick(1);
        assertTrue(condition.getAsBoolean(), "not reached within 400 ticks");
    }
}
