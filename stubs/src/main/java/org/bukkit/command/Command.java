// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.command;

import java.util.List;

public class Command {
    private final String name;
    private final List<String> aliases;
    private final String usage;

    public Command(String name, List<String> aliases, String usage) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
        this.usage = usage;
    }

    public String getName() { return name; }
    public String getUsage() { return usage; }
}
