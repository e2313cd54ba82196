// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.registry;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.Registry;

/** The server's registries; the host fills them from the game and the installed datapacks. */
public final class RegistryAccess {
    private static final RegistryAccess ACCESS = new RegistryAccess();

    private final Map<RegistryKey<?>, Registry<?>> registries = new HashMap<>();

    public static RegistryAccess registryAccess() { return ACCESS; }

    @SuppressWarnings("unchecked")
    public <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key) {
        return (Registry<T>) registries.computeIfAbsent(key, k -> new Registry<>());
    }
}
