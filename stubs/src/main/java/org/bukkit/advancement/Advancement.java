// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.advancement;

import java.util.List;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** An advancement read from a datapack: its criteria and its display, if any. */
public final class Advancement implements Keyed {
    private final NamespacedKey key;
    private final List<String> criteria;
    private final AdvancementDisplay display;

    public Advancement(NamespacedKey key, List<String> criteria, AdvancementDisplay display) {
        this.key = key;
        this.criteria = List.copyOf(criteria);
        this.display = display;
    }

    @Override
    public NamespacedKey getKey() { return key; }

    public java.util.Collection<String> getCriteria() { return criteria; }
    public AdvancementDisplay getDisplay() { return display; }
}
