/*
 * Shows a harvester's settings to a player at an anchor; stop() ends presenting.
 */
package dev.gardario.platform.bukkit;

import dev.gardario.core.BlockPos;

import org.bukkit.entity.Player;

interface HarvesterSettingsPresenter {
    void open(Player player, BlockPos anchor);

    void stop();
}
