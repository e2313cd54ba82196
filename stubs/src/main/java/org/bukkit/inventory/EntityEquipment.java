// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.inventory;

/** What an entity wears and holds; an empty slot reads as an empty stack. */
public interface EntityEquipment {
    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);

    default ItemStack getHelmet() { return getItem(EquipmentSlot.HEAD); }
    default ItemStack getChestplate() { return getItem(EquipmentSlot.CHEST); }
    default ItemStack getLeggings() { return getItem(EquipmentSlot.LEGS); }
    default ItemStack getBoots() { return getItem(EquipmentSlot.FEET); }
    default ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    default ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }
    default void setHelmet(ItemStack item) { setItem(EquipmentSlot.HEAD, item); }
    default void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }
    default void setItemInOffHand(ItemStack item) { setItem(EquipmentSlot.OFF_HAND, item); }
}
