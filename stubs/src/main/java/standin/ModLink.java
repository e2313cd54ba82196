// Stand-in server (host) for the Paper API: not part of the API the plugin sees.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The client mod's side of its channel, as the mod frames a message: a varint length, then the
 * UTF-8 JSON text.
 */
public final class ModLink {
    /** The channel the mod talks on. */
    public static final String CHANNEL = "no-more-visuals:main";

    private ModLink() {
    }

    public static byte[] frame(String json) {
        byte[] utf = json.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int v = utf.length;
        while ((v & ~0x7F) != 0) {
            out.write((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write(v);
        out.writeBytes(utf);
        return out.toByteArray();
    }

    /** The JSON text of a framed message, or a note when the frame is broken. */
    public static String read(byte[] data) {
        int length = 0, shift = 0, pos = 0;
        while (pos < data.length) {
            byte b = data[pos++];
            length |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return pos + length <= data.length ? new String(data, pos, length, StandardCharsets.UTF_8)
                        : "<broken frame: " + data.length + " bytes>";
            }
            shift += 7;
        }
        return "<broken frame: " + data.length + " bytes>";
    }
}
