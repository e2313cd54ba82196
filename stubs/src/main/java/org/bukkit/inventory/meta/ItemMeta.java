// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.inventory.meta;

import io.papermc.paper.datacomponent.item.CustomModelData;
import io.papermc.paper.datacomponent.item.ItemLore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;

/** A copy of an item's components, read and edited the meta way; setItemMeta writes it back. */
public class ItemMeta {
    private final Map<String, Object> data;

    protected ItemMeta(Map<String, Object> data) {
        this.data = data;
    }

    /** Host side: the meta kind the material has. */
    public static ItemMeta of(Material type, Map<String, Object> data) {
        return switch (type) {
            case ENCHANTED_BOOK -> new EnchantmentStorageMeta(data);
            case POTION, SPLASH_POTION, LINGERING_POTION -> new PotionMeta(data);
            case GOAT_HORN -> new MusicInstrumentMeta(data);
            default -> new Plain(data);
        };
    }

    /** Host side: a copy of components whose mutable parts (the data container) are copied too. */
    public static Map<String, Object> copy(Map<String, Object> data) {
        Map<String, Object> out = new LinkedHashMap<>(data);
        if (out.get("custom_data") instanceof PersistentDataContainer c) out.put("custom_data", c.copy());
        return out;
    }

    /** Host side: the components without the empty data container, which counts as none. */
    public static Map<String, Object> normal(Map<String, Object> data) {
        if (data.get("custom_data") instanceof PersistentDataContainer c && c.isEmpty()) {
            Map<String, Object> out = new LinkedHashMap<>(data);
            out.remove("custom_data");
            return out;
        }
        return data;
    }

    /** Host side: the components this meta holds. */
    public Map<String, Object> data() { return data; }

    protected void put(String key, Object value) {
        if (value == null) data.remove(key);
        else data.put(key, value);
    }

    public boolean hasDisplayName() { return data.containsKey("custom_name"); }
    public Component displayName() { return (Component) data.get("custom_name"); }
    public void displayName(Component name) { put("custom_name", name); }

    public List<Component> lore() {
        ItemLore lore = (ItemLore) data.get("lore");
        return lore == null ? null : lore.lines();
    }

    public void lore(List<? extends Component> lines) { put("lore", lines == null ? null : ItemLore.lore(lines)); }

    public boolean hasCustomModelData() {
        CustomModelData c = (CustomModelData) data.get("custom_model_data");
        return c != null && !c.floats().isEmpty();
    }

    public int getCustomModelData() {
        if (!hasCustomModelData()) throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        return ((CustomModelData) data.get("custom_model_data")).floats().get(0).intValue();
    }

    public void setCustomModelData(Integer model) {
        put("custom_model_data", model == null ? null : CustomModelData.customModelData().addFloat(model).build());
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return (PersistentDataContainer) data.computeIfAbsent("custom_data", k -> new PersistentDataContainer());
    }

    @SuppressWarnings("unchecked")
    protected Map<Enchantment, Integer> enchants(String key) {
        Object e = data.get(key);
        return e == null ? new LinkedHashMap<>() : new LinkedHashMap<>((Map<Enchantment, Integer>) e);
    }

    public Map<Enchantment, Integer> getEnchants() { return enchants("enchantments"); }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        Map<Enchantment, Integer> map = getEnchants();
        map.put(enchantment, level);
        put("enchantments", map);
        return true;
    }

    /** Every kind of meta can carry damage, as on a server. */
    private static final class Plain extends ItemMeta implements Damageable {
        Plain(Map<String, Object> data) {
            super(data);
        }
    }

    public int getDamage() { return data.get("damage") instanceof Integer d ? d : 0; }

    public void setDamage(int damage) { put("damage", damage == 0 ? null : damage); }
}
