// Stand-in server (host) for the Paper API: not part of the API the plugin sees.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Starts the stand-in server with a plugin jar and reads lines from standard input: a plain line is
 * a console command; a line starting with @ is what a player or its client does (see the README).
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: Main <server dir> <plugin jar> [--no-voice]");
            return;
        }
        boolean voice = !Arrays.asList(args).contains("--no-voice");
        StandInServer s = StandInServer.start(Path.of(args[0]), voice, System.out);
        URLClassLoader loader = new URLClassLoader(new URL[] {Path.of(args[1]).toUri().toURL()}, Main.class.getClassLoader());
        s.load(loader);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.stripLeading();
            // Blank lines and lines starting with # are skipped, whereas a Paper console would
            // pass any nonblank line on as a command.
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.strip().equals("@stop")) break;
            try {
                // A line starting with @ is handled by host as a player or client action instead
                // of being dispatched as a command, which a Paper console does not do.
                if (line.startsWith("@")) host(s, line.substring(1));
                else s.dispatchCommand(s.getConsoleSender(), line.startsWith("/") ? line.substring(1) : line);
            } catch (RuntimeException e) {
                StandInServer.print("[server] bad line: " + line + " (" + e + ")");
            }
        }
        s.stop();
        System.exit(0);
    }

    private static void host(StandInServer s, String line) {
        String[] w = line.split(" ");
        String rest = w.length > 2 ? line.substring(line.indexOf(' ', line.indexOf(' ') + 1) + 1) : "";
        if (w[0].equals("join")) {
            s.join(w[1], w.length > 2 && w[2].equals("op"));
            return;
        }
        if (w[0].equals("tick")) {
            s.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            return;
        }
        if (w[0].equals("wait")) {
            s.await();
            return;
        }
        if (w[0].equals("complete")) {
            CommandSender who = w[1].equals("console") ? s.getConsoleSender() : s.player(w[1]);
            StandInServer.print("[server] completions: " + s.complete(who, rest));
            return;
        }
        Player p = s.player(w[1]);
        if (p == null) throw new IllegalArgumentException("no player " + w[1] + " online");
        switch (w[0]) {
            case "quit" -> s.quit(p);
            case "as" -> s.dispatchCommand(p, rest.startsWith("/") ? rest.substring(1) : rest);
            case "mod" -> s.fromMod(p, rest);
            case "chat" -> p.chat(rest);
            case "use" -> s.actions().use(p);
            case "sneak" -> p.setSneaking(w[2].equals("on"));
            case "respawn" -> s.respawn(p);
            case "tp" -> p.teleport(new Location(p.getWorld(), Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                    Double.parseDouble(w[4]), w.length > 6 ? Float.parseFloat(w[5]) : 0, w.length > 6 ? Float.parseFloat(w[6]) : 0));
            case "press" -> {
                Map<String, Object> values = new LinkedHashMap<>();
                String button = w[2];
                for (int i = 3; i < w.length; i++) {
                    int eq = w[i].indexOf('=');
                    if (eq < 0) {
                        button += " " + w[i];
                        continue;
                    }
                    String v = w[i].substring(eq + 1).replace('_', ' ');
                    values.put(w[i].substring(0, eq), v.equals("true") || v.equals("false") ? (Object) Boolean.valueOf(v) : v);
                }
                s.press(p, button, values);
            }
            case "hold" -> {
                boolean off = w[2].equals("off");
                int at = off ? 3 : 2;
                ItemStack item = new ItemStack(Material.valueOf(w[at].toUpperCase()), w.length > at + 1 ? Integer.parseInt(w[at + 1]) : 1);
                if (w.length > at + 2) {
                    ItemMeta m = item.getItemMeta();
                    m.setCustomModelData(Integer.parseInt(w[at + 2]));
                    item.setItemMeta(m);
                }
                if (off) p.getInventory().setItemInOffHand(item);
                else p.getInventory().setItemInMainHand(item);
                StandInServer.print("[" + p.getName() + "] holds " + item + (off ? " in the off hand" : ""));
            }
            default -> throw new IllegalArgumentException("unknown host line @" + w[0]);
        }
    }
}
