// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit;

/** A horn sound from the instrument registry (datapacks add them). */
public final class MusicInstrument implements Keyed {
    private final NamespacedKey key;

    public MusicInstrument(NamespacedKey key) { this.key = key; }

    @Override
    public NamespacedKey getKey() { return key; }

    @Override
    public boolean equals(Object o) { return o instanceof MusicInstrument m && m.key.equals(key); }

    @Override
    public int hashCode() { return key.hashCode(); }
}
