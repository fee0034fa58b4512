/* Stand-in for the Bukkit server API: a YAML configuration, read and written by SnakeYAML. */
package org.bukkit.configuration.file;

import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() {}

    /**
     * Unlike Bukkit's YamlConfiguration, this stub does not keep comments or a header on load, and
     * saveToString does not write them.
     */
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException error) {
            throw new InvalidConfigurationException(error.getMessage(), error);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        if (root != null) ((Map<?, ?>) root).forEach((key, value) -> set(String.valueOf(key), value));
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        Map<String, Object> plain = toMap();
        return plain.isEmpty() ? "" : new Yaml(new Representer(options), options).dump(plain);
    }
}
