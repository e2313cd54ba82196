// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.datacomponent.item;

import org.bukkit.inventory.EquipmentSlot;

public record Equippable(EquipmentSlot slot) {
    public static Builder equippable(EquipmentSlot slot) { return new Builder(slot); }

    public static final class Builder {
        private final EquipmentSlot slot;

        private Builder(EquipmentSlot slot) { this.slot = slot; }

        public Equippable build() { return new Equippable(slot); }
    }
}
