// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.persistence;

/** A kind of value kept in a data container. */
public final class PersistentDataType<P, C> {
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>("string", String.class);
    public static final PersistentDataType<Long, Long> LONG = new PersistentDataType<>("long", Long.class);

    private final String id;
    private final Class<C> complexType;

    private PersistentDataType(String id, Class<C> complexType) {
        this.id = id;
        this.complexType = complexType;
    }

    public Class<C> getComplexType() { return complexType; }

    /** Host side: the name the value is saved under. */
    public String id() { return id; }
}
