// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.entity.Player;

/** Permissions a plugin set on a player; they last until removed. */
public final class PermissionAttachment {
    private final Player player;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public PermissionAttachment(Player player) {
        this.player = player;
    }

    public void setPermission(String name, boolean value) { permissions.put(name, value); }
    public Map<String, Boolean> getPermissions() { return permissions; }
    public boolean remove() {
        player.removeAttachment(this);
        return true;
    }
}
