// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public record DialogBody(Component contents) {
    public static DialogBody plainMessage(Component contents) { return new DialogBody(contents); }
}
