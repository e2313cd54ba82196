// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
}
