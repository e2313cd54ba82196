// Stand-in for the Plasmo Voice server API: only what the plugin calls, written from its callers.
package su.plo.voice.api.addon;

public enum AddonLoaderScope { SERVER }
