// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** An enchantment of the registry (vanilla ones, and what datapacks add); equal by key. */
public class Enchantment implements Keyed {
    private final NamespacedKey key;

    public Enchantment(NamespacedKey key) {
        this.key = key;
    }

    @Override
    public NamespacedKey getKey() { return key; }

    @Override
    public boolean equals(Object o) { return o instanceof Enchantment e && e.key.equals(key); }

    @Override
    public int hashCode() { return key.hashCode(); }

    @Override
    public String toString() { return key.toString(); }
}
