// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.event.server;

import org.bukkit.event.Event;

/** The server's data packs were reloaded (the advancements rebuilt); nothing reloads them here. */
public class ServerResourcesReloadedEvent extends Event {
}
