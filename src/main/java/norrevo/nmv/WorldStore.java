/*
 * Keeps the server's world effects in an ordered id-to-JSON map, persists them to world.json and
 * sends each modded player a filtered copy after every change. Callers add, update, remove or
 * clear entries; each path that changes something saves the file and then broadcasts. A periodic
 * tick removes expired entries and sky objects whose life is over, saves and broadcasts, and only
 * then runs their end actions. Sky presets are a second map, saved as durations and replayed
 * through the same add path. Every entry is checked by validate before it is stored.
 */
package norrevo.nmv;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Хранилище мировых эффектов — те, что влияют на чужие экраны и могут иметь
 * срок. Записи лежат в world.json, пресеты неба — в skypresets.json.
 */
final class WorldStore {
    /**
     * Upper limits that validate enforces: block positions per entry, the block count of a zone,
     * and dots in one sky entry.
     */
    static final int MAX_POSITIONS = 2048;
    static final int MAX_ZONE = 262144;
    static final int MAX_POINTS = 256;
    /** Предел числа записей в хранилище. */
    static final int MAX_ENTRIES = 200;

    /**
     * Pretty-printed output for both files, with HTML escaping off so characters like < and > stay
     * as written.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final NmvPlugin plugin;
    private final Path file;
    /**
     * Insertion order is kept, so the file and every client list follow the order entries were
     * first added; putting an existing id again keeps its place.
     */
    private final Map<String, JsonObject> entries = new LinkedHashMap<>();
    /** Сохранённые пресеты неба: имя — список записей неба. */
    private final Map<String, JsonArray> skyPresets = new LinkedHashMap<>();
    private final Path skyFile;
    /**
     * Numbers generated ids "w1", "w2" and so on; it is saved with the entries so numbering
     * continues after a restart.
     */
    private int counter;

    WorldStore(NmvPlugin plugin) {
        this.plugin = plugin;
        this.file = plugin.getDataFolder().toPath().resolve("world.json");
        this.skyFile = plugin.getDataFolder().toPath().resolve("skypresets.json");
    }

    /**
     * Sky presets are loaded first, and the entry map is emptied even when world.json is absent.
     */
    void load() {
        loadSkyPresets();
        entries.clear();
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : root.getAsJsonArray("entries")) {
                JsonObject o = e.getAsJsonObject();
                entries.put(o.get("id").getAsString(), o);
            }
            // Older files without a counter fall back to the entry count, for example 5 entries
            // gives 5, so the next generated id is "w6".
            counter = root.has("counter") ? root.get("counter").getAsInt() : entries.size();
        } catch (Exception e) {
            plugin.getLogger().warning("world.json не прочитан: " + e);
        }
        dropExpired(); // просроченное, пока сервер спал, сюда уже не вернётся
    }

    private void save() {
        JsonObject root = new JsonObject();
        root.addProperty("counter", counter);
        JsonArray arr = new JsonArray();
        entries.values().forEach(arr::add);
        root.add("entries", arr);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("world.json не записан: " + e);
        }
    }

    /**
     * Кладёт готовую запись. Возвращает id при успехе или "!причина" при неудаче.
     */
    String add(JsonObject entry, long ttlSeconds, String idOverride, String author) {
        // Returns the rejection as "!reason" so the caller can tell it apart from an id; update
        // returns its reasons without the prefix.
        String problem = validate(entry);
        if (problem != null) return "!" + problem;
        // A blank or null override falls back to a generated id; a given id that already exists
        // replaces that entry.
        String id = idOverride != null && !idOverride.isBlank() ? idOverride.trim() : "w" + (++counter);
        // Replacing an existing id is allowed even at the limit, because it does not raise the
        // count.
        if (!entries.containsKey(id) && entries.size() >= MAX_ENTRIES)
            return "!слишком много мировых эффектов (" + MAX_ENTRIES + "), снимите лишние";
        // The stored object is a copy, so later changes by the caller do not reach the store.
        JsonObject e = entry.deepCopy();
        e.addProperty("id", id);
        e.addProperty("created", System.currentTimeMillis());
        // A TTL of zero or less is stored as 0, meaning the entry never expires; for example, 30
        // seconds gives now plus 30000 ms.
        e.addProperty("expires", ttlSeconds > 0 ? System.currentTimeMillis() + ttlSeconds * 1000L : 0L);
        if (author != null) e.addProperty("author", author);
        // remaining and age exist only in copies sent to clients, so an entry echoed back by a
        // client is cleaned before it is stored.
        e.remove("remaining");
        e.remove("age");
        entries.put(id, e);
        save();
        broadcast();
        return id;
    }

    /** Правка записи — даты создания и окончания и автор остаются прежними. */
    String update(String id, JsonObject entry) {
        // Returns null on success or a reason without the "!" prefix; the entry keeps its place in
        // the map because the same key is put again.
        JsonObject old = entries.get(id);
        if (old == null) return "записи уже нет";
        String problem = validate(entry);
        if (problem != null) return problem;
        JsonObject e = entry.deepCopy();
        e.addProperty("id", id);
        e.add("created", old.get("created"));
        e.add("expires", old.get("expires"));
        if (old.has("author")) e.add("author", old.get("author"));
        e.remove("remaining");
        e.remove("age"); // возраст считается заново при отправке
        entries.put(id, e);
        save();
        broadcast();
        return null;
    }

    boolean remove(String id) {
        boolean was = entries.remove(id) != null;
        if (was) {
            save();
            broadcast();
        }
        return was;
    }

    int clear(String kind) {
        int before = entries.size();
        // A null kind removes every entry; otherwise only entries whose kind equals it. Nothing is
        // saved or sent when nothing was removed.
        entries.values().removeIf(e -> kind == null || kind.equals(str(e, "kind")));
        int removed = before - entries.size();
        if (removed > 0) {
            save();
            broadcast();
        }
        return removed;
    }

    /** Сохраняет и рассылает записи после их правки снаружи. */
    void changed() {
        save();
        broadcast();
    }

    List<JsonObject> all() {
        // A snapshot list, so callers can iterate while the map changes; the JSON objects inside
        // are the live ones, and changed() exists to save them after outside edits.
        return new ArrayList<>(entries.values());
    }

    /** Снимает отжившее и истёкшее, затем исполняет их действия конца. */
    void tick() {
        // Lived sky objects are dropped before expired entries, so an entry that hits both limits
        // in one tick is removed once.
        List<String> onEnd = new ArrayList<>();
        boolean changed = dropLived(onEnd);
        changed |= dropExpired(onEnd);
        if (changed) {
            save();
            broadcast();
        }
        // End actions run only after iteration, saving and broadcasting, because applying a sky
        // preset calls add, which changes the entry map and would break the iterators above.
        for (String spec : onEnd) fireOnEnd(spec);
    }

    /**
     * Used at load: entries that expired while the server was down are removed without running
     * their end actions.
     */
    private boolean dropExpired() {
        return dropExpired(null);
    }

    /** Снимает истёкшие записи; их действия конца складывает в onEnds, если он задан. */
    private boolean dropExpired(List<String> onEnds) {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (Iterator<JsonObject> it = entries.values().iterator(); it.hasNext(); ) {
            JsonObject e = it.next();
            long exp = e.get("expires").getAsLong();
            // An expires of 0 marks an endless entry and is skipped.
            if (exp > 0 && exp <= now) {
                if (onEnds != null) {
                    // вместе с записью исчезают и все её объекты неба
                    addOnEnd(onEnds, e);
                    for (JsonObject object : objects(e)) addOnEnd(onEnds, object);
                }
                it.remove();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Снимает объекты неба, чья жизнь (life, в секундах от создания записи)
     * вышла. У записи с точками снимаются отдельные точки, а запись — когда
     * точек не осталось.
     */
    private boolean dropLived(List<String> onEnds) {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (Iterator<JsonObject> it = entries.values().iterator(); it.hasNext(); ) {
            JsonObject e = it.next();
            if (!"sky".equals(str(e, "kind")) || !e.has("sky")) continue;
            // Age is in seconds since the entry was created, so for a point with life 8 whose
            // entry was created 10 s ago, 10 >= 8 and the point is removed.
            float age = (now - e.get("created").getAsLong()) / 1000f;
            JsonObject sky = e.getAsJsonObject("sky");

            // точки живут каждая своё; кончились все — снимается и запись
            if (sky.has("points") && sky.get("points").isJsonArray()) {
                JsonArray pts = sky.getAsJsonArray("points");
                boolean removed = false;
                // Walking backwards keeps the indices of points not yet checked valid after
                // remove(i).
                for (int i = pts.size() - 1; i >= 0; i--) {
                    JsonObject pt = pts.get(i).getAsJsonObject();
                    // A missing or zero life means the point lasts until the whole entry expires.
                    float life = pt.has("life") ? pt.get("life").getAsFloat() : 0f;
                    if (life > 0f && age >= life) {
                        addOnEnd(onEnds, pt);
                        pts.remove(i);
                        removed = true;
                    }
                }
                if (removed) {
                    changed = true;
                    // Only the entry's own end action is added here; each removed point already
                    // added its own in the loop.
                    if (pts.isEmpty()) {
                        addOnEnd(onEnds, e);
                        it.remove();
                    }
                }
                continue;
            }

            // одиночный объект: жизнь стоит на самом объекте
            float life = sky.has("life") ? sky.get("life").getAsFloat() : 0f;
            // Non-dot sky entries carry a single life on the sky object; reaching it removes the
            // whole entry, with the object's end action queued before the entry's.
            if (life <= 0f || age < life) continue;
            addOnEnd(onEnds, sky);
            addOnEnd(onEnds, e);
            it.remove();
            changed = true;
        }
        return changed;
    }

    /** Кладёт действие конца объекта в список, если оно задано. */
    private static void addOnEnd(List<String> onEnds, JsonObject o) {
        String spec = str(o, "onEnd");
        // Entries or objects without onEnd give an empty string and add nothing.
        if (!spec.isBlank()) onEnds.add(spec);
    }

    /**
     * Объекты неба записи: точки по отдельности, либо сам объект, если это
     * комета или картинка.
     */
    static List<JsonObject> objects(JsonObject entry) {
        List<JsonObject> out = new ArrayList<>();
        // Non-sky entries and entries without a sky object give an empty list.
        if (!entry.has("sky") || !entry.get("sky").isJsonObject()) return out;
        JsonObject sky = entry.getAsJsonObject("sky");
        if (sky.has("points") && sky.get("points").isJsonArray()) {
            for (JsonElement el : sky.getAsJsonArray("points"))
                if (el.isJsonObject()) out.add(el.getAsJsonObject());
        } else if (List.of("comet", "image").contains(str(sky, "type"))) {
            out.add(sky);
        }
        return out;
    }

    /** Исполняет действие конца: "sky:имя" — пресет неба, "fx:имя" — пресет эффектов. */
    void fireOnEnd(String spec) {
        // Any other prefix does nothing, and a failed sky preset is only logged.
        if (spec.startsWith("sky:")) {
            String err = applySkyPreset(spec.substring(4));
            if (err != null) plugin.getLogger().warning("При исчезновении звезды: " + err);
        } else if (spec.startsWith("fx:")) {
            JsonObject preset = plugin.presets().get(spec.substring(3));
            if (preset == null) {
                plugin.getLogger().warning("При исчезновении звезды: нет пресета " + spec.substring(3));
                return;
            }
            // The named effect preset goes to every player who has the mod.
            plugin.effects().applyPreset(plugin.moddedPlayers(), preset, null);
        }
    }

    /** Читает пресеты неба с диска. */
    private void loadSkyPresets() {
        skyPresets.clear();
        if (!Files.isRegularFile(skyFile)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(skyFile, StandardCharsets.UTF_8)).getAsJsonObject();
            // Only array values are kept; any other top-level value in the file is skipped.
            for (Map.Entry<String, JsonElement> e : root.entrySet())
                if (e.getValue().isJsonArray()) skyPresets.put(e.getKey(), e.getValue().getAsJsonArray());
        } catch (Exception e) {
            plugin.getLogger().warning("skypresets.json не прочитан: " + e);
        }
    }

    private void saveSkyPresets() {
        JsonObject root = new JsonObject();
        skyPresets.forEach(root::add);
        try {
            Files.createDirectories(skyFile.getParent());
            Files.writeString(skyFile, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("skypresets.json не записан: " + e);
        }
    }

    /** Берёт текущие объекты неба, сбрасывает даты — остаётся только длительность. */
    String saveSkyPreset(String name) {
        name = name == null ? "" : name.trim();
        // Names are trimmed first, so "  a  " is stored as "a"; 1 to 40 characters are allowed.
        if (name.isEmpty() || name.length() > 40) return "имя пресета: от 1 до 40 знаков";
        JsonArray arr = new JsonArray();
        for (JsonObject e : entries.values()) {
            if (!"sky".equals(str(e, "kind"))) continue;
            JsonObject o = e.deepCopy();
            // храним длину жизни в секундах, а не даты
            long exp = o.get("expires").getAsLong();
            long cr = o.get("created").getAsLong();
            // Only the full duration is kept, not the time left; a positive span under one second
            // is rounded up to 1, because 0 would mean endless when applied. For example, expires
            // - created = 500 ms gives 0, and max makes it 1.
            o.addProperty("seconds", exp > 0 ? Math.max(1, (exp - cr) / 1000) : 0L);
            o.remove("id");
            o.remove("expires");
            o.remove("created");
            o.remove("author");
            arr.add(o);
        }
        if (arr.isEmpty()) return "в небе сейчас ничего нет";
        // A preset with an existing name is overwritten.
        skyPresets.put(name, arr);
        saveSkyPresets();
        return null;
    }

    /**
     * Выпускает пресет неба как свежие записи — со своими датами и сроками.
     * Возвращает причину неудачи или null.
     */
    String applySkyPreset(String name) {
        JsonArray objs = skyPresets.get(name);
        if (objs == null) return "нет пресета неба «" + name + "»";
        for (JsonElement el : objs) {
            JsonObject o = el.getAsJsonObject().deepCopy();
            long seconds = o.has("seconds") ? o.get("seconds").getAsLong() : 0L;
            o.remove("seconds");
            // Each object gets a new generated id, fresh created and expires times, and a "пресет
            // <name>" author; validation happens again in add.
            String res = add(o, seconds, null, "пресет " + name);
            // Stops at the first rejected object; objects added before it stay in the store.
            if (res.startsWith("!")) return res.substring(1);
        }
        return null;
    }

    boolean deleteSkyPreset(String name) {
        boolean was = skyPresets.remove(name) != null;
        if (was) saveSkyPresets();
        return was;
    }

    /** Имена пресетов неба. */
    JsonArray skyPresetNames() {
        JsonArray arr = new JsonArray();
        skyPresets.keySet().forEach(arr::add);
        return arr;
    }

    /** Полный список без учёта прав. */
    JsonObject message() {
        return message(null);
    }

    /**
     * Список с учётом прав: админу — всё; остальным не попадают записи,
     * которые им не видны. Вместо дат — оставшийся срок и возраст.
     */
    JsonObject message(Player viewer) {
        JsonObject msg = Protocol.message("world");
        JsonArray arr = new JsonArray();
        long now = System.currentTimeMillis();
        // A null viewer and admins both get every entry.
        boolean admin = viewer == null || NmvPlugin.isAdmin(viewer);
        for (JsonObject e : entries.values()) {
            if (!admin && !visibleTo(e, viewer.getName())) continue;
            JsonObject copy = e.deepCopy();
            long exp = copy.get("expires").getAsLong();
            // -1 marks an endless entry; otherwise at least 1 is sent, so an entry past its time
            // but not yet removed by tick still shows as active.
            copy.addProperty("remaining", exp <= 0 ? -1 : Math.max(1, (exp - now) / 1000));
            // возраст — сколько секунд объект уже прожил
            copy.addProperty("age", Math.max(0, now - copy.get("created").getAsLong()) / 1000.0);
            // Absolute times and the author stay on the server; clients see only relative values.
            copy.remove("expires");
            copy.remove("created");
            copy.remove("author");
            arr.add(copy);
        }
        msg.add("entries", arr);
        return msg;
    }

    /** Шлёт игроку его список записей. */
    void sendTo(Player player) {
        plugin.send(player, message(player));
    }

    /** Всем игрокам с модом — у каждого свой список. */
    void broadcast() {
        // A message is built for each player, since visibility depends on who receives it.
        for (Player p : plugin.moddedPlayers()) plugin.send(p, message(p));
    }

    /** Видит ли игрок запись с учётом режима only/except у целей. */
    static boolean visibleTo(JsonObject entry, String player) {
        // Only target entries are filtered; every other kind is visible to all.
        if (!"target".equals(str(entry, "kind"))) return true;
        JsonObject vi = obj(entry, "viewers");
        String mode = str(vi, "mode");
        // Modes all, self, blank or unknown do not hide the entry here.
        if (!mode.equals("only") && !mode.equals("except")) return true;
        boolean listed = false;
        if (vi.has("players") && vi.get("players").isJsonArray())
            for (JsonElement n : vi.getAsJsonArray("players"))
                if (n.isJsonPrimitive() && n.getAsString().equalsIgnoreCase(player)) { listed = true; break; }
        // In only mode the player must be listed; in except mode, must not be. Names match without
        // regard to case.
        return mode.equals("only") == listed;
    }

    static long remaining(JsonObject entry) {
        long exp = entry.get("expires").getAsLong();
        // Unlike message(), this clamps to 0, so an expired entry still in the map gives 0 rather
        // than 1.
        return exp <= 0 ? -1 : Math.max(0, (exp - System.currentTimeMillis()) / 1000);
    }

    // --- проверка --------------------------------------------------------------

    private static String validate(JsonObject e) {
        String kind = str(e, "kind");
        switch (kind) {
            // The arrow switch has no fall-through: each case checks only its own fields and then
            // reaches the shared effect-type check at the end of the block case.
            case "block" -> {
                JsonObject sel = obj(e, "select");
                switch (str(sel, "mode")) {
                    case "blocks" -> {
                        JsonArray pos = sel.has("positions") && sel.get("positions").isJsonArray()
                                ? sel.getAsJsonArray("positions") : new JsonArray();
                        if (pos.isEmpty()) return "не выбрано ни одного блока";
                        if (pos.size() > MAX_POSITIONS) return "блоков больше " + MAX_POSITIONS;
                    }
                    case "zone" -> {
                        int[] a = pos(sel.get("from")), b = pos(sel.get("to"));
                        if (a == null || b == null) return "у зоны нет двух углов";
                        // Each axis counts both corners, so from [0,0,0] to [63,63,63] gives
                        // 64*64*64 = 262144, exactly MAX_ZONE, and one more block on any axis is
                        // rejected. The product is taken in long.
                        long vol = (long) (Math.abs(a[0] - b[0]) + 1) * (Math.abs(a[1] - b[1]) + 1)
                                * (Math.abs(a[2] - b[2]) + 1);
                        if (vol > MAX_ZONE) return "зона больше 64×64×64";
                    }
                    case "type" -> {
                        if (str(sel, "block").isBlank()) return "не указан тип блока";
                    }
                    default -> {
                        return "непонятно, какие блоки";
                    }
                }
                if (str(obj(e, "effect"), "type").isBlank()) return "не выбран эффект";
            }
            case "sky" -> {
                JsonObject sky = obj(e, "sky");
                String t = str(sky, "type");
                // Only dots need points and only texture and image need a texture; noise and comet
                // pass with just their type.
                if (!List.of("noise", "texture", "dots", "image", "comet").contains(t)) return "непонятный эффект неба";
                if (t.equals("dots")) {
                    int n = sky.has("points") && sky.get("points").isJsonArray() ? sky.getAsJsonArray("points").size() : 0;
                    if (n == 0) return "нет ни одной точки";
                    if (n > MAX_POINTS) return "точек больше " + MAX_POINTS;
                }
                if ((t.equals("texture") || t.equals("image")) && str(sky, "texture").isBlank()) return "не выбрана картинка";
            }
            case "effect" -> {
                if (!e.has("effects") || !e.get("effects").isJsonArray() || e.getAsJsonArray("effects").isEmpty())
                    return "нет эффектов";
            }
            case "target" -> {
                JsonObject t = obj(e, "target");
                String on = str(t, "on"), by = str(t, "by");
                if (!List.of("player", "mob", "block").contains(on)) return "цель — player, mob или block";
                // For blocks, "type" needs a block name; any other selector needs either a
                // positions array or a single pos of three numbers.
                if (on.equals("block")) {
                    if (by.equals("type")) {
                        if (str(t, "value").isBlank()) return "не указан тип блока";
                    } else {
                        int n = t.has("positions") && t.get("positions").isJsonArray()
                                ? t.getAsJsonArray("positions").size() : 0;
                        if (n == 0 && pos(t.get("pos")) == null) return "не указаны координаты блока";
                        if (n > MAX_POSITIONS) return "блоков больше " + MAX_POSITIONS;
                    }
                } else if (!by.equals("all") && !by.isBlank() && str(t, "value").isBlank()) {
                    return "не указано, кого именно";
                }
                String mode = str(obj(e, "viewers"), "mode");
                if (!mode.isBlank() && !List.of("all", "only", "except", "self").contains(mode))
                    return "кто видит — all, only, except или self";
                String fx = str(obj(e, "effect"), "type");
                // These post-effect names are allowed both as the target effect and as the aura
                // background.
                List<String> posts = List.of("grayscale", "sepia", "invert", "pale", "dark", "bright", "heat");
                if (!List.of("glow", "static", "end", "tint", "shake", "none").contains(fx)
                        && !posts.contains(fx))
                    return "эффект цели — glow, static, end, tint, shake, none или пост-эффект (grayscale, sepia, invert…)";
                JsonObject aura = obj(e, "aura");
                if (aura.has("radius")) {
                    double r = aura.get("radius").getAsDouble();
                    // The radius must be within 0 to 50 inclusive when present.
                    if (r < 0 || r > 50) return "радиус ауры — от 0 до 50";
                }
                String post = str(aura, "post");
                if (!post.isBlank() && !posts.contains(post))
                    return "фон ауры — grayscale, sepia, invert, pale, dark, bright или heat";
                // «только аура» без положительного радиуса ничего не показывает
                if (fx.equals("none") && (!aura.has("radius") || aura.get("radius").getAsDouble() <= 0))
                    return "у «только ауры» нет ауры";
            }
            default -> {
                return "неизвестный вид: " + kind;
            }
        }
        return null;
    }

    private static int[] pos(JsonElement e) {
        // Fewer than three elements or a non-array gives null; only the first three are read, as
        // integers.
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() < 3) return null;
        JsonArray a = e.getAsJsonArray();
        return new int[] {a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt()};
    }

    private static JsonObject obj(JsonObject e, String name) {
        // A missing or non-object field gives an empty object, so checks can chain without null
        // tests.
        return e.has(name) && e.get(name).isJsonObject() ? e.getAsJsonObject(name) : new JsonObject();
    }

    static String str(JsonObject o, String name) {
        // A missing field, JSON null, an array or an object gives an empty string; numbers and
        // booleans come back as their text.
        return o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : "";
    }

    // --- мир ------------------------------------------------------------------

    /** Ключ мира, в котором находится игрок. */
    static String world(Player player) {
        // The namespaced key of the world, in the form namespace:name.
        return player.getWorld().getKey().toString();
    }

    /** Ключ первого мира сервера или minecraft:overworld, если миров нет. */
    static String defaultWorld() {
        // Falls back to the overworld key only when the server reports no worlds.
        return Bukkit.getWorlds().isEmpty() ? "minecraft:overworld"
                : Bukkit.getWorlds().get(0).getKey().toString();
    }
}
