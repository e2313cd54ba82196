// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.datacomponent.item;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;

public record ItemLore(List<Component> lines) {
    public static Builder lore() { return new Builder(); }

    public static ItemLore lore(List<? extends ComponentLike> lines) {
        Builder b = lore();
        lines.forEach(b::addLine);
        return b.build();
    }

    public static final class Builder {
        private final List<Component> lines = new ArrayList<>();

        public Builder addLine(ComponentLike line) {
            lines.add(line.asComponent());
            return this;
        }

        public ItemLore build() { return new ItemLore(List.copyOf(lines)); }
    }
}
