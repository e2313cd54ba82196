// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Plugins by name, and the listeners they registered; events run by priority. */
public final class PluginManager {
    private record Handler(Class<?> event, EventPriority priority, boolean ignoreCancelled, Method method,
                           Listener listener, Plugin plugin) {}

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    /** Host side: a loaded plugin. */
    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    /** Every public @EventHandler method that takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(m.getParameterTypes()[0], h.priority(), h.ignoreCancelled(), m, listener, plugin));
        }
    }

    /** Host side: drops a plugin's listeners (the plugin was disabled). */
    public void unregisterAll(Plugin plugin) { handlers.removeIf(h -> h.plugin() == plugin); }

    /** LOWEST first, MONITOR last; handlers that ignore cancelled events skip them once cancelled. */
    public void callEvent(Event event) {
        List<Handler> run = new ArrayList<>();
        for (Handler h : handlers) if (h.event().isInstance(event)) run.add(h);
        run.sort(Comparator.comparing(Handler::priority));
        for (Handler h : run) {
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                standin.StandInServer.error("Could not pass event " + event.getClass().getSimpleName() + " to "
                        + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
