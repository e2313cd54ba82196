// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.inventory.view;

import org.bukkit.entity.Player;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;

public class AnvilView extends InventoryView {
    private int repairCost;

    public AnvilView(AnvilInventory top, Player player) {
        super(top, player);
    }

    @Override
    public AnvilInventory getTopInventory() { return (AnvilInventory) super.getTopInventory(); }

    public int getRepairCost() { return repairCost; }
    public void setRepairCost(int levels) { repairCost = levels; }
}
