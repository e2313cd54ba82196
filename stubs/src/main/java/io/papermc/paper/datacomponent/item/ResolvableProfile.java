// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.function.Consumer;
import net.kyori.adventure.key.Key;
import org.bukkit.profile.PlayerTextures;

/** A profile to show a body with: a player's own, or a skin patch (taken, not kept: nothing shows it). */
public record ResolvableProfile(PlayerProfile profile) {
    public static ResolvableProfile resolvableProfile(PlayerProfile profile) { return new ResolvableProfile(profile.clone()); }

    public static Builder resolvableProfile() { return new Builder(); }

    public static final class SkinPatchBuilder {
        public SkinPatchBuilder body(Key body) { return this; }

        public SkinPatchBuilder model(PlayerTextures.SkinModel model) { return this; }
    }

    public static final class Builder {
        private final SkinPatchBuilder patch = new SkinPatchBuilder();

        public Builder skinPatch(Consumer<SkinPatchBuilder> edit) {
            edit.accept(patch);
            return this;
        }

        public ResolvableProfile build() { return new ResolvableProfile(null); }
    }
}
