// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String permission);

    default void sendMessage(String message) { sendMessage(Component.text(message)); }

    /** MiniMessage text, as rich chat. */
    default void sendRichMessage(String message) { sendMessage(MiniMessage.miniMessage().deserialize(message)); }
}
