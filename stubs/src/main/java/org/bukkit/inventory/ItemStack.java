// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.CustomModelData;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import standin.ItemCodec;

/**
 * A stack: a type, an amount and its data components by key. ItemMeta is a second view of the same
 * components: what one sets the other reads.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private final Map<String, Object> data = new LinkedHashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    public int getMaxStackSize() {
        Integer max = getData(DataComponentTypes.MAX_STACK_SIZE);
        return max != null ? max : type.getMaxStackSize();
    }

    /** Host side: the live components by key. */
    public Map<String, Object> components() { return data; }

    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType.Valued<T> type) { return (T) data.get(type.key()); }

    public <T> void setData(DataComponentType.Valued<T> type, T value) { data.put(type.key(), value); }

    public boolean hasItemMeta() { return !ItemMeta.normal(data).isEmpty(); }

    /** A copy of the components as meta, or null for air. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : ItemMeta.of(type, ItemMeta.copy(data)); }

    public boolean setItemMeta(ItemMeta meta) {
        data.clear();
        if (meta != null) data.putAll(ItemMeta.normal(ItemMeta.copy(meta.data())));
        return true;
    }

    public boolean editMeta(Consumer<? super ItemMeta> edit) { return editMeta(ItemMeta.class, edit); }

    public <M extends ItemMeta> boolean editMeta(Class<M> kind, Consumer<? super M> edit) {
        ItemMeta meta = getItemMeta();
        if (!kind.isInstance(meta)) return false;
        edit.accept(kind.cast(meta));
        setItemMeta(meta);
        return true;
    }

    @SuppressWarnings("unchecked")
    public Map<Enchantment, Integer> getEnchantments() {
        Object e = data.get("enchantments");
        return e == null ? Map.of() : Map.copyOf((Map<Enchantment, Integer>) e);
    }

    public int getEnchantmentLevel(Enchantment enchantment) { return getEnchantments().getOrDefault(enchantment, 0); }

    /** The custom name, else the item name, else the material's own name. */
    public Component effectiveName() {
        Object custom = data.get("custom_name");
        if (custom != null) return (Component) custom;
        Component name = getData(DataComponentTypes.ITEM_NAME);
        return name != null ? name : Component.translatable("item.minecraft." + type.getKey().getKey());
    }

    public ItemStack asQuantity(int amount) {
        ItemStack s = clone();
        s.amount = amount;
        return s;
    }

    /** Same type and same data, whatever the amounts. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && ItemMeta.normal(data).equals(ItemMeta.normal(other.data));
    }

    /**
     * Writes UTF-8 JSON text through ItemCodec rather than Paper's binary NBT form, so the bytes
     * of one cannot be read by the other.
     */
    public byte[] serializeAsBytes() { return ItemCodec.toJson(this).toString().getBytes(StandardCharsets.UTF_8); }

    public static ItemStack deserializeBytes(byte[] bytes) { return ItemCodec.fromJson(new String(bytes, StandardCharsets.UTF_8)); }

    @Override
    public ItemStack clone() {
        ItemStack s = new ItemStack(type, amount);
        s.data.putAll(ItemMeta.copy(data));
        return s;
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }

    /**
     * Hashes only type and amount, unlike Paper, which also hashes the meta.
     */
    @Override
    public int hashCode() { return type.hashCode() * 31 + amount; }

    /**
     * Prints type, amount, plain name and first model float, not Paper's ItemStack{...} text.
     */
    @Override
    public String toString() {
        CustomModelData cmd = getData(DataComponentTypes.CUSTOM_MODEL_DATA);
        boolean named = data.containsKey("custom_name") || data.containsKey("item_name");
        return type + " x" + amount + (named ? " \"" + standin.StandInServer.plain(effectiveName()) + "\"" : "")
                + (cmd == null || cmd.floats().isEmpty() ? "" : " model " + cmd.floats().get(0).intValue());
    }
}
