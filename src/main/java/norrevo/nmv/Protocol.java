/*
 * Frames JSON messages for the plugin channel. Encode writes the UTF-8 byte length as a 7-bit
 * varint, followed by the JSON text. Decode reverses this and returns null on any malformed input.
 * Message starts an object whose "t" field names the message type.
 */
package norrevo.nmv;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Кодек канала {@value #CHANNEL}.
 *
 * <p>Формат сообщения: {@code varint длина } + {@code UTF-8 JSON}.</p>
 */
final class Protocol {

    static final String CHANNEL = "no-more-visuals:main";
    static final String VERSION = "2";

    private Protocol() {
    }

    static byte[] encode(JsonObject message) {
        byte[] utf = message.toString().getBytes(StandardCharsets.UTF_8);
        // Five extra bytes fit the longest varint an int length can need.
        ByteArrayOutputStream out = new ByteArrayOutputStream(utf.length + 5);
        int value = utf.length;
        // While more bits remain, emits the low 7 bits with the high bit set; e.g. length 300
        // becomes bytes 0xAC 0x02.
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
        out.writeBytes(utf);
        return out.toByteArray();
    }

    /** Разбирает varint-длину + JSON. Битый пакет — {@code null}. */
    static JsonObject decode(byte[] data) {
        try {
            int pos = 0;
            int length = 0;
            int shift = 0;
            while (true) {
                byte b = data[pos++];
                length |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) {
                    break;
                }
                shift += 7;
                // A sixth varint byte would push shift past 28, so length prefixes longer than
                // five bytes are rejected.
                if (shift > 28) {
                    return null;
                }
            }
            // Bytes after the declared length are ignored; a length past the array end, a negative
            // length, invalid JSON or a non-object all throw and end in null below.
            String json = new String(data, pos, length, StandardCharsets.UTF_8);
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static JsonObject message(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("t", type);
        return o;
    }
}
