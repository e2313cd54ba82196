// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.attribute;

/** An attribute's base value; no modifiers are in play here, so the value is the base. */
public final class AttributeInstance {
    private double base;

    public AttributeInstance(double base) { this.base = base; }

    public void setBaseValue(double value) { base = value; }
    public double getValue() { return base; }
}
