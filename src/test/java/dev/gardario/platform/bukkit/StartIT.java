package dev.gardario.platform.bukkit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartIT extends PluginHarness {
    @Test
    void startsAndAnswersVersion() {
        start();
        assertTrue(server.logLines().stream().anyMatch(line -> line.contains("Enabled machines: harvester")), server.logLines().toString());
        player.command("arw version");
        assertTrue(player.messages().contains("Amethyst Runeworks 1.0.0"), player.messages().toString());
    }
}
