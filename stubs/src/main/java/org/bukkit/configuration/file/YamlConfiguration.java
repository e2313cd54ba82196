// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.configuration.file;

import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import standin.ItemCodec;

/**
 * Values by dotted path, kept in nested maps and written as YAML by SnakeYAML. Items, locations and
 * potion effects are written as maps marked with "==" and read back as objects.
 */
public class YamlConfiguration {
    private final Map<String, Object> root = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration y = new YamlConfiguration();
        try {
            Object data = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            if (data instanceof Map<?, ?> m) m.forEach((k, v) -> y.root.put(String.valueOf(k), read(v)));
        } catch (IOException | RuntimeException e) {
            standin.StandInServer.print("[server] cannot load " + file + ": " + e);
        }
        return y;
    }

    public YamlConfigurationOptions options() { return options; }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> map = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = map.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                map.put(parts[i], next);
            }
            map = (Map<String, Object>) next;
        }
        if (value == null) map.remove(parts[parts.length - 1]);
        else map.put(parts[parts.length - 1], value);
    }

    /**
     * Nested sections come back as plain maps here, whereas Bukkit hands them back as
     * ConfigurationSection objects.
     */
    public Object get(String path) {
        Object at = root;
        for (String p : path.split("\\.")) {
            if (!(at instanceof Map<?, ?> m)) return null;
            at = m.get(p);
        }
        return at;
    }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof Map || v instanceof List ? def : String.valueOf(v);
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean) out.add(String.valueOf(o));
        return out;
    }

    public List<?> getList(String path, List<?> def) { return get(path) instanceof List<?> l ? l : def; }

    public Location getLocation(String path) { return get(path) instanceof Location l ? l : null; }

    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public double getDouble(String path) { return getDouble(path, 0); }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    public void save(File file) throws IOException {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder text = new StringBuilder();
        for (String line : options.getHeader()) text.append("# ").append(line).append('\n');
        if (!root.isEmpty()) text.append(new Yaml(o).dump(write(root)));
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    private static Object write(Object v) {
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, x) -> out.put(String.valueOf(k), write(x)));
            return out;
        }
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            for (Object x : l) out.add(write(x));
            return out;
        }
        // Only items, locations and potion effects become "=="-marked maps here, and an item is
        // kept as one JSON string, whereas Bukkit serializes every registered
        // ConfigurationSerializable, and its items use a different key layout.
        Map<String, Object> out = new LinkedHashMap<>();
        if (v instanceof ItemStack s) {
            out.put("==", "ItemStack");
            out.put("item", ItemCodec.toJson(s).toString());
        } else if (v instanceof Location l) {
            out.put("==", "Location");
            out.put("world", l.getWorld().getName());
            out.put("x", l.getX());
            out.put("y", l.getY());
            out.put("z", l.getZ());
            out.put("yaw", (double) l.getYaw());
            out.put("pitch", (double) l.getPitch());
        } else if (v instanceof PotionEffect e) {
            out.put("==", "PotionEffect");
            out.put("effect", e.getType().getKey().toString());
            out.put("duration", e.getDuration());
            out.put("amplifier", e.getAmplifier());
            out.put("ambient", e.isAmbient());
            out.put("has-particles", e.hasParticles());
            out.put("has-icon", e.hasIcon());
        } else {
            return v;
        }
        return out;
    }

    private static Object read(Object v) {
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            for (Object x : l) out.add(read(x));
            return out;
        }
        if (!(v instanceof Map<?, ?> m)) return v;
        Object kind = m.get("==");
        if ("ItemStack".equals(kind)) return ItemCodec.fromJson(JsonParser.parseString((String) m.get("item")).getAsJsonObject());
        if ("Location".equals(kind)) {
            return new Location(Bukkit.getWorld((String) m.get("world")), num(m, "x"), num(m, "y"), num(m, "z"),
                    (float) num(m, "yaw"), (float) num(m, "pitch"));
        }
        if ("PotionEffect".equals(kind)) {
            return new PotionEffect(PotionEffectType.getByKey(NamespacedKey.fromString((String) m.get("effect"))),
                    (int) num(m, "duration"), (int) num(m, "amplifier"), (Boolean) m.get("ambient"),
                    (Boolean) m.get("has-particles"), (Boolean) m.get("has-icon"));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        m.forEach((k, x) -> out.put(String.valueOf(k), read(x)));
        return out;
    }

    private static double num(Map<?, ?> m, String key) { return ((Number) m.get(key)).doubleValue(); }
}
