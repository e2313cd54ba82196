// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.function.Consumer;
import net.kyori.adventure.key.Key;
import org.bukkit.profile.PlayerTextures;

/** A profile to show a body with: a player's own, or a skin patch from a resource pack. */
public record ResolvableProfile(PlayerProfile profile, Key body, PlayerTextures.SkinModel model) {
    public static ResolvableProfile resolvableProfile(PlayerProfile profile) { return new ResolvableProfile(profile.clone(), null, null); }

    public static Builder resolvableProfile() { return new Builder(); }

    public static final class SkinPatchBuilder {
        private Key body;
        private PlayerTextures.SkinModel model;

        public SkinPatchBuilder body(Key body) {
            this.body = body;
            return this;
        }

        public SkinPatchBuilder model(PlayerTextures.SkinModel model) {
            this.model = model;
            return this;
        }
    }

    public static final class Builder {
        private final SkinPatchBuilder patch = new SkinPatchBuilder();

        public Builder skinPatch(Consumer<SkinPatchBuilder> edit) {
            edit.accept(patch);
            return this;
        }

        public ResolvableProfile build() { return new ResolvableProfile(null, patch.body, patch.model); }
    }
}
