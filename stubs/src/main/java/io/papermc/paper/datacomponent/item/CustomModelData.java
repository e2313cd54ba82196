// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.datacomponent.item;

import java.util.ArrayList;
import java.util.List;

public record CustomModelData(List<Float> floats) {
    public static Builder customModelData() { return new Builder(); }

    public static final class Builder {
        private final List<Float> floats = new ArrayList<>();

        public Builder addFloat(float value) {
            floats.add(value);
            return this;
        }

        public CustomModelData build() { return new CustomModelData(List.copyOf(floats)); }
    }
}
