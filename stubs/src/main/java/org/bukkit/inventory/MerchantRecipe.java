// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

/** One trade: up to two ingredients for a result, usable maxUses times. */
public class MerchantRecipe implements Recipe {
    private final ItemStack result;
    private final int maxUses;
    private int uses;
    private boolean experienceReward = true;
    private final List<ItemStack> ingredients = new ArrayList<>();

    public MerchantRecipe(ItemStack result, int maxUses) {
        this.result = result.clone();
        this.maxUses = maxUses;
    }

    public void addIngredient(ItemStack item) { ingredients.add(item.clone()); }
    public List<ItemStack> getIngredients() { return new ArrayList<>(ingredients); }

    @Override
    public ItemStack getResult() { return result.clone(); }

    public int getMaxUses() { return maxUses; }
    public int getUses() { return uses; }
    public void setUses(int uses) { this.uses = uses; }
    public boolean hasExperienceReward() { return experienceReward; }
    public void setExperienceReward(boolean reward) { experienceReward = reward; }

    @Override
    public String toString() {
        List<String> in = new ArrayList<>();
        for (ItemStack i : ingredients) in.add(i.toString());
        return String.join(" + ", in) + " -> " + result + " (" + uses + "/" + maxUses + ")";
    }
}
