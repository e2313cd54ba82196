/*
 * Keeps descriptions for entity type ids in two layers. The first is a built-in table of
 * namespaced defaults, filled once in the static block. The second is a custom layer of optional
 * name and description overrides, stored as JSON in the data folder. load replaces the custom
 * layer from disk, and set edits one entry and rewrites the whole file. desc prefers a custom
 * description and falls back to the default, while name reads only the custom layer. The custom
 * map keeps insertion order, so the saved file and customList follow it.
 */
package norrevo.nmv;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

final class MobLore {
  /**
   * Pretty printing and disabled HTML escaping keep the saved file readable and write characters
   * such as < > & ' literally rather than as unicode escapes.
   */
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
  /**
   * Keys are full ids such as "minecraft:zombie", so desc and hasDefault must be given the
   * namespaced form; a bare "zombie" finds nothing here.
   */
  private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

  private static void addDefault(String id, String text) {
    // The prefix is added here so the static block can list bare ids; a repeated id would replace
    // the earlier text but keep its first position.
    DEFAULTS.put("minecraft:" + id, text);
  }

  /**
   * A null field means that part is not overridden; set never stores an entry with both fields
   * null, but load can.
   */
  private record Custom(String name, String desc) {}

  private final Path file;
  /**
   * Keys are stored exactly as read from the file or passed to set, with no namespace added, so
   * they must match the form callers later look up.
   */
  private final Map<String, Custom> custom = new LinkedHashMap<>();

  static {
    addDefault("zombie", "Ходячий мертвец. Боится солнца, но не боится тебя");
    addDefault("husk", "Зомби пустыни: солнце ему нипочём, а удар вызывает голод");
    addDefault("drowned", "Утопленник: бродит по дну и порой носит трезубец");
    addDefault("zombie_villager", "Заражённый житель. Золотое яблоко и слабость ещё могут его спасти");
    addDefault("skeleton", "Меткий лучник из костей. Днём прячется в тени");
    addDefault("stray", "Скелет снегов: его стрелы замедляют");
    addDefault("bogged", "Болотный скелет, стреляет ядовитыми стрелами");
    addDefault("wither_skeleton", "Страж крепостей Незера. Его удар иссушает");
    addDefault("creeper", "Тихо подходит и громко прощается. Боится кошек");
    addDefault("spider", "Лазает по стенам и видит в темноте. Днём миролюбив");
    addDefault("cave_spider", "Маленький паук шахт — яд опаснее размера");
    addDefault("enderman", "Странник Энда. Не смотри ему в глаза и не стой под дождём");
    addDefault("witch", "Варит зелья и пьёт их в бою");
    addDefault("slime", "Прыгающий куб слизи. Делится, когда его бьют");
    addDefault("magma_cube", "Огненный куб Незера, прыгает высоко");
    addDefault("phantom", "Приходит к тем, кто давно не спал");
    addDefault("blaze", "Огненный дух крепостей. Боится снежков");
    addDefault("ghast", "Плачущий исполин Незера, плюётся огненными шарами");
    addDefault("piglin", "Житель Незера, любит золото больше всего на свете");
    addDefault("piglin_brute", "Страж бастиона. Золотом его не задобрить");
    addDefault("zombified_piglin", "Мирный, пока не тронешь одного из них");
    addDefault("hoglin", "Свирепый кабан Незера, боится искажённых грибов");
    addDefault("zoglin", "Хоглин, обращённый в Обычном мире. Злится на всех");
    addDefault("guardian", "Подводный страж храмов, бьёт лучом");
    addDefault("elder_guardian", "Древний страж храма, насылает усталость");
    addDefault("shulker", "Прячется в панцире и заставляет парить");
    addDefault("endermite", "Крошечный житель Энда, рождается из жемчуга");
    addDefault("silverfish", "Прячется в камне и зовёт сородичей");
    addDefault("vex", "Дух, призванный заклинателем. Проходит сквозь стены");
    addDefault("evoker", "Заклинатель с клыками и тотемом");
    addDefault("vindicator", "Разбойник с топором. Не любит жителей");
    addDefault("pillager", "Налётчик с арбалетом, ходит патрулями");
    addDefault("ravager", "Огромный зверь налётчиков, ломает листву");
    addDefault("warden", "Хранитель Глубокой тьмы. Слеп, но слышит каждый шаг");
    addDefault("creaking", "Скрипун: двигается, только когда на него не смотрят");
    addDefault("breeze", "Дух ветра из испытательных залов");
    addDefault("wither", "Трёхголовый ужас, созданный самими игроками");
    addDefault("ender_dragon", "Владычица Энда");
    addDefault("cow", "Даёт молоко и спокойствие");
    addDefault("mooshroom", "Грибная корова. Можно подоить супом");
    addDefault("pig", "Любит морковь и лужи");
    addDefault("sheep", "Шерсть любого цвета — только покрась");
    addDefault("chicken", "Несёт яйца. Тикви её не любят");
    addDefault("rabbit", "Быстрый и пугливый, любит морковь");
    addDefault("horse", "Верный скакун, если приручить");
    addDefault("donkey", "Возит сундуки и не жалуется");
    addDefault("mule", "Наполовину лошадь, наполовину осёл — целиком работяга");
    addDefault("llama", "Плюётся и носит грузы караванами");
    addDefault("camel", "Возит двоих и шагает через пустыни");
    addDefault("wolf", "Верный спутник. Кость — лучший подарок");
    addDefault("cat", "Мурлычет, отпугивает криперов и фантомов");
    addDefault("ocelot", "Дикая кошка джунглей, не любит людей");
    addDefault("fox", "Хитрая лиса, таскает вещи в зубах");
    addDefault("panda", "Ленивая, игривая или злая — у каждой свой характер");
    addDefault("parrot", "Повторяет звуки соседних мобов");
    addDefault("bee", "Опыляет цветы и защищает улей");
    addDefault("turtle", "Возвращается к родному пляжу, чтобы отложить яйца");
    addDefault("dolphin", "Ведёт к сокровищам, если его накормить");
    addDefault("squid", "Чернильный обитатель глубин");
    addDefault("glow_squid", "Светящийся спрут тёмных вод");
    addDefault("axolotl", "Подводный друг, помогает в бою");
    addDefault("frog", "Ест мелкую слизь и квакает");
    addDefault("goat", "Прыгает высоко и бодается неожиданно");
    addDefault("polar_bear", "Мирный, пока рядом нет медвежат");
    addDefault("strider", "Ходит по лаве и мёрзнет вне неё");
    addDefault("sniffer", "Древний зверь, выкапывает семена прошлого");
    addDefault("armadillo", "Сворачивается в клубок от страха");
    addDefault("allay", "Носит предметы и любит музыку");
    addDefault("villager", "Житель деревни. Торгуется и прячется ночью");
    addDefault("wandering_trader", "Странствующий торговец со своими ламами");
    addDefault("iron_golem", "Защитник деревни. Дарит цветок детям");
    addDefault("snow_golem", "Снеговик с тыквой, кидается снежками");
    addDefault("bat", "Висит в пещерах вниз головой");
    addDefault("happy_ghast", "Добрый гаст, возит игроков по небу");
    addDefault("player", "Игрок");
  }

  MobLore(Path dataFolder) {
    // Only the path is resolved; nothing is read until load runs, so before that desc sees
    // defaults only and name returns null.
    this.file = dataFolder.resolve("typedesc.json");
  }

  void load() {
    // Clearing first makes a reload drop entries removed from the file; a missing file leaves the
    // custom layer empty.
    custom.clear();
    if (!Files.isRegularFile(file)) {
      return;
    }
    try {
      // Malformed content is swallowed: a non-object root loads nothing, and an entry with a
      // non-object value or a non-string field is skipped while the others load.
      JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
      for (Map.Entry<String, JsonElement> e : root.entrySet()) {
        try {
          JsonObject o = e.getValue().getAsJsonObject();
          // An object with neither field is still stored, with both parts null, unlike set which
          // removes such entries.
          custom.put(e.getKey(), new Custom(
              o.has("name") ? o.get("name").getAsString() : null,
              o.has("desc") ? o.get("desc").getAsString() : null));
        } catch (Exception ignored) {
        }
      }
    } catch (Exception ignored) {
    }
  }

  private void save() {
    // The file is rebuilt from the in-memory map on each save, so edits made to it on disk since
    // the last load are overwritten.
    JsonObject root = new JsonObject();
    custom.forEach((k, v) -> {
      JsonObject o = new JsonObject();
      if (v.name() != null) {
        o.addProperty("name", v.name());
      }
      if (v.desc() != null) {
        o.addProperty("desc", v.desc());
      }
      root.add(k, o);
    });
    try {
      // Creates the data folder if needed; an I/O failure is dropped, so the change stays in
      // memory but is not persisted.
      Files.createDirectories(file.getParent());
      Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
    } catch (IOException ignored) {
    }
  }

  /**
   * A custom entry with only a name falls through to the default text; the result is null when
   * neither exists. After set("minecraft:pig", true, "Bob") this still returns "Любит морковь и
   * лужи".
   */
  String desc(String type) {
    Custom c = custom.get(type);
    if (c != null && c.desc() != null) {
      return c.desc();
    }
    return DEFAULTS.get(type);
  }

  /**
   * There is no default name table, so this is null unless a custom name was set or loaded.
   */
  String name(String type) {
    Custom c = custom.get(type);
    return c == null ? null : c.name();
  }

  void set(String type, boolean name, String value) {
    // The empty record lets a new type keep its untouched half null.
    Custom old = custom.getOrDefault(type, new Custom(null, null));
    // The literal "-" clears the chosen field, and a null value throws here. With {name "A", desc
    // "B"}, set(t, false, "-") leaves {A, null}; clearing the name next removes the entry.
    String v = value.equals("-") ? null : value;
    Custom next = name ? new Custom(v, old.desc()) : new Custom(old.name(), v);
    if (next.name() == null && next.desc() == null) {
      custom.remove(type);
    } else {
      custom.put(type, next);
    }
    // Each call rewrites the whole file, even when the entry did not change.
    save();
  }

  Map<String, String> customList() {
    Map<String, String> out = new LinkedHashMap<>();
    // Each value is the name in «» plus a space, then the description, with missing parts left
    // empty: {name "Bob", desc null} gives "«Bob» ", and an entry loaded with both null gives "".
    custom.forEach((k, v) -> out.put(k, (v.name() == null ? "" : "«" + v.name() + "» ") + (v.desc() == null ? "" : v.desc())));
    return out;
  }

  /**
   * Checks only the built-in table, not custom entries; the id must include the namespace.
   */
  static boolean hasDefault(String type) {
    return DEFAULTS.containsKey(type);
  }
}
