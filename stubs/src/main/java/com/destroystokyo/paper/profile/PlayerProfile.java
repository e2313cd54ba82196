// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package com.destroystokyo.paper.profile;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** A name, an id and properties (the skin is the "textures" property). */
public final class PlayerProfile implements Cloneable {
    private final UUID id;
    private final String name;
    private final Map<String, ProfileProperty> properties = new LinkedHashMap<>();

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() { return name; }
    public Set<ProfileProperty> getProperties() { return new LinkedHashSet<>(properties.values()); }
    public void setProperty(ProfileProperty property) { properties.put(property.getName(), property); }

    @Override
    public PlayerProfile clone() {
        PlayerProfile p = new PlayerProfile(id, name);
        p.properties.putAll(properties);
        return p;
    }

    @Override
    public String toString() { return name + " " + properties.values(); }
}
