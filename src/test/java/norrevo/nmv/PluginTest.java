package norrevo.nmv;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Boots the stand-in server in a fresh folder with the plugin as its plugin.yml loads it. */
abstract class PluginTest {
    @TempDir
    Path dir;
    StandInServer server;
    NmvPlugin plugin;

    /** Whether the server has the PlasmoVoice plugin. */
    boolean voice() {
        return true;
    }

    @BeforeEach
    void boot() throws IOException {
        Path packs = Path.of("stubs/datapack");
        try (Stream<Path> files = Files.walk(packs)) {
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                Path to = dir.resolve("world/datapacks/nmv").resolve(packs.relativize(f));
                Files.createDirectories(to.getParent());
                Files.copy(f, to);
            }
        }
        start();
    }

    void start() {
        server = StandInServer.start(dir, voice(), System.getenv("STANDIN_PRINT") != null ? System.out : null);
        plugin = (NmvPlugin) server.load(getClass().getClassLoader());
    }

    /** The server stops and starts again on the same folder. */
    void restart() {
        server.stop();
        start();
    }

    @AfterEach
    void down() {
        server.stop();
    }

    /** A player who joins with the mod, which says hello. */
    Player modded(String name, boolean op) {
        Player p = server.join(name, op);
        mod(p, "{\"t\":\"hello\",\"version\":\"1.0\",\"protocol\":\"2\"}");
        return p;
    }

    void mod(Player p, String json) {
        server.fromMod(p, json.replace('\'', '"'));
    }

    void cmd(CommandSender sender, String line) {
        server.dispatchCommand(sender, line);
    }

    CommandSender console() {
        return server.getConsoleSender();
    }

    /** Mod messages of a type the player was sent, oldest first. */
    static List<JsonObject> got(Player p, String type) {
        return StandInServer.modMessages(p).stream().filter(m -> m.get("t").getAsString().equals(type)).toList();
    }

    static JsonObject last(Player p, String type) {
        List<JsonObject> all = got(p, type);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Texts of one kind the player was sent ("chat", "actionbar", ...). */
    static List<String> sent(Player p, String kind) {
        return p.received().stream().filter(s -> s.startsWith(kind + ": ")).map(s -> s.substring(kind.length() + 2)).toList();
    }

    static String lastSent(Player p, String kind) {
        List<String> all = sent(p, kind);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Lines of the server log that contain the text. */
    List<String> logged(String text) {
        return server.log().stream().filter(l -> l.contains(text)).toList();
    }

    Path data(String file) {
        return dir.resolve("plugins/nmv").resolve(file);
    }

    static Map<String, Object> values(Object... kv) {
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
