// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.entity.EntityType;

/** Entries by key. The server fills the registries it serves (datapacks add to them). */
public class Registry<T extends Keyed> {
    public static final Registry<EntityType> ENTITY_TYPE = new Registry<>();

    static {
        for (EntityType t : EntityType.values()) ENTITY_TYPE.register(t);
    }

    private final Map<NamespacedKey, T> entries = new LinkedHashMap<>();

    public T get(NamespacedKey key) { return key == null ? null : entries.get(key); }

    /** Host side: adds or replaces an entry. */
    public void register(T value) { entries.put(value.getKey(), value); }

    /** Host side: drops what a previous server put in. */
    public void clear() { entries.clear(); }
}
