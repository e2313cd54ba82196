// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/** An input field of a dialog, by key, with the value it starts with. */
public interface DialogInput {
    String key();

    Object initialValue();

    static TextDialogInput.Builder text(String key, Component label) { return new TextDialogInput.Builder(key, label); }

    static BooleanDialogInput.Builder bool(String key, Component label) { return new BooleanDialogInput.Builder(key, label); }
}
