// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public boolean isAsynchronous() { return async; }

    public String getEventName() { return getClass().getSimpleName(); }
}
