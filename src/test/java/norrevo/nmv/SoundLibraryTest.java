/*
 * Checks the sound library: the menu dialog, choosing a sound, uploads by URL, hidden sounds,
 * deleting, pages, the per-player limit, length caps and the download checks of
 * AudioDecode.download. No request leaves the process: a URL handler set up once for http answers
 * every request from the WEB map, keyed by path. Each entry holds a response code, a body or
 * redirect target, and a declared length. Uploads go through the dialog buttons and then wait for
 * the background work to finish. The library's index can be overwritten and reread with a restart.
 */
package norrevo.nmv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/**
 * Jobs 31 and 32: the library's dialogs, uploads and decoding of what was downloaded. The tests' http
 * is served from memory by the handler below (the hosts are documentation addresses), so no test
 * connects anywhere.
 */
class SoundLibraryTest extends PluginTest {
    /** Path on the web -> {code, body bytes or redirect target, declared length}. */
    static final Map<String, Object[]> WEB = new ConcurrentHashMap<>();
    /** Where the last connection went. */
    static volatile Proxy via;

    static {
        // The JVM accepts this factory only once, so it sits in a static block; returning null for
        // other protocols keeps their default handlers, which lets the ftp case still be parsed
        // and refused.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u, Proxy p) {
                // The downloader's proxy is kept so that a test can see which socket address the
                // request was sent to.
                via = p;
                return openConnection(u);
            }

            @Override
            protected URLConnection openConnection(URL u) {
                // Any path that isn't served answers 404 with no body and an unknown length.
                Object[] r = WEB.getOrDefault(u.getPath(), new Object[] {404, null, -1L});
                return new HttpURLConnection(u) {
                    @Override
                    public int getResponseCode() { return (int) r[0]; }

                    @Override
                    public String getHeaderField(String name) { return name.equals("Location") ? (String) r[1] : null; }

                    @Override
                    public long getContentLengthLong() { return (long) r[2]; }

                    @Override
                    public InputStream getInputStream() { return new ByteArrayInputStream((byte[]) r[1]); }

                    @Override
                    public void connect() {
                    }

                    @Override
                    public void disconnect() {
                    }

                    @Override
                    public boolean usingProxy() { return false; }
                };
            }
        });
    }

    static void serve(String path, Object body) {
        // A String body turns into a 302 redirect to that target and anything else into a 200 with
        // that body; the length is always -1, so the downloader has to count the bytes itself.
        WEB.put(path, body instanceof String s ? new Object[] {302, s, -1L} : new Object[] {200, body, -1L});
    }

    static byte[] resource(String name) throws IOException {
        return Files.readAllBytes(Path.of("src/test/resources/sounds", name));
    }

    /** The player opens the menu, its upload dialog, and sends the form. */
    void upload(Player p, Object... values) {
        cmd(console(), "nmvsound menu " + p.getName());
        server.press(p, "＋", Map.of());
        server.tick(1);
        // The form values are sent only after the upload dialog opened on the previous tick, and
        // await lets the download finish before the caller checks the result.
        server.press(p, "Загрузить", values(values));
        server.tick(1);
        server.await();
    }

    /** The library's index holds these entries (json objects, ' for "), read at the next start. */
    void store(String entries) throws IOException {
        // Single quotes become double quotes so that tests can write JSON inline; the restart
        // makes the plugin read the file.
        Files.writeString(data("sounds/sounds.json"), ("[" + entries + "]").replace('\'', '"'));
        restart();
    }

    String index() throws IOException {
        return Files.readString(data("sounds/sounds.json"));
    }

    @Test
    void menuChooseUploadDelete() throws IOException {
        serve("/clips/boom.ogg", resource("tone.ogg"));
        Player bob = server.join("Bob", false);
        Player alice = server.join("Alice", false);
        cmd(console(), "nmvsound menu Bob");
        // A new menu lists the upload button first and then the built-in sound with its length and
        // owner.
        assertTrue(lastSent(bob, "dialog").contains("[＋ Загрузить новый звук] | [Смех зала — 0:01  · Шуточник]"));
        server.press(bob, "Смех зала", Map.of());
        server.tick(1);
        // Choosing a sound is passed on as a console command with the sound's id and label.
        assertEquals(1, logged("nbsoundset Bob sound:jester_laugh Смех зала — 0:01").size());

        upload(bob, "url", "http://203.0.113.7/clips/boom.ogg", "hidden", true);
        assertEquals("Звук сохранён: boom.ogg — 0:01", lastSent(bob, "actionbar"));
        // The connection went to the host's address on port 80, the default for http.
        assertEquals("/203.0.113.7:80", via.address().toString()); // the address that was checked
        // The greedy leading pattern captures the last id in the index, which is the entry just
        // uploaded.
        String id = index().replaceAll("(?s).*\"id\": \"([0-9a-f]+)\".*", "$1");
        assertTrue(Files.isRegularFile(data("sounds/" + id + ".audio")));
        assertEquals(1, logged("nbsoundset Bob sound:" + id + " boom.ogg — 0:01").size());
        cmd(console(), "nmvsound menu Alice");
        // A hidden sound is left out of other players' menus but shown to its owner and to an
        // admin, marked as hidden.
        assertFalse(lastSent(alice, "dialog").contains("boom.ogg"));
        for (Player p : new Player[] {bob, server.join("Steve", true)}) {
            cmd(console(), "nmvsound menu " + p.getName());
            assertTrue(lastSent(p, "dialog").contains("[boom.ogg — 0:01  · Bob · скрытый]"));
        }

        cmd(alice, "nmvsound delete " + id);
        // Only the owner may delete; another player is told there is no such sound of theirs.
        assertEquals("Нет такого твоего звука", lastSent(alice, "chat"));
        cmd(bob, "nmvsound delete " + id);
        assertEquals("Звук удалён", lastSent(bob, "chat"));
        assertFalse(index().contains(id));
    }

    @Test
    void decodesWavOggAndMp3() throws IOException {
        serve("/a.wav", SoundPlayerTest.wav(44100, 2, 22050, i -> i));
        serve("/a.ogg", resource("tone.ogg"));
        serve("/a.mp3", resource("tone.mp3"));
        for (String f : new String[] {"a.wav", "a.ogg", "a.mp3"}) {
            cmd(console(), "nmvsound play world 0 64 0 16 http://203.0.113.7/" + f);
            server.await();
            // half a second (the encoders pad a little) at 48 kHz, one channel
            assertEquals(26400, SoundPlayerTest.played(logged(" plays ")), 2401, f);
        }
        assertEquals(3, logged(" plays ").size());
    }

    @Test
    void downloadRefusals() {
        // The chain /one to /two to /three needs two redirects, and the expected message shows
        // that this is already too many.
        serve("/one", "http://203.0.113.8/two");
        serve("/two", "/three");
        // Redirect targets are checked too: a public URL that leads to a loopback address is
        // refused.
        serve("/inner", "http://127.0.0.1/a.wav");
        WEB.put("/nowhere", new Object[] {301, null, -1L});
        // The declared length is one byte over 25 MB, so the file is refused before any body is
        // read.
        WEB.put("/big", new Object[] {200, new byte[0], 25L * 1024 * 1024 + 1});
        // With no declared length, the body itself is one byte over the limit and is refused while
        // it is read.
        WEB.put("/bigger", new Object[] {200, new byte[25 * 1024 * 1024 + 1], -1L});
        String[][] cases = {
                {"ftp://203.0.113.7/a.wav", "ссылка должна начинаться с http:// или https://"},
                {"http:///a.wav", "в ссылке нет адреса сайта"},
                {"http://203.0.113.7/a b.wav", "кривая ссылка"},
                {"http://localhost/a.wav", "внутренние адреса нельзя"},
                {"http://[fd00::1]/a.wav", "внутренние адреса нельзя"},
                {"http://203.0.113.7/inner", "внутренние адреса нельзя"},
                {"http://203.0.113.7/one", "слишком много перенаправлений"},
                {"http://203.0.113.7/nowhere", "сайт перенаправил в никуда"},
                {"http://203.0.113.7/big", "файл больше 25 МБ"},
                {"http://203.0.113.7/bigger", "файл больше 25 МБ"},
                {"http://203.0.113.7/none", "сайт ответил 404"},
        };
        for (String[] c : cases) {
            // The URL is passed as the assertion message so that a failure shows which case broke.
            assertEquals(c[1], assertThrows(AudioDecode.AudioException.class,
                    () -> AudioDecode.download(c[0])).getMessage(), c[0]);
        }
    }

    @Test
    void lengthCapAndSlack() throws IOException {
        // 30061 frames at 100 Hz last 300.61 s, which shows as 5:01 and is over the 5:00 cap.
        serve("/long.wav", SoundPlayerTest.wav(100, 1, 30061, i -> 0));
        // Sounds of 30.4 s and 30.6 s show as 0:30 and 0:31, so only B goes over the normal
        // player's 0:30 cap and is marked for the interrupting player only.
        store("{'id':'a','name':'A','seconds':30.4,'owner':'x'},{'id':'b','name':'B','seconds':30.6,'owner':'x'}");
        Player bob = server.join("Bob", false);
        upload(bob, "url", "http://203.0.113.7/long.wav");
        assertEquals("Не загружен: звук длиннее 5:00 (5:01)", lastSent(bob, "actionbar"));
        cmd(console(), "nmvsound menu Bob");
        String dialog = lastSent(bob, "dialog");
        assertTrue(dialog.contains("Обычный проигрыватель: звуки до 0:30"));
        assertTrue(dialog.contains("[A — 0:30  · ] | [B — 0:31  ·  · только прерывающий]"), dialog);
        server.press(bob, "B", Map.of());
        server.tick(1);
        assertEquals("Длиннее 0:30 — такой звук играет только прерывающий проигрыватель", lastSent(bob, "actionbar"));

        ItemStack held = new ItemStack(Material.PAPER);
        ItemMeta m = held.getItemMeta();
        m.setCustomModelData(8410);
        held.setItemMeta(m);
        // With this item in hand the menu shows the interrupting player's 5:00 cap, and B is no
        // longer marked.
        bob.getInventory().setItemInMainHand(held);
        cmd(console(), "nmvsound menu Bob");
        dialog = lastSent(bob, "dialog");
        assertTrue(dialog.contains("Прерывающий проигрыватель: звуки до 5:00"));
        assertTrue(dialog.contains("[B — 0:31  · ]"));
    }

    @Test
    void pagesAndPerPlayerLimit() throws IOException {
        Player bob = server.join("Bob", false);
        Player steve = server.join("Steve", true);
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < 25; i++) {
            // Entries 0 to 9 belong to Bob and 10 to 24 to Steve; with no seconds given, each
            // shows as 0:01.
            json.append(i == 0 ? "" : ",").append("{'id':'s" + i + "','name':'S" + i + "','owner':'")
                    .append((i < 10 ? bob : steve).getUniqueId()).append("'}");
        }
        store(json.toString());
        // Rejoining after the restart gives fresh player objects.
        bob = server.join("Bob", false);
        steve = server.join("Steve", true);

        cmd(console(), "nmvsound menu Bob");
        String page = lastSent(bob, "dialog");
        // 25 stored entries plus three built-in ones make 28.
        assertTrue(page.contains("Звуков: 28"));
        assertTrue(page.contains("[S23 — 0:01  · ] | [Страница 1 / 2 — дальше ▶] | [Закрыть]"));
        server.press(bob, "Страница", Map.of());
        server.tick(1);
        page = lastSent(bob, "dialog");
        assertTrue(page.contains("[＋ Загрузить новый звук] | [S24 — 0:01  · ] | [Смех зала"));
        assertTrue(page.contains("[Страница 2 / 2 — дальше ▶]"));
        // Pressing the page button on the last page goes back to page 1.
        server.press(bob, "Страница", Map.of());
        server.tick(1);
        assertTrue(lastSent(bob, "dialog").contains("Страница 1 / 2"));

        upload(bob, "url", "http://203.0.113.7/x.wav");
        // Bob already has 10 sounds, so the upload is refused before any download.
        assertEquals("У тебя уже 10 звуков (это предел) — удали лишние: /nmvsound delete <id>", lastSent(bob, "actionbar"));
        upload(steve, "url", "ftp://203.0.113.7/x.wav");
        // Steve has 15 sounds but is an admin, so the limit doesn't stop him and the upload fails
        // on the URL scheme instead.
        assertEquals("Не загружен: ссылка должна начинаться с http:// или https://", lastSent(steve, "actionbar"));
    }
}
