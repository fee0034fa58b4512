/*
 * Runs item-port menus end to end against the loaded plug-in. Each test places chests, lapis and
 * amethyst crystals, opens a port's menu by right-clicking its crystal, clicks slots, and asserts
 * both the chat replies and the relabelled menu items. The helpers clear a player's messages
 * before one action and read them after it, so each assertion sees only that action's replies. The
 * tests cover mode, filter, quantity, per-flow furnace settings, item movement, and ownership with
 * operator claims.
 */
package dev.gardario.platform.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.entity.Interaction;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import stubserver.StubPlayer;

class ItemPortMenuIT extends PluginHarness {
    @Test
    void crystalMenuSetsModeFilterAndFill() {
        start();
        // Chest at x 2, lapis at x 3 and a crystal at x 4 facing east, all at y 64 on z 0.
        port(2, 3, 4, "east");
        player.moveTo(4.5, 64, 2.5);
        Inventory menu = openPortMenu(player, 4, 64, 0);
        assertEquals("§1Item Port EAST", player.getOpenInventory().getTitle());
        // Slot 11 picks PUSH. Slot 1 then shows the mode summary, and the chosen button is renamed
        // with a [Selected] prefix.
        assertEquals(List.of("Crystal EAST mode: PUSH."), click(player, 11, false));
        assertEquals(List.of("Mode: PUSH", "[Selected] PUSH"), List.of(name(menu, 1), name(menu, 11)));
        player.setCursor(item("cobblestone", 3));
        // Clicking a filter slot with an item on the cursor adds that item's type, and the cursor
        // keeps its stack, as the later cursor check shows.
        assertEquals(List.of("Allowed types: COBBLESTONE."), click(player, 18, false));
        player.setCursor(item("dirt", 1));
        click(player, 19, false);
        assertEquals(List.of("COBBLESTONE", "DIRT"), List.of(name(menu, 18), name(menu, 19)));
        assertEquals(item("dirt", 1), player.getItemOnCursor());
        player.setCursor(null);
        // A right click with an empty cursor clears slot 18, and DIRT moves up from 19 to 18, so
        // filter entries stay packed from slot 18 onward.
        assertEquals(List.of("Allowed types: DIRT."), click(player, 18, true));
        assertEquals(List.of("DIRT", "Empty filter slot"), List.of(name(menu, 18), name(menu, 19)));
        // Slot 15 sets quantity to STACK, and slot 4 shows the quantity summary.
        assertEquals(List.of("Crystal quantity: STACK."), click(player, 15, false));
        assertEquals("Quantity: STACK", name(menu, 4));
        // Lapis running into a chunk that unloads leaves the port outside every system; an edit
        // keeps its other settings.
        for (int x = 3; x <= 64; x++) world.setBlock(x, 64, -1, "lapis_block");
        server.tick(1);
        // The edit still goes through, and the quantity and filter set earlier must come back
        // unchanged beside the new PULL mode.
        assertEquals(List.of("Crystal EAST mode: PULL."), click(player, 12, false));
        assertEquals(List.of("Mode: PULL", "Quantity: STACK", "DIRT"), List.of(name(menu, 1), name(menu, 4), name(menu, 18)));
    }

    @Test
    void oneKeepsAnItemAtTheSourceAndStackFillsTheTargetToAStack() {
        start();
        port(2, 3, 4, "east");
        port(10, 9, 8, "west");
        player.moveTo(6.5, 64, 2.5);
        openPortMenu(player, 4, 64, 0);
        click(player, 11, false);
        click(player, 14, false);
        openPortMenu(player, 8, 64, 0);
        click(player, 12, false);
        click(player, 15, false);
        player.closeInventory();
        world.addItems(2, 64, 0, item("cobblestone", 64), item("cobblestone", 6), item("dirt", 3));
        server.tick(100);
        assertEquals(List.of(item("cobblestone", 6), item("dirt", 1)), contents(2, 64, 0));
        assertEquals(List.of(item("cobblestone", 64), item("dirt", 2)), contents(10, 64, 0));
    }

    @Test
    void furnaceMenuKeepsSettingsPerFlow() {
        start();
        assertTrue(player.place(3, 64, 0, "furnace", false));
        // A crystal goes onto a container only sneaking, as a direct port.
        player.place(4, 64, 0, "amethyst_cluster[facing=east]", true);
        player.moveTo(4.5, 64, 2.5);
        // This port's menu opens by right-clicking its Interaction entity rather than a block.
        player.rightClickEntity(world.getEntities().stream().filter(Interaction.class::isInstance).findFirst().orElseThrow());
        Inventory menu = player.getOpenInventory().getTopInventory();
        // A furnace port starts on flow INPUT with mode PULL, and slot 10 shows its direction is
        // fixed.
        assertEquals(List.of("Furnace flow: INPUT", "Mode: PULL", "Fixed furnace direction"),
                List.of(name(menu, 2), name(menu, 1), name(menu, 10)));
        player.setCursor(item("iron_ore", 1));
        assertEquals(List.of("Allowed types: IRON_ORE."), click(player, 18, false));
        click(player, 30, false);
        // FUEL has its own filter, so slot 18 is empty again right after IRON_ORE was set on
        // INPUT.
        assertEquals(List.of("Furnace flow: FUEL", "Empty filter slot"), List.of(name(menu, 2), name(menu, 18)));
        player.setCursor(item("coal", 1));
        assertEquals(List.of("Allowed types: COAL."), click(player, 18, false));
        player.setCursor(null);
        assertEquals(List.of("Crystal EAST mode: OFF."), click(player, 13, false));
        click(player, 29, false);
        assertEquals(List.of("Furnace flow: OUTPUT", "Mode: PUSH", "Empty filter slot"),
                List.of(name(menu, 2), name(menu, 1), name(menu, 18)));
        // OUTPUT accepts only PUSH or OFF, so PULL from slot 12 is refused with this reply.
        assertEquals(List.of("This furnace flow is Push output or Off."), click(player, 12, false));
        click(player, 28, false);
        // Returning to INPUT restores PULL and iron ore. The display name shows a space where the
        // chat reply used an underscore.
        assertEquals(List.of("Mode: PULL", "IRON ORE"), List.of(name(menu, 1), name(menu, 18)));
        click(player, 30, false);
        assertEquals(List.of("Mode: OFF", "COAL"), List.of(name(menu, 1), name(menu, 18)));
    }

    @Test
    void onlyOwnerOrOperatorEditsAndAnOperatorClaimsAnUnownedPylon() {
        start("ownership:\n  enforced: true\n");
        StubPlayer bob = server.join("bob", false);
        port(2, 3, 4, "east");
        bob.moveTo(4.5, 64, 2.5);
        Inventory menu = openPortMenu(bob, 4, 64, 0);
        assertEquals("§7Owner: Another player", menu.getItem(0).getItemMeta().getLore().get(1));
        assertEquals(List.of("Only the port owner can change its settings."), click(bob, 11, false));
        // The refused click leaves the mode at its AUTO default.
        assertEquals("Mode: AUTO", name(menu, 1));
        bob.closeInventory();
        assertTrue(bob.place(9, 64, 0, "lapis_block", false));
        assertTrue(bob.place(8, 64, 0, "amethyst_cluster[facing=west]", false));
        player.moveTo(8.5, 64, 2.5);
        openPortMenu(player, 8, 64, 0);
        // The harness player, who is the operator here, may change a port that bob owns.
        assertEquals(List.of("Crystal WEST mode: PULL."), click(player, 12, false));
        player.closeInventory();
        // Lapis set without a player has no owner.
        world.setBlock(3, 64, 4, "lapis_block");
        assertTrue(player.place(4, 64, 4, "amethyst_cluster[facing=east]", false));
        player.moveTo(3.5, 64, 6.5);
        openPortMenu(player, 4, 64, 4);
        // The crystal's placer does not become the owner of unowned lapis, so the port stays
        // unclaimed.
        assertEquals(List.of("Unclaimed item port; ask an operator to use /arw claim."), click(player, 11, false));
        player.closeInventory();
        assertEquals(List.of("Only an operator can claim an existing unowned item pylon."), claim(bob, 3, 64, 4));
        // Bob is refused because he is not an operator. The operator's claim reports the one lapis
        // block of this small system.
        assertEquals(List.of("Claimed 1 lapis blocks in the local system."), claim(player, 3, 64, 4));
        openPortMenu(player, 4, 64, 4);
        assertEquals(List.of("Crystal EAST mode: PUSH."), click(player, 11, false));
    }

    @Test
    void anOperatorClaimsAnUnownedContainerPort() {
        start("ownership:\n  enforced: true\n");
        StubPlayer bob = server.join("bob", false);
        // A crystal set on a chest's face without a player has no owner.
        world.setBlock(2, 64, 0, "chest");
        world.setBlock(3, 64, 0, "amethyst_cluster[facing=east]");
        server.tick(1);
        assertEquals(List.of("Only an operator can claim an existing unowned item pylon."), claim(bob, 2, 64, 0));
        // The reply counts one lapis block, just as for a lapis pylon.
        assertEquals(List.of("Claimed 1 lapis blocks in the local system."), claim(player, 2, 64, 0));
        openPortMenu(player, 3, 64, 0);
        assertEquals(List.of("Crystal EAST mode: PUSH."), click(player, 11, false));
        player.closeInventory();
        openPortMenu(bob, 3, 64, 0);
        // Once the operator has claimed the port, bob is refused as with any owned port.
        assertEquals(List.of("Only the port owner can change its settings."), click(bob, 11, false));
    }

    /** A chest at x=chest, lapis at x=lapis and a crystal at x=crystal facing away, on row z=0. */
    private void port(int chest, int lapis, int crystal, String facing) {
        assertTrue(player.place(chest, 64, 0, "chest", false));
        assertTrue(player.place(lapis, 64, 0, "lapis_block", false));
        assertTrue(player.place(crystal, 64, 0, "amethyst_cluster[facing=" + facing + "]", false));
    }

    /** What the player is told after /arw claim aimed at the block from two blocks south of it. */
    private static List<String> claim(StubPlayer who, int x, int y, int z) {
        // Stands at the block's x centre, two and a half blocks south, so lookAt can aim the
        // command at that block.
        who.moveTo(x + 0.5, y, z + 2.5);
        who.lookAt(x, y, z);
        who.clearMessages();
        who.command("arw claim");
        return who.messages();
    }

    /** What the player is told after clicking the slot of the open menu. */
    private List<String> click(StubPlayer who, int slot, boolean right) {
        who.clearMessages();
        clickMenu(who, slot, right);
        return who.messages();
    }

    private static String name(Inventory menu, int slot) {
        // Strips every section sign together with the character after it, leaving plain text. An
        // empty slot throws, because getItem returns null there.
        return menu.getItem(slot).getItemMeta().getDisplayName().replaceAll("§.", "");
    }

    private List<ItemStack> contents(int x, int y, int z) {
        // Empty slots are dropped, so lists compare only the stacks present, in slot order.
        return Arrays.stream(world.contents(x, y, z).getContents()).filter(Objects::nonNull).toList();
    }
}
