// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.kyori.adventure.dialog.DialogLike;
import standin.StandInServer;

/** A dialog screen: its base (title, body, inputs) and its type (the buttons). */
public final class Dialog implements DialogLike {
    private DialogBase base;
    private DialogType type;

    public interface Factory {
        Builder empty();
    }

    public static final class Builder {
        private final Dialog dialog;

        private Builder(Dialog dialog) { this.dialog = dialog; }

        public Builder base(DialogBase base) {
            dialog.base = base;
            return this;
        }

        public Builder type(DialogType type) {
            dialog.type = type;
            return this;
        }
    }

    public static Dialog create(Consumer<Factory> value) {
        Dialog d = new Dialog();
        value.accept(() -> new Builder(d));
        return d;
    }

    public DialogBase base() { return base; }

    /** Host side: the buttons in order (for a multi-action dialog the exit button last). */
    public List<ActionButton> buttons() { return type.buttons(); }

    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        parts.add("«" + StandInServer.plain(base.title()) + "»");
        for (DialogBody b : base.body()) parts.add(StandInServer.plain(b.contents()));
        for (DialogInput i : base.inputs()) parts.add("input " + i);
        for (ActionButton b : buttons()) parts.add("[" + StandInServer.plain(b.label()) + "]");
        return String.join(" | ", parts);
    }
}
