// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit;

public enum Particle {
    NOTE, CAMPFIRE_COSY_SMOKE, LARGE_SMOKE, WITCH, POOF, SWEEP_ATTACK, CLOUD, GUST_EMITTER_SMALL,
    GUST, SCULK_CHARGE_POP, SCULK_SOUL, SOUL, CHERRY_LEAVES, FIREWORK
}
