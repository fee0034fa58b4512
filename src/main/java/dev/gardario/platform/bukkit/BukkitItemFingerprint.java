/*
 * Produces a fingerprint string for an item stack by serializing it to YAML and hashing that text
 * with SHA-256, with a version prefix. Stacks whose serialized text is equal get equal
 * fingerprints.
 */
package dev.gardario.platform.bukkit;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

final class BukkitItemFingerprint {
    private BukkitItemFingerprint() {}

    static String of(ItemStack item) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("item", item);
        try {
            var digest = MessageDigest.getInstance("SHA-256")
                    .digest(yaml.saveToString().getBytes(StandardCharsets.UTF_8));
            return "bukkit-v1:" + HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException exception) {
            // Java platforms are required to provide SHA-256, so reaching this means the runtime
            // is broken rather than the input being bad.
            throw new IllegalStateException(exception);
        }
    }
}
