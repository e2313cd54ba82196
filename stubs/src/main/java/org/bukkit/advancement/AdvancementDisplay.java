// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.advancement;

import net.kyori.adventure.text.Component;

/** How an advancement shows in the tree; advancements without one are hidden. */
public record AdvancementDisplay(Component title) {
}
