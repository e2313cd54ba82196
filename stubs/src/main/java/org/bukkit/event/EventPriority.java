// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
