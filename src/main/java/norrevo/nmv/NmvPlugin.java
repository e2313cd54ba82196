/*
 * Runs the server side of a Bukkit plugin that talks JSON to a client mod over one plugin-message
 * channel, and wires the plugin's other services and commands together on enable. A client must
 * send "hello" first; that stores its mod version in the modded map, and from then on `send`
 * delivers to it. Every later message is routed by its "t" field. Client-level types are handled
 * without an access check. All other types require admin rights, and most of them end with
 * `syncAdmins` so every admin's panel gets the new preset, effect and world state. A two-second
 * timer re-checks admin rights and pushes changes to the client.
 */
package norrevo.nmv;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * No More Visuals — сервер: приём сообщений от мода и общий каркас плагина.
 */
public final class NmvPlugin extends JavaPlugin implements Listener, PluginMessageListener {

    static final String ADMIN_PERMISSION = "nmv.admin";

    /**
     * Maps each player who sent "hello" to the mod version it reported. A player being present
     * here is what makes `isModded` true and lets `send` reach them. Cleared on quit.
     */
    private final Map<UUID, String> modded = new ConcurrentHashMap<>();
    /**
     * Last admin flag sent to each modded client. `onHello` seeds it and `checkAdmins` compares
     * against it, so a message goes out only when the flag flips.
     */
    private final Map<UUID, Boolean> knownAdmin = new ConcurrentHashMap<>();

    private PresetStore presets;
    private EffectService effects;
    private WorldStore world;
    private Possession possession;
    private OsBridge os;
    private ObserveService observe;
    private VoiceSound voiceSound;
    private EventItems eventItems;
    /**
     * Static so the static `isAdmin` can read it. It stays null until `onEnable` assigns it, and
     * while null `isAdmin` falls back to operator status.
     */
    private static AccessList access;

    @Override
    public void onEnable() {
        // The access list is created and loaded before anything else that might ask `isAdmin`.
        access = new AccessList(getDataFolder());
        access.load();
        presets = new PresetStore(this);
        presets.load();
        effects = new EffectService(this);
        world = new WorldStore(this);
        world.load();
        // The outgoing channel must be registered before `sendPluginMessage` in `send` can use it.
        // The incoming registration routes that channel's packets to `onPluginMessageReceived`.
        getServer().getMessenger().registerOutgoingPluginChannel(this, Protocol.CHANNEL);
        getServer().getMessenger().registerIncomingPluginChannel(this, Protocol.CHANNEL, this);
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(new CharacteristicTable(this), this);
        getServer().getPluginManager().registerEvents(new BlockEffectBreaks(this), this);
        getServer().getPluginManager().registerEvents(new CustomMining(this), this);
        observe = new ObserveService(this);
        observe.enable();
        eventItems = new EventItems(this);
        eventItems.enable();
        getServer().getPluginManager().registerEvents(eventItems, this);
        getServer().getPluginManager().registerEvents(new DeathEffects(this), this);
        getServer().getPluginManager().registerEvents(new Achievements(this), this);
        Jester jester = new Jester(this, eventItems);
        getServer().getPluginManager().registerEvents(jester, this);
        // Each command name is paired with an object that serves as both its executor and its tab
        // completer, so both casts rely on the value implementing both interfaces. `getCommand`
        // returns null for a command not declared in the plugin descriptor, and such a command is
        // skipped.
        for (Map.Entry<String, Object> h : Map.<String, Object>of("nmrgive", eventItems, "jester", jester)
                .entrySet()) {
            PluginCommand cmd = getCommand(h.getKey());
            if (cmd != null) {
                cmd.setExecutor((CommandExecutor) h.getValue());
                cmd.setTabCompleter((TabCompleter) h.getValue());
            }
        }
        voiceSound = new VoiceSound(this);
        voiceSound.enable();
        PluginCommand sound = getCommand("nmvsound");
        if (sound != null) sound.setExecutor(voiceSound);
        os = new OsBridge(this);
        PluginCommand nmvos = getCommand("nmvos");
        if (nmvos != null) nmvos.setExecutor(os);

        // Одержимость: /possess и /unpossess
        possession = new Possession(this);
        getServer().getPluginManager().registerEvents(possession, this);
        for (String c : List.of("possess", "unpossess")) {
            PluginCommand pc = getCommand(c);
            if (pc != null) pc.setExecutor(possession);
        }

        // Уровень доступа игроков может меняться прямо на сервере (op, плагин прав).
        // Периодически сверяем и сообщаем мод лишь когда что-то переключилось.
        Bukkit.getScheduler().runTaskTimer(this, this::checkAdmins, 40L, 40L);
        // Мировые эффекты тикают раз в секунду.
        Bukkit.getScheduler().runTaskTimer(this, world::tick, 20L, 20L);

        // Registered last, after the services it may call through the accessors below are already
        // in place.
        VisualsCommand command = new VisualsCommand(this);
        PluginCommand visuals = getCommand("visuals");
        if (visuals != null) {
            visuals.setExecutor(command);
            visuals.setTabCompleter(command);
        }
    }

    @Override
    public void onDisable() {
        // The null checks cover a shutdown after `onEnable` stopped before these fields were
        // assigned.
        if (possession != null) possession.stopAll();
        if (voiceSound != null) voiceSound.disable();
        if (eventItems != null) eventItems.disable();
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
    }

    // ---------- доступ для других классов ----------

    PresetStore presets() { return presets; }

    EffectService effects() { return effects; }

    WorldStore world() { return world; }

    boolean isModded(Player player) { return modded.containsKey(player.getUniqueId()); }

    /**
     * Returns null for a player who never sent "hello".
     */
    String modVersion(Player player) { return modded.get(player.getUniqueId()); }

    /**
     * Builds a fresh list from the online players on every call, keeping only those registered in
     * the modded map.
     */
    List<Player> moddedPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (isModded(player)) {
                out.add(player);
            }
        }
        return out;
    }

    static boolean isAdmin(Player player) {
        // Пока список доступа не создан — только операторы.
        return access == null ? player.isOp() : access.allowed(player);
    }

    /**
     * Depends only on operator status, not on the access list that `isAdmin` consults.
     */
    static boolean isOwner(Player player) {
        return player.isOp();
    }

    static AccessList access() {
        return access;
    }

    // ---------- связь с модом ----------

    private void checkAdmins() {
        // `put` returns the previous flag. A null result means the player has no recorded flag
        // yet, so it is only stored and nothing is sent. Example: stored true, now false gives one
        // "admin"=false message. Stored false, now true sends "admin"=true followed by a full
        // sync, so the panel has data to show.
        for (Player player : moddedPlayers()) {
            boolean admin = isAdmin(player);
            Boolean before = knownAdmin.put(player.getUniqueId(), admin);
            if (before != null && before != admin) {
                JsonObject message = Protocol.message("admin");
                message.addProperty("value", admin);
                send(player, message);
                if (admin) {
                    send(player, syncMessage("sync"));
                }
            }
        }
    }

    /** Как команда /visuals: проверка доступа, синхронизация, открытие панели. */
    void openMenu(Player player) {
        // The request is refused with a notice when the player has no access, so the same entry
        // point is safe for both the command and the client's "request_menu".
        if (!isAdmin(player)) {
            notice(player, "Панель визуалов — только для операторов сервера");
            return;
        }
        JsonObject sync = syncMessage("sync");
        sync.addProperty("admin", true);
        send(player, sync);
        send(player, Protocol.message("open_menu"));
    }

    /**
     * Messages to players without the mod are dropped silently, so callers can send to any player
     * without checking first.
     */
    void send(Player player, JsonObject message) {
        if (isModded(player)) {
            player.sendPluginMessage(this, Protocol.CHANNEL, Protocol.encode(message));
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removing the stored attachment both forgets it and detaches its permissions from the
        // player. A later "prefs" then creates a new one.
        knownAdmin.remove(event.getPlayer().getUniqueId());
        PermissionAttachment old = clientPerms.remove(event.getPlayer().getUniqueId());
        if (old != null) old.remove();
        // Игрок с модом ушёл — операторам отправляется обновлённый список на следующем тике.
        if (modded.remove(event.getPlayer().getUniqueId()) != null) {
            // Only a player who had sent "hello" triggers a resync. The task runs on a later tick,
            // after this handler returns.
            Bukkit.getScheduler().runTask(this, this::syncAdmins);
        }
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] data) {
        // Processing goes in stages: decode the message, accept "hello" from anyone, ignore
        // everything else from unregistered players, handle the client-level types, then apply the
        // admin gate to the remaining types.
        if (!Protocol.CHANNEL.equals(channel)) {
            return;
        }
        // Data that decodes to null, or an object without "t", is ignored without any reply.
        JsonObject message = Protocol.decode(data);
        if (message == null || !message.has("t")) {
            return;
        }
        String type = message.get("t").getAsString();
        if ("hello".equals(type)) {
            onHello(player, message);
            return;
        }
        // Until "hello" arrives, every other message type from this player is ignored.
        if (!isModded(player)) {
            return;
        }
        if ("request_menu".equals(type)) {
            // То же, что /visuals: с проверкой доступа.
            openMenu(player);
            return;
        }
        // Every case here returns, so only types this switch does not match reach the admin check
        // below.
        switch (type) {
            case "look_entity" -> { if (message.has("uuid"))
                observe.lookEntity(player, message.get("uuid").getAsString()); return; }
            case "star_name" -> { if (message.has("entry") && message.has("index"))
                observe.nameStar(player, message.get("entry").getAsString(),
                                 message.get("index").getAsInt()); return; }
            case "scope_record" -> { observe.scopeRecord(player, message); return; }
            // A missing "what" field is passed on as an empty string.
            case "spy" -> { observe.spy(player, message.has("what") ? message.get("what").getAsString() : ""); return; }
            // Настройки клиента: разрешения клиентских GUI выдаются здесь.
            case "prefs" -> { prefs(player, message); return; }
            case "paper_write" -> { PaperWriter.write(player, message); return; }
            // Эмулятор ОС.
            case "os" -> { if (os != null) os.fromClient(player, message); return; }
            // Одержимость: подмена управления.
            case "possess_swap" -> { if (possession != null) possession.swap(player, message); return; }
            case "possess_in" -> { if (possession != null) possession.input(player, message); return; }
            // Достижение за прочитанное живое сообщение.
            case "star_msg_read" -> {
                if (message.has("live") && message.get("live").getAsBoolean())
                    Achievements.grant(player, "radio_fm");
                return;
            }
            default -> {
            }
        }
        // Besides the notice, an "admin"=false message is sent so that a client still showing
        // admin controls updates its state.
        if (!isAdmin(player)) {
            // Право могли только что отозвать.
            JsonObject deny = Protocol.message("admin");
            deny.addProperty("value", false);
            send(player, deny);
            notice(player, "Панель визуалов — только для операторов сервера");
            return;
        }
        switch (type) {
            case "request_sync" -> send(player, syncMessage("sync"));
            case "gui_apply" -> {
                // Targets are resolved before the effects array is checked. Absent fields fall
                // back to 20-tick fades and a duration of 0, and absent id or label fields are
                // passed as null.
                List<Player> targets = targets(message.get("targets"));
                if (!message.has("effects") || !message.get("effects").isJsonArray()) break;
                effects.apply(targets, message.getAsJsonArray("effects"),
                        EffectService.intOr(message, "fadeIn", 20),
                        EffectService.intOr(message, "duration", 0),
                        EffectService.intOr(message, "fadeOut", 20),
                        message.has("id") ? message.get("id").getAsString() : null,
                        message.has("label") ? message.get("label").getAsString() : null);
                syncAdmins();
                notice(player, "Выдано игрокам с модом: " + targets.size());
            }
            case "gui_preset" -> {
                // A missing name is looked up as the empty string. A null result only sends a
                // notice and changes nothing.
                JsonObject preset = presets.get(message.has("name") ? message.get("name").getAsString() : "");
                if (preset == null) {
                    notice(player, "Пресет не найден");
                    break;
                }
                List<Player> targets = targets(message.get("targets"));
                effects.applyPreset(targets, preset, null);
                syncAdmins();
                notice(player, "Пресет выдан: " + targets.size());
            }
            case "gui_remove" -> {
                List<Player> targets = targets(message.get("targets"));
                String id = message.has("id") ? message.get("id").getAsString() : "";
                // A blank or missing id does nothing and sends no notice.
                if (!id.isBlank()) {
                    effects.remove(targets, id, 20);
                    syncAdmins();
                    notice(player, "Снято у игроков: " + targets.size());
                }
            }
            case "gui_clear" -> {
                List<Player> targets = targets(message.get("targets"));
                effects.clear(targets, 20);
                syncAdmins();
                notice(player, "Эффекты сняты: " + targets.size());
            }
            case "world_add" -> {
                if (!message.has("entry") || !message.get("entry").isJsonObject()) break;
                // A missing "seconds" field gives a duration of 0.
                long duration = message.has("seconds") ? message.get("seconds").getAsLong() : 0;
                String added = world.add(message.getAsJsonObject("entry"), duration,
                        message.has("id") ? message.get("id").getAsString() : null, player.getName());
                // A result starting with "!" carries error text after it. For example "!reason"
                // becomes "Не добавлено: reason", and any other result is shown as the added id.
                // The log line below is written in both cases.
                notice(player, added.startsWith("!") ? "Не добавлено: " + added.substring(1)
                        : "Добавлено в мир: " + added);
                getLogger().info(player.getName() + " добавил мировой эффект " + added);
                syncAdmins();
            }
            case "preset_save" -> {
                if (!message.has("preset") || !message.get("preset").isJsonObject()) break;
                // A null result means the preset was saved. Anything else is the error text shown
                // to the admin.
                String error = presets.save(message.getAsJsonObject("preset"));
                notice(player, error == null ? "Пресет сохранён" : "Не сохранён: " + error);
                syncAdmins();
            }
            case "preset_delete" -> {
                String error = presets.delete(message.has("name") ? message.get("name").getAsString() : "");
                notice(player, error == null ? "Пресет удалён" : "Не удалён: " + error);
                syncAdmins();
            }
            case "world_remove" -> {
                String id = message.has("id") ? message.get("id").getAsString() : "";
                notice(player, world.remove(id) ? "Снято: " + id : "Уже нет: " + id);
                syncAdmins();
            }
            case "world_update" -> {
                String id = message.has("id") ? message.get("id").getAsString() : "";
                if (!message.has("entry") || !message.get("entry").isJsonObject()) break;
                // Only a failure is reported. A successful update sends no notice, only the sync.
                String error = world.update(id, message.getAsJsonObject("entry"));
                if (error != null) notice(player, "Не изменено: " + error);
                syncAdmins();
            }
            case "world_clear" -> {
                String kind = message.has("kind") ? message.get("kind").getAsString() : null;
                // A missing or blank kind is passed as null.
                int n = world.clear(kind == null || kind.isBlank() ? null : kind);
                notice(player, "Снято мировых эффектов: " + n);
                syncAdmins();
            }
            case "long_remove" -> {
                // Снять «долгий» эффект сразу у всех игроков.
                String id = message.has("id") ? message.get("id").getAsString() : "";
                // The returned count is the number of players the effect was removed from, as
                // reported by `removeEverywhere`.
                int n = effects.removeEverywhere(id, 20);
                notice(player, "Снято у игроков: " + n);
                syncAdmins();
            }
            case "sky_preset_save" -> {
                String error = world.saveSkyPreset(message.has("name")
                        ? message.get("name").getAsString() : "");
                notice(player, error == null ? "Небо сохранено как пресет"
                        : "Не сохранено: " + error);
                syncAdmins();
            }
            case "sky_preset_apply" -> {
                String error = world.applySkyPreset(message.has("name")
                        ? message.get("name").getAsString() : "");
                notice(player, error == null ? "Пресет неба добавлен"
                        : "Не добавлено: " + error);
                syncAdmins();
            }
            case "sky_preset_delete" -> {
                boolean was = world.deleteSkyPreset(message.has("name")
                        ? message.get("name").getAsString() : "");
                notice(player, was ? "Пресет неба удалён" : "Уже нет такого пресета");
                syncAdmins();
            }
            case "landmark_add" -> {
                // Постройка не больше 512 блоков по каждой оси.
                int[] from = xyz(message.get("from")), to = xyz(message.get("to"));
                String name = message.has("name") ? message.get("name").getAsString() : "";
                if (from == null || to == null || name.isBlank()) {
                    notice(player, "Нет зоны или имени"); break;
                }
                // Each axis is checked on its own. From x=0 to x=600 differs by 600 and is
                // rejected, while a difference of exactly 512 passes. The `return` leaves the
                // whole handler at the first oversized axis.
                for (int a = 0; a < 3; a++)
                    if (Math.abs(from[a] - to[a]) > 512) {
                        notice(player, "Постройка больше 512 блоков в сторону"); return;
                    }
                // The world name defaults to the one `WorldStore.world` gives for the sending
                // player.
                String id = observe.addLandmark(message.has("world")
                        ? message.get("world").getAsString() : WorldStore.world(player),
                        from, to, name, message.has("desc") ? message.get("desc").getAsString() : "");
                notice(player, "Описание постройки добавлено: " + id);
            }
            case "landmark_remove" -> {
                String id = message.has("id") ? message.get("id").getAsString() : "";
                notice(player, observe.removeLandmark(id) ? "Описание постройки снято" : "Уже нет: " + id);
            }
            default -> {
            }
        }
    }

    /** Разрешения клиентских GUI, выданные по настройкам мода. */
    private final Map<UUID, PermissionAttachment> clientPerms = new ConcurrentHashMap<>();

    private void prefs(Player player, JsonObject message) {
        // `computeIfAbsent` keeps one attachment per player, and later "prefs" messages update
        // that same attachment. Each GUI permission is false unless its field is present and true,
        // while "nmv.client.mod" is always granted.
        PermissionAttachment a = clientPerms.computeIfAbsent(player.getUniqueId(), u -> player.addAttachment(this));
        a.setPermission("nmv.client.paper",
                message.has("paperGui") && message.get("paperGui").getAsBoolean());
        a.setPermission("nmv.client.bestiary",
                message.has("bestiaryGui") && message.get("bestiaryGui").getAsBoolean());
        a.setPermission("nmv.client.mod", true);
    }

    /**
     * The player is put into the modded map before anything is sent, because `send` drops messages
     * to unregistered players. A protocol mismatch is only logged and the handshake still
     * completes.
     */
    private void onHello(Player player, JsonObject message) {
        // Missing fields are recorded and logged as "?".
        String version = message.has("version") ? message.get("version").getAsString() : "?";
        String protocol = message.has("protocol") ? message.get("protocol").getAsString() : "?";
        // `first` is true when this UUID had no earlier entry, so a repeated hello updates the
        // version without logging the join again.
        boolean first = modded.put(player.getUniqueId(), version) == null;
        if (!Protocol.VERSION.equals(protocol)) {
            getLogger().warning(player.getName() + ": протокол мода " + protocol
                    + ", у плагина " + Protocol.VERSION + " — обновите мод или плагин");
        }
        if (first) {
            getLogger().info(player.getName() + " зашёл с модом No More Visuals " + version);
        }
        // The hello message itself may carry the GUI preference fields.
        prefs(player, message);
        JsonObject welcome = syncMessage("welcome");
        boolean admin = isAdmin(player);
        welcome.addProperty("admin", admin);
        // Seeding the flag here lets `checkAdmins` detect later changes against what the welcome
        // message reported.
        knownAdmin.put(player.getUniqueId(), admin);
        send(player, welcome);
        effects.resendTo(player);
        world.sendTo(player);
        observe.sendLandmarks(player);
        syncAdmins();
    }

    /**
     * Собирает сообщение с пресетами, списками онлайна и игроков с модом,
     * долгими эффектами и пресетами неба.
     */
    JsonObject syncMessage(String type) {
        JsonObject message = Protocol.message(type);
        message.add("presets", presets.toJson());
        // This local array has the same name as the field. The `isModded` call below still reads
        // the map.
        JsonArray modded = new JsonArray();
        JsonArray online = new JsonArray();
        for (Player player : Bukkit.getOnlinePlayers()) {
            online.add(player.getName());
            if (isModded(player)) {
                modded.add(player.getName());
            }
        }
        message.add("modded", modded);
        message.add("online", online);
        // Активные «долгие» эффекты.
        message.add("long", effects.longRunning());
        message.add("skyPresets", world.skyPresetNames());
        return message;
    }

    /**
     * The message is built once and sent to each modded player who passes `isAdmin`.
     */
    void syncAdmins() {
        JsonObject message = syncMessage("sync");
        for (Player player : moddedPlayers()) {
            if (isAdmin(player)) {
                send(player, message);
            }
        }
    }

    /**
     * Entries beyond the third are ignored.
     */
    private int[] xyz(JsonElement el) {
        if (el == null || !el.isJsonArray() || el.getAsJsonArray().size() < 3) return null;
        JsonArray a = el.getAsJsonArray();
        return new int[] { a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt() };
    }

    void notice(Player player, String text) {
        JsonObject message = Protocol.message("notice");
        message.addProperty("text", text);
        send(player, message);
    }

    /** Цели кнопки панели: массив имён или строка-токен "all". */
    List<Player> targets(JsonElement el) {
        // A null element or the string "all" selects every modded player. An array selects online,
        // modded players whose names match exactly. Any other element, such as a different string
        // or an object, yields an empty list.
        if (el == null || (el.isJsonPrimitive() && "all".equals(el.getAsString()))) {
            return moddedPlayers();
        }
        List<Player> out = new ArrayList<>();
        if (el.isJsonArray()) {
            for (JsonElement name : el.getAsJsonArray()) {
                Player player = Bukkit.getPlayerExact(name.getAsString());
                if (player != null && isModded(player)) {
                    out.add(player);
                }
            }
        }
        return out;
    }

    /** Цели команды: ник, список через запятую или @a/all. */
    List<Player> targets(String spec) {
        // "@a" must match exactly, while "all" ignores case. For example "Alex, Bob" is split at
        // the comma, each part is trimmed, and only online modded players are kept.
        if (spec == null || spec.equals("@a") || spec.equalsIgnoreCase("all")) {
            return moddedPlayers();
        }
        List<Player> out = new ArrayList<>();
        for (String name : spec.split(",")) {
            Player player = Bukkit.getPlayerExact(name.trim());
            if (player != null && isModded(player)) {
                out.add(player);
            }
        }
        return out;
    }

    static String names(Collection<Player> players) {
        List<String> out = new ArrayList<>();
        players.forEach(p -> out.add(p.getName()));
        // An empty collection gives a dash instead of an empty string.
        return out.isEmpty() ? "—" : String.join(", ", out);
    }
}
