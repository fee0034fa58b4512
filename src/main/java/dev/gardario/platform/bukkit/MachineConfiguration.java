/*
 * Reads the machines configuration into two immutable sets: the machine types that are switched on
 * and the types players may build. load visits every Type, checks that each machine path is a YAML
 * section when present, and reads its enabled and buildable flags, both defaulting to true. A
 * wrong shape or a non-boolean enabled value throws IllegalArgumentException. The magma tower also
 * takes options from the tesla-tower path when its own path does not set them, and buildable holds
 * only for a type that is also enabled.
 */
package dev.gardario.platform.bukkit;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;

final class MachineConfiguration {
    enum Type {
        /**
         * Each first argument names the type's subsection under machines; the second is the
         * display label.
         */
        HARVESTER("harvester", "Harvester"),
        GENERATOR("generator", "Generator"),
        FERTILIZER("fertilizer", "Fertilizer"),
        LUMBER("lumber", "Lumber cutter"),
        QUARRY("quarry", "Quarry"),
        INCUBATOR("crystal-incubator", "Crystal incubator"),
        TESLA("magma-tower", "Magma tower"),
        LIGHTNING("lightning-tower", "Lightning tower"),
        BATTERY("battery", "Battery"),
        PUMP("pump", "Pump"),
        BLAST_FURNACE("blast-furnace", "Blast furnace");

        private final String key;
        private final String label;

        Type(String key, String label) {
            this.key = key;
            this.label = label;
        }

        /**
         * Always uses key, so unlike optionPath it never falls back to the tesla-tower path.
         */
        String path() {
            return "machines." + key + ".enabled";
        }

        String key() {
            return key;
        }

        /**
         * TESLA stores under tesla-tower while its config key is magma-tower; every other type
         * stores under its config key.
         */
        String storageKey() {
            return this == TESLA ? "tesla-tower" : key;
        }

        String label() {
            return label;
        }
    }

    private final Set<Type> enabled;
    private final Set<Type> buildable;

    private MachineConfiguration(Set<Type> enabled, Set<Type> buildable) {
        // Set.copyOf makes both sets immutable, so a loaded configuration never changes.
        this.enabled = Set.copyOf(enabled);
        this.buildable = Set.copyOf(buildable);
    }

    static MachineConfiguration load(ConfigurationSection machines) {
        // Paths resolve relative to the given section; an absent machines child passes, and every
        // flag then takes its default.
        section(machines, "machines");
        Set<Type> enabled = EnumSet.noneOf(Type.class);
        Set<Type> buildable = EnumSet.noneOf(Type.class);
        for (Type type : Type.values()) {
            section(machines, "machines." + type.key());
            // The legacy section is shape-checked as well, because optionPath can still read
            // options from it.
            if (type == Type.TESLA) {
                section(machines, "machines.tesla-tower");
            }
            String path = optionPath(machines, type, "enabled");
            // A missing key yields TRUE; a quoted "true" is a String, not a Boolean, and is
            // rejected below.
            Object value = machines.get(path, Boolean.TRUE);
            if (!(value instanceof Boolean flag)) {
                throw new IllegalArgumentException(path + " must be true or false (without quotes)");
            }
            if (flag) {
                enabled.add(type);
            }
            // buildable is read through ServerSettings.flag with a default of true.
            if (ServerSettings.flag(
                    machines,
                    optionPath(machines, type, "buildable"),
                    true)) {
                buildable.add(type);
            }
        }
        return new MachineConfiguration(enabled, buildable);
    }

    static String optionPath(ConfigurationSection machines, Type type, String option) {
        String preferred = "machines." + type.key() + "." + option;
        String legacy = "machines.tesla-tower." + option;
        // Example: for TESLA with only machines.tesla-tower.enabled set, the legacy path is
        // returned; once machines.magma-tower.enabled is set, the preferred path wins. Other types
        // always get the preferred path.
        return type == Type.TESLA && !machines.isSet(preferred) && machines.isSet(legacy)
                ? legacy
                : preferred;
    }

    private static void section(ConfigurationSection parent, String path) {
        Object value = parent.get(path);
        // An absent value passes; a scalar or list where a section belongs is an error.
        if (value != null && !(value instanceof ConfigurationSection)) {
            throw new IllegalArgumentException(path + " must be a YAML section");
        }
    }

    boolean enabled(Type type) {
        return enabled.contains(type);
    }

    boolean buildable(Type type) {
        // A disabled type is never buildable, even when its buildable flag is true.
        return enabled(type) && buildable.contains(type);
    }

    String summary() {
        // Keys in enum declaration order, e.g. "harvester, generator" when only those two are
        // enabled, and an empty string when none are.
        return Arrays.stream(Type.values())
                .filter(this::enabled)
                .map(Type::key)
                .collect(Collectors.joining(", "));
    }
}
