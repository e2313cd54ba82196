// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.NamespacedKey;

/** Values by key, each kept with its type; a value is only read back under the type it was set with. */
public final class PersistentDataContainer {
    private final Map<NamespacedKey, Object[]> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, new Object[] {type, value});
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object[] v = values.get(key);
        return v != null && v[0] == type ? type.getComplexType().cast(v[1]) : null;
    }

    public boolean has(NamespacedKey key) { return values.containsKey(key); }
    public void remove(NamespacedKey key) { values.remove(key); }
    public boolean isEmpty() { return values.isEmpty(); }

    /** Host side: every entry as key, type, value. */
    public Map<NamespacedKey, Object[]> entries() { return values; }

    public PersistentDataContainer copy() {
        PersistentDataContainer c = new PersistentDataContainer();
        values.forEach((k, v) -> c.values.put(k, v.clone()));
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PersistentDataContainer c) || c.values.size() != values.size()) return false;
        for (var e : values.entrySet()) {
            Object[] other = c.values.get(e.getKey());
            if (other == null || other[0] != e.getValue()[0] || !Objects.equals(other[1], e.getValue()[1])) return false;
        }
        return true;
    }

    @Override
    public int hashCode() { return values.keySet().hashCode(); }
}
