// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.inventory;

import java.util.List;
import java.util.function.Predicate;
import org.bukkit.Material;

/** What a recipe slot accepts. */
public interface RecipeChoice extends Predicate<ItemStack> {

    /** Items similar to one of these (same type and data; the amount is free). */
    class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(ItemStack... stacks) {
            choices = List.of(stacks);
        }

        @Override
        public boolean test(ItemStack item) {
            for (ItemStack c : choices) if (c.isSimilar(item)) return true;
            return false;
        }
    }

    /** Items of one of these types, whatever their data. */
    class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... materials) {
            choices = List.of(materials);
        }

        @Override
        public boolean test(ItemStack item) { return item != null && choices.contains(item.getType()); }
    }
}
