// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.enchantments;

/** One button of the enchanting table: what, which level, and the level cost shown. */
public class EnchantmentOffer {
    private Enchantment enchantment;
    private int enchantmentLevel;
    private int cost;

    public EnchantmentOffer(Enchantment enchantment, int enchantmentLevel, int cost) {
        this.enchantment = enchantment;
        this.enchantmentLevel = enchantmentLevel;
        this.cost = cost;
    }

    public Enchantment getEnchantment() { return enchantment; }
    public int getEnchantmentLevel() { return enchantmentLevel; }
    public int getCost() { return cost; }

    @Override
    public String toString() { return enchantment + " " + enchantmentLevel + " for " + cost; }
}
