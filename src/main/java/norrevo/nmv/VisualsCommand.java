/*
 * Handles the /visuals command and its tab completion. With no arguments a player gets the panel
 * through plugin.openMenu, and any other sender gets the help text. Every other form first
 * requires NmvPlugin.isAdmin when the sender is a player, and then the lower-cased first argument
 * picks a branch. The world and telescope branches pass the whole argument array to the
 * WorldCommand and TelescopeService built in the constructor. The other branches call the plugin's
 * access, preset, effect and world stores directly, and those that change effects call
 * plugin.syncAdmins afterwards. onCommand returns true on every path, so Bukkit never prints the
 * command's usage line.
 */
package norrevo.nmv;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * {@code /visuals} — панель, доступ, перезагрузка, эффекты по команде, мировые эффекты и телескоп.
 * <pre>
 *   /visuals                                   открыть панель (игроку)
 *   /visuals access [mode &lt;режим&gt;|add &lt;ник&gt;|remove &lt;ник&gt;]
 *   /visuals reload
 *   /visuals preset &lt;имя&gt; [цели] [тики] | remove &lt;id&gt; [цели] | clear [цели]
 *   /visuals rain [режим] | players
 *   /visuals world ... | telescope ...
 * </pre>
 * Цели: ник, список через запятую или @a/all (по умолчанию — все игроки с модом).
 */
final class VisualsCommand implements CommandExecutor, TabCompleter {

    /**
     * These are the suggestions for the first argument. onTabComplete returns a new ArrayList of
     * them each time because List.of is immutable, and it does not filter them by what was typed.
     */
    static final List<String> ACTIONS = List.of("access", "reload", "world", "telescope", "preset", "remove",
            "clear", "rain", "players");

    private final NmvPlugin plugin;
    /**
     * Built once here, so every /visuals call goes through the same WorldCommand and
     * TelescopeService instances.
     */
    private final WorldCommand world;
    private final TelescopeService telescope;

    VisualsCommand(NmvPlugin plugin) {
        this.plugin = plugin;
        this.world = new WorldCommand(plugin);
        this.telescope = new TelescopeService(plugin);
    }

    @Override
    public boolean onCommand(CommandSender s, Command command, String label, String[] args) {
        // This branch runs before the admin check below, so a non-admin player with no arguments
        // still reaches openMenu; any restriction on the panel is up to that method.
        if (args.length == 0) {
            if (s instanceof Player p) plugin.openMenu(p);
            else help(s);
            return true;
        }
        // Only players are checked here: the console and other non-player senders reach every
        // branch.
        if (s instanceof Player p && !NmvPlugin.isAdmin(p)) {
            s.sendRichMessage("<red>Только для админов");
            return true;
        }
        // Locale.ROOT keeps the match independent of the server's default locale, so for example
        // "RAIN" still lowers to "rain" under a Turkish locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "access" -> access(s, args);
            case "reload" -> {
                // The three stores are re-read before the broadcast and the admin sync, so both of
                // those run after the fresh load.
                NmvPlugin.access().load();
                plugin.presets().load();
                plugin.world().load();
                plugin.world().broadcast();
                plugin.syncAdmins();
                s.sendRichMessage("<green>Перечитаны access.yml, presets.json и world.json");
            }
            case "world" -> world.run(s, args);
            case "telescope" -> telescope.command(s, args);
            case "preset" -> {
                if (args.length < 2) {
                    s.sendRichMessage("<red>/visuals preset <имя> [цели] [тики]");
                    return true;
                }
                JsonObject preset = plugin.presets().get(args[1]);
                if (preset == null) {
                    s.sendRichMessage("<red>Нет такого пресета: <white>" + args[1]);
                    return true;
                }
                // ticks stays null when no fourth argument is given, and that null goes to
                // applyPreset as is. "/visuals preset x all 100" passes 100, while "abc" stops
                // here before any target is resolved. parseInt accepts a sign, so "-5" also gets
                // through without a range check.
                Integer ticks = null;
                if (args.length >= 4) {
                    try {
                        ticks = Integer.parseInt(args[3]);
                    } catch (NumberFormatException e) {
                        s.sendRichMessage("<red>Тики — целое число");
                        return true;
                    }
                }
                // The targets argument is optional: with fewer than three arguments null is passed
                // to plugin.targets.
                List<Player> targets = plugin.targets(args.length >= 3 ? args[2] : null);
                plugin.effects().applyPreset(targets, preset, ticks);
                plugin.syncAdmins();
                s.sendRichMessage("<green>Пресет <white>" + args[1] + "</white> выдан: <white>"
                        + NmvPlugin.names(targets));
            }
            case "remove" -> {
                if (args.length < 2) {
                    s.sendRichMessage("<red>/visuals remove <id> [цели]");
                    return true;
                }
                List<Player> targets = plugin.targets(args.length >= 3 ? args[2] : null);
                // remove and clear both pass the fixed value 20 to the effects service; only
                // preset takes a duration from the command line.
                plugin.effects().remove(targets, args[1], 20);
                plugin.syncAdmins();
                s.sendRichMessage("<green>Снят эффект <white>" + args[1] + "</white>: <white>"
                        + NmvPlugin.names(targets));
            }
            case "clear" -> {
                // clear has no name or id argument, so its targets sit at index 1 instead of 2.
                List<Player> targets = plugin.targets(args.length >= 2 ? args[1] : null);
                plugin.effects().clear(targets, 20);
                plugin.syncAdmins();
                s.sendRichMessage("<green>Эффекты сняты: <white>" + NmvPlugin.names(targets));
            }
            case "rain" -> {
                if (args.length < 2) {
                    s.sendRichMessage("<gray>Режим дождя: <white>" + plugin.effects().rainMode());
                    return true;
                }
                // The mode string goes to setRain unchecked here. The reply compares it with
                // "none" case-sensitively, so "None" is reported as a mode named None.
                plugin.effects().setRain(args[1]);
                s.sendRichMessage(args[1].equals("none") ? "<green>Дождь выключен"
                        : "<green>Режим дождя: <white>" + args[1]);
            }
            case "players" -> {
                // Lists each player the plugin counts as running the mod, with the version it
                // reports for them; an empty list gets a single gray line instead.
                List<Player> modded = plugin.moddedPlayers();
                if (modded.isEmpty()) {
                    s.sendRichMessage("<gray>Игроков с модом нет.");
                    return true;
                }
                for (Player p : modded) {
                    s.sendRichMessage("<dark_gray>• <white>" + p.getName() + " <gray>" + plugin.modVersion(p));
                }
            }
            // Any unknown first argument falls back to the help text.
            default -> help(s);
        }
        return true;
    }

    private void help(CommandSender s) {
        s.sendRichMessage("<yellow>/visuals <gray>— открыть панель");
        s.sendRichMessage("<yellow>/visuals access [mode <ops|list|permission>|add <ник>|remove <ник>] · reload");
        s.sendRichMessage("<yellow>/visuals preset <имя> [цели] [тики] · remove <id> [цели] · clear [цели]");
        s.sendRichMessage("<yellow>/visuals rain [режим|none] · players · world ... · telescope ...");
        s.sendRichMessage("<gray>Цели: ник, ник1,ник2 или @a (по умолчанию — все игроки с модом)");
    }

    private void access(CommandSender s, String[] args) {
        AccessList access = NmvPlugin.access();
        // Viewing the mode and list needs only the admin check from onCommand; the owner check
        // below applies to changes alone.
        if (args.length < 2) {
            s.sendRichMessage("<gray>Доступ к панели: <white>" + access.mode().id() + " <gray>игроки: <white>"
                    + (access.players().isEmpty() ? "—" : String.join(", ", access.players())));
            return;
        }
        // Менять доступ может только владелец сервера или консоль.
        if (s instanceof Player p && !NmvPlugin.isOwner(p)) {
            s.sendRichMessage("<red>Менять доступ может только владелец сервера");
            return;
        }
        String sub = args[1].toLowerCase(Locale.ROOT);
        if (sub.equals("mode")) {
            // A missing third argument and an unparsable one both leave mode null, so they share
            // the same error reply.
            AccessList.Mode mode = args.length >= 3 ? AccessList.Mode.parse(args[2]) : null;
            if (mode == null) {
                s.sendRichMessage("<red>Режим: <white>ops, list, permission");
                return;
            }
            access.setMode(mode);
            s.sendRichMessage("<green>Режим доступа: <white>" + mode.id());
        } else if ((sub.equals("add") || sub.equals("remove")) && args.length >= 3) {
            // The boolean returned by add or remove decides the reply: true prints the whole
            // updated list, false prints "no change" with the given name.
            boolean changed = sub.equals("add") ? access.add(args[2]) : access.remove(args[2]);
            s.sendRichMessage(changed ? "<green>Список доступа: <white>" + String.join(", ", access.players())
                    : "<gray>Без изменений: " + args[2]);
        } else {
            s.sendRichMessage("<red>/visuals access [mode <ops|list|permission>|add <ник>|remove <ник>]");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command command, String alias, String[] args) {
        // The array includes the word being typed, so length 1 means the first word.
        if (args.length == 1) return new ArrayList<>(ACTIONS);
        String action = args[0].toLowerCase(Locale.ROOT);
        // world completion is left wholly to WorldCommand. telescope has no branch here, so it
        // gets the empty list at the end of the method.
        if (action.equals("world")) return world.complete(args);
        if (action.equals("access")) {
            if (args.length == 2) return List.of("mode", "add", "remove");
            // equalsIgnoreCase matches the lower-casing that onCommand applies, so "MODE" also
            // gets the mode names.
            if (args.length == 3 && args[1].equalsIgnoreCase("mode")) return List.of("ops", "list", "permission");
            return List.of();
        }
        if (action.equals("preset") && args.length == 2) {
            List<String> names = new ArrayList<>();
            // Preset names come from each preset's "name" field, read with WorldStore.str, in the
            // order that plugin.presets().all() yields them.
            plugin.presets().all().forEach(p -> names.add(WorldStore.str(p, "name")));
            return names;
        }
        // Место целей: после имени пресета или id, сразу после clear.
        if ((action.equals("preset") || action.equals("remove")) && args.length == 3
                || action.equals("clear") && args.length == 2) {
            // Suggestions start with "all", followed by each modded player's name; comma-separated
            // lists are not completed.
            List<String> targets = new ArrayList<>(List.of("all"));
            plugin.moddedPlayers().forEach(p -> targets.add(p.getName()));
            return targets;
        }
        return List.of();
    }
}
