/*
 * Keeps presets as Gson JSON objects in two insertion-ordered maps: read-only built-ins, assembled
 * in code at construction, and user presets loaded from and written back to presets.json in the
 * plugin data folder. Built-in names always win. Load skips file entries with those names, save
 * and delete refuse them, and get looks in the built-ins first. Each save or delete rewrites the
 * whole file from the custom map alone, so load must run before the first save, or entries in the
 * file not yet loaded are overwritten.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Хранилище пресетов: встроенные (только чтение) + пользовательские (presets.json).
 */
final class PresetStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final NmvPlugin plugin;
    private final Path file;
    /** Встроенные пресеты — нельзя ни править, ни удалить. */
    private final Map<String, JsonObject> builtin = new LinkedHashMap<>();
    /** Пользовательские — те, что сохранённые в {@code presets.json}. */
    private final Map<String, JsonObject> custom = new LinkedHashMap<>();

    PresetStore(NmvPlugin plugin) {
        this.plugin = plugin;
        // The file need not exist yet: load treats a missing file as no custom presets, and
        // saveFile creates the folder.
        this.file = plugin.getDataFolder().toPath().resolve("presets.json");
        registerBuiltins();
    }

    private void registerBuiltins() {
        // The numbers after the title fill fadeIn, duration and fadeOut, here 6, 30 and 70; each
        // add call then appends one effect object to the preset's effects array.
        JsonObject flash = preset("sky_flash", "Вспышка в небе", 6, 30, 70);
        add(flash, fx("sky_color").color("#FFFFFF").strength(1f));
        add(flash, fx("cloud_color").color("#FFFFFF").strength(1f));
        add(flash, fx("fog_color").color("#FFFFFF").strength(0.9f));
        add(flash, fx("flash").color("#FFFFFF").strength(0.55f));
        add(flash, fx("bright").strength(0.5f));
        builtin.put("sky_flash", flash);

        JsonObject planks = preset("planks", "Мир из досок", 0, 600, 0);
        add(planks, fx("block_replace").set("block", "minecraft:oak_planks"));
        builtin.put("planks", planks);

        // Комбо: моргание + тёмная виньетка + схлопнувшийся туман + мутный цвет тумана.
        JsonObject confusion = preset("confusion", "Запутанность", 30, 300, 60);
        add(confusion, fx("blink").set("speed", 50));
        add(confusion, fx("vignette").color("#000000").strength(0.9f));
        add(confusion, fx("fog_distance").set("near", 0).set("far", 10));
        add(confusion, fx("fog_color").color("#26262E").strength(0.8f));
        builtin.put("confusion", confusion);

        // The flag is set once all built-ins are registered, so every one carries builtin=true;
        // load and save strip this key from user presets so a custom one never carries it.
        for (JsonObject p : builtin.values()) {
            p.addProperty("builtin", true);
        }
    }

    void load() {
        // Clearing first makes load a full reload rather than a merge.
        custom.clear();
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            // The file must hold a top-level JSON array of objects; a parse error or a non-object
            // element ends the loop, and entries already put stay loaded.
            JsonArray array = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray();
            for (JsonElement e : array) {
                JsonObject p = e.getAsJsonObject();
                // Entries with no name or an empty one are dropped silently.
                String name = p.has("name") ? p.get("name").getAsString() : "";
                if (name.isEmpty() || builtin.containsKey(name)) {
                    continue; // встроенные всё равно важнее
                }
                p.remove("builtin");
                custom.put(name, p);
            }
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().warning("presets.json не прочитан: " + e.getMessage());
        }
    }

    private void saveFile() {
        try {
            Files.createDirectories(file.getParent());
            JsonArray array = new JsonArray();
            // Only custom presets are written, since built-ins are rebuilt in code on every start.
            // On an IO error the in-memory map keeps the change and only a warning is logged.
            custom.values().forEach(array::add);
            Files.writeString(file, GSON.toJson(array), StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("presets.json не записан: " + e.getMessage());
        }
    }

    JsonObject get(String name) {
        // A name present in both maps returns the built-in; an unknown name returns null.
        JsonObject p = builtin.get(name);
        return p != null ? p : custom.get(name);
    }

    List<JsonObject> all() {
        // Built-ins come first, then custom presets in insertion order; the list is new but holds
        // the stored objects themselves, so changing one changes the store.
        List<JsonObject> list = new ArrayList<>(builtin.values());
        list.addAll(custom.values());
        return list;
    }

    /** Все пресеты одним массивом. */
    JsonArray toJson() {
        JsonArray array = new JsonArray();
        all().forEach(array::add);
        return array;
    }

    /**
     * Сохраняет пользовательский пресет. Возвращает null при успехе или текст ошибки.
     */
    String save(JsonObject preset) {
        String name = preset.has("name") ? preset.get("name").getAsString() : "";
        // Example: "night_fog" passes, while "Night-Fog" or a 41-character id fails.
        if (!name.matches("[a-z0-9_]{1,40}")) {
            return "id пресета: латиница, цифры и _";
        }
        if (builtin.containsKey(name)) {
            return "имя занято встроенным пресетом";
        }
        // Пресет без эффектов не сохраняется.
        if (!preset.has("effects") || !preset.get("effects").isJsonArray()
                || preset.getAsJsonArray("effects").isEmpty()) {
            return "в пресете нет эффектов";
        }
        preset.remove("builtin");
        // The caller's object is stored as-is; an existing custom preset with the same name is
        // replaced and keeps its old place in the order.
        custom.put(name, preset);
        saveFile();
        return null;
    }

    String delete(String name) {
        if (builtin.containsKey(name)) {
            return "встроенный пресет не удаляется";
        }
        // remove returns null for an unknown name, so this single call both checks and deletes;
        // the file is rewritten only after an actual removal.
        if (custom.remove(name) == null) {
            return "нет такого пресета";
        }
        saveFile();
        return null;
    }

    private static JsonObject preset(String name, String title, int fadeIn, int duration, int fadeOut) {
        JsonObject p = new JsonObject();
        p.addProperty("name", name);
        p.addProperty("title", title);
        p.addProperty("fadeIn", fadeIn);
        p.addProperty("duration", duration);
        p.addProperty("fadeOut", fadeOut);
        p.add("effects", new JsonArray());
        return p;
    }

    /**
     * Expects the effects array that preset() created; the Fx's JSON object is added by reference.
     */
    private static void add(JsonObject preset, Fx effect) {
        preset.getAsJsonArray("effects").add(effect.json);
    }

    /** Мини-конструктор эффекта: один вызов — одна строка в пресете. */
    private static Fx fx(String type) {
        return new Fx(type);
    }

    /**
     * Fluent builder: each setter writes one property into json and returns the same Fx so calls
     * chain, and a repeated key overwrites the earlier value.
     */
    private static final class Fx {
        final JsonObject json = new JsonObject();

        Fx(String type) {
            json.addProperty("type", type);
        }

        Fx color(String hex) {
            json.addProperty("color", hex);
            return this;
        }

        Fx strength(float value) {
            json.addProperty("strength", value);
            return this;
        }

        Fx set(String key, Number value) {
            json.addProperty(key, value);
            return this;
        }

        Fx set(String key, String value) {
            json.addProperty(key, value);
            return this;
        }
    }
}
