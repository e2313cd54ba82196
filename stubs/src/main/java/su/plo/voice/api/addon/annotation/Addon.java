// Stand-in for the Plasmo Voice server API: only what the plugin calls, written from its callers.
package su.plo.voice.api.addon.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import su.plo.voice.api.addon.AddonLoaderScope;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Addon {
    String id();
    String name();
    String version();
    String[] authors();
    AddonLoaderScope scope();
}
