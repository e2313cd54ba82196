// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;
import standin.StandInServer;

public record TextDialogInput(String key, Component label, String initial, int maxLength) implements DialogInput {
    public record MultilineOptions() {
        /**
         * maxLines and height are discarded here, while Paper's multiline options keep them.
         */
        public static MultilineOptions create(int maxLines, int height) { return new MultilineOptions(); }
    }

    @Override
    public Object initialValue() { return initial; }

    @Override
    public String toString() { return key + " «" + StandInServer.plain(label) + "» = " + initial + " (max " + maxLength + ")"; }

    public static final class Builder {
        private final String key;
        private final Component label;
        private String initial = "";
        private int maxLength = 32;

        Builder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public Builder initial(String initial) {
            this.initial = initial;
            return this;
        }

        public Builder maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        /**
         * Width is ignored here and multiline options are dropped, while Paper keeps both on the
         * built input.
         */
        public Builder width(int width) { return this; }

        public Builder multiline(MultilineOptions options) { return this; }

        public TextDialogInput build() { return new TextDialogInput(key, label, initial, maxLength); }
    }
}
