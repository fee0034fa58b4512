/*
 * Drives the plug-in's player and console commands through the stub server. It covers the guide
 * and book subcommands, /arw inspect on a machine's blocks and on crystals, and /arw claim with
 * and without enforced ownership. Every player command goes through run(), which moves the player,
 * aims at a block, clears old messages and returns what the command sent, because the commands act
 * on the block being looked at.
 */
package dev.gardario.platform.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gardario.core.BlockKind;
import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.harvester.HarvesterStructure;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.junit.jupiter.api.Test;

import stubserver.StubPlayer;

class CommandsIT extends PluginHarness {
    private static final String UNOWNED_HARVESTER = "Only an operator can claim an existing unowned harvester.";

    @Test
    void guideOpensGivesAndOpensChapters() {
        start();
        player.command("arw guide");
        assertEquals("Amethyst Runeworks Guide", title(player.openedBook()));
        player.command("arw book harvester");
        assertEquals("Harvester", title(player.openedBook()));
        player.command("arw book give");
        assertEquals(Material.WRITTEN_BOOK, player.getInventory().getItemInMainHand().getType());
        assertEquals("Amethyst Runeworks Guide", title(player.getInventory().getItemInMainHand()));
        player.command("arw book nothing");
        assertEquals("Amethyst Runeworks Guide added to your inventory.", player.messages().get(0));
        assertTrue(player.messages().get(1).startsWith("Use /arw guide [give|commands|basics|"), player.messages().toString());

        server.command("arw book");
        // The console has no book to open, so it is only pointed to the in-game guide.
        assertEquals(List.of("Open the guide in game with /arw guide, or /arw guide give for a copy."), server.console().messages());
    }

    @Test
    void inspectReportsTheMachineFromAnchorLeverOrGlassAndDiagnosesAnIncompleteOne() {
        start();
        BlockPos anchor = new BlockPos(0, 68, -4);
        build(HarvesterStructure.blueprint(), anchor, HorizontalFacing.NORTH);
        server.tick(2);
        List<String> fromAnchor = inspect(player, 0.5, 64, -3.5, anchor);
        assertEquals("Harvester structure valid. Output faces NORTH. Lever: OFF.", fromAnchor.get(0));
        assertTrue(fromAnchor.get(1).startsWith("Harvester: WAITING_FOR_CROP | owner " + player.getUniqueId()), fromAnchor.toString());
        // The same report comes back when aiming at (1,68,-4), and at the glass from another spot,
        // so any of these blocks leads to the machine.
        assertEquals(fromAnchor, inspect(player, 0.5, 64, -3.5, new BlockPos(1, 68, -4)));
        assertEquals(fromAnchor, inspect(player, 3.5, 69, -3.5, new BlockPos(0, 69, -4)));

        player.breakBlock(0, 69, -4);
        // Without its glass, the report becomes a diagnosis naming the mismatched block and what
        // it needs.
        assertEquals(List.of("No complete harvester structure at this block. Closest orientation: NORTH.",
                "At 0,69,-4: need GLASS, found OTHER."), inspect(player, 0.5, 64, -3.5, anchor));

        server.command("arw inspect");
        assertEquals(List.of("Look at an amethyst structure or cable port in game."), server.console().messages());
    }

    @Test
    void inspectOnACrystalReportsItsItemPortOrItsCable() {
        start();
        // The block under each cluster decides what it is: on lapis an item port, on amethyst a
        // cable port.
        world.setBlock(3, 64, -4, "lapis_block");
        world.setBlock(3, 65, -4, "amethyst_cluster[facing=up]");
        world.setBlock(-3, 64, -4, "amethyst_block");
        world.setBlock(-3, 65, -4, "amethyst_cluster[facing=up]");
        server.tick(2);
        assertTrue(inspect(player, 0.5, 64, -1.5, new BlockPos(3, 65, -4)).get(0)
                .startsWith("Crystal UP: AUTO, quantity"), player.messages().toString());
        assertEquals(List.of("Cable UP: no link. Face another cluster toward this one across up to 16 clear air blocks."),
                inspect(player, 0.5, 64, -1.5, new BlockPos(-3, 65, -4)));
    }

    @Test
    void operatorClaimsUnownedHarvesterAndPylonWhileOwnershipIsEnforced() {
        start("ownership:\n  enforced: true\n");
        BlockPos anchor = new BlockPos(0, 64, -4);
        BlockPos glass = new BlockPos(0, 65, -4);
        // The glass is left out and then set straight into the world, like the lapis below, so no
        // player placed it and the structure is unowned.
        build(HarvesterStructure.blueprint().stream().filter(block -> block.kind() != BlockKind.GLASS).toList(),
                anchor, HorizontalFacing.NORTH);
        server.tick(2);
        world.setBlock(glass.x(), glass.y(), glass.z(), "glass");
        world.setBlock(-3, 64, 0, "lapis_block");
        StubPlayer bob = server.join("bob", false);

        // bob, who is not an operator, can claim neither the harvester nor the pylon.
        assertEquals(List.of(UNOWNED_HARVESTER), claim(bob, glass));
        assertEquals(List.of("Only an operator can claim an existing unowned item pylon."), claim(bob, new BlockPos(-3, 64, 0)));
        assertEquals(List.of("Harvester claimed. Auto plants supported items from the chest; right-click the amethyst to change modes."),
                claim(player, glass));
        // The local system holds one lapis block, so the claim counts 1.
        assertEquals(List.of("Claimed 1 lapis blocks in the local system."), claim(player, new BlockPos(-3, 64, 0)));
        assertTrue(inspect(player, 2.5, 64, -3.5, new BlockPos(1, 64, -4)).get(1)
                .startsWith("Harvester: WAITING_FOR_CROP | owner " + player.getUniqueId()));
    }

    @Test
    void claimAnswersThatSharedAccessIsOnWhenOwnershipIsNotEnforced() {
        start();
        // start() with no configuration leaves ownership unenforced, so claim reports shared
        // access.
        assertEquals(List.of("Shared access is enabled; machines and ports do not need claiming."), claim(player, new BlockPos(0, 63, -3)));
    }

    private List<String> inspect(StubPlayer who, double x, double y, double z, BlockPos target) {
        return run(who, x, y, z, target, "arw inspect");
    }

    private List<String> claim(StubPlayer who, BlockPos target) {
        return run(who, 0.5, 64, 0.5, target, "arw claim");
    }

    private static List<String> run(StubPlayer who, double x, double y, double z, BlockPos target, String command) {
        who.moveTo(x, y, z);
        who.lookAt(target.x(), target.y(), target.z());
        who.clearMessages();
        who.command(command);
        return who.messages();
    }

    private static String title(ItemStack book) {
        // The cast throws ClassCastException, failing the test, if the item's meta is not a
        // BookMeta.
        return ((BookMeta) book.getItemMeta()).getTitle();
    }
}
