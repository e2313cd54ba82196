// Stand-in for the Plasmo Voice server API: only what the plugin calls, written from its callers.
package su.plo.slib.api.server.world;

public record McServerWorld(String getName) {
}
