/*
 * Parses the world subcommand of the visuals command into JSON entries and manages them through
 * the store returned by plugin.world(). The run method dispatches on the second argument. Listing,
 * removal and clearing call the store directly, while the four adding actions go through add,
 * which parses key=value arguments and builds a JSON entry shaped by its kind. After a successful
 * change the command calls plugin.syncAdmins(), so that admin-side state follows each change. The
 * complete method offers tab suggestions from the same type lists that add uses for validation.
 */
package norrevo.nmv;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /visuals world} — серверные (мировые) эффекты.
 * <pre>
 *   /visuals world list|remove &lt;id&gt;|clear [block|sky|effect]
 *   /visuals world effect &lt;id&gt; &lt;тип&gt; [кл=зн ...]
 *   /visuals world sky    &lt;id&gt; &lt;noise|texture|dots|image&gt; [кл=зн ...]
 *   /visuals world block  &lt;id&gt; static|shake|random|end|tint|replace [селекция кл=зн ...]
 * </pre>
 * Селекция блоков: {@code zone=x,y,z:x,y,z} | {@code type=blockName} | {@code at=x,y,z;x,y,z...}
 * Общие ключи: {@code duration} (сек), {@code label} (подпись списка).
 */
final class WorldCommand {

    /**
     * Actions offered as the first tab completion; run dispatches on these same words.
     */
    static final List<String> ACTIONS = List.of("list", "remove", "clear", "effect", "sky", "block", "target");
    /**
     * Effect types accepted by the target kind; add rejects any other type with this list in the
     * reply.
     */
    static final List<String> TARGET_TYPES = List.of("glow", "static", "end", "tint", "shake", "none",
            "grayscale", "sepia", "invert", "pale", "dark", "bright", "heat");

    private final NmvPlugin plugin;

    WorldCommand(NmvPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Sky types accepted by the sky kind; complete also suggests them for the fourth argument.
     */
    static final List<String> SKY_TYPES = List.of("noise", "texture", "dots", "image", "comet");
    /**
     * Block effect types accepted by the block kind (the default branch of add).
     */
    static final List<String> BLOCK_TYPES = List.of("static", "shake", "random", "end", "tint", "replace");

    void run(CommandSender s, String[] args) {
        // With no action argument the command lists effects, so a bare world subcommand is a
        // read-only call.
        String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "list";
        switch (action) {
            case "list" -> list(s);
            case "remove" -> {
                if (args.length < 3) {
                    s.sendRichMessage("<red>/visuals world remove <id>");
                    return;
                }
                // The store's boolean result only chooses the reply; syncAdmins runs whether or
                // not anything was removed.
                s.sendRichMessage(plugin.world().remove(args[2])
                        ? "<green>Снят мировой эффект <white>" + args[2]
                        : "<gray>Нет такого: " + args[2]);
                plugin.syncAdmins();
            }
            case "clear" -> {
                // A null kind is handed to clear when no filter is given; the reply reports the
                // count returned by the store.
                String kind = args.length >= 3 ? args[2].toLowerCase(Locale.ROOT) : null;
                int n = plugin.world().clear(kind);
                s.sendRichMessage("<green>Снято мировых эффектов: <white>" + n);
                plugin.syncAdmins();
            }
            // All four adding actions share add, which uses the action itself as the entry kind.
            case "effect", "sky", "block", "target" -> add(s, action, args);
            default -> help(s);
        }
    }

    private void help(CommandSender s) {
        s.sendRichMessage("<yellow>/visuals world list|remove <id>|clear [block|sky|effect]");
        s.sendRichMessage("<yellow>/visuals world effect <id> <тип> [ключ=значение ...]");
        s.sendRichMessage("<yellow>/visuals world sky <id> <noise|texture|dots|image> [ключ=значение ...]");
        s.sendRichMessage("<yellow>/visuals world block <id> <static|shake|random|end|tint|replace>"
                + " zone=|type=|at= ...");
        s.sendRichMessage("<yellow>/visuals world target <id> <glow|static|end|tint|shake|none|grayscale|sepia|...>"
                + " on=player|mob|block by= value= at= viewers= players="
                + " aura= aura_post= aura_particles=");
        s.sendRichMessage("<gray>duration=<секунды> — на время (без него — навсегда), label=<подпись>");
    }

    private void list(CommandSender s) {
        List<JsonObject> all = plugin.world().all();
        if (all.isEmpty()) {
            s.sendRichMessage("<gray>Мировых эффектов нет.");
            return;
        }
        for (JsonObject e : all) {
            // A negative remaining time marks a permanent entry; anything else is formatted by
            // time().
            long left = WorldStore.remaining(e);
            s.sendRichMessage("<dark_gray>• <yellow>" + WorldStore.str(e, "id") + " <gray>"
                    + WorldStore.str(e, "kind") + " — <white>" + WorldStore.str(e, "label")
                    + " <dark_gray>(" + (left < 0 ? "навсегда" : time(left)) + ")");
        }
    }

    /* ------------------------------------------------------------- добавление ----- */

    private void add(CommandSender s, String kind, String[] args) {
        // The id and type are required, so at least four arguments are needed before any key is
        // read.
        if (args.length < 4) {
            help(s);
            return;
        }
        String id = args[2];
        String type = args[3].toLowerCase(Locale.ROOT);
        // A TreeMap keeps the keys sorted, so the later forEach calls copy leftover keys into the
        // effect in alphabetical order. A repeated key keeps its last value.
        Map<String, String> keys = new TreeMap<>();
        for (int i = 4; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            // An index of 0 or less rejects both a missing '=' and an empty key such as "=5". Keys
            // are lowercased, but values keep their case.
            if (eq <= 0) {
                s.sendRichMessage("<red>Непонятно: <white>" + args[i] + "<red>. Нужно ключ=значение");
                return;
            }
            keys.put(args[i].substring(0, eq).toLowerCase(Locale.ROOT), args[i].substring(eq + 1));
        }
        long seconds = 0;
        if (keys.containsKey("duration")) {
            // The duration is parsed as a float and rounded, so duration=1,5 becomes 1.5 and then
            // 2 seconds. It is removed from the keys so it never reaches the effect JSON.
            Float d = number(keys.remove("duration"));
            if (d == null) {
                s.sendRichMessage("<red>duration — число секунд.");
                return;
            }
            seconds = Math.round(d);
        }
        // The label is also taken out of the keys, so it ends up only on the entry and never among
        // the effect properties.
        String label = keys.remove("label");

        JsonObject entry = new JsonObject();
        entry.addProperty("kind", kind);
        switch (kind) {
            // Plain effects are not checked against a type list and are stored as a one-element
            // effects array.
            case "effect" -> {
                JsonObject fx = new JsonObject();
                fx.addProperty("type", type);
                keys.forEach((k, v) -> put(fx, k, v));
                JsonArray effects = new JsonArray();
                effects.add(fx);
                entry.add("effects", effects);
                entry.addProperty("label", label != null ? label : "Эффект: " + type);
            }
            case "target" -> {
                // on=player|mob|block, by=name|type|pos|uuid (для блоков — type|pos),
                // value= — ключ/имя, at=x,y,z;... — позиции (блок/моб), world= - мир для блока.
                // Общие: viewers=all|only|except|self, players=ник1,ник2, aura=радиус,
                // aura_post=grayscale, aura_particles=true|false.
                if (!TARGET_TYPES.contains(type)) {
                    s.sendRichMessage("<red>Цели: <white>" + String.join(", ", TARGET_TYPES));
                    return;
                }
                JsonObject target = new JsonObject();
                // The on key defaults to player and is removed so it does not leak into the effect
                // properties.
                String on = keys.getOrDefault("on", "player").toLowerCase(Locale.ROOT);
                keys.remove("on");
                target.addProperty("on", on);
                String by = keys.remove("by");
                String at = keys.remove("at");
                String value = null;
                // Without by, the default depends on the target and on whether value is present. A
                // block with a value is matched by type and without one by pos; anything else uses
                // name or all.
                if (by == null) {
                    by = on.equals("block") ? (keys.containsKey("value") ? "type" : "pos")
                            : (keys.containsKey("value") ? "name" : "all");
                }
                target.addProperty("by", by.toLowerCase(Locale.ROOT));
                if (keys.containsKey("value")) value = keys.remove("value");
                if (value != null) target.addProperty("value", value);
                if (at != null) {
                    JsonArray positions = new JsonArray();
                    // Positions are separated by ';' and blank segments are skipped, so at=1,2,3;
                    // yields a single position.
                    for (String p : at.split(";")) if (!p.isBlank()) positions.add(xyz(p));
                    target.add("positions", positions);
                }
                String world = keys.remove("world");
                // Block targets always get a world: the explicit one, else the sending player's
                // world, else the store default. Other targets store world only when it was given.
                if (on.equals("block"))
                    target.addProperty("world", world != null ? world
                            : (s instanceof Player p ? WorldStore.world(p) : WorldStore.defaultWorld()));
                else if (world != null) target.addProperty("world", world);
                // кто видит: viewers=all|only|except|self, players=ник1,ник2
                JsonObject viewers = new JsonObject();
                // The viewer mode defaults to all and is lowercased, but it is not checked against
                // the allowed modes.
                viewers.addProperty("mode", keys.getOrDefault("viewers", "all").toLowerCase(Locale.ROOT));
                keys.remove("viewers");
                JsonArray players = new JsonArray();
                String list = keys.remove("players");
                // Player names are split on commas, trimmed, and blanks dropped, so "a, ,b" gives
                // ["a","b"].
                if (list != null) for (String n : list.split(",")) if (!n.isBlank()) players.add(n.trim());
                viewers.add("players", players);
                // аура вокруг цели: aura=радиус, aura_post=пост, aura_particles=true|false
                String auraRadius = keys.remove("aura");
                String auraPost = keys.remove("aura_post");
                String auraParticles = keys.remove("aura_particles");
                // All aura keys are removed even when no aura is requested, so they never end up
                // as effect properties.
                String auraStrength = keys.remove("aura_strength");
                if (auraRadius != null) {
                    JsonObject aura = new JsonObject();
                    Float r = number(auraRadius);
                    // An unparseable radius is stored as 0 rather than rejecting the command.
                    aura.addProperty("radius", r == null ? 0f : r);
                    aura.addProperty("post", auraPost != null ? auraPost : "grayscale");
                    // Particles are on when the key is absent; when given, only a case-insensitive
                    // "true" keeps them on.
                    aura.addProperty("particles", auraParticles == null || Boolean.parseBoolean(auraParticles));
                    Float st = number(auraStrength);
                    if (st != null) aura.addProperty("strength", st);
                    entry.add("aura", aura);
                }
                JsonObject fx = new JsonObject();
                fx.addProperty("type", type);
                // Whatever keys remain, such as color or strength, become properties of the effect
                // through put.
                keys.forEach((k, v) -> put(fx, k, v));
                entry.add("target", target);
                entry.add("viewers", viewers);
                entry.add("effect", fx);
                entry.addProperty("label", label != null ? label : "Цель: " + type + " · " + on);
            }
            case "sky" -> {
                if (!SKY_TYPES.contains(type)) {
                    s.sendRichMessage("<red>Небо: <white>" + String.join(", ", SKY_TYPES));
                    return;
                }
                JsonObject sky = new JsonObject();
                sky.addProperty("type", type);
                // points=yaw:pitch:color[:size];...
                String points = keys.remove("points");
                keys.forEach((k, v) -> put(sky, k, v));
                if (points != null) sky.add("points", points(points));
                entry.add("sky", sky);
                entry.addProperty("label", label != null ? label : "Небо: " + type);
            }
            default -> {
                if (!BLOCK_TYPES.contains(type)) {
                    s.sendRichMessage("<red>Блоки: <white>" + String.join(", ", BLOCK_TYPES));
                    return;
                }
                JsonObject select = new JsonObject();
                String world = keys.remove("world");
                // The world is resolved the same way as for block targets: explicit, else the
                // player's world, else the default.
                select.addProperty("world", world != null ? world
                        : (s instanceof Player p ? WorldStore.world(p) : WorldStore.defaultWorld()));
                // Only one selection is used, checked in the order zone, then type, then at.
                if (keys.containsKey("zone")) {
                    String[] corners = keys.remove("zone").split(":");
                    // The zone needs exactly two corners split on ':'. Each corner goes through
                    // xyz, so zone=0,0,0:10,5,10 gives from [0,0,0] and to [10,5,10].
                    if (corners.length != 2) {
                        s.sendRichMessage("<red>zone=x,y,z:x,y,z");
                        return;
                    }
                    select.addProperty("mode", "zone");
                    select.add("from", xyz(corners[0]));
                    select.add("to", xyz(corners[1]));
                } else if (keys.containsKey("type")) {
                    select.addProperty("mode", "type");
                    select.addProperty("block", keys.remove("type"));
                } else if (keys.containsKey("at")) {
                    select.addProperty("mode", "blocks");
                    JsonArray positions = new JsonArray();
                    for (String p : keys.remove("at").split(";")) if (!p.isBlank()) positions.add(xyz(p));
                    select.add("positions", positions);
                } else {
                    s.sendRichMessage("<red>Укажите блоки: zone=x,y,z:x,y,z, type=minecraft:stone"
                            + " или at=x,y,z;x,y,z");
                    return;
                }
                JsonObject fx = new JsonObject();
                fx.addProperty("type", type);
                keys.forEach((k, v) -> put(fx, k, v));
                entry.add("select", select);
                entry.add("effect", fx);
                entry.addProperty("label", label != null ? label : "Блоки: " + type);
            }
        }
        String result = plugin.world().add(entry, seconds, id, s.getName());
        // A result beginning with '!' reports a rejection, and the reason follows the mark.
        // Otherwise the result is the id shown to the sender.
        if (result.startsWith("!")) {
            s.sendRichMessage("<red>Не добавлено: " + result.substring(1));
            return;
        }
        s.sendRichMessage("<green>Мировой эффект <white>" + result + "</white> "
                + (seconds > 0 ? "на " + time(seconds) : "навсегда"));
        plugin.syncAdmins();
    }

    /** {@code yaw:pitch:color[:size]} через {@code ;} — точки дуги неба. */
    private static JsonArray points(String text) {
        JsonArray out = new JsonArray();
        for (String p : text.split(";")) {
            String[] parts = p.split(":");
            // A segment needs at least yaw and pitch, otherwise it is skipped entirely.
            if (parts.length < 2) continue;
            JsonObject o = new JsonObject();
            // Unparseable numbers fall back to yaw 0 and pitch -45. For example, "10:-20:white:3"
            // gives yaw 10, pitch -20, color "white" and size 3.
            o.addProperty("yaw", number(parts[0]) == null ? 0f : number(parts[0]));
            o.addProperty("pitch", number(parts[1]) == null ? -45f : number(parts[1]));
            if (parts.length >= 3) o.addProperty("color", parts[2]);
            // The size is added only when it parses as a number; the color is kept as a raw
            // string.
            if (parts.length >= 4 && number(parts[3]) != null) o.addProperty("size", number(parts[3]));
            out.add(o);
        }
        return out;
    }

    /**
     * Always returns three integers, with missing or unparseable parts set to 0 and decimals
     * floored. For example, "1.7,-0.5" gives [1,-1,0]. Commas separate the axes here, so a decimal
     * comma cannot be used.
     */
    private static JsonArray xyz(String text) {
        String[] parts = text.split(",");
        JsonArray coords = new JsonArray();
        for (int i = 0; i < 3; i++) {
            Float f = i < parts.length ? number(parts[i]) : null;
            coords.add(f == null ? 0 : (int) Math.floor(f));
        }
        return coords;
    }

    /** Числовое значение — числом; {@code color}/{@code block}/{@code texture} — строкой. */
    private static void put(JsonObject o, String key, String value) {
        Float n = number(value);
        // A value becomes a number unless it fails to parse or its key is in the string-only list.
        // Otherwise "true" or "false" in any case becomes a boolean and anything else stays a
        // string. For example, strength=0,5 gives 0.5, color=16 gives "16", and glow=TRUE gives
        // true.
        if (n == null || List.of("color", "block", "texture", "variant", "mode", "time").contains(key))
            if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
                o.addProperty(key, Boolean.parseBoolean(value));
            else o.addProperty(key, value);
        else o.addProperty(key, n);
    }

    private static Float number(String text) {
        try {
            // A decimal comma is accepted by turning it into a dot. A null input raises
            // NullPointerException, which is caught, so absent keys come back as null.
            return Float.parseFloat(text.replace(',', '.'));
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Coarse human-readable duration. 45 gives "45 с", 90 gives "1 мин" because seconds are
     * dropped, 7200 gives "2 ч", and 3725 gives "1 ч 2 мин".
     */
    static String time(long seconds) {
        if (seconds < 60) return seconds + " с";
        if (seconds < 3600) return (seconds / 60) + " мин";
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        return m == 0 ? h + " ч" : h + " ч " + m + " мин";
    }

    /* --------------------------------------------------------------- дополн. ----- */

    List<String> complete(String[] args) {
        // A fresh copy is returned, so the caller may modify the list without touching ACTIONS.
        if (args.length == 2) return new ArrayList<>(ACTIONS);
        String action = args[1].toLowerCase(Locale.ROOT);
        if (args.length == 3 && action.equals("remove")) {
            List<String> ids = new ArrayList<>();
            // Ids are read from the store at completion time, so suggestions follow the current
            // entries.
            plugin.world().all().forEach(e -> ids.add(WorldStore.str(e, "id")));
            return ids;
        }
        // The clear suggestions include target as a filter, passed to the store like the other
        // kinds.
        if (args.length == 3 && action.equals("clear")) return List.of("block", "sky", "effect", "target");
        if (args.length == 4 && action.equals("sky")) return SKY_TYPES;
        if (args.length == 4 && action.equals("block")) return BLOCK_TYPES;
        if (args.length == 4 && action.equals("target")) return TARGET_TYPES;
        // From the fifth argument on, target suggests key prefixes; the other actions get no key
        // suggestions.
        if (args.length >= 5 && action.equals("target"))
            return List.of("on=player", "on=mob", "on=block", "by=name", "by=type", "by=uuid",
                    "value=", "at=", "viewers=all", "viewers=only", "viewers=except", "viewers=self",
                    "players=", "aura=", "aura_post=", "aura_particles=", "color=", "strength=", "duration=");
        return List.of();
    }
}
