// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
