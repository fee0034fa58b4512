/* Stand-in for the Bukkit server API: holds plug-ins and dispatches events. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(Plugin plugin);

    void enablePlugin(Plugin plugin);

    void disablePlugin(Plugin plugin);

    void registerEvents(Listener listener, Plugin plugin);

    /** Calls the handlers for the event's class and its superclasses, LOWEST first, MONITOR last. */
    void callEvent(Event event);
}
