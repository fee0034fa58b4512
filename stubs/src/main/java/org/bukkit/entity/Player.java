/* Stand-in for the Bukkit server API: a connected player. */
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * A connected player, adding the per-viewer calls the plug-in uses: books, sounds, particles, fake
 * block changes and hiding or showing entities.
 */
public interface Player extends HumanEntity {
    boolean isOnline();

    boolean isSneaking();

    void openBook(ItemStack book);

    void hideEntity(Plugin plugin, Entity entity);

    void showEntity(Plugin plugin, Entity entity);

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    void sendBlockChanges(Collection<BlockState> blocks);

    <T> void spawnParticle(Particle particle, Location location, int count, T data);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data);
}
