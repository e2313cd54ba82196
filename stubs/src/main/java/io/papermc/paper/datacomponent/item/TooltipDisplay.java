// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.datacomponent.DataComponentType;
import java.util.LinkedHashSet;
import java.util.Set;

/** Which components the tooltip leaves out, by key. */
public record TooltipDisplay(Set<String> hiddenComponents) {
    public static Builder tooltipDisplay() { return new Builder(); }

    public static final class Builder {
        private final Set<String> hidden = new LinkedHashSet<>();

        public Builder addHiddenComponents(DataComponentType... types) {
            for (DataComponentType t : types) hidden.add(t.key());
            return this;
        }

        public TooltipDisplay build() { return new TooltipDisplay(Set.copyOf(hidden)); }
    }
}
