/* Stand-in for the Bukkit server API: a section of a configuration, addressed by dotted paths. */
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    boolean isSet(String path);

    /** The value at the path; a nested map is a ConfigurationSection. */
    Object get(String path);

    Object get(String path, Object def);

    void set(String path, Object value);
}
