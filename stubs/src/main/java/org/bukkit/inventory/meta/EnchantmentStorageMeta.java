// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.inventory.meta;

import java.util.Map;
import org.bukkit.enchantments.Enchantment;

/** An enchanted book: enchantments stored to be applied later. */
public class EnchantmentStorageMeta extends ItemMeta implements Damageable {
    EnchantmentStorageMeta(Map<String, Object> data) {
        super(data);
    }

    public Map<Enchantment, Integer> getStoredEnchants() { return enchants("stored_enchantments"); }

    public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        Map<Enchantment, Integer> map = getStoredEnchants();
        map.put(enchantment, level);
        put("stored_enchantments", map);
        return true;
    }
}
