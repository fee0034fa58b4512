/* Stand-in for the Bukkit server API: objects that serialize to a map. */
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
