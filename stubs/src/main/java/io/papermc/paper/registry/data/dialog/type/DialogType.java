// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.ArrayList;
import java.util.List;

/** The buttons of a dialog: one notice button, or several actions with an exit button. */
public interface DialogType {
    List<ActionButton> buttons();

    static DialogType notice(ActionButton action) { return () -> List.of(action); }

    static MultiActionBuilder multiAction(List<ActionButton> actions) { return new MultiActionBuilder(actions); }

    final class MultiActionBuilder {
        private final List<ActionButton> actions;
        private ActionButton exit;

        MultiActionBuilder(List<ActionButton> actions) { this.actions = List.copyOf(actions); }

        public MultiActionBuilder columns(int columns) { return this; }

        public MultiActionBuilder exitAction(ActionButton exit) {
            this.exit = exit;
            return this;
        }

        public DialogType build() {
            List<ActionButton> all = new ArrayList<>(actions);
            if (exit != null) all.add(exit);
            return () -> all;
        }
    }
}
