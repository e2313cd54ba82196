// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A furnace-like recipe: one input cooked for a number of ticks. */
public abstract class CookingRecipe<T extends CookingRecipe<T>> implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice input;
    private final int cookingTime;

    protected CookingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, float experience, int cookingTime) {
        this.key = key;
        this.result = result.clone();
        this.input = input;
        this.cookingTime = cookingTime;
    }

    public RecipeChoice getInputChoice() { return input; }
    public int getCookingTime() { return cookingTime; }

    @Override
    public ItemStack getResult() { return result.clone(); }

    @Override
    public NamespacedKey getKey() { return key; }
}
