/*
 * Answers telescope use in the overworld: it reports weather and the real time left until morning,
 * lists sky objects near where the player is looking, stores a description on the nearest one, and
 * writes what is known about it onto paper in the player's hand. command parses the arguments and
 * dispatches to weather, stars, record or describe. Sky objects are rebuilt on each call by
 * stars(World) from the store's "sky" entries. Each point becomes a unit direction, moved along
 * its path by the entry's age and, in "moving" mode, turned with the sky. The player's gaze comes
 * from the same direction() conversion and is compared with angle() against NEAR_DEGREES.
 */
package norrevo.nmv;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.joml.Matrix3f;
import org.joml.Vector3f;

/** Телескоп: мир рассказывает о себе — погоду, время суток, небо. */
final class TelescopeService {

    /**
     * Indexed by the moon phase computed in stars(Player, String), where index 0 is the first day
     * of the eight-day cycle.
     */
    private static final String[] MOON = {"полнолуние", "убывающая луна", "последняя четверть",
            "старый месяц", "новолуние", "молодой месяц", "первая четверть", "растущая луна"};

    /** Наибольший угол между взглядом и звездой, при котором она считается наведённой. */
    private static final float NEAR_DEGREES = 12f;

    /** Модель «бумаги с текстом». */
    private static final int TEXT_MODEL = 5010;

    /**
     * Used only to reach the world store, through world().all() and world().changed().
     */
    private final NmvPlugin plugin;

    TelescopeService(NmvPlugin plugin) {
        this.plugin = plugin;
    }

    // ─── Погода и время суток ──────────────────────────────────────

    void weather(Player p, float dayRate, float nightRate, String name) {
        // Weather and morning make sense only in the normal environment, so the Nether and the End
        // get a single message and return.
        World w = p.getWorld();
        String head = "<dark_gray>[<aqua>" + name + "<dark_gray>]<gray>: ";
        if (w.getEnvironment() != World.Environment.NORMAL) {
            p.sendRichMessage(head + "<white>здесь нет ни погоды, ни утра");
            return;
        }

        // A null rule value is treated the same as an enabled weather cycle in both branches
        // below.
        Boolean cycle = w.getGameRuleValue(GameRule.DO_WEATHER_CYCLE);
        if (w.hasStorm()) {
            // While it storms, the weather duration is shown as the time left, but only if the
            // cycle is not explicitly frozen.
            long ticks = w.getWeatherDuration();
            p.sendRichMessage(head + "<white>дождь идёт"
                    + (cycle == null || cycle ? " и закончится примерно через <aqua>" + realTime(ticks) : ""));
        } else if (cycle != null && !cycle) {
            p.sendRichMessage(head + "<white>небо застыло — дождя не будет, пока погоду не отпустят");
        } else {
            long clear = w.getClearWeatherDuration();
            // A positive clear-weather timer takes precedence; otherwise the general weather
            // duration is used. These are game ticks and are not scaled by dayRate or nightRate.
            long ticks = clear > 0 ? clear : w.getWeatherDuration();
            p.sendRichMessage(head + "<white>дождь возможен примерно через <aqua>" + realTime(ticks));
        }

        // Example: time 18000 with nightRate 1 gives (24000 − 18000) / 1 = 6000 ticks, which is
        // 300 s and prints "5 мин".
        long time = w.getTime() % 24000;
        long realTicks = ticksToMorning(time, dayRate, nightRate);
        // Morning counts as already here from 23000 up to 1000 through midnight. The countdown
        // itself runs to time 0.
        p.sendRichMessage(head + "<white>" + (time < 23000 && time >= 1000
                ? "утро будет через <gold>" + realTime(realTicks)
                : "утро уже наступило"));
    }

    /**
     * Сколько реальных тиков до утра: дневная половина суток идёт со скоростью
     * dayRate, ночная — со скоростью nightRate.
     */
    private static long ticksToMorning(long time, float dayRate, float nightRate) {
        // Rates are clamped to at least 0.05, so a rate of 0 or below cannot divide by zero or
        // flip the sign. It acts as a 20× slowdown instead.
        double day = Math.max(0.05, dayRate), night = Math.max(0.05, nightRate);
        double real;
        if (time < 12000) {
            // Daytime: the rest of the day at dayRate plus the whole 12000-tick night at
            // nightRate. Example: time 6000, day 2, night 1 gives 3000 + 12000 = 15000 ticks.
            real = (12000 - time) / day + 12000.0 / night;
        } else {
            // Night half: only the ticks left until 24000, at nightRate.
            real = (24000 - time) / night;
        }
        return Math.round(real);
    }

    private static String realTime(long ticks) {
        // Integer division at 20 ticks per second. Negative tick counts clamp to 0, and anything
        // under a minute prints a fixed word.
        long seconds = Math.max(0, ticks / 20);
        if (seconds < 60) return "минуту";
        // Minutes are rounded, not truncated: 15000 ticks are 750 s, 12.5 minutes, and print "13
        // мин".
        long minutes = Math.round(seconds / 60.0);
        if (minutes < 60) return minutes + " мин";
        // Example: 125 minutes gives "2 ч 5 мин", and exactly 120 gives "2 ч".
        long h = minutes / 60, m = minutes % 60;
        return m == 0 ? h + " ч" : h + " ч " + m + " мин";
    }

    // ─── Звёзды ────────────────────────────────────────────────────

    private record Star(JsonObject entry, JsonObject point, int index, Vector3f dir, String kind) {}

    void stars(Player p, String name) {
        World w = p.getWorld();
        String head = "<dark_gray>[<aqua>" + name + "<dark_gray>]<gray>: ";
        if (w.getEnvironment() != World.Environment.NORMAL) {
            p.sendRichMessage(head + "<white>отсюда неба не видно");
            return;
        }

        long time = w.getTime() % 24000;
        // Night is 13000 to 23000 inclusive. This decides only the "night/day" word and the
        // visibility marks, not which stars are listed.
        boolean night = time >= 13000 && time <= 23000;
        // The day count modulo 8 picks the phase. Example: full time 50000 is day 2, the third
        // entry in MOON.
        int phase = (int) ((w.getFullTime() / 24000) % 8);
        List<Star> stars = stars(w);

        p.sendRichMessage(head + "<white>" + (night ? "ночь, " : "день, ") + MOON[phase]
                + (stars.isEmpty() ? "" : "<gray> · на небе особых звёзд: <aqua>" + stars.size()));

        // The gaze uses the same yaw/pitch convention as star directions, so angle() compares them
        // directly.
        Vector3f look = direction(p.getLocation().getYaw(), p.getLocation().getPitch());
        List<Star> near = new ArrayList<>();
        for (Star s : stars) if (angle(look, s.dir()) <= NEAR_DEGREES) near.add(s);
        // Nearest first. The comparator recomputes both angles on every comparison instead of
        // caching them.
        near.sort((a, b) -> Float.compare(angle(look, a.dir()), angle(look, b.dir())));

        if (near.isEmpty()) {
            p.sendRichMessage(head + "<white>в этой части неба ничего необычного");
            return;
        }
        int shown = 0;
        for (Star s : near) {
            // The first four stars are printed. On the fifth, one summary line replaces the rest:
            // with 7 near stars, 4 are shown plus "…и ещё 3".
            if (shown++ == 4) {
                p.sendRichMessage("<dark_gray>  …и ещё " + (near.size() - 4));
                break;
            }
            String desc = WorldStore.str(s.point(), "desc");
            // Invisibility only adds a mark. The star is still listed.
            String visible = visibleNow(s.entry(), night) ? "" : " <dark_gray>(сейчас не видна)";
            // Player-written text goes through escape() so its angle brackets are shown as
            // look-alike characters rather than read as rich-text tags.
            p.sendRichMessage("<dark_gray>  ✦ <yellow>" + starName(s) + visible
                    + (desc.isBlank() ? " <dark_gray>— без описания" : "<gray> — <white>" + escape(desc)));
            // Заметка и кто изучил звезду.
            String note = WorldStore.str(s.point(), "note");
            String by = WorldStore.str(s.point(), "studiedBy");
            if (!note.isBlank()) p.sendRichMessage("<dark_gray>    <white>" + escape(note));
            if (!by.isBlank()) p.sendRichMessage("<dark_gray>    <gray>Изучена — " + escape(by));
        }
    }

    /** Записывает описание наведённой звезды; возвращает её имя или null, если звезды рядом нет. */
    String describe(Player p, String text) {
        // Picks the nearest star within NEAR_DEGREES. Because the test is <=, a later star at
        // exactly the same angle replaces an earlier one.
        Vector3f look = direction(p.getLocation().getYaw(), p.getLocation().getPitch());
        Star best = null; float bestAngle = NEAR_DEGREES;
        for (Star s : stars(p.getWorld())) {
            float a = angle(look, s.dir());
            if (a <= bestAngle) { bestAngle = a; best = s; }
        }
        if (best == null) return null;
        // Overwrites any earlier description on that point; the store is then told through
        // changed().
        best.point().addProperty("desc", text);
        // The fallback name depends on the entry id and the point's position in its list, so it is
        // written once as an explicit name.
        if (!best.point().has("name")) best.point().addProperty("name", starName(best));
        plugin.world().changed();
        return starName(best);
    }

    /** «Записать на бумагу»: наведённая звезда со всем, что о ней известно, — в lore бумаги. */
    void record(Player p, String telescope) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        // Checks run in order: paper in hand, then blank or text paper, then overworld. Each
        // failure reports on the action bar and changes nothing.
        if (hand.getType() != Material.PAPER) {
            p.sendActionBar(Component.text("Возьми в руку бумагу"));
            return;
        }
        ItemMeta meta = hand.getItemMeta();
        // Paper without meta or without custom model data counts as blank (0).
        int model = meta != null && meta.hasCustomModelData() ? meta.getCustomModelData() : 0;
        // Только чистая бумага или та, что уже с текстом.
        if (model != 0 && model != TEXT_MODEL) {
            p.sendActionBar(Component.text("На бумаге с рисунком не написать — нужна чистая или с текстом"));
            return;
        }
        if (p.getWorld().getEnvironment() != World.Environment.NORMAL) {
            p.sendActionBar(Component.text("Отсюда неба не видно"));
            return;
        }

        Vector3f look = direction(p.getLocation().getYaw(), p.getLocation().getPitch());
        // Same nearest-star selection as describe.
        Star best = null; float bestAngle = NEAR_DEGREES;
        for (Star s : stars(p.getWorld())) {
            float a = angle(look, s.dir());
            if (a <= bestAngle) { bestAngle = a; best = s; }
        }
        if (best == null) {
            p.sendActionBar(Component.text("В этой части неба записывать нечего — наведись на звезду"));
            return;
        }

        List<String> lines = new ArrayList<>();
        lines.add("§e✦ " + starName(best) + " §8(" + telescope + ")");
        // The "comet" and "image" types map straight to labels. For dots, the point's "comet" flag
        // (only the string "true") and "cometAfter" seconds against the entry's age decide.
        // Example: cometAfter 600 at age 120 gives "soon a comet", and at age 700 "comet".
        String kind = switch (best.kind()) {
            case "comet" -> "комета";
            case "image" -> "знак";
            default -> {
                boolean comet = WorldStore.str(best.point(), "comet").equals("true");
                float after = num(best.point(), "cometAfter", 0f);
                float age = best.entry().has("created")
                        ? (System.currentTimeMillis() - best.entry().get("created").getAsLong()) / 1000f : 0;
                yield !comet ? "звезда" : after > age ? "звезда, скоро станет кометой" : "комета";
            }
        };
        Vector3f d = best.dir();
        // Elevation in degrees from the y component, clamped for asin. The default pitch −45 gives
        // y ≈ 0.707, so 45°.
        int height = Math.round((float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, d.y)))));
        // Horizontal bearing in yaw degrees: yaw 0 points to +Z and gives "юг", and yaw 90 gives
        // "запад".
        String side = side((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        // "Moves" only means a "path" key exists. A zero speed or a single-node path still counts.
        boolean moves = best.point().has("path");
        lines.add("§7" + kind + ", " + side + ", высота " + height + "°"
                + (moves ? ", движется" : ""));

        String desc = WorldStore.str(best.point(), "desc");
        // Long descriptions and notes are split into lore lines of at most 58 characters.
        if (!desc.isBlank()) for (String part : wrap(desc, 58)) lines.add("§f" + part);
        String note = WorldStore.str(best.point(), "note");
        if (!note.isBlank()) for (String part : wrap(note, 58)) lines.add("§f" + part);
        String by = WorldStore.str(best.point(), "studiedBy");
        if (!by.isBlank()) lines.add("§7Изучена — " + by);

        // Из чистой бумаги делаем новую «бумагу с текстом», исписанную — дописываем.
        // From a stack of text paper one sheet is taken and written on, like a new one.
        boolean fresh = model == 0 || hand.getAmount() > 1;
        ItemStack paper;
        if (model == 0) {
            paper = new ItemStack(Material.PAPER);
            ItemMeta m = paper.getItemMeta();
            m.displayName(Component.text("Бумага с текстом", NamedTextColor.WHITE)
                    .decoration(TextDecoration.ITALIC, false));
            m.setCustomModelData(TEXT_MODEL);
            paper.setItemMeta(m);
        } else {
            // A single copy of the held text paper keeps its existing lore, and the new lines are
            // appended to it.
            paper = hand.asQuantity(1);
        }
        ItemMeta m = paper.getItemMeta();
        List<Component> lore = m.lore() == null ? new ArrayList<>() : new ArrayList<>(m.lore());
        // Capacity is checked before the hand is touched, so a full sheet leaves the inventory
        // unchanged.
        if (lore.size() + lines.size() > PaperWriter.MAX_LINES) {
            p.sendActionBar(Component.text("Бумага заполнена — возьми новую"));
            return;
        }
        for (String line : lines) {
            lore.add(LegacyComponentSerializer.legacySection().deserialize(line)
                    .decoration(TextDecoration.ITALIC, false));
        }
        m.lore(lore);
        paper.setItemMeta(m);
        // The held stack is reduced by one. If it empties, the written sheet takes the hand slot;
        // otherwise the sheet goes to the inventory and whatever does not fit is dropped at the
        // player's feet.
        if (fresh) {
            hand.setAmount(hand.getAmount() - 1);
            p.getInventory().setItemInMainHand(hand.getAmount() <= 0 ? paper : hand);
            if (hand.getAmount() > 0) {
                for (ItemStack left : p.getInventory().addItem(paper).values())
                    p.getWorld().dropItem(p.getLocation(), left);
            }
        } else {
            // A single text sheet is replaced in place with its extended copy.
            p.getInventory().setItemInMainHand(paper);
        }
        p.sendActionBar(Component.text("Записано на бумагу: " + starName(best)));
        ObserveService.grant(p, "recorded");
    }

    private static String side(float yaw) {
        String[] names = {"юг", "юго-запад", "запад", "северо-запад", "север", "северо-восток", "восток", "юго-восток"};
        // Rounds to the nearest 45° sector; floorMod wraps negatives, so yaw −90 gives −2, then 6,
        // "восток".
        int i = Math.floorMod(Math.round(yaw / 45f), 8);
        return names[i];
    }

    /** Расколоть строку на строки не длиннее width символов. */
    private static List<String> wrap(String text, int width) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                out.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word.length() > width ? word.substring(0, width) : word);
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    private List<Star> stars(World w) {
        float now = celestialDegrees(w.getTime());
        List<Star> out = new ArrayList<>();
        for (JsonObject e : plugin.world().all()) {
            // Only store entries of kind "sky" that carry a "sky" object, and only the types dots,
            // comet and image, become stars.
            if (!"sky".equals(WorldStore.str(e, "kind")) || !e.has("sky")) continue;
            JsonObject sky = e.getAsJsonObject("sky");
            String type = WorldStore.str(sky, "type");
            if (!type.equals("dots") && !type.equals("comet") && !type.equals("image")) continue;
            boolean moving = "moving".equals(WorldStore.str(sky, "mode"));
            // Anchor is the sky angle in degrees at which a moving object sits at its stored
            // direction.
            float anchor = sky.has("anchor") ? sky.get("anchor").getAsFloat() : 0;
            // Либо массив точек, либо одна точка в самом sky.
            List<JsonObject> points = new ArrayList<>();
            if (sky.has("points") && sky.get("points").isJsonArray()) {
                for (JsonElement el : sky.getAsJsonArray("points"))
                    if (el.isJsonObject()) points.add(el.getAsJsonObject());
            } else {
                points.add(sky);
            }
            // Age in seconds since the entry's "created" milliseconds, or 0 without it. It drives
            // path motion.
            float age = e.has("created") ? (System.currentTimeMillis() - e.get("created").getAsLong()) / 1000f : 0;
            for (int i = 0; i < points.size(); i++) {
                JsonObject pt = points.get(i);
                Vector3f d = pathDirection(pt, age);
                // Rotates by the difference between the current sky angle and the anchor,
                // converted to radians; when they match, the direction is unchanged.
                if (moving) rotateWithSky(d, (now - anchor) * (float) Math.PI / 180f);
                out.add(new Star(e, pt, i, d, type));
            }
        }
        return out;
    }

    private boolean visibleNow(JsonObject entry, boolean night) {
        String when = WorldStore.str(entry.getAsJsonObject("sky"), "time");
        // Blank or "any" is always visible, and "night" only at night. Any other value, such as
        // "day", is visible only outside night.
        return when.isBlank() || when.equals("any") || when.equals("night") == night;
    }

    private static String starName(Star s) {
        String name = WorldStore.str(s.point(), "name");
        if (!name.isBlank()) return name;
        return switch (s.kind()) {
            case "comet" -> "Комета";
            case "image" -> "Знак в небе";
            // The fallback name joins the entry id with the 1-based point position, for example
            // "Звезда <id>-2".
            default -> "Звезда " + WorldStore.str(s.entry(), "id") + "-" + (s.index() + 1);
        };
    }

    /** Угол поворота небосвода в градусах по времени суток. */
    static float celestialDegrees(long dayTime) {
        // Shifted by a quarter day so that time 6000 gives 0, then wrapped into [0, 1).
        double f = (dayTime % 24000) / 24000.0 - 0.25;
        f -= Math.floor(f);
        double g = 0.5 - Math.cos(f * Math.PI) / 2;
        // Eased a third of the way toward a cosine curve. Example: time 12000 gives f 0.25 and g ≈
        // 0.146, so f ≈ 0.2155 and the result is about 77.6°.
        f += (g - f) / 3.0;
        return (float) (f * 360.0);
    }

    /** Поворачивает направление вместе с небосводом. */
    private static void rotateWithSky(Vector3f d, float radians) {
        // Conjugating an X rotation by ±90° about Y gives a rotation about the world Z axis. d is
        // modified in place.
        Matrix3f m = new Matrix3f()
                .rotateY((float) Math.toRadians(-90))
                .rotateX(radians)
                .rotateY((float) Math.toRadians(90));
        d.mul(m);
    }

    /**
     * Куда смотрит точка в данный момент: по узлам пути
     * со скоростью {@code speed}°/сек. mode: ping-pong (по умолчанию) — туда
     * и обратно; loop — замыкается на стартовую точку; once — доехала и встала.
     */
    static Vector3f pathDirection(JsonObject pt, float age) {
        // The start node is the point's own yaw and pitch. The default pitch −45 points 45°
        // upward.
        Vector3f a = direction(num(pt, "yaw", 0f), num(pt, "pitch", -45f));
        // Узлы — по порядку пути: одиночный объект path или массив.
        List<Vector3f> route = new ArrayList<>();
        route.add(a);
        if (pt.has("path") && pt.get("path").isJsonObject()) {
            JsonObject w = pt.getAsJsonObject("path");
            route.add(direction(num(w, "yaw", 0f), num(w, "pitch", -45f)));
        } else if (pt.has("path") && pt.get("path").isJsonArray()) {
            for (JsonElement el : pt.getAsJsonArray("path"))
                if (el.isJsonObject()) {
                    JsonObject w = el.getAsJsonObject();
                    route.add(direction(num(w, "yaw", 0f), num(w, "pitch", -45f)));
                }
        }
        // Speed is in degrees per second along the arc, default 2. Zero or negative speeds, or a
        // point without path nodes, stay at the start.
        float speed = Math.max(0, num(pt, "speed", 2f));
        if (route.size() < 2 || speed <= 0) return a;

        String mode = WorldStore.str(pt, "pathMode");
        // Loop closes back to the start only with two or more path nodes. With one node, loop
        // jumps from the end straight back to the start.
        if (mode.equals("loop") && route.size() > 2) route.add(a); // замкнуть в начальную
        // Segment lengths are arc angles in degrees, so speed times age is measured in the same
        // unit.
        float[] lengths = new float[route.size() - 1];
        float total = 0;
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = angle(route.get(i), route.get(i + 1));
            total += lengths[i];
        }
        // If every node coincides, there is nothing to travel.
        if (total < 0.01f) return a;

        float d = speed * Math.max(0, age);
        d = switch (mode) {
            case "loop" -> d % total;
            case "once" -> Math.min(d, total);
            default -> {
                // Ping-pong: with total 30 and distance 40, the phase is 40 and the result is 60 −
                // 40 = 20° on the way back.
                float phase = d % (2 * total);
                yield phase <= total ? phase : 2 * total - phase;
            }
        };
        for (int i = 0; i < lengths.length; i++) {
            // The last segment also absorbs any rounding overshoot past the total.
            if (d <= lengths[i] || i == lengths.length - 1) {
                // A zero-length segment jumps straight to its end node; otherwise the fraction is
                // clamped to [0, 1].
                float s = lengths[i] < 0.01f ? 1f : Math.max(0, Math.min(1, d / lengths[i]));
                return slerp(route.get(i), route.get(i + 1), s);
            }
            d -= lengths[i];
        }
        return a;
    }

    /** Сферическая интерполяция: ровный поворот по сфере. */
    private static Vector3f slerp(Vector3f a, Vector3f b, float s) {
        double theta = Math.acos(Math.max(-1, Math.min(1, a.dot(b))));
        double sin = Math.sin(theta);
        // Near-parallel or opposite vectors have no stable great circle, so a copy of the nearer
        // endpoint is returned.
        if (sin < 1e-4) return new Vector3f(s < 0.5f ? a : b);
        float wa = (float) (Math.sin((1 - s) * theta) / sin);
        float wb = (float) (Math.sin(s * theta) / sin);
        return new Vector3f(a).mul(wa).add(new Vector3f(b).mul(wb)).normalize();
    }

    /** Единичный вектор «куда смотрит игрок / на что указывает звезда» по yaw и pitch. */
    static Vector3f direction(float yaw, float pitch) {
        // Uses the game's convention: yaw 0 and pitch 0 give (0, 0, 1), and positive pitch looks
        // down (negative y).
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        return new Vector3f(
                (float) (-Math.sin(y) * Math.cos(p)),
                (float) -Math.sin(p),
                (float) (Math.cos(y) * Math.cos(p)));
    }

    private static float angle(Vector3f a, Vector3f b) {
        // Lengths are divided out so non-unit vectors work, and the cosine is clamped to keep acos
        // in its domain.
        float dot = Math.max(-1, Math.min(1, a.dot(b) / (a.length() * b.length())));
        return (float) Math.toDegrees(Math.acos(dot));
    }

    private static float num(JsonObject o, String key, float fallback) {
        // A missing key, or a value that cannot be read as a number, yields the fallback.
        try { return o.has(key) ? o.get(key).getAsFloat() : fallback; } catch (RuntimeException e) { return fallback; }
    }

    private static String escape(String text) { return text.replace("<", "‹").replace(">", "›"); }

    // ─── Команды ───────────────────────────────────────────────────

    void command(CommandSender s, String[] args) {
        // args[1] is the action and args[2] the target player. The remaining arguments depend on
        // the action.
        if (args.length < 3) {
            s.sendRichMessage("<red>/visuals telescope weather|stars|record|describe <игрок> ...");
            return;
        }
        Player p = Bukkit.getPlayerExact(args[2]);
        if (p == null) { s.sendRichMessage("<red>Игрок не в сети: " + args[2]); return; }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "weather" -> {
                // Weather takes the day rate at 3, the night rate at 4 and the telescope name from
                // 5 on. A bad number falls back to 1.
                float day = args.length > 3 ? parse(args[3], 1f) : 1f;
                float night = args.length > 4 ? parse(args[4], 1f) : 1f;
                weather(p, day, night, rest(args, 5, "телескоп"));
            }
            case "stars" -> stars(p, rest(args, 3, "телескоп"));
            case "record" -> record(p, rest(args, 3, "телескоп"));
            case "describe" -> {
                String text = rest(args, 3, "");
                // This reply goes to the target player, not to the sender.
                if (text.isBlank()) { p.sendRichMessage("<gray>На бумаге ничего не написано"); return; }
                String star = describe(p, text);
                p.sendRichMessage(star == null
                        ? "<gray>Наведи телескоп на звезду: посмотри на неё и нажми ещё раз"
                        : "<green>Описание записано: <yellow>" + star);
            }
            default -> s.sendRichMessage("<red>/visuals telescope weather|stars|record|describe <игрок> ...");
        }
    }

    private static String rest(String[] args, int from, String fallback) {
        // Joins all arguments from the index on with single spaces, or returns the fallback if
        // there are none.
        return args.length <= from ? fallback : String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    private static float parse(String text, float fallback) {
        // Accepts a comma as the decimal separator, so "1,5" parses as 1.5.
        try { return Float.parseFloat(text.replace(',', '.')); } catch (NumberFormatException e) { return fallback; }
    }
}
