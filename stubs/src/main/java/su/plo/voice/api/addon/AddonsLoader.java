// Stand-in for the Plasmo Voice server API: only what the plugin calls, written from its callers.
package su.plo.voice.api.addon;

import java.lang.reflect.Field;
import su.plo.voice.api.addon.annotation.Addon;
import su.plo.voice.api.server.PlasmoVoiceServer;

/** Loads an addon: fills its @InjectPlasmoVoice fields with the voice server, then initializes it. */
public final class AddonsLoader {
    private final PlasmoVoiceServer voice;

    public AddonsLoader(PlasmoVoiceServer voice) { this.voice = voice; }

    public void load(Object addon) {
        Addon info = addon.getClass().getAnnotation(Addon.class);
        if (info == null) throw new IllegalArgumentException("Addon class is not annotated with @Addon");
        for (Field f : addon.getClass().getDeclaredFields()) {
            if (!f.isAnnotationPresent(InjectPlasmoVoice.class)) continue;
            try {
                f.setAccessible(true);
                f.set(addon, voice);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        standin.StandInServer.print("[PlasmoVoice] addon " + info.id() + " " + info.version() + " loaded");
        if (addon instanceof AddonInitializer i) i.onAddonInitialize();
    }
}
