// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;

public final class YamlConfigurationOptions {
    private List<String> header = new ArrayList<>();

    public YamlConfigurationOptions setHeader(List<String> lines) {
        header = new ArrayList<>(lines);
        return this;
    }

    public List<String> getHeader() { return header; }
}
