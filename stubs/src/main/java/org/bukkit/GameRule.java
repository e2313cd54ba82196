// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit;

/** A world rule with its default value. */
public final class GameRule<T> {
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>(true);

    private final T defaultValue;

    private GameRule(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T getDefault() { return defaultValue; }
}
