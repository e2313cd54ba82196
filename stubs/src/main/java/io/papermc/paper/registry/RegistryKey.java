// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.registry;

import org.bukkit.MusicInstrument;
import org.bukkit.enchantments.Enchantment;

/** Names a registry and the type of its entries. */
public final class RegistryKey<T> {
    public static final RegistryKey<Enchantment> ENCHANTMENT = new RegistryKey<>("enchantment");
    public static final RegistryKey<MusicInstrument> INSTRUMENT = new RegistryKey<>("instrument");

    private final String name;

    private RegistryKey(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
