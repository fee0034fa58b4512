/* Stand-in for the Bukkit server API: a loaded plug-in. */
package org.bukkit.plugin;

import org.bukkit.command.TabExecutor;

public interface Plugin extends TabExecutor {
    String getName();

    PluginDescriptionFile getDescription();

    boolean isEnabled();
}
