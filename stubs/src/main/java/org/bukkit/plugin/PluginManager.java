/* Stand-in for the Bukkit server API: holds plug-ins and dispatches events. */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void disablePlugin(Plugin plugin);

    void registerEvents(Listener listener, Plugin plugin);
}
