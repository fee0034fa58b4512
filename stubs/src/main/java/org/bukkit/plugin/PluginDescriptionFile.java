/* Stand-in for the Bukkit server API: the contents of plugin.yml. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, String> permissionDefaults;

    /** Reads plugin.yml; name, version and main are required. */
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        } catch (RuntimeException error) {
            throw new InvalidDescriptionException(error, "plugin.yml is not valid YAML");
        }
        if (!(root instanceof Map<?, ?> map)) throw new InvalidDescriptionException("plugin.yml is not a map");
        // Bukkit also checks that the name uses only letters, digits, spaces, underscores, dots
        // and hyphens, and turns spaces into underscores; here the name is kept as written.
        this.name = required(map, "name");
        this.version = required(map, "version");
        // Bukkit refuses a main class inside the org.bukkit package; no such check is made here.
        this.main = required(map, "main");
        Map<String, Map<String, Object>> declared = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map<?, ?> list) {
            list.forEach((command, options) -> {
                Map<String, Object> values = new LinkedHashMap<>();
                if (options instanceof Map<?, ?> given) given.forEach((key, value) -> values.put(String.valueOf(key), value));
                declared.put(String.valueOf(command), values);
            });
        }
        this.commands = declared;
        Map<String, String> defaults = new LinkedHashMap<>();
        if (map.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((permission, options) -> defaults.put(String.valueOf(permission),
                    options instanceof Map<?, ?> given && given.get("default") != null
                            ? String.valueOf(given.get("default")) : "op"));
        }
        this.permissionDefaults = defaults;
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) throw new InvalidDescriptionException(key + " is not defined");
        return value.toString();
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getMain() { return main; }

    public String getFullName() { return name + " v" + version; }

    /** Command name to its options (usage, permission, description, aliases). */
    public Map<String, Map<String, Object>> getCommands() { return commands; }

    /** Permission name to its default: true, false, op or not op. */
    public Map<String, String> getPermissionDefaults() { return permissionDefaults; }
}
