// Stand-in server (host) for the Paper API: not part of the API the plugin sees.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.papermc.paper.datacomponent.item.CustomModelData;
import io.papermc.paper.datacomponent.item.Equippable;
import io.papermc.paper.datacomponent.item.FoodProperties;
import io.papermc.paper.datacomponent.item.ItemLore;
import io.papermc.paper.datacomponent.item.PotionContents;
import io.papermc.paper.datacomponent.item.TooltipDisplay;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.MusicInstrument;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

/** An item stack as JSON (its type, amount and every component), for bytes and YAML alike. */
public final class ItemCodec {
    private static final GsonComponentSerializer TEXT = GsonComponentSerializer.gson();

    private ItemCodec() {
    }

    @SuppressWarnings("unchecked")
    public static JsonObject toJson(ItemStack item) {
        JsonObject o = new JsonObject();
        o.addProperty("id", item.getType().name());
        o.addProperty("count", item.getAmount());
        JsonObject c = new JsonObject();
        for (Map.Entry<String, Object> e : item.components().entrySet()) {
            Object v = e.getValue();
            JsonElement j;
            if (v instanceof Component t) j = TEXT.serializeToTree(t);
            else if (v instanceof ItemLore l) {
                JsonArray a = new JsonArray();
                l.lines().forEach(x -> a.add(TEXT.serializeToTree(x)));
                j = a;
            } else if (v instanceof CustomModelData m) {
                JsonArray a = new JsonArray();
                m.floats().forEach(a::add);
                j = a;
            } else if (v instanceof FoodProperties f) {
                JsonObject x = new JsonObject();
                x.addProperty("nutrition", f.nutrition());
                x.addProperty("saturation", f.saturation());
                j = x;
            } else if (v instanceof TooltipDisplay t) {
                JsonArray a = new JsonArray();
                t.hiddenComponents().forEach(a::add);
                j = a;
            } else if (v instanceof Equippable q) j = new com.google.gson.JsonPrimitive(q.slot().name());
            else if (v instanceof Integer i) j = new com.google.gson.JsonPrimitive(i);
            else if (v instanceof MusicInstrument m) j = new com.google.gson.JsonPrimitive(m.getKey().toString());
            else if (v instanceof PotionContents p) {
                JsonObject x = new JsonObject();
                if (p.potion() != null) x.addProperty("potion", p.potion().name());
                if (p.customColor() != null) x.addProperty("color", p.customColor().asRGB());
                JsonArray a = new JsonArray();
                for (PotionEffect pe : p.customEffects()) a.add(effect(pe));
                x.add("effects", a);
                j = x;
            } else if (v instanceof PersistentDataContainer pdc) {
                JsonObject x = new JsonObject();
                pdc.entries().forEach((k, tv) -> {
                    JsonArray pair = new JsonArray();
                    pair.add(((PersistentDataType<?, ?>) tv[0]).id());
                    pair.add(String.valueOf(tv[1]));
                    x.add(k.toString(), pair);
                });
                j = x;
            } else if (v instanceof Map<?, ?> ench) {
                JsonObject x = new JsonObject();
                ((Map<Enchantment, Integer>) ench).forEach((k, lvl) -> x.addProperty(k.getKey().toString(), lvl));
                j = x;
            } else {
                throw new IllegalStateException("No codec for component " + e.getKey());
            }
            c.add(e.getKey(), j);
        }
        o.add("components", c);
        return o;
    }

    public static ItemStack fromJson(String json) { return fromJson(JsonParser.parseString(json).getAsJsonObject()); }

    public static ItemStack fromJson(JsonObject o) {
        ItemStack item = new ItemStack(Material.valueOf(o.get("id").getAsString()), o.get("count").getAsInt());
        Map<String, Object> data = item.components();
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("components").entrySet()) {
            JsonElement j = e.getValue();
            Object v = switch (e.getKey()) {
                case "custom_name", "item_name" -> TEXT.deserializeFromTree(j);
                case "lore" -> {
                    ItemLore.Builder b = ItemLore.lore();
                    j.getAsJsonArray().forEach(x -> b.addLine(TEXT.deserializeFromTree(x)));
                    yield b.build();
                }
                case "custom_model_data" -> {
                    CustomModelData.Builder b = CustomModelData.customModelData();
                    j.getAsJsonArray().forEach(x -> b.addFloat(x.getAsFloat()));
                    yield b.build();
                }
                case "food" -> new FoodProperties(j.getAsJsonObject().get("nutrition").getAsInt(),
                        j.getAsJsonObject().get("saturation").getAsFloat());
                case "tooltip_display" -> {
                    Set<String> hidden = new HashSet<>();
                    j.getAsJsonArray().forEach(x -> hidden.add(x.getAsString()));
                    yield new TooltipDisplay(Set.copyOf(hidden));
                }
                case "equippable" -> new Equippable(EquipmentSlot.valueOf(j.getAsString()));
                case "max_stack_size", "damage" -> j.getAsInt();
                case "instrument" -> {
                    NamespacedKey k = NamespacedKey.fromString(j.getAsString());
                    MusicInstrument m = RegistryAccess.registryAccess().getRegistry(RegistryKey.INSTRUMENT).get(k);
                    yield m != null ? m : new MusicInstrument(k);
                }
                case "potion_contents" -> {
                    JsonObject x = j.getAsJsonObject();
                    List<PotionEffect> effects = new ArrayList<>();
                    x.getAsJsonArray("effects").forEach(pe -> effects.add(effect(pe.getAsJsonObject())));
                    yield new PotionContents(x.has("potion") ? PotionType.valueOf(x.get("potion").getAsString()) : null,
                            x.has("color") ? Color.fromRGB(x.get("color").getAsInt()) : null, List.copyOf(effects));
                }
                case "custom_data" -> {
                    PersistentDataContainer pdc = new PersistentDataContainer();
                    for (Map.Entry<String, JsonElement> p : j.getAsJsonObject().entrySet()) {
                        JsonArray pair = p.getValue().getAsJsonArray();
                        NamespacedKey k = NamespacedKey.fromString(p.getKey());
                        // Only values tagged long keep their type. Every other stored value comes
                        // back as a string, whereas Paper's own serialization of an item keeps
                        // each custom data value's type.
                        if (pair.get(0).getAsString().equals("long")) pdc.set(k, PersistentDataType.LONG, pair.get(1).getAsLong());
                        else pdc.set(k, PersistentDataType.STRING, pair.get(1).getAsString());
                    }
                    yield pdc;
                }
                case "enchantments", "stored_enchantments" -> {
                    Map<Enchantment, Integer> map = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> p : j.getAsJsonObject().entrySet()) {
                        NamespacedKey k = NamespacedKey.fromString(p.getKey());
                        Enchantment en = RegistryAccess.registryAccess().getRegistry(RegistryKey.ENCHANTMENT).get(k);
                        map.put(en != null ? en : new Enchantment(k), p.getValue().getAsInt());
                    }
                    yield map;
                }
                // A component with no case here stops decoding with an exception, while Paper's
                // own serialization handles every vanilla component.
                default -> throw new IllegalStateException("No codec for component " + e.getKey());
            };
            data.put(e.getKey(), v);
        }
        return item;
    }

    private static JsonObject effect(PotionEffect pe) {
        JsonObject x = new JsonObject();
        x.addProperty("id", pe.getType().getKey().toString());
        x.addProperty("duration", pe.getDuration());
        x.addProperty("amplifier", pe.getAmplifier());
        x.addProperty("ambient", pe.isAmbient());
        x.addProperty("particles", pe.hasParticles());
        x.addProperty("icon", pe.hasIcon());
        return x;
    }

    private static PotionEffect effect(JsonObject x) {
        return new PotionEffect(PotionEffectType.getByKey(NamespacedKey.fromString(x.get("id").getAsString())),
                x.get("duration").getAsInt(), x.get("amplifier").getAsInt(), x.get("ambient").getAsBoolean(),
                x.get("particles").getAsBoolean(), x.get("icon").getAsBoolean());
    }
}
