// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class PotionEffectType implements Keyed {
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new LinkedHashMap<>();

    public static final PotionEffectType INVISIBILITY = of("invisibility");
    public static final PotionEffectType INFESTED = of("infested");
    public static final PotionEffectType FIRE_RESISTANCE = of("fire_resistance");
    public static final PotionEffectType JUMP_BOOST = of("jump_boost");
    public static final PotionEffectType NAUSEA = of("nausea");
    public static final PotionEffectType SPEED = of("speed");
    public static final PotionEffectType HASTE = of("haste");

    private final NamespacedKey key;

    private PotionEffectType(NamespacedKey key) { this.key = key; }

    private static PotionEffectType of(String name) {
        PotionEffectType t = new PotionEffectType(NamespacedKey.minecraft(name));
        BY_KEY.put(t.key, t);
        return t;
    }

    /**
     * Only the seven types declared here are found, so any other vanilla key gives null, whereas
     * Bukkit resolves every registered effect type.
     */
    public static PotionEffectType getByKey(NamespacedKey key) { return BY_KEY.get(key); }

    @Override
    public NamespacedKey getKey() { return key; }

    @Override
    public String toString() { return key.toString(); }
}
