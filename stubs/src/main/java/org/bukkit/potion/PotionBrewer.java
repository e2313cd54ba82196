// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.potion;

import io.papermc.paper.potion.PotionMix;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.inventory.ItemStack;

/** Extra brewing mixes plugins add; reset drops them all. */
public final class PotionBrewer {
    private final List<PotionMix> mixes = new ArrayList<>();

    public void addPotionMix(PotionMix mix) {
        mixes.removeIf(m -> m.getKey().equals(mix.getKey()));
        mixes.add(mix);
    }

    public void resetPotionMixes() { mixes.clear(); }

    /** Host side: the mixes now in place. */
    public List<PotionMix> mixes() { return new ArrayList<>(mixes); }

    /** Host side: what a brewing stand makes of a bottle and an ingredient, or null. */
    public ItemStack brew(ItemStack bottle, ItemStack ingredient) {
        for (PotionMix m : mixes) if (m.getInput().test(bottle) && m.getIngredient().test(ingredient)) return m.getResult();
        return null;
    }
}
