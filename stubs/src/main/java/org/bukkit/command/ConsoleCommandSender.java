// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

/** The server console: what it is told is printed. */
public class ConsoleCommandSender implements CommandSender {
    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public boolean hasPermission(String permission) { return true; }

    @Override
    public void sendMessage(Component message) { standin.StandInServer.print("[console] " + standin.StandInServer.plain(message)); }
}
