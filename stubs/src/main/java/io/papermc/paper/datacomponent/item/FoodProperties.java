// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.datacomponent.item;

public record FoodProperties(int nutrition, float saturation) {
    public static Builder food() { return new Builder(); }

    public static final class Builder {
        private int nutrition;
        private float saturation;

        public Builder nutrition(int nutrition) {
            this.nutrition = nutrition;
            return this;
        }

        public Builder saturation(float saturation) {
            this.saturation = saturation;
            return this;
        }

        public FoodProperties build() { return new FoodProperties(nutrition, saturation); }
    }
}
