/* Stand-in for the Bukkit server API: a section of a configuration, addressed by dotted paths. */
package org.bukkit.configuration;

public interface ConfigurationSection {
    boolean isSet(String path);

    /** The value at the path; a nested map is a ConfigurationSection. */
    Object get(String path);

    Object get(String path, Object def);
}
