// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.dialog;

import java.util.Map;

/** The values of a dialog's inputs when a button was pressed. */
public final class DialogResponseView {
    private final Map<String, Object> values;

    public DialogResponseView(Map<String, Object> values) { this.values = values; }

    public String getText(String key) { return values.get(key) instanceof String s ? s : null; }
    public Boolean getBoolean(String key) { return values.get(key) instanceof Boolean b ? b : null; }
}
