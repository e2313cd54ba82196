// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit;

/** A world rule with its default value. */
public final class GameRule<T> {
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>("doWeatherCycle", true);

    private final String name;
    private final T defaultValue;

    private GameRule(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }
    public T getDefault() { return defaultValue; }
}
