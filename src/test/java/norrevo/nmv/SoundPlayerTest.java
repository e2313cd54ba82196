/*
 * Checks the sound player as it plays through Plasmo Voice, the built-in sounds and the rules of
 * AudioDecode.decode. Play and stop commands log lines that show position, sample count and
 * distance. A display tagged nmvb near the block switches its model while a sound plays and
 * switches back when it stops. wav() builds 16-bit input, played() reads the sample count from the
 * last log line, and the decoder cases check resampling to 48 kHz mono, the length caps and the
 * refusal messages.
 */
package norrevo.nmv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.CustomModelData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntUnaryOperator;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 30 and 33: the sound player through the stand-in Plasmo Voice, the templates; the decoder's rules. */
class SoundPlayerTest extends PluginTest {

    /** A 16-bit wav of frames x channels samples. */
    static byte[] wav(float rate, int channels, int frames, IntUnaryOperator sample) throws IOException {
        // Two bytes per 16-bit sample; samples are interleaved, so in stereo even indexes are left
        // and odd indexes are right.
        ByteBuffer b = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames * channels; i++) b.putShort((short) sample.applyAsInt(i));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream length is given in frames, not bytes.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b.array()),
                new AudioFormat(rate, 16, channels, true, false), frames), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** Samples of the last sound the voice server played (-1: none). */
    int played() {
        return played(logged(" plays "));
    }

    static int played(List<String> plays) {
        // Reads N from the last "plays N samples" line, or gives -1 when nothing has been played.
        return plays.isEmpty() ? -1 : Integer.parseInt(plays.get(plays.size() - 1).replaceAll(".* plays (\\d+) samples.*", "$1"));
    }

    ItemDisplay mouth(Location at) {
        ItemStack item = new ItemStack(Material.PAPER);
        item.setData(DataComponentTypes.CUSTOM_MODEL_DATA, CustomModelData.customModelData().addFloat(8404).build());
        // The tag and the starting model are what the player looks for; tests then read the model
        // to see it change between playing and idle.
        return at.getWorld().spawn(at, ItemDisplay.class, d -> {
            d.addScoreboardTag("nmvb");
            d.setItemStack(item);
        });
    }

    @Test
    void playsAtTheBlockAndStops() {
        Player bob = server.join("Bob", false);
        ItemDisplay d = mouth(new Location(server.getWorld("world"), 3.5, 64.5, 5.5));
        cmd(bob, "nmvsound play world 3 64 5 20 sound:jester_laugh");
        server.await();
        // Bob has no access, so his play command plays nothing.
        assertEquals(-1, played());
        cmd(console(), "nmvsound play world 3 64 5 20 sound:nope");
        server.await();
        assertEquals("Проигрыватель: такого звука больше нет", lastSent(bob, "actionbar"));

        cmd(console(), "nmvsound play world 3.7 64 5.2 200 sound:jester_laugh");
        assertEquals("Проигрыватель загружает звук…", lastSent(bob, "actionbar"));
        server.await();
        assertEquals(48000, played());
        // 3.7 and 5.2 snap to the block centre 3.5, 64.5, 5.5; radius 200 is logged as distance
        // 96.
        assertEquals(1, logged("at world 3.5 64.5 5.5 plays 48000 samples, distance 96").size());
        assertEquals(8409f, EventItems.model(d.getItemStack()));
        // The 48000-sample sound lasts one second, 20 ticks, and its end is logged within 25
        // ticks, with the model switched back.
        server.tick(25);
        assertEquals(1, logged("5.5 finished").size());
        assertEquals(8404f, EventItems.model(d.getItemStack()));

        cmd(console(), "nmvsound play world 3 64 5 2 pulse sound:jester_laugh");
        server.await();
        // In pulse mode, radius 2 is logged as distance 4.
        assertEquals(1, logged("distance 4").size());
        assertEquals(8409f, EventItems.model(d.getItemStack()));
        cmd(console(), "nmvsound stop world 3 64 5");
        assertEquals(1, logged("5.5 stopped").size());
        assertEquals(8404f, EventItems.model(d.getItemStack()));
    }

    @Test
    void templatesAreInTheLibraryAtStart() throws IOException {
        String index = Files.readString(data("sounds/sounds.json"));
        for (String id : new String[] {"jester_laugh", "jester_laugh_single", "jester_cheer"}) {
            assertTrue(index.contains("\"" + id + "\""), id);
            assertTrue(Files.isRegularFile(data("sounds/" + id + ".audio")), id);
        }
        cmd(console(), "nmvsound play world 0 64 0 10 sound:jester_laugh_single");
        server.await();
        // The single laugh is about half a second: 24000 samples, plus or minus 1.
        assertEquals(24000, played(), 1);
        cmd(server.join("Steve", true), "nmvsound delete jester_cheer");
        assertTrue(Files.notExists(data("sounds/jester_cheer.audio")));
        restart();
        // A deleted built-in sound is written back on the next start.
        assertTrue(Files.readString(data("sounds/sounds.json")).contains("\"jester_cheer\""));
        cmd(console(), "nmvsound play world 0 64 0 10 sound:jester_cheer");
        server.await();
        assertTrue(played() > 48000);
    }

    @Test
    void lengthCapsAndPulseBlinking() throws IOException {
        // 31000 frames at 1000 Hz last 31 s, one second over the normal cap.
        Files.write(data("sounds/long.audio"), wav(1000, 1, 31000, i -> 0));
        Files.writeString(data("sounds/sounds.json"), "[{'id':'long','name':'Long','owner':'x','seconds':31}]".replace('\'', '"'));
        restart();
        ItemDisplay d = mouth(new Location(server.getWorld("world"), 0.5, 64.5, 0.5));
        cmd(console(), "nmvsound play world 0 64 0 10 sound:long");
        server.await();
        // The normal player cuts it to 30 s: 30 × 48000 = 1440000 samples.
        assertEquals(30 * 48000, played());
        cmd(console(), "nmvsound play world 0 64 0 10 pulse sound:long");
        server.await();
        // The pulse player plays all of it: upsampling n frames by 48 gives (n - 1) × 48 + 1
        // samples, so 30999 × 48 + 1.
        assertEquals(30999 * 48 + 1, played());
        assertEquals(8409f, EventItems.model(d.getItemStack()));
        server.tick(12);
        // In pulse mode the model goes back to idle after 12 ticks and lights up again 10 ticks
        // later.
        assertEquals(8404f, EventItems.model(d.getItemStack()));
        server.tick(10);
        assertEquals(8409f, EventItems.model(d.getItemStack()));
    }

    @Test
    void resamplesTo48kMono() throws Exception {
        // 44.1 kHz stereo: left at half scale, right silent -> averaged to a quarter
        short[] out = AudioDecode.decode(wav(44100, 2, 4410, i -> i % 2 == 0 ? 16384 : 0));
        // 4410 frames at 44.1 kHz are 0.1 s; this becomes 4799 samples, one less than 4800, in the
        // same way as the (n - 1) × ratio + 1 case below.
        assertEquals(4799, out.length);
        assertTrue(Arrays.stream(toInts(out)).allMatch(v -> v == 8192));
        // 24 kHz: every input, and the midpoint between each two
        out = AudioDecode.decode(wav(24000, 1, 100, i -> i * 10));
        assertEquals(199, out.length);
        assertArrayEquals(new int[] {0, 5, 10, 15}, Arrays.copyOf(toInts(out), 4));
        // The last sample is the last input, 99 × 10 = 990.
        assertEquals(990, out[198]);
    }

    /**
     * Widens to int so that the values work with assertArrayEquals and int streams.
     */
    static int[] toInts(short[] s) {
        int[] out = new int[s.length];
        for (int i = 0; i < s.length; i++) out[i] = s[i];
        return out;
    }

    @Test
    void emptyAndUnknownDataRefused() throws Exception {
        // The cases show the format is picked from the leading bytes: a bare RIFF header counts as
        // empty, and an OggS start with nothing after it counts as a broken ogg.
        String[][] cases = {
                {"файл пустой", "RIFF"},
                {"это не wav, ogg или mp3", "just some text"},
                {"битый ogg", "OggS and nothing"},
        };
        for (String[] c : cases) {
            assertEquals(c[0], assertThrows(AudioDecode.AudioException.class,
                    () -> AudioDecode.decode(c[1].getBytes())).getMessage());
        }
        assertEquals("в файле нет звука", assertThrows(AudioDecode.AudioException.class,
                () -> AudioDecode.decode(wav(48000, 1, 0, i -> 0))).getMessage());
        // An ID3 tag header padded with zeros to 40 bytes is treated as mp3 and refused because it
        // has no audio.
        byte[] id3 = Arrays.copyOf("ID3".getBytes(), 40);
        assertEquals("в mp3 нет звука", assertThrows(AudioDecode.AudioException.class,
                () -> AudioDecode.decode(id3)).getMessage());
    }
}
