// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapelessRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final List<RecipeChoice> ingredients = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public ShapelessRecipe addIngredient(Material material) { return addIngredient(1, material); }

    /**
     * No limit here, unlike Bukkit, which throws IllegalArgumentException once a shapeless recipe
     * would pass nine ingredients.
     */
    public ShapelessRecipe addIngredient(int count, Material material) {
        for (int i = 0; i < count; i++) ingredients.add(new RecipeChoice.MaterialChoice(material));
        return this;
    }

    public ShapelessRecipe addIngredient(RecipeChoice choice) {
        ingredients.add(choice);
        return this;
    }

    public List<RecipeChoice> getChoiceList() { return new ArrayList<>(ingredients); }

    @Override
    public ItemStack getResult() { return result.clone(); }

    @Override
    public NamespacedKey getKey() { return key; }
}
