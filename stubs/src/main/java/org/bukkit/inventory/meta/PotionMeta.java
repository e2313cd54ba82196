// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.inventory.meta;

import io.papermc.paper.datacomponent.item.PotionContents;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.Color;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

/** The potion_contents component seen as meta. */
public class PotionMeta extends ItemMeta implements Damageable {
    PotionMeta(Map<String, Object> data) {
        super(data);
    }

    private PotionContents contents() {
        PotionContents c = (PotionContents) data().get("potion_contents");
        return c != null ? c : new PotionContents(null, null, List.of());
    }

    public PotionType getBasePotionType() { return contents().potion(); }

    public void setBasePotionType(PotionType type) {
        PotionContents c = contents();
        put("potion_contents", new PotionContents(type, c.customColor(), c.customEffects()));
    }

    public Color getColor() { return contents().customColor(); }

    public void setColor(Color color) {
        PotionContents c = contents();
        put("potion_contents", new PotionContents(c.potion(), color, c.customEffects()));
    }

    public List<PotionEffect> getCustomEffects() { return contents().customEffects(); }

    /** Adds an effect; with overwrite an effect of the same type is replaced. */
    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        PotionContents c = contents();
        List<PotionEffect> list = new ArrayList<>(c.customEffects());
        for (PotionEffect e : list) if (e.getType() == effect.getType() && !overwrite) return false;
        // With overwrite the effect moves to the end and true comes back even if nothing changed;
        // Bukkit replaces it in place and returns false when amplifier, duration and ambient all
        // match.
        list.removeIf(e -> e.getType() == effect.getType());
        list.add(effect);
        put("potion_contents", new PotionContents(c.potion(), c.customColor(), List.copyOf(list)));
        return true;
    }
}
