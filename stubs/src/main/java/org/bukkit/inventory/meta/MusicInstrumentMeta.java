// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.inventory.meta;

import java.util.Map;
import org.bukkit.MusicInstrument;

public class MusicInstrumentMeta extends ItemMeta implements Damageable {
    MusicInstrumentMeta(Map<String, Object> data) {
        super(data);
    }

    public MusicInstrument getInstrument() { return (MusicInstrument) data().get("instrument"); }
    public void setInstrument(MusicInstrument instrument) { put("instrument", instrument); }
}
