/*
 * Integration tests of the plugin's start, restart and stop, its handling of config.yml, and the
 * /arw version answer and tab completion. A first start writes a default config.yml under the
 * harness directory and logs the enabled machine types. A value out of range or of the wrong shape
 * disables the plugin instead; assertFailedStart checks this by the SEVERE log line and by the
 * missing start-up lines. problems() collects SEVERE and WARNING log lines other than the expected
 * failure, so a test can require that there are none.
 */
package dev.gardario.platform.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gardario.core.BlockPos;
import dev.gardario.core.HorizontalFacing;
import dev.gardario.harvester.HarvesterStructure;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartIT extends PluginHarness {
    private static final BlockPos ANCHOR = new BlockPos(0, 64, -4);

    @Test
    void firstStartWritesDefaultsEnablesEveryTypeAndStopsCleanly() throws IOException {
        start();
        // The defaults are read back from disk; two of their section keys show that the full file
        // was written.
        String written = Files.readString(new File(directory, "plugins/GardaRio/config.yml").toPath());
        assertTrue(written.contains("chunk-loading:") && written.contains("blast-furnace:"), written);
        assertTrue(server.logLines().contains("[GardaRio] Enabled machines: harvester, generator, fertilizer, lumber, quarry, "
                + "crystal-incubator, magma-tower, lightning-tower, battery, pump, blast-furnace; "
                + "energy and lapis item links ready."), server.logLines().toString());

        // A restart followed by a stop gives two "Enabled machines:" lines, one for each start.
        server.restart();
        server.tick(20);
        server.stop();
        assertFalse(plugin.isEnabled());
        assertEquals(2, server.logLines().stream().filter(line -> line.contains("Enabled machines:")).count());
        assertEquals(List.of(), problems(), server.logLines().toString());
    }

    @Test
    void badConfigDisablesThePluginBeforeAnyServiceStarts() {
        // 50 is outside the allowed range of 0.1 to 10.0, so the start fails.
        start("machines:\n  harvester:\n    speed-multiplier: 50\n");
        assertFailedStart("invalid config.yml: machines.harvester.speed-multiplier must be a number from 0.1 to 10.0");
        // Stopping after a failed start must not log any further SEVERE or WARNING.
        server.stop();
        assertEquals(List.of(), problems(), server.logLines().toString());

        // A plain number where a section is required fails the same way, with a different reason.
        start("ownership: 5\n");
        assertFailedStart("invalid config.yml: ownership must be a YAML section");
    }

    @Test
    void switchedOffOrUnbuildableTypeAnswersInsteadOfWorking() {
        // Harvester disabled: the structure can be built, but it should never become a machine.
        start("machines:\n  harvester:\n    enabled: false\n");
        build(HarvesterStructure.blueprint(), ANCHOR, HorizontalFacing.NORTH);
        server.tick(2);
        // Standing near the anchor and looking at it makes the click and /arw inspect aim at the
        // harvester.
        player.moveTo(2.5, 64, -3.5);
        player.lookAt(1, 64, -4);
        assertTrue(player.rightClick(ANCHOR.x(), ANCHOR.y(), ANCHOR.z()), "the click goes on to vanilla");
        server.tick(2);
        // The vanilla Crafting view opens, which shows that the click was not handled as a
        // machine.
        assertEquals("Crafting", player.getOpenInventory().getTitle(), "no machine menu opens");
        player.command("arw inspect");
        assertEquals(List.of("Harvester is disabled by the server."), player.messages());
        assertNeverAssembled();
        server.stop();

        // Second case: buildable false gives its own message, different from the one for enabled
        // false.
        start("machines:\n  harvester:\n    buildable: false\n");
        build(HarvesterStructure.blueprint(), ANCHOR, HorizontalFacing.NORTH);
        server.tick(2);
        player.moveTo(2.5, 64, -3.5);
        player.lookAt(1, 64, -4);
        player.command("arw inspect");
        assertEquals(List.of("Harvester cannot be newly assembled on this server."), player.messages());
        assertNeverAssembled();
    }

    @Test
    void versionAnswersEverySenderAndCompletionOffersSubcommands() {
        start();
        player.command("arw version");
        server.command("arw version");
        // "versions" is not a subcommand, so the player gets the usage line; the console only
        // sends the valid command and gets one line.
        player.command("arw versions");
        assertEquals(List.of("Amethyst Runeworks 1.0.0",
                "Usage: /arw version | /arw guide [give|machine] | /arw inspect | /arw claim | /arw chunks on [radius]|off|status"),
                player.messages());
        assertEquals(List.of("Amethyst Runeworks 1.0.0"), server.console().messages());

        // "book" is offered although the usage line only lists guide.
        assertEquals(List.of("guide", "book", "inspect", "claim", "chunks", "version"), player.tabComplete("arw "));
        // The capital C matches claim and chunks, so matching ignores case.
        assertEquals(List.of("claim", "chunks"), player.tabComplete("arw C"));
        assertEquals(List.of("give"), player.tabComplete("arw guide gi"));
        assertEquals(List.of("harvester"), player.tabComplete("arw book har"));
        assertTrue(player.tabComplete("arw book ").containsAll(List.of("give", "commands", "remote", "blast-furnace")));
    }

    private void assertFailedStart(String reason) {
        assertFalse(plugin.isEnabled());
        assertTrue(server.logLines().contains("[GardaRio] SEVERE: Cannot enable GardaRio: " + reason), server.logLines().toString());
        // Neither start-up line appears, so no machine or server adapter was started.
        assertTrue(server.logLines().stream().noneMatch(line -> line.contains("Enabled machines") || line.contains("Server adapter")));
    }

    private void assertNeverAssembled() {
        assertTrue(server.logLines().stream().noneMatch(line -> line.contains("Harvester assembled")), server.logLines().toString());
    }

    private List<String> problems() {
        // The expected "Cannot enable GardaRio" line is left out, so only unexpected problems
        // remain.
        return server.logLines().stream().filter(line -> (line.contains("SEVERE") || line.contains("WARNING"))
                && !line.contains("Cannot enable GardaRio")).toList();
    }
}
