package norrevo.nmv;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Server side of the "os" message link.
 *
 * Non-player senders build a message per player with
 * begin|field|line|item|end <player> ..., and "end" sends it to that
 * player if the client is modded. Replies from the client are forwarded
 * to the console as an {@code nbos} command.
 */
final class OsBridge implements CommandExecutor {
  private final NmvPlugin plugin;
  private final Map<String, JsonObject> building = new HashMap<>();

  OsBridge(NmvPlugin plugin) { this.plugin = plugin; }

  /** Plain-text & codes in the args become § codes (&4red, &e...). */
  private static final Pattern AMP = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // Only non-player senders, such as the console or command blocks, can build and send messages.
    if (sender instanceof Player) return true; // ignored for players
    if (args.length < 2) return true;
    // Buffers are keyed by the lowercased name, so begin, field and end match in any letter case.
    String who = args[1].toLowerCase(Locale.ROOT);
    String rest = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "";
    switch (args[0].toLowerCase(Locale.ROOT)) {
      case "begin" -> {
        JsonObject o = Protocol.message(args.length > 2 ? args[2] : "os");
        o.addProperty("key", args.length > 3 ? args[3] : "");
        o.add("lines", new JsonArray());
        o.add("items", new JsonArray());
        // A new begin replaces any unfinished message for the same player.
        building.put(who, o);
      }
      case "field" -> {
        JsonObject o = building.get(who);
        if (o != null && args.length > 2) {
          // The value is the remaining arguments joined by single spaces, so repeated spaces in
          // the input are lost.
          String value = args.length > 3 ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : "";
          o.addProperty(args[2], amp(value));
        }
      }
      case "line" -> {
        JsonObject o = building.get(who);
        if (o != null) o.getAsJsonArray("lines").add(amp(rest));
      }
      case "item" -> {
        JsonObject o = building.get(who);
        if (o != null) o.getAsJsonArray("items").add(amp(rest));
      }
      case "end" -> {
        // The buffer is removed even when the player is offline or not modded, so such a message
        // is dropped.
        JsonObject o = building.remove(who);
        Player p = Bukkit.getPlayerExact(args[1]);
        if (o != null && p != null && plugin.isModded(p)) plugin.send(p, o);
      }
      default -> { }
    }
    return true;
  }

  private static String amp(String s) { return AMP.matcher(s).replaceAll("§$1"); }

  /* ---- wire in: a client reply ---------------------------------------- */

  private static final Pattern WORD = Pattern.compile("[A-Za-z0-9_:.\\-]{1,80}");

  /** Forwards one client reply to the console as an nbos command. */
  void fromClient(Player p, JsonObject o) {
    String act = str(o, "act");
    String key = str(o, "key");
    // Act and key must each be 1 to 80 characters without spaces, so each stays one word of the
    // command. A missing or non-text field reads as "" and drops the reply.
    if (!WORD.matcher(act).matches() || !WORD.matcher(key).matches()) return;
    String a = clean(str(o, "a"), 200);
    String b = clean(str(o, "b"), 1000);
    // Empty a and b are left out. When only b is set, it takes the word position a would have.
    String line = "nbos " + p.getName() + " " + act + " " + key
        + (a.isEmpty() ? "" : " " + a) + (b.isEmpty() ? "" : " " + b);
    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
  }

  /** Strips § codes and carriage returns, marks line breaks with ¶, and cuts to max. */
  private static String clean(String s, int max) {
    // Removing line breaks keeps the dispatched command on one line. The cut happens after
    // replacement, so each ¶ counts as one character.
    String t = s.replaceAll("§.?", "").replace("\r", "").replace("\n", "¶");
    return t.length() > max ? t.substring(0, max) : t;
  }

  private static String str(JsonObject o, String key) {
    // Missing, null, array and object values all read as "".
    return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
  }
}
