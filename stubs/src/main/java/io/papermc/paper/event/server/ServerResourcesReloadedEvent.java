// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.event.server;

import org.bukkit.event.Event;

public class ServerResourcesReloadedEvent extends Event {
    public enum Cause { COMMAND, PLUGIN }

    private final Cause cause;

    public ServerResourcesReloadedEvent(Cause cause) { this.cause = cause; }

    public Cause getCause() { return cause; }
}
