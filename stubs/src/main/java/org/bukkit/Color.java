// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit;

public record Color(int asRGB) {
    public static Color fromRGB(int rgb) { return new Color(rgb & 0xFFFFFF); }
}
