// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;
import standin.StandInServer;

/**
 * Paper's boolean input also carries the texts it sends for true and false; this stub keeps
 * neither.
 */
public record BooleanDialogInput(String key, Component label, boolean initial) implements DialogInput {
    @Override
    public Object initialValue() { return initial; }

    @Override
    public String toString() { return key + " «" + StandInServer.plain(label) + "» = " + initial; }

    public static final class Builder {
        private final String key;
        private final Component label;
        private boolean initial;

        Builder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public Builder initial(boolean initial) {
            this.initial = initial;
            return this;
        }

        public BooleanDialogInput build() { return new BooleanDialogInput(key, label, initial); }
    }
}
