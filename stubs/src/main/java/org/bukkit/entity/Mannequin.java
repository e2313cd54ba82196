// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.entity;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import net.kyori.adventure.text.Component;

/** A player-shaped body with a profile (skin) and a pose; its description line is taken, not kept. */
public class Mannequin extends LivingEntity {
    private ResolvableProfile profile;
    private Pose pose = Pose.STANDING;

    public Mannequin() {
        super(EntityType.MANNEQUIN);
    }

    public ResolvableProfile getProfile() { return profile; }
    public void setProfile(ResolvableProfile profile) { this.profile = profile; }
    public void setDescription(Component description) { }
    public void setImmovable(boolean immovable) { }
    public Pose getPose() { return pose; }

    /** fixed keeps the pose from being reset by the body's own movement. */
    public void setPose(Pose pose, boolean fixed) {
        this.pose = pose;
        standin.StandInServer.print("[" + getWorld().getName() + "] " + getName() + " pose " + pose);
    }

    @Override
    public double getEyeHeight() { return 1.62; }
}
