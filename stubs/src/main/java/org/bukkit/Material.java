// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit;

import java.util.Locale;

/** Materials the plugin and its jobs use: stack size, durability, and for blocks solid or not. */
public enum Material implements Keyed {
    AIR(64, 0, 'a'), STONE(64, 0, 's'), DIRT(64, 0, 's'), GRASS_BLOCK(64, 0, 's'), BEDROCK(64, 0, 's'),
    BARRIER(64, 0, 's'), FURNACE(64, 0, 's'), BLAST_FURNACE(64, 0, 's'), ENCHANTING_TABLE(64, 0, 's'),
    EMERALD_BLOCK(64, 0, 's'),
    PAPER(64), INK_SAC(64), FEATHER(64), SPYGLASS(1), ENCHANTED_BOOK(1), BOOK(64), ORANGE_DYE(64),
    COOKIE(64), SPIDER_EYE(64), GOAT_HORN(1), POTION(1), SPLASH_POTION(1), LINGERING_POTION(1),
    COCOA_BEANS(64), STICK(64), PUMPKIN_SEEDS(64), GUNPOWDER(64), RED_MUSHROOM(64), GLOWSTONE_DUST(64),
    DRAGON_BREATH(64), EMERALD(64), LAPIS_LAZULI(64),
    WOODEN_HOE(1, 59, 'i'), IRON_PICKAXE(1, 250, 'i'), IRON_SWORD(1, 250, 'i'), DIAMOND_SWORD(1, 1561, 'i'),
    IRON_HELMET(1, 165, 'i');

    private final int maxStack;
    private final short durability;
    /** 'a' air, 's' solid block, 'i' item. */
    private final char form;

    Material(int maxStack) {
        this(maxStack, 0, 'i');
    }

    Material(int maxStack, int durability, char form) {
        this.maxStack = maxStack;
        this.durability = (short) durability;
        this.form = form;
    }

    public boolean isAir() { return form == 'a'; }
    public boolean isSolid() { return form == 's'; }
    public int getMaxStackSize() { return maxStack; }
    public short getMaxDurability() { return durability; }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
