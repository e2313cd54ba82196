// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;
import net.kyori.adventure.text.Component;

/** A button: its label and what pressing it does (null: just closes). */
public record ActionButton(Component label, DialogAction action) {
    public static ActionButton create(Component label, Component tooltip, int width, DialogAction action) {
        return new ActionButton(label, action);
    }
}
