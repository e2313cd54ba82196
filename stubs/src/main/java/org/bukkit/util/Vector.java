// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Mutable three-component vector with no equals override, so vectors compare by identity, unlike
 * Bukkit, which compares components within a small epsilon.
 */
public class Vector implements Cloneable {
    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Each component random in [0, 1). */
    public static Vector getRandom() {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        return new Vector(r.nextDouble(), r.nextDouble(), r.nextDouble());
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public Vector subtract(Vector o) {
        x -= o.x;
        y -= o.y;
        z -= o.z;
        return this;
    }

    public Vector multiply(double f) {
        x *= f;
        y *= f;
        z *= f;
        return this;
    }

    public double length() { return Math.sqrt(x * x + y * y + z * z); }

    public Vector normalize() { return multiply(1 / length()); }

    @Override
    public Vector clone() { return new Vector(x, y, z); }

    @Override
    public String toString() { return x + "," + y + "," + z; }
}
