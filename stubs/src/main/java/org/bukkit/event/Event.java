// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event;

public abstract class Event {
    protected Event() {
    }

    protected Event(boolean isAsync) {
    }
}
