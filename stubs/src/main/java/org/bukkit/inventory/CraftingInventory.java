// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.inventory;

/** The result in slot 0 and the 3x3 grid in slots 1-9; the recipe the grid matches, if any. */
public class CraftingInventory extends Inventory {
    private Recipe recipe;

    public CraftingInventory() {
        super(10);
    }

    public ItemStack[] getMatrix() {
        ItemStack[] out = new ItemStack[9];
        for (int i = 0; i < 9; i++) out[i] = getItem(i + 1);
        return out;
    }

    public void setMatrix(ItemStack[] matrix) {
        for (int i = 0; i < 9; i++) setItem(i + 1, i < matrix.length ? matrix[i] : null);
    }

    public ItemStack getResult() { return getItem(0); }
    public void setResult(ItemStack item) { setItem(0, item); }
    public Recipe getRecipe() { return recipe; }

    /** Host side: the matched recipe. */
    public void setRecipe(Recipe recipe) { this.recipe = recipe; }
}
