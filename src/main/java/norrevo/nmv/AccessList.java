/*
 * Keeps the list of who, besides operators, may open the panel and grant effects, stored in
 * access.yml in the plugin data folder. load reads the mode and the player names from that file,
 * or creates the file with its header when it is missing. Each method that changes the mode or the
 * list writes the whole file back through save. allowed always lets operators through and
 * otherwise decides by the current mode. Names are stored trimmed and lower-cased, so checks
 * ignore case and surrounding spaces.
 */
package norrevo.nmv;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

final class AccessList {

    static final String PANEL_PERMISSION = "nmv.panel";

    /**
     * mode — кто, кроме операторов (которые могут всегда), может открывать
     * панель и выдавать эффекты:
     * OPS — только операторы, LIST — операторы и игроки из списка,
     * PERMISSION — операторы и у кого есть nmv.panel.
     */
    enum Mode {
        OPS, LIST, PERMISSION;

        /**
         * Returns null instead of throwing for unknown text or null input, so the caller can pick
         * a fallback; for example " List " parses to LIST.
         */
        static Mode parse(String text) {
            try {
                return Mode.valueOf(text.trim().toUpperCase(Locale.ROOT));
            } catch (RuntimeException e) {
                return null;
            }
        }

        /**
         * Lower-case form written to YAML, for example PERMISSION becomes "permission", which
         * parse reads back.
         */
        String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final File file;
    /**
     * Stays OPS until load finds a valid mode.
     */
    private Mode mode = Mode.OPS;
    /**
     * Holds normalized keys only, with no blanks and no duplicates.
     */
    private final List<String> players = new ArrayList<>();

    AccessList(File dataFolder) {
        this.file = new File(dataFolder, "access.yml");
    }

    void load() {
        // Clearing first makes a reload replace the list rather than append to it.
        players.clear();
        if (!file.exists()) {
            // Writes the current mode and the empty list, so a header-commented file appears on
            // first run.
            save();                              // создаём с комментарием
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);

        // A missing or unparseable mode falls back to OPS on the next line.
        Mode loaded = Mode.parse(yaml.getString("mode", "ops"));
        mode = loaded == null ? Mode.OPS : loaded;

        // Entries that differ only in case or spaces collapse into one, for example "Steve" and "
        // steve" give the single entry "steve".
        for (String name : yaml.getStringList("players")) {
            String key = key(name);
            if (!key.isEmpty() && !players.contains(key)) {
                players.add(key);
            }
        }
    }

    void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of(
                "Кто может открывать панель (клавиша N) и выдавать эффекты.",
                "Операторы (/op) могут всегда. Сверх них:",
                "  mode: ops         только операторы",
                "  mode: list        операторы и игроки из списка players",
                "  mode: permission  операторы и те, у кого право nmv.panel",
                "                    (осторожно: '*' в плагине прав даёт его всем)",
                "Менять: /visuals access, или здесь и /visuals reload."));

        yaml.set("mode", mode.id());
        yaml.set("players", new ArrayList<>(players));
        try {
            // Creates the data folder if it does not exist yet, so the first save can succeed.
            file.getParentFile().mkdirs();
            yaml.save(file);
        } catch (IOException ignored) {
        }
    }

    boolean allowed(Player player) {
        if (player.isOp()) return true;
        return switch (mode) {
            case OPS -> false;
            // Compares the normalized player name, so "Steve" matches the stored "steve".
            case LIST -> players.contains(key(player.getName()));
            case PERMISSION -> player.hasPermission(PANEL_PERMISSION);
        };
    }

    Mode mode() {
        return mode;
    }

    void setMode(Mode mode) {
        this.mode = mode;
        save();
    }

    List<String> players() {
        // Returns an unmodifiable snapshot, so callers cannot change the internal list without
        // going through add or remove.
        return List.copyOf(players);
    }

    boolean add(String name) {
        String key = key(name);
        // Returns false without saving for a blank name or one already present.
        if (key.isEmpty() || players.contains(key)) return false;
        players.add(key);
        save();
        return true;
    }

    boolean remove(String name) {
        // Removes by normalized key and writes the file only when something was actually removed.
        boolean removed = players.remove(key(name));
        if (removed) save();
        return removed;
    }

    /**
     * Null becomes an empty string, which add and load both reject as invalid.
     */
    private static String key(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }
}
