/*
 * Keeps, per player UUID, a record of every client-side effect sent to that player, plus one
 * server-wide rain mode, and sends protocol messages through the plugin. apply builds one "apply"
 * message, sends it to each target and stores the same Active record under the effect id. remove,
 * removeEverywhere and clear send removal messages and drop those records. resendTo replays a
 * player's unexpired records and the rain mode, so the records must match what clients were told.
 * longRunning reads the same records to list open-ended or long effects on online players.
 */
package norrevo.nmv;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/** Владеет состоянием эффектов на клиентах: что сейчас активно и какой режим дождя. */
final class EffectService {

    private final NmvPlugin plugin;

    /**
     * Holds what resendTo needs to rebuild the message. startedAt is wall-clock milliseconds.
     */
    private record Active(JsonArray effects, long startedAt, int fadeIn, int duration, int fadeOut, String label) {
        /** Сколько тиков ещё жить: -1 — бессрочно (длительность 0), 0 — уже истёк. */
        int remainingTicks() {
            if (duration <= 0) return -1;
            // At 50 ms per tick the result is fadeIn + duration minus elapsed ticks, with fadeOut
            // not counted. For example, fadeIn 20, duration 200 and 3 s elapsed give 220 - 60 =
            // 160.
            long passed = (System.currentTimeMillis() - startedAt) / 50;
            return (int) Math.max(0, fadeIn + duration - passed);
        }
    }

    /**
     * The inner maps keep effect ids in insertion order, so resends replay effects in the order
     * they were applied.
     */
    private final Map<UUID, Map<String, Active>> active = new ConcurrentHashMap<>();
    /**
     * Feeds automatic ids, starting at fx-1.
     */
    private int counter;
    /**
     * With "none", resendTo sends no rain message.
     */
    private String rainMode = "none";

    EffectService(NmvPlugin plugin) {
        this.plugin = plugin;
    }

    /** Применяет эффекты с автоматически выданным id. */
    String apply(Collection<Player> targets, JsonArray effects, int fadeIn, int duration, int fadeOut) {
        return apply(targets, effects, fadeIn, duration, fadeOut, null);
    }

    /** Применяет эффект. Явный customId позволяет позднее точечно его снять. */
    String apply(Collection<Player> targets, JsonArray effects, int fadeIn, int duration, int fadeOut, String customId) {
        return apply(targets, effects, fadeIn, duration, fadeOut, customId, null);
    }

    /** label — короткое название для списка долгих эффектов (иначе берётся из типов). */
    String apply(Collection<Player> targets, JsonArray effects, int fadeIn, int duration, int fadeOut,
                 String customId, String label) {
        // The "id:" and "fx-" prefixes keep custom and automatic ids apart. A blank customId
        // counts as absent.
        String id = (customId != null && !customId.isBlank()) ? "id:" + customId : "fx-" + (++counter);
        JsonObject msg = Protocol.message("apply");
        msg.addProperty("id", id);
        msg.add("effects", effects);
        msg.addProperty("fadeIn", fadeIn);
        msg.addProperty("duration", duration);
        msg.addProperty("fadeOut", fadeOut);
        // One record is shared by all targets. Re-applying an id replaces the player's earlier
        // record under that key.
        Active rec = new Active(effects, System.currentTimeMillis(), fadeIn, duration, fadeOut,
                label != null && !label.isBlank() ? label : labelOf(effects));
        for (Player player : targets) {
            plugin.send(player, msg);
            active.computeIfAbsent(player.getUniqueId(), k -> new LinkedHashMap<>()).put(id, rec);
        }
        return id;
    }

    /** Применяет пресет; durationOverride (если задан) заменяет длительность из пресета. */
    String applyPreset(Collection<Player> targets, JsonObject preset, Integer durationOverride) {
        // When neither the override nor the preset gives a duration, 0 means open-ended, and
        // remainingTicks then returns -1.
        int duration = durationOverride != null ? durationOverride : intOr(preset, "duration", 0);
        // The deep copy keeps the stored record from sharing the preset's effects array.
        return apply(targets, preset.getAsJsonArray("effects").deepCopy(),
                intOr(preset, "fadeIn", 20), duration, intOr(preset, "fadeOut", 20),
                null, preset.has("title") ? "Пресет: " + preset.get("title").getAsString() : null);
    }

    /** Удаляет ровно один эффект по id у указанных игроков. */
    void remove(Collection<Player> targets, String customId, int fadeOut) {
        // Only custom ids can be addressed here, because the prefix is added. Automatic fx- ids
        // need removeEverywhere with the full id.
        String id = "id:" + customId;
        JsonObject msg = Protocol.message("remove");
        msg.addProperty("id", id);
        msg.addProperty("fadeOut", fadeOut);
        for (Player player : targets) {
            plugin.send(player, msg);
            Map<String, Active> m = active.get(player.getUniqueId());
            if (m != null) m.remove(id);
        }
    }

    /** Долгие эффекты у онлайн-игроков: дубли id между игроками схлопнуты. */
    JsonArray longRunning() {
        Map<String, JsonObject> byId = new LinkedHashMap<>();
        for (var playerEntry : active.entrySet()) {
            // Offline players are skipped but their records are kept.
            if (plugin.getServer().getPlayer(playerEntry.getKey()) == null) continue;
            for (var e : playerEntry.getValue().entrySet()) {
                int rem = e.getValue().remainingTicks();
                // Lists open-ended effects (-1) and those with at least 800 ticks (40 s) left. For
                // example, 1200 ticks is reported as 60 seconds, while 600 ticks is omitted.
                if (rem != 0 && (rem <= 0 || rem >= 800)) {
                    // The label and remaining time come from the first player seen with that id.
                    // Each further player only raises the count.
                    JsonObject o = byId.computeIfAbsent(e.getKey(), k -> {
                        JsonObject jo = new JsonObject();
                        jo.addProperty("id", k);
                        jo.addProperty("label", e.getValue().label());
                        jo.addProperty("players", 0);
                        jo.addProperty("remaining", rem < 0 ? -1 : rem / 20);
                        return jo;
                    });
                    o.addProperty("players", o.get("players").getAsInt() + 1);
                }
            }
        }
        JsonArray arr = new JsonArray();
        byId.values().forEach(arr::add);
        return arr;
    }

    /** Снимает эффект с полным id у всех игроков, где он записан; онлайн-игрокам отправляет снятие. */
    int removeEverywhere(String id, int fadeOut) {
        JsonObject msg = Protocol.message("remove");
        msg.addProperty("id", id);
        msg.addProperty("fadeOut", fadeOut);
        int count = 0;
        for (var playerEntry : active.entrySet()) {
            // Offline players count too; only online players get the message.
            if (playerEntry.getValue().remove(id) != null) {
                Player player = plugin.getServer().getPlayer(playerEntry.getKey());
                if (player != null) plugin.send(player, msg);
                count++;
            }
        }
        return count;
    }

    /**
     * Joins the "type" fields in order, so [{"type":"a"},{"type":"b"}] gives "a, b". Entries
     * without a type are skipped.
     */
    private static String labelOf(JsonArray effects) {
        List<String> types = new ArrayList<>();
        effects.forEach(e -> {
            if (e.isJsonObject() && e.getAsJsonObject().has("type"))
                types.add(e.getAsJsonObject().get("type").getAsString());
        });
        return types.isEmpty() ? "эффекты" : String.join(", ", types);
    }

    /** Снимает все эффекты; fadeOut — общее время затухания. */
    void clear(Collection<Player> targets, int fadeOut) {
        JsonObject msg = Protocol.message("clear");
        msg.addProperty("fadeOut", fadeOut);
        for (Player player : targets) {
            plugin.send(player, msg);
            // All of the player's records are dropped, so nothing is replayed later.
            active.remove(player.getUniqueId());
        }
    }

    /** Повторно отправляет игроку его ещё не истёкшие эффекты и режим дождя. */
    void resendTo(Player player) {
        Map<String, Active> map = active.get(player.getUniqueId());
        if (map != null) {
            for (var it = map.entrySet().iterator(); it.hasNext(); ) {
                var entry = it.next();
                Active a = entry.getValue();
                int remaining = a.remainingTicks();
                // Expired records are pruned only here, when the player's effects are resent.
                if (remaining == 0) { it.remove(); continue; } // уже истёк
                JsonObject msg = Protocol.message("apply");
                msg.addProperty("id", entry.getKey());
                msg.add("effects", a.effects());
                // Resends always fade in over 20 ticks. Open-ended effects (-1) go out with
                // duration 0, matching the convention that 0 means no end.
                msg.addProperty("fadeIn", 20);
                msg.addProperty("duration", Math.max(remaining, 0));
                msg.addProperty("fadeOut", a.fadeOut());
                plugin.send(player, msg);
            }
        }
        // The rain mode is sent only when it is not "none".
        if (!"none".equals(rainMode)) plugin.send(player, rainMessage());
    }

    /**
     * The stored mode is broadcast to plugin.moddedPlayers() and replayed later by resendTo.
     */
    void setRain(String mode) {
        this.rainMode = mode;
        JsonObject msg = rainMessage();
        for (Player player : plugin.moddedPlayers()) plugin.send(player, msg);
    }

    String rainMode() {
        return rainMode;
    }

    private JsonObject rainMessage() {
        JsonObject msg = Protocol.message("rain");
        msg.addProperty("mode", rainMode);
        return msg;
    }

    /**
     * Falls back when the key is missing or the value cannot be read as an int, since getAsInt
     * throws in that case.
     */
    static int intOr(JsonObject obj, String key, int fallback) {
        try {
            return obj.has(key) ? obj.get(key).getAsInt() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
