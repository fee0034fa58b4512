/* Stand-in for the Bukkit server API: a configuration section held in memory. */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final String path;

    /**
     * Bukkit throws IllegalStateException when a class that is not a Configuration builds a root
     * section. This stub does not check.
     */
    protected MemorySection() { this.path = ""; }

    protected MemorySection(String path) { this.path = path; }

    @Override
    public boolean isSet(String path) { return get(path) != null; }

    /**
     * Bukkit falls back to the root's default value here. This stub has no defaults, so an absent
     * path gives null.
     */
    @Override
    public Object get(String path) { return get(path, null); }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        int dot = path.indexOf('.');
        if (dot < 0) return map.getOrDefault(path, def);
        return map.get(path.substring(0, dot)) instanceof MemorySection child
                ? child.get(path.substring(dot + 1), def) : def;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            MemorySection child = map.get(head) instanceof MemorySection section ? section
                    : value == null ? null : (MemorySection) createSection(head);
            if (child != null) child.set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> values) {
            MemorySection child = (MemorySection) createSection(path);
            values.forEach((key, inner) -> child.set(String.valueOf(key), inner));
        } else {
            map.put(path, value);
        }
    }

    private ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            MemorySection child = map.get(head) instanceof MemorySection section ? section
                    : (MemorySection) createSection(head);
            return child.createSection(path.substring(dot + 1));
        }
        MemorySection child = new MemorySection(this.path.isEmpty() ? path : this.path + "." + path);
        map.put(path, child);
        return child;
    }

    /** The section as plain nested maps, for dumping. */
    protected Map<String, Object> toMap() {
        Map<String, Object> plain = new LinkedHashMap<>();
        map.forEach((key, value) -> plain.put(key, value instanceof MemorySection child ? child.toMap() : value));
        return plain;
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[path='" + path + "']"; }

}
