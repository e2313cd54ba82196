// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.entity;

public class Rabbit extends Mob {
    public enum Type { BROWN, THE_KILLER_BUNNY }

    private Type rabbitType = Type.BROWN;

    public Rabbit() {
        super(EntityType.RABBIT);
    }

    public Type getRabbitType() { return rabbitType; }
    public void setRabbitType(Type type) { rabbitType = type; }
}
