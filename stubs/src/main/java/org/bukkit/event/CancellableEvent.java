// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event;

/** Stand-in helper: the cancelled flag the cancellable events share. */
public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;

    protected CancellableEvent() {
    }

    protected CancellableEvent(boolean async) {
        super(async);
    }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
