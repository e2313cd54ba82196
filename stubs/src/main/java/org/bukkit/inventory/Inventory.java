// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.inventory;

import java.util.HashMap;

/** Numbered slots; stored stacks are the inventory's own copies, returned live. */
public class Inventory {
    protected final ItemStack[] items;

    public Inventory(int size) {
        items = new ItemStack[size];
    }

    public int getSize() { return items.length; }

    public ItemStack getItem(int index) {
        ItemStack s = items[index];
        return s == null || s.isEmpty() ? null : s;
    }

    public void setItem(int index, ItemStack item) { items[index] = item == null || item.isEmpty() ? null : item.clone(); }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < out.length; i++) out[i] = getItem(i);
        return out;
    }

    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length)
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    public void clear() { java.util.Arrays.fill(items, null); }

    /** Slots addItem fills. */
    protected int storageSize() { return items.length; }

    /** Tops up similar stacks first, then empty slots; what does not fit comes back by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < add.length; a++) {
            ItemStack item = add[a];
            int amount = item.getAmount();
            int max = item.getMaxStackSize();
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                ItemStack s = getItem(i);
                if (s != null && s.isSimilar(item) && s.getAmount() < max) {
                    int move = Math.min(amount, max - s.getAmount());
                    s.setAmount(s.getAmount() + move);
                    amount -= move;
                }
            }
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                if (getItem(i) == null) {
                    int move = Math.min(amount, max);
                    setItem(i, item.asQuantity(move));
                    amount -= move;
                }
            }
            if (amount > 0) left.put(a, item.asQuantity(amount));
        }
        return left;
    }

    /** Host side: how many of the similar item the slots hold. */
    public int count(ItemStack like) {
        int n = 0;
        for (ItemStack s : items) if (s != null && !s.isEmpty() && s.isSimilar(like)) n += s.getAmount();
        return n;
    }
}
