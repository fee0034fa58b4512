/* Stand-in for the Bukkit server: a persistent data container kept in memory. */
package stubserver;

import java.util.Map;
import java.util.TreeMap;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class StubPdc implements PersistentDataContainer, PersistentDataAdapterContext {
    private final Map<String, Object> values = new TreeMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // Only a null value is checked here; a null key or type ends in a NullPointerException,
        // whereas Bukkit's container rejects each of them with an IllegalArgumentException.
        if (value == null) throw new IllegalArgumentException("The provided value cannot be null");
        P primitive = type.toPrimitive(value, this);
        values.put(key.toString(), primitive instanceof StubPdc pdc ? pdc.copy() : primitive);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key.toString()));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key.toString());
        if (value == null) return null;
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(value), this);
    }

    @Override
    public void remove(NamespacedKey key) { values.remove(key.toString()); }

    public boolean isEmpty() { return values.isEmpty(); }

    public StubPdc copy() {
        StubPdc copy = new StubPdc();
        values.forEach((key, value) -> copy.values.put(key, value instanceof StubPdc pdc ? pdc.copy() : value));
        return copy;
    }

    /** The raw values by key string, for serializing and comparing. */
    public Map<String, Object> raw() { return values; }

    @Override
    public boolean equals(Object other) { return other instanceof StubPdc that && that.values.equals(values); }

    @Override
    public int hashCode() { return values.hashCode(); }

    @Override
    public String toString() { return values.toString(); }
}
