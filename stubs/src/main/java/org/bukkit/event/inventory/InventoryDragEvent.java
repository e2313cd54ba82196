// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends CancellableEvent {
    private final InventoryView view;
    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> slots;

    /**
     * The new cursor and the right flag are dropped, while Paper keeps them for getCursor and
     * getType.
     */
    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right,
                              Map<Integer, ItemStack> slots) {
        this.view = what;
        this.oldCursor = oldCursor;
        this.slots = slots;
    }

    public InventoryView getView() { return view; }
    public ItemStack getOldCursor() { return oldCursor.clone(); }
    public Set<Integer> getRawSlots() { return slots.keySet(); }
}
