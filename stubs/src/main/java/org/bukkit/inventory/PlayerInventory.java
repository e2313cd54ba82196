// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.inventory;

/** 36 storage slots (0-8 the hotbar, 0 held), boots to helmet in 36-39, the off hand in 40. */
public class PlayerInventory extends Inventory implements EntityEquipment {
    public PlayerInventory() {
        super(41);
    }

    private int index(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> 0;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
        };
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack s = getItem(index(slot));
        return s == null ? new ItemStack(org.bukkit.Material.AIR) : s;
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) { setItem(index(slot), item); }

    public ItemStack[] getArmorContents() {
        return new ItemStack[] {getItem(36), getItem(37), getItem(38), getItem(39)};
    }

    @Override
    protected int storageSize() { return 36; }
}
