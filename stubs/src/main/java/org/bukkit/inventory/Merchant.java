// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;

/** A trading screen not tied to a villager. */
public class Merchant {
    private final Component title;
    private List<MerchantRecipe> recipes = new ArrayList<>();

    public Merchant(Component title) {
        this.title = title;
    }

    public List<MerchantRecipe> getRecipes() { return new ArrayList<>(recipes); }
    public void setRecipes(List<MerchantRecipe> recipes) { this.recipes = new ArrayList<>(recipes); }
    public MerchantRecipe getRecipe(int index) { return recipes.get(index); }
    public int getRecipeCount() { return recipes.size(); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(standin.StandInServer.plain(title));
        for (int i = 0; i < recipes.size(); i++) b.append(" | ").append(i + 1).append(") ").append(recipes.get(i));
        return b.toString();
    }
}
