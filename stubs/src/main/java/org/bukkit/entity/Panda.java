// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.entity;

public class Panda extends Mob {
    public enum Gene { NORMAL, LAZY }

    private Gene mainGene = Gene.NORMAL;

    public Panda() {
        super(EntityType.PANDA);
    }

    public Gene getMainGene() { return mainGene; }
    public void setMainGene(Gene gene) { mainGene = gene; }
}
