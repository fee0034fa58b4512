package dev.gardario.platform.bukkit;

/**
 * Tells whether the plugin's own claim checks (machine and port ownership, /arw claim) can be
 * consulted. Machines, fuel, item routes and chunk loading pause while they cannot.
 */
final class ClaimSafety {
    private ClaimSafety() {}

    /** Cheap and never throws: true while the plugin is not enabled or its settings are not loaded. */
    static boolean unavailable(GardaRioPlugin plugin) {
        return !plugin.isEnabled() || plugin.settings() == null;
    }
}
