// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.text.event.ClickCallback;

/** What a button does: run server code with the dialog's values, as often and as long as allowed. */
public final class DialogAction {
    private final DialogActionCallback callback;
    private final ClickCallback.Options options;
    private final long created = System.currentTimeMillis();
    private int used;

    private DialogAction(DialogActionCallback callback, ClickCallback.Options options) {
        this.callback = callback;
        this.options = options;
    }

    public static DialogAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new DialogAction(callback, options);
    }

    /** Host side: the callback, or null once its uses are spent or its lifetime is over. */
    public synchronized DialogActionCallback use() {
        if (options.uses() >= 0 && used >= options.uses()) return null;
        if (System.currentTimeMillis() - created > options.lifetime().toMillis()) return null;
        used++;
        return callback;
    }
}
