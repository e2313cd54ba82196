// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.datacomponent.item;

import java.util.List;
import org.bukkit.Color;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

/** A potion's base type, colour and extra effects. */
public record PotionContents(PotionType potion, Color customColor, List<PotionEffect> customEffects) {
}
