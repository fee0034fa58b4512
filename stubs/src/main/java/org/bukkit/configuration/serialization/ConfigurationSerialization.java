/* Stand-in for the Bukkit server API: rebuilds serialized objects from their maps. */
package org.bukkit.configuration.serialization;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import stubserver.StubItemMeta;

public final class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";
    private static final Map<String, Function<Map<String, ?>, ConfigurationSerializable>> TYPES =
            new ConcurrentHashMap<>(Map.of("ItemMeta", StubItemMeta::deserialize));

    private ConfigurationSerialization() {}

    /** The object the {@code ==} entry names, or null when the type is unknown. */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        if (alias == null) throw new IllegalArgumentException("Cannot have null alias");
        Function<Map<String, ?>, ConfigurationSerializable> type = TYPES.get(alias.toString());
        return type == null ? null : type.apply(args);
    }
}
