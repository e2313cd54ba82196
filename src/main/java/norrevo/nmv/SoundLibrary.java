/*
 * Keeps a library of uploadable sounds: an index file of metadata plus one raw audio file per
 * sound in the plugin's sounds folder, with bundled template sounds added at enable. The in-memory
 * list is what every lookup reads; load fills it from the index, and each method that changes it
 * (template install, delete, upload) then calls save, which rewrites the whole index. Players
 * browse a paged dialog built by menu, which passes a chosen sound to the nbsoundset console
 * command, or open the upload dialog, whose add step downloads and decodes on an async thread
 * before registering the sound. The instance lock guards the list because that async thread also
 * writes it.
 */
package norrevo.nmv;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Библиотека загружаемых звуков. Каждый может загрузить свои звуки по ссылке
 * и выбрать их через /nbsoundset. Обычный проигрыватель играет до 0:30,
 * прерывающий (предмет 8410 в руке) — до 5:00.
 */
final class SoundLibrary {

    /** Обычный лимит длины. */
    static final int NORMAL_SECONDS = 30;
    /** Лимит длины для прерывающего проигрывателя и для загрузки. */
    static final int MAX_SECONDS = 300;

    /** Максимум своих звуков на игрока (админы не ограничены). */
    private static final int PER_PLAYER = 10;
    /** Модель предмета прерывающего проигрывателя — у него лимит 5:00. */
    private static final float INTERRUPT_MODEL = 8410f;

    /** Звуков на страницу меню. */
    private static final int PAGE = 24;

    /** Автор и владелец штатных шаблонных звуков. */
    private static final String JESTER = "Шуточник";
    /** Штатные шаблонные звуки, попадающие в библиотеку при поднятии плагина. */
    private static final String[][] TEMPLATES = {
            {"jester_laugh", "Смех зала", "sounds/snd_crowd_laugh.wav"},
            {"jester_laugh_single", "Одинокий смех", "sounds/snd_crowd_laughter_single.wav"},
            {"jester_cheer", "Хлопки и крики", "sounds/crowd-cheer-deltarune.mp3"},
    };

    /** Один загруженный звук. Сами данные лежат в {id}.audio. */
    record Sound(String id, String name, String author, String owner, boolean hidden,
                 float seconds, long created) {

        /**
         * Writes the same keys that load reads back, so a renamed key here must also be renamed
         * there or the field falls back to its default on the next start.
         */
        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("name", name);
            o.addProperty("author", author);
            o.addProperty("owner", owner);
            o.addProperty("hidden", hidden);
            o.addProperty("seconds", seconds);
            o.addProperty("created", created);
            return o;
        }

        /** Человеческое имя с длиной для списка и для /nbsoundset. */
        String label() {
            // For example, a sound of 95.4 seconds gives "name — 1:35".
            return name + " — " + time(seconds);
        }
    }

    /**
     * The index sits inside the sounds folder next to the {id}.audio files, so the constructor
     * only builds paths and nothing touches the disk until enable.
     */
    private final NmvPlugin plugin;
    private final File folder;
    private final File index;
    /** Все звуки. Потокобезопасность — синхронизацией по this (загрузка по ссылке идёт асинхронно). */
    private final List<Sound> sounds = new ArrayList<>();

    SoundLibrary(NmvPlugin plugin) {
        this.plugin = plugin;
        folder = new File(plugin.getDataFolder(), "sounds");
        index = new File(folder, "sounds.json");
    }

    /**
     * Order matters: the folder must exist before any template file is written, and load clears
     * the list, so templates are installed after it and are not wiped.
     */
    void enable() {
        folder.mkdirs();
        load();
        installTemplates();
    }

    /**
     * Rounds to whole seconds with a floor of one, so 0.3 seconds shows as "0:01" and 125.6 shows
     * as "2:06"; ROOT locale keeps the digits ASCII.
     */
    static String time(float seconds) {
        int s = Math.max(1, Math.round(seconds));
        return (s / 60) + ":" + String.format(Locale.ROOT, "%02d", s % 60);
    }

    // --- Хранилище ---

    private synchronized void load() {
        // Clearing first makes a reload start from the file alone; if parsing fails partway, the
        // entries added before the failure stay in the list.
        sounds.clear();
        if (!index.isFile()) {
            return;
        }
        try {
            // Any JSON or cast error is a RuntimeException and falls to the catch below, which
            // only logs it.
            JsonArray arr = JsonParser.parseString(Files.readString(index.toPath(), StandardCharsets.UTF_8)).getAsJsonArray();
            for (JsonElement e : arr) {
                JsonObject o = e.getAsJsonObject();
                // Missing hidden, seconds or created default to false, 0 and 0, so an entry with
                // no length is never treated as too long in the menu.
                sounds.add(new Sound(
                        WorldStore.str(o, "id"), WorldStore.str(o, "name"),
                        WorldStore.str(o, "author"), WorldStore.str(o, "owner"),
                        o.has("hidden") && o.get("hidden").getAsBoolean(),
                        o.has("seconds") ? o.get("seconds").getAsFloat() : 0f,
                        o.has("created") ? o.get("created").getAsLong() : 0L));
            }
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().warning("Не прочитать sounds.json: " + e);
        }
    }

    private synchronized void save() {
        JsonArray arr = new JsonArray();
        for (Sound s : sounds) {
            arr.add(s.json());
        }
        try {
            // Writes the whole array in one call; it runs under the lock, so the snapshot cannot
            // change while being serialised.
            Files.writeString(index.toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(arr),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("Не сохранить sounds.json: " + e);
        }
    }

    private File file(String id) {
        return new File(folder, id + ".audio");
    }

    /**
     * Linear search by id; returns the first match, or null when absent.
     */
    synchronized Sound get(String id) {
        for (Sound s : sounds) {
            if (s.id().equals(id)) {
                return s;
            }
        }
        return null;
    }

    /** Декодированный PCM звука; исключение, если звука или файла нет. */
    short[] samples(String id) throws AudioDecode.AudioException {
        // Checks both the index entry and the file, so a deleted sound fails with the same message
        // whether its entry or its file is gone.
        File f = file(id);
        if (get(id) == null || !f.isFile()) {
            throw new AudioDecode.AudioException("такого звука больше нет");
        }
        try {
            // The file read and decoding happen outside the lock; only the get call above holds
            // it.
            return AudioDecode.decode(Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            throw new AudioDecode.AudioException("не прочитать файл звука");
        }
    }

    /** Штатные шуточные звуки — при каждом запуске проверка: чего нет, то добавится
     * (удалённый шаблон появится снова при следующем запуске). */
    private void installTemplates() {
        // Each template row is id, display name, and the jar resource path; the id is also the
        // file name, so a template present in the index is skipped.
        for (String[] t : TEMPLATES) {
            if (get(t[0]) != null) {
                continue;
            }
            try (InputStream in = plugin.getResource(t[2])) {
                // A resource missing from the jar is skipped silently, without a log line.
                if (in == null) {
                    continue;
                }
                byte[] data = in.readAllBytes();
                // Decoding serves both to reject a broken resource before anything is written and
                // to measure its length; the raw bytes, not the PCM, go to disk, the same form
                // uploads are stored in.
                short[] pcm = AudioDecode.decode(data);
                Files.write(file(t[0]).toPath(), data);
                synchronized (this) {
                    // Owner is the fixed author name rather than a UUID string, so no player
                    // matches it and only admins can delete templates; created is 0.
                    sounds.add(new Sound(t[0], t[1], JESTER, JESTER, false, pcm.length / (float) AudioDecode.RATE, 0L));
                }
            } catch (IOException | AudioDecode.AudioException e) {
                plugin.getLogger().warning("Шаблон звука " + t[0] + ": " + e.getMessage());
            }
        }
        // Runs even when nothing was added, so the index file is created on first start.
        save();
    }

    // --- Меню ---

    private static boolean admin(Player p) {
        return NmvPlugin.isAdmin(p);
    }

    /** Звуки, видимые игроку: публичные, свои и (для админа) все скрытые. */
    private synchronized List<Sound> visible(Player p) {
        List<Sound> out = new ArrayList<>();
        String me = p.getUniqueId().toString();
        for (Sound s : sounds) {
            // A sound is listed if it is public, owned by this player, or the player is an admin;
            // the admin check runs per sound.
            if (!s.hidden() || s.owner().equals(me) || admin(p)) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Counts by owner UUID, so templates and other players' sounds never count toward the
     * per-player limit.
     */
    private synchronized int owned(Player p) {
        String me = p.getUniqueId().toString();
        int n = 0;
        for (Sound s : sounds) {
            if (s.owner().equals(me)) {
                n++;
            }
        }
        return n;
    }

    /** Удалить звук (владелец или админ). false если звука нет или нельзя. */
    synchronized boolean delete(Player p, String id) {
        Sound s = get(id);
        // Same rule as the delete hint in the menu tooltip: admin or owner by UUID string.
        if (s == null || (!admin(p) && !s.owner().equals(p.getUniqueId().toString()))) {
            return false;
        }
        sounds.remove(s);
        // The file's delete result is not checked; the entry is removed and saved regardless.
        file(id).delete();
        save();
        return true;
    }

    /**
     * Each dialog callback can fire once and expires after ten minutes, so stale buttons do
     * nothing; the menu is rebuilt on every page change.
     */
    private static ClickCallback.Options once() {
        return ClickCallback.Options.builder().uses(1).lifetime(Duration.ofMinutes(10)).build();
    }

    /**
     * Списочное меню звуков. Обычный проигрыватель — до 0:30, прерывающий
     * (предмет 8410 в руке) — до 5:00; более длинные звуки меню не даст
     * выбрать обычным проигрывателем.
     */
    void menu(Player p, int page) {
        // The held item is read once when the menu opens; its result is captured in each button's
        // tooLong, so switching items afterwards does not change which sounds can be chosen.
        boolean interrupt = EventItems.model(p.getInventory().getItemInMainHand()) == INTERRUPT_MODEL;
        List<Sound> list = visible(p);
        // Ceiling division with a floor of one page. With 25 visible sounds pages is 2; asking for
        // page 5 clamps to index 1, so from is 24 and one sound is shown; with none, from is 0 and
        // the slice is empty.
        int pages = Math.max(1, (list.size() + PAGE - 1) / PAGE);
        int from = Math.max(0, Math.min(page, pages - 1)) * PAGE;
        int cur = from / PAGE;
        List<ActionButton> buttons = new ArrayList<>();
        // The upload button is always first; its click defers to the scheduler so upload runs as a
        // main-thread task.
        buttons.add(ActionButton.create(
                Component.text("＋ Загрузить новый звук", NamedTextColor.GREEN),
                Component.text("Ссылка на wav, ogg или mp3; до 5 минут. "
                        + "Своих звуков: " + owned(p) + " / " + PER_PLAYER), 300,
                DialogAction.customClick((view, audience) -> Bukkit.getScheduler().runTask(plugin, () -> upload(p)), once())));
        String me = p.getUniqueId().toString();
        // visible returns a fresh copy, so slicing it needs no lock even if an upload lands
        // meanwhile.
        for (Sound s : list.subList(from, Math.min(list.size(), from + PAGE))) {
            // The half-second margin keeps a 30.4-second sound, labelled 0:30, choosable, while
            // 30.6 seconds is marked too long.
            boolean tooLong = !interrupt && s.seconds() > NORMAL_SECONDS + 0.5f;
            Component label = Component.text(s.label(),
                            !s.hidden() && !tooLong ? NamedTextColor.WHITE : NamedTextColor.DARK_GRAY)
                    .append(Component.text("  · " + s.author()
                            + (s.hidden() ? " · скрытый" : "")
                            + (tooLong ? " · только прерывающий" : ""), NamedTextColor.GRAY));
            Component tip = Component.text("Автор: " + s.author() + (s.hidden() ? " · скрытый" : " · публичный")
                    + (tooLong ? "\nОбычный проигрыватель играет до 0:30 — нужен прерывающий" : "")
                    + ((s.owner().equals(me) || admin(p)) ? "\nУдалить: /nmvsound delete " + s.id() : ""));
            buttons.add(ActionButton.create(label, tip, 300,
                    DialogAction.customClick((view, audience) -> Bukkit.getScheduler().runTask(plugin, () -> {
                        if (tooLong) {
                            p.sendActionBar(Component.text(
                                    "Длиннее 0:30 — такой звук играет только прерывающий проигрыватель",
                                    NamedTextColor.RED));
                        } else {
                            choose(p, s);
                        }
                    }), once())));
        }
        // The next-page button wraps, so on page 2 of 2 it opens page 1 again via (cur + 1) %
        // pages.
        if (pages > 1) {
            buttons.add(ActionButton.create(
                    Component.text("Страница " + (cur + 1) + " / " + pages + " — дальше ▶"),
                    Component.empty(), 300,
                    DialogAction.customClick((view, audience) -> Bukkit.getScheduler()
                            .runTask(plugin, () -> menu(p, (cur + 1) % pages)), once())));
        }
        Dialog dialog = Dialog.create(b -> b.empty()
                .base(DialogBase.builder(Component.text("Звуковой проигрыватель"))
                        .canCloseWithEscape(true)
                        .pause(false)
                        .body(List.of(
                                DialogBody.plainMessage(Component.text("Выбери звук или загрузи новый. "
                                        + "Громкость у каждого — в настройках Plasmo Voice, ползунок "
                                        + "«Звуковой проигрыватель».")),
                                DialogBody.plainMessage(Component.text(interrupt
                                        ? "Прерывающий проигрыватель: звуки до 5:00"
                                        : "Обычный проигрыватель: звуки до 0:30", NamedTextColor.GRAY)),
                                DialogBody.plainMessage(Component.text("Звуков: " + list.size(), NamedTextColor.GRAY))))
                        .build())
                .type(DialogType.multiAction(buttons)
                        .columns(1)
                        .exitAction(ActionButton.create(Component.text("Закрыть"), Component.empty(), 200, null))
                        .build()));
        p.showDialog(dialog);
    }

    /** Передаёт выбор в /nbsoundset. */
    private void choose(Player p, Sound s) {
        // Runs as the console with the player's name, "sound:" plus the id, and the label as
        // trailing words.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                "nbsoundset " + p.getName() + " sound:" + s.id() + " " + s.label());
    }

    // --- Загрузка ---

    /** Ссылка + название + «скрытый». Скрытый звук виден только владельцу и админам. */
    void upload(Player p) {
        Dialog dialog = Dialog.create(b -> b.empty()
                .base(DialogBase.builder(Component.text("Новый звук"))
                        .canCloseWithEscape(true)
                        .pause(false)
                        .body(List.of(DialogBody.plainMessage(Component.text(
                                "Прямая ссылка на файл: wav, ogg или mp3 (http/https). "
                                        + "До 5 минут, своих звуков — не больше 10. "
                                        + "Звук сохранится — потом его можно выбрать из списка."))))
                        .inputs(List.of(
                                DialogInput.text("url", Component.text("Ссылка")).maxLength(512).width(300).build(),
                                DialogInput.text("name", Component.text("Название")).maxLength(40).width(300).build(),
                                DialogInput.bool("hidden",
                                        Component.text("Скрытый — видишь только ты и админы")).initial(false).build()))
                        .build())
                .type(DialogType.notice(ActionButton.create(Component.text("Загрузить"),
                        Component.text("Скачать и сохранить звук"), 200,
                        DialogAction.customClick((view, audience) -> {
                            String url = view.getText("url");
                            String name = view.getText("name");
                            // The checkbox value may come back null; the next line treats that as
                            // not hidden.
                            Boolean hidden = view.getBoolean("hidden");
                            // The text values are read inside the callback and passed by value to
                            // the main-thread task that validates them.
                            Bukkit.getScheduler().runTask(plugin, () -> add(p, url, name, hidden != null && hidden));
                        }, once())))));
        p.showDialog(dialog);
    }

    private void add(Player p, String url, String name, boolean hidden) {
        String u = url == null ? "" : url.trim();
        // Section signs are removed so a typed name cannot carry legacy formatting codes.
        String n = name == null ? "" : name.replace("§", "").trim();
        if (u.isEmpty()) {
            p.sendActionBar(Component.text("Нужна ссылка на звук", NamedTextColor.RED));
            return;
        }
        if (n.isEmpty()) {
            n = u.substring(u.lastIndexOf('/') + 1);
            if (n.length() > 40) {
                n = n.substring(0, 40);
            }
        }
        // The per-player limit is checked before the download starts, and again before the add.
        if (!admin(p) && owned(p) >= PER_PLAYER) {
            p.sendActionBar(Component.text(
                    "У тебя уже " + PER_PLAYER + " звуков (это предел) — удали лишние: /nmvsound delete <id>",
                    NamedTextColor.RED));
            return;
        }
        // n may be reassigned above, so the lambda needs this effectively final copy.
        String title = n;
        p.sendActionBar(Component.text("Загружаю звук…", NamedTextColor.GRAY));
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Download and decoding run on an async thread so a slow link does not stall the
                // server tick.
                byte[] data = AudioDecode.download(u);
                short[] pcm = AudioDecode.decode(data);
                float seconds = pcm.length / (float) AudioDecode.RATE;
                // Same half-second margin as the menu, so anything up to 300.5 seconds is
                // accepted.
                if (seconds > MAX_SECONDS + 0.5f) {
                    throw new AudioDecode.AudioException("звук длиннее " + time(MAX_SECONDS) + " (" + time(seconds) + ")");
                }
                // Masking keeps the low 40 bits, giving an id of at most ten hex digits that also
                // names the file.
                String id = Long.toHexString(ThreadLocalRandom.current().nextLong() & 0xFFFFFFFFFFL);
                Sound s = new Sound(id, title, p.getName(), p.getUniqueId().toString(), hidden, seconds,
                        System.currentTimeMillis());
                // The list is shared with the main thread, so the add is done under this lock. The
                // limit is checked again under it, since other uploads may have ended meanwhile.
                synchronized (this) {
                    if (!admin(p) && owned(p) >= PER_PLAYER) {
                        throw new AudioDecode.AudioException("у тебя уже " + PER_PLAYER + " звуков (это предел)");
                    }
                    // The file is written before the entry is added, so no listed sound points at
                    // a missing file.
                    Files.write(file(id).toPath(), data);
                    sounds.add(s);
                }
                // save takes the lock itself, so it runs after the block releases it.
                save();
                // Messaging and the console command go back to the main thread through the
                // scheduler.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    p.sendActionBar(Component.text("Звук сохранён: " + s.label(), NamedTextColor.GREEN));
                    choose(p, s);
                });
            } catch (AudioDecode.AudioException | IOException e) {
                // Every failure, including the length and limit checks thrown above, ends here
                // with its message shown to the player.
                Bukkit.getScheduler().runTask(plugin, () ->
                        p.sendActionBar(Component.text("Не загружен: " + e.getMessage(), NamedTextColor.RED)));
            }
        });
    }
}
