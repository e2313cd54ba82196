// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package com.destroystokyo.paper.profile;

public record ProfileProperty(String getName, String getValue) {
}
