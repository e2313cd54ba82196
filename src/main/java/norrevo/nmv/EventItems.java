/*
 * Builds custom Halloween items, each marked by a float in its custom model data and an id string
 * in its persistent data, and wires them into crafting, smelting and brewing. Items react to
 * eating, potion splashes, lingering clouds, horn use and furnace smelting. enable registers
 * recipes and starts a half-second timer, and disable removes the recorded recipe keys and resets
 * brewer mixes. Potions carry an "id:kind" tag that potionOf splits; the consume, splash and cloud
 * handlers pass it to affect, which records virus deadlines in infected or applies hallucinations.
 * The timer drives furnace smoke from smoking and clears expired virus tags, while /nmrgive, tab
 * completion and catalog reuse the same builders.
 */
package norrevo.nmv;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.CustomModelData;
import io.papermc.paper.datacomponent.item.FoodProperties;
import io.papermc.paper.datacomponent.item.ItemLore;
import io.papermc.paper.datacomponent.item.TooltipDisplay;
import io.papermc.paper.potion.PotionMix;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Furnace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.LingeringPotionSplashEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.inventory.FurnaceStartSmeltEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.MusicInstrumentMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

/**
 * Хэллоуинские предметы: конфета и её фантик, сгусток в шоколаде, змеиный
 * хвост и маракас из козьего рога. Кастомные зелья — тыквенный вирус
 * (INFESTED) и галюны уровней I–III (случайные визуальные эффекты у игроков
 * с модом, тошнота у остальных), а также чарованные книги.
 *
 *   • фантик в печи даёт порох, но дымит и душит игроков рядом;
 *   • сгусток в шоколаде продлевает эффекты маяка на 3 с;
 *   • конфета даёт огнестойкость или прыгучесть на 1–3 минуты и
 *     возвращает фантик.
 *
 * Галюны различаются длительностью (16 с / 1 / 1,5 мин) и числом случайных
 * визуальных эффектов.
 */
final class EventItems implements Listener, CommandExecutor, TabCompleter {

    // --- модели кастомных предметов ---
    static final float CANDY     = 8101f;
    /**
     * These floats, with CANDY above, are the first custom-model-data float that base writes and
     * model reads back; two items of one material, such as the cookie-based candy and choco, are
     * told apart only by this number.
     */
    static final float CHOCO     = 8102f;
    static final float WRAPPER   = 8103f;
    static final float TAIL      = 8104f;
    static final float MARACAS   = 8105f;
    /**
     * Matched on orange dye by the clot brewing choice and by onPrepareCraft; no builder in this
     * class produces an item with it.
     */
    static final float CLOT      = 8001f;   // оранжевый краситель

    // id зелий в метках PDC
    private static final String VIRUS = "virus";
    /**
     * Hallucination ids always carry the level as a trailing digit, "halluc1" to "halluc3"; affect
     * reads the last character and registerRecipes reads charAt(6) to get it back.
     */
    private static final String HALLUC = "halluc";

    // случайные визуальные эффекты галюнов
    private static final String[] VISIONS =
            {"grayscale", "sepia", "invert", "heat", "bright", "dark", "pale"};
    // длительность эффекта по уровням I–III, с
    private static final int[] HALLUC_SECONDS = {16, 60, 90};
    // длительность вируса, с
    private static final int VIRUS_SECONDS = 90;

    private final NmvPlugin plugin;
    /**
     * Key under which every item built here stores its id string: a bare id for plain items,
     * "id:kind" for potions.
     */
    private final NamespacedKey idKey;
    /**
     * Marks lingering clouds with the potion id so onCloud can recognise them later.
     */
    private final NamespacedKey cloudKey;

    /**
     * Entries are added by onStartSmelt and dropped by tick once the chunk unloads or the
     * post-burn deadline passes.
     */
    private final Map<Location, Long> smoking = new HashMap<>(); // печь → когда перестанет дымить (0 — ещё горит)
    /**
     * Values are wall-clock milliseconds; affect merges with max, so a weaker later hit never
     * shortens an infection.
     */
    private final Map<UUID, Long> infected = new HashMap<>();    // заражённый → до когда
    /**
     * Every key passed through add is kept here so disable can remove exactly these recipes.
     */
    private final List<NamespacedKey> recipes = new ArrayList<>();

    // маракасы: скорость — не чаще раза в 20 секунд на игрока
    private final Map<UUID, Long> maracasSpeed = new HashMap<>();
    /**
     * Compared with System.currentTimeMillis differences in onShake, so it is real time, not
     * server ticks.
     */
    private static final long MARACAS_SPEED_COOLDOWN_MS = 20_000L;

    // хэллоуинские чары, выдаются книгами
    static final List<String> SPOOKY = List.of(
        "spooky_fake", "spooky_wave", "spooky_souls", "spooky_wind", "spooky_sakura");

    /**
     * Both keys take the plugin's namespace, which onPrepareCraft also relies on to recognise its
     * own recipes.
     */
    EventItems(NmvPlugin plugin) {
        this.plugin = plugin;
        idKey = new NamespacedKey(plugin, "item");
        cloudKey = new NamespacedKey(plugin, "cloud_potion");
    }

    /**
     * Recipes are registered before the timer starts; the timer first fires after 10 ticks and
     * then every 10 ticks, about every 500 ms, which tick's damage parity check assumes.
     */
    void enable() {
        registerRecipes();
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 10L, 10L);
    }

    /**
     * Reverses enable's recipe registration using the keys collected by add.
     */
    void disable() {
        for (NamespacedKey k : recipes) Bukkit.removeRecipe(k);
        // сбрасываем добавленные смеси для варочной стойки
        Bukkit.getPotionBrewer().resetPotionMixes();
    }

    // --- идентификация предметов кастомными моделями ---

    static float model(ItemStack s) {
        // Returns 0 for null, empty or unmarked stacks, so 0 means a plain vanilla item;
        // onPrepareCraft uses this to demand ordinary paper.
        if (s == null || s.isEmpty()) return 0f;
        CustomModelData cmd = s.getData(DataComponentTypes.CUSTOM_MODEL_DATA);
        return cmd == null || cmd.floats().isEmpty() ? 0f : cmd.floats().get(0);
    }

    /**
     * Type and model must both match, so the same float on a different material is never taken for
     * this item.
     */
    static boolean is(ItemStack s, Material type, float m) {
        return s != null && s.getType() == type && model(s) == m;
    }

    private static Component text(String s, TextColor c) {
        // Lore lines render italic by default in the client, so italic is switched off explicitly.
        return Component.text(s, c).decoration(TextDecoration.ITALIC, false);
    }

    /**
     * Shared builder for non-potion items: sets model float, display name, optional grey lore, and
     * the id tag in persistent data.
     */
    private ItemStack base(Material type, float model, String id,
                           String name, TextColor color,
                           String... lore) {
        ItemStack s = new ItemStack(type);
        s.setData(DataComponentTypes.CUSTOM_MODEL_DATA,
                CustomModelData.customModelData().addFloat(model).build());
        s.setData(DataComponentTypes.ITEM_NAME, Component.text(name, color));
        if (lore.length > 0) {
            ItemLore.Builder l = ItemLore.lore();
            for (String line : lore) l.addLine(text(line, NamedTextColor.GRAY));
            s.setData(DataComponentTypes.LORE, l.build());
        }
        // The stored id has no colon, so potionOf returns null for these items and they never
        // reach affect.
        s.editMeta(m -> m.getPersistentDataContainer().set(idKey, PersistentDataType.STRING, id));
        return s;
    }

    // --- предметы ---

    ItemStack candy() {
        ItemStack s = base(Material.COOKIE, CANDY, "candy", "Хэллоуинская конфета",
                NamedTextColor.GOLD,
                "Сладкая и жуткая.",
                "Огнестойкость или прыгучесть на 1–3 минуты");
        // The food component makes the cookie-based candy edible with 3 nutrition and 1.2
        // saturation; choco below gets 6 and 6.0.
        s.setData(DataComponentTypes.FOOD,
                FoodProperties.food().nutrition(3).saturation(1.2f).build());
        return s;
    }

    ItemStack choco() {
        ItemStack s = base(Material.COOKIE, CHOCO, "choco",
                "Сгусток в шоколаде", NamedTextColor.GOLD,
                "Сытный. Нужен для конфет.",
                "Продлевает эффекты маяка на 3 с");
        s.setData(DataComponentTypes.FOOD,
                FoodProperties.food().nutrition(6).saturation(6.0f).build());
        return s;
    }

    ItemStack wrapper() {
        return base(Material.PAPER, WRAPPER, "wrapper", "Фантик",
                NamedTextColor.WHITE,
                "Пожарь в печи — выйдет порох.",
                "Но дымит так, что рядом не вздохнуть");
    }

    ItemStack tail() {
        return base(Material.SPIDER_EYE, TAIL, "snake_tail",
                "Змеиный хвост", NamedTextColor.WHITE,
                "Годится вместо паучьего глаза",
                        "в зелье отравления");
    }

    ItemStack maracas() {
        ItemStack s = base(Material.GOAT_HORN, MARACAS, "maracas",
                        "Маракас из змеи", NamedTextColor.GOLD,
                        "Потряси: все рядом бодрее",
                        "(спешка; скорость на 5 с — раз в 20 с)");
        // звук рога — инструмент nmv:maracas из реестра, если он есть
        var instrument = RegistryAccess.registryAccess()
                .getRegistry(RegistryKey.INSTRUMENT)
                .get(new NamespacedKey("nmv", "maracas"));
        // If the registry has no nmv:maracas instrument the horn keeps whatever instrument a fresh
        // goat horn carries.
        if (instrument != null) {
            s.editMeta(MusicInstrumentMeta.class, m -> m.setInstrument(instrument));
        }
        return s;
    }

    /**
     * @param kind 0 питьё, 1 взрывное, 2 оседающее
     */
    ItemStack virus(int kind) {
        // The potion builder sets material, name, colour and the "virus:kind" tag; only the
        // vanilla effect is added here.
        ItemStack s = potion(kind, VIRUS, "Тыквенный вирус", 0xE07020,
                "Кого бьют — из того лезут Тикви");
        // Integer arithmetic: drinkable 90 s, splash 90*3/4 = 67 s, lingering 90/4 = 22 s, then
        // multiplied by 20 for ticks.
        int seconds = kind == 0 ? VIRUS_SECONDS : kind == 1 ? VIRUS_SECONDS * 3 / 4 : VIRUS_SECONDS / 4;
        s.editMeta(PotionMeta.class, m -> m.addCustomEffect(
                new PotionEffect(PotionEffectType.INFESTED, seconds * 20, 0), true));
        return s;
    }

    ItemStack halluc(int level, int kind) {
        // Any level other than 1 or 2 is labelled III.
        String roman = level == 1 ? "I" : level == 2 ? "II" : "III";
        // Level must be 1 to 3, since it indexes the three-element HALLUC_SECONDS array.
        int seconds = HALLUC_SECONDS[level - 1];
        // The lore shows minutes and padded seconds: 16 gives "0:16", 90 gives "1:30".
        ItemStack s = potion(kind, HALLUC + level, "Галюны " + roman, 0x9B4DCA,
                "Галлюцинации (" + seconds / 60 + ":"
                        + String.format(Locale.ROOT, "%02d", seconds % 60) + ")",
                "Мир странно меняется — каждый раз по-своему");
        // прячем стандартный список эффектов зелья
        s.setData(DataComponentTypes.TOOLTIP_DISPLAY,
                TooltipDisplay.tooltipDisplay().addHiddenComponents(DataComponentTypes.POTION_CONTENTS).build());
        return s;
    }

    /**
     * kind: 0 питьё, 1 взрывное, 2 оседающее. Метка хранит «id:kind».
     */
    private ItemStack potion(int kind, String id, String name, int color, String... lore) {
        // Kind chooses the material: 0 drinkable, 1 splash, any other value lingering; the prefix
        // in the name follows the same choice.
        Material type = kind == 0 ? Material.POTION
                : kind == 1 ? Material.SPLASH_POTION : Material.LINGERING_POTION;
        String style = kind == 0 ? "" : kind == 1 ? "Взрывное зелье: " : "Оседающее зелье: ";
        ItemStack s = new ItemStack(type);
        s.setData(DataComponentTypes.ITEM_NAME, Component.text(style + name, NamedTextColor.WHITE));
        ItemLore.Builder l = ItemLore.lore();
        for (String line : lore) l.addLine(text(line, NamedTextColor.GRAY));
        s.setData(DataComponentTypes.LORE, l.build());
        s.editMeta(PotionMeta.class, m -> {
            m.setColor(Color.fromRGB(color));
            // Tag example: halluc2 as a splash potion stores "halluc2:1", which potionOf splits
            // back into id and kind.
            m.getPersistentDataContainer().set(idKey, PersistentDataType.STRING, id + ":" + kind);
        });
        return s;
    }

    /**
     * If the enchantment is not in the registry the result is a plain enchanted book with no
     * stored enchantment.
     */
    ItemStack book(String enchantment, int level) {
        ItemStack s = new ItemStack(Material.ENCHANTED_BOOK);
        Enchantment e = RegistryAccess.registryAccess()
                .getRegistry(RegistryKey.ENCHANTMENT)
                .get(new NamespacedKey("nmv", enchantment));
        if (e != null) s.editMeta(EnchantmentStorageMeta.class, m -> m.addStoredEnchant(e, level, true));
        return s;
    }

    ItemStack byName(String name) {
        // Names are matched case-insensitively; an unmatched switch falls through to the potion
        // loops instead of returning.
        String n = name.toLowerCase(Locale.ROOT);
        switch (n) {
            case "candy" -> { return candy(); }
            case "choco" -> { return choco(); }
            case "wrapper" -> { return wrapper(); }
            case "snake_tail", "tail" -> { return tail(); }
            case "maracas" -> { return maracas(); }
            case "poison_blade1" -> { return book("poison_blade", 1); }
            case "poison_blade2" -> { return book("poison_blade", 2); }
            default -> {
                if (SPOOKY.contains(n))
                    return book(n, 1);
            }
        }
        // Tries every kind and level combination, so "halluc2_splash" matches at kind 1, level 2
        // and returns halluc(2, 1).
        for (int kind = 0; kind < 3; kind++) {
            String suffix = kind == 0 ? "" : kind == 1 ? "_splash" : "_lingering";
            if (n.equals("virus" + suffix)) return virus(kind);
            for (int level = 1; level <= 3; level++) {
                if (n.equals("halluc" + level + suffix)) return halluc(level, kind);
            }
        }
        // Unknown names yield null, which onCommand reports and catalog skips.
        return null;
    }

    /**
     * Order here sets the order of the usage message, tab completion and catalog; the "tail" alias
     * accepted by byName is left out of it.
     */
    static final List<String> NAMES = List.of("candy", "choco", "wrapper", "snake_tail", "maracas",
            "virus", "virus_splash", "virus_lingering",
            "halluc1", "halluc2", "halluc3",
            "halluc1_splash", "halluc2_splash", "halluc3_splash",
            "halluc1_lingering", "halluc2_lingering", "halluc3_lingering",
            "poison_blade1", "poison_blade2",
            "spooky_fake", "spooky_wave", "spooky_souls", "spooky_wind", "spooky_sakura");

    // --- метки наших зелий на вещах ---

    /**
     * Id и вид нашего зелья из метки предмета; null, если метки нет.
     */
    private String[] potionOf(ItemStack s) {
        // Only tags containing a colon count as potions, which filters out the plain ids written
        // by base.
        if (s == null || s.isEmpty() || !s.hasItemMeta()) return null;
        String id = s.getItemMeta().getPersistentDataContainer()
                .get(idKey, PersistentDataType.STRING);
        if (id == null || !id.contains(":")) return null;
        // The split limit of 2 turns "virus:0" into exactly two parts, id and kind.
        return id.split(":", 2);
    }

    // --- рецепты ---

    private void add(Recipe r) {
        // Removing the key first lets enable run again after disable or a reload without the
        // addition clashing with an existing recipe.
        Bukkit.removeRecipe(((Keyed) r).getKey());
        Bukkit.addRecipe(r);
        // Every recipe passed in is a Keyed type, so the casts hold for all calls in this class.
        recipes.add(((Keyed) r).getKey());
    }

    private NamespacedKey key(String name) {
        return new NamespacedKey(plugin, name);
    }

    private void registerRecipes() {
        // сгусток в шоколаде: какао вокруг оранжевого красителя
        ShapedRecipe choco = new ShapedRecipe(key("choco"), choco());
        choco.shape("CCC", "CXC", "CCC");
        choco.setIngredient('C', Material.COCOA_BEANS);
        // Any orange dye fits the shape; onPrepareCraft clears the result unless the dye carries
        // the CLOT model.
        choco.setIngredient('X', new RecipeChoice.MaterialChoice(Material.ORANGE_DYE));
        add(choco);

        ShapelessRecipe candy = new ShapelessRecipe(key("candy"), candy());
        // Three paper plus one cookie; onPrepareCraft keeps the result only when the paper is
        // unmarked and the cookie is choco.
        candy.addIngredient(3, Material.PAPER);
        candy.addIngredient(new RecipeChoice.MaterialChoice(Material.COOKIE));
        add(candy);

        // маракасы: глаз + палка + тыквенные семечки
        ShapelessRecipe maracas = new ShapelessRecipe(key("maracas"), maracas());
        // The spider eye slot only yields a result when it holds the TAIL item, per
        // onPrepareCraft.
        maracas.addIngredient(new RecipeChoice.MaterialChoice(Material.SPIDER_EYE));
        maracas.addIngredient(Material.STICK);
        maracas.addIngredient(Material.PUMPKIN_SEEDS);
        add(maracas);

        // фантик → порох в печи
        RecipeChoice wrapper = new RecipeChoice.ExactChoice(wrapper());
        add(new FurnaceRecipe(key("wrapper_furnace"), new ItemStack(Material.GUNPOWDER),
                wrapper, 0.2f, 3000));
        add(new BlastingRecipe(key("wrapper_blast"), new ItemStack(Material.GUNPOWDER),
                wrapper, 0.2f, 900));

        // Accepts only a vanilla awkward potion with no tag of ours, so our own potions cannot be
        // fed back in as a base.
        RecipeChoice awkward = PotionMix.createPredicateChoice(i ->
                i.getType() == Material.POTION
                        && i.getItemMeta() instanceof PotionMeta m
                        && m.getBasePotionType() == PotionType.AWKWARD
                        && potionOf(i) == null);
        // Brewing matches the dye by model, unlike crafting where the check happens later in
        // onPrepareCraft.
        RecipeChoice clot = PotionMix.createPredicateChoice(
                i -> is(i, Material.ORANGE_DYE, CLOT));

        // вирус и цепочка галюнов I → II → III (светокаменная пыль); любое
        // зелье переливается во взрывное (порох), взрывное — в оседающее
        // (драконье дыхание)
        mix(VIRUS, virus(0), awkward, clot);
        // галюны I: неуклюжее зелье + красный гриб
        mix(HALLUC + 1, halluc(1, 0), awkward, new RecipeChoice.MaterialChoice(Material.RED_MUSHROOM));
        // Level 1 brews halluc2 from a drinkable halluc1, level 2 brews halluc3 from a drinkable
        // halluc2, each with glowstone dust.
        for (int level = 1; level <= 2; level++) {
            mix(HALLUC + (level + 1), halluc(level + 1, 0), ours(HALLUC + level, 0),
                    new RecipeChoice.MaterialChoice(Material.GLOWSTONE_DUST));
        }
        // For each id, splash is brewed from the drinkable (kind 0) with gunpowder and lingering
        // from the splash (kind 1) with dragon's breath.
        for (String id : List.of(VIRUS, HALLUC + 1, HALLUC + 2, HALLUC + 3)) {
            // "halluc" is six characters, so charAt(6) is the level digit: "halluc3" gives '3' -
            // '0' = 3.
            ItemStack splash = id.equals(VIRUS) ? virus(1)
                    : halluc(id.charAt(6) - '0', 1);
            ItemStack lingering = id.equals(VIRUS) ? virus(2)
                    : halluc(id.charAt(6) - '0', 2);
            mix(id + "_splash", splash, ours(id, 0),
                    new RecipeChoice.MaterialChoice(Material.GUNPOWDER));
            mix(id + "_lingering", lingering, ours(id, 1),
                    new RecipeChoice.MaterialChoice(Material.DRAGON_BREATH));
        }
    }

    /** Наше зелье с данным id и видом. */
    private RecipeChoice ours(String id, int kind) {
        // Matches both parts of the tag, so a splash halluc1 is not accepted where the drinkable
        // one is required.
        return PotionMix.createPredicateChoice(i -> {
            String[] p = potionOf(i);
            return p != null && p[0].equals(id) && p[1].equals(String.valueOf(kind));
        });
    }

    /** Регистрирует смесь для варочной стойки. */
    private void mix(String name, ItemStack result, RecipeChoice input, RecipeChoice ingredient) {
        // Keys are prefixed "brew_", giving for example brew_halluc2_splash, so they never collide
        // with the crafting keys.
        Bukkit.getPotionBrewer().addPotionMix(
                new PotionMix(key("brew_" + name), result, input, ingredient));
    }

    @EventHandler
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        // Recipes made with this plugin's NamespacedKey use its lowercased name as namespace, so
        // this comparison filters to our own recipes.
        if (!(event.getRecipe() instanceof Keyed k)) return;
        if (!k.getKey().getNamespace().equals(plugin.getName().toLowerCase(Locale.ROOT))) return;
        String recipe = k.getKey().getKey();
        // в наших рецептах годятся только наш сгусток, шоколад, хвост и обычная бумага
        boolean ok = true;
        // Every filled slot is checked; ok ends true only if each orange dye, cookie, spider eye
        // and paper has the model expected for it.
        for (ItemStack item : event.getInventory().getMatrix()) {
            if (item == null || item.isEmpty()) continue;
            switch (item.getType()) {
                case ORANGE_DYE -> ok &= model(item) == CLOT;
                case COOKIE -> ok &= model(item) == CHOCO;
                case SPIDER_EYE -> ok &= model(item) == TAIL;
                case PAPER -> ok &= model(item) == 0f;
                default -> {}
            }
        }
        // Only these three crafting recipes are blanked; for example a candy attempt with an
        // ordinary cookie has model 0, not CHOCO, so the result slot is cleared.
        if (!ok && (recipe.equals("choco") || recipe.equals("candy") || recipe.equals("maracas"))) {
            event.getInventory().setResult(null);
        }
    }

    // --- конфета и шоколад ---

    @EventHandler(ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        if (is(item, Material.COOKIE, CHOCO)) {
            Achievements.grant(player, "sweetness");
            // +3 с эффектам маяка
            for (PotionEffect pe : player.getActivePotionEffects()) {
                // Beacon effects are ambient; non-ambient or infinite effects are left alone.
                if (!pe.isAmbient() || pe.isInfinite()) continue;
                // Re-adding with 60 more ticks (3 s) replaces the active effect, keeping
                // amplifier, particles and icon.
                player.addPotionEffect(new PotionEffect(pe.getType(), pe.getDuration() + 60,
                        pe.getAmplifier(), true, pe.hasParticles(), pe.hasIcon()));
            }
            return;
        }
        if (is(item, Material.COOKIE, CANDY)) {
            Achievements.grant(player, "lucky_candy");
            // Each candy picks fire resistance or jump boost with equal chance.
            boolean fireResistance = ThreadLocalRandom.current().nextBoolean(); // 50/50
            PotionEffectType type = fireResistance ? PotionEffectType.FIRE_RESISTANCE : PotionEffectType.JUMP_BOOST;
            // nextInt(60, 181) gives 60 to 180 seconds, which at 20 ticks per second is 1200 to
            // 3600 ticks at amplifier 0.
            player.addPotionEffect(new PotionEffect(type,
                    ThreadLocalRandom.current().nextInt(60, 181) * 20, 0));
            // фантик возвращается игроку после еды
            Bukkit.getScheduler().runTask(plugin, () -> {
                for (ItemStack rest : player.getInventory().addItem(wrapper()).values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), rest);
                }
            });
            return;
        }

        // выпитое наше зелье
        String[] potion = potionOf(item);
        // Only drinkable potions (kind "0") act here at full strength; splash and lingering forms
        // go through their own events.
        if (potion != null && potion[1].equals("0")) {
            affect(player, potion[0], 1.0);
        }
    }

    // --- наши зелья ---

    @EventHandler(ignoreCancelled = true)
    public void onSplash(PotionSplashEvent event) {
        String[] potion = potionOf(event.getPotion().getItem());
        if (potion == null) return;
        for (LivingEntity e : event.getAffectedEntities()) {
            // Each entity's splash intensity scales the effect, with the virus further reduced:
            // intensity 1.0 gives k 0.75, about 67.5 s of infection.
            affect(e, potion[0], potion[0].equals(VIRUS)
                    ? 0.75 * event.getIntensity(e) : event.getIntensity(e));
        }
    }

    /** Оседающее: сохраняем вид зелья в метке облака, действуем в onCloud. */
    @EventHandler(ignoreCancelled = true)
    public void onLingering(LingeringPotionSplashEvent event) {
        // Only the id is copied to the cloud; the kind is no longer needed because clouds always
        // apply a fixed 0.25 strength.
        String[] potion = potionOf(event.getEntity().getItem());
        if (potion == null) return;
        event.getAreaEffectCloud().getPersistentDataContainer()
                .set(cloudKey, PersistentDataType.STRING, potion[0]);
    }

    @EventHandler(ignoreCancelled = true)
    public void onCloud(AreaEffectCloudApplyEvent event) {
        AreaEffectCloud cloud = event.getEntity();
        String id = cloud.getPersistentDataContainer().get(cloudKey, PersistentDataType.STRING);
        if (id == null) return;
        // Fires on every cloud application, but infection deadlines merge by max and
        // hallucinations are reapplied, so repeated hits do not stack.
        for (LivingEntity e : event.getAffectedEntities()) affect(e, id, 0.25);
    }

    private void affect(LivingEntity target, String id, double k) {
        if (id.equals(VIRUS)) {
            // k below 0.25 is raised to it; k 0.25 gives 90 000 * 0.25 = 22 500 ms of infection.
            long until = System.currentTimeMillis() + Math.round(VIRUS_SECONDS * 1000.0 * Math.max(0.25, k));
            // Keyed by UUID so the entry outlives unloading; tick removes the tag once the
            // deadline passes and the entity is found.
            infected.merge(target.getUniqueId(), until, Math::max);
            target.addScoreboardTag("pumpkin_virus"); // снимается в tick по истечении
            return;
        }
        // Hallucinations only affect players; other ids and non-player targets stop here.
        if (!id.startsWith("halluc") || !(target instanceof Player player)) return;
        // The last character is read as the level and clamped into 1 to 3 before indexing the
        // duration table.
        int level = Math.max(1, Math.min(3, id.charAt(id.length() - 1) - '0'));
        if (level == 3) Achievements.grant(player, "devilry");
        // Duration is seconds * 20 * k with a floor of 60 ticks; level 1 from a cloud gives
        // 16*20*0.25 = 80 ticks, level 2 gives 300.
        int ticks = (int) Math.max(60, Math.round(HALLUC_SECONDS[level - 1] * 20 * k));

        // игрокам с модом — случайные визуальные эффекты (по одному на уровень),
        // остальным — тошнота
        if (plugin.isModded(player)) {
            JsonArray effects = new JsonArray();
            ThreadLocalRandom r = ThreadLocalRandom.current();
            List<String> pool = new ArrayList<>(List.of(VISIONS));
            // Draws level distinct visions without replacement, so level 3 gets three different
            // ones; strength is 0.55 + 0.15 * level, reaching 1.0 at level 3.
            for (int i = 0; i < level && !pool.isEmpty(); i++) {
                JsonObject fx = new JsonObject();
                fx.addProperty("type", pool.remove(r.nextInt(pool.size())));
                fx.addProperty("strength", 0.55 + 0.15 * level);
                effects.add(fx);
            }
            plugin.effects().apply(List.of(player), effects,
                    30, ticks, 60, "halluc", "Галюны");
        } else {
            // Players without the mod get nausea for the same computed duration instead.
            player.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, ticks, 0));
        }
    }

    // --- маракасы ---

    /**
     * Тряска маракасом: игроки в радиусе 10 блоков получают спешку, а
     * скорость — не чаще раза в 20 секунд для того, кто трясёт.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onShake(PlayerInteractEvent event) {
        ItemStack item = event.getItem();
        // The horn's model float identifies the maracas; right-click is required on top of that.
        if (!is(item, Material.GOAT_HORN, MARACAS)) return;
        if (!event.getAction().isRightClick()) return;
        Player player = event.getPlayer();
        // The vanilla use cooldown on the horn gates every shake, including haste.
        if (player.hasCooldown(item)) return;
        long now = System.currentTimeMillis();
        Long last = maracasSpeed.get(player.getUniqueId());
        // Speed has its own 20 s per-shaker window; haste is given on every shake that passes the
        // cooldown check.
        boolean speed = last == null || now - last >= MARACAS_SPEED_COOLDOWN_MS;
        if (speed) maracasSpeed.put(player.getUniqueId(), now);
        for (Player p : player.getWorld().getPlayers()) {
            // Squared distance 100 is a 10-block radius, which also includes the player shaking.
            if (p.getLocation().distanceSquared(player.getLocation()) <= 100) {
                if (speed) {
                    p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 0)); // 5 с
                }
                // спешка на 30 с
                p.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 20 * 30, 0));
            }
        }
        // Note particles about 2.2 blocks above the player's feet mark the shake.
        player.getWorld().spawnParticle(Particle.NOTE, player.getLocation().add(0, 2.2, 0),
                6, 0.6, 0.3, 0.6, 1.0);
    }

    // --- фантик в печи ---

    @EventHandler
    public void onStartSmelt(FurnaceStartSmeltEvent event) {
        if (is(event.getSource(), Material.PAPER, WRAPPER)) {
            // Stores 0 to mean still burning; tick switches it to a deadline once smelting stops.
            smoking.put(event.getBlock().getLocation(), 0L); // 0 — печь ещё горит
        }
    }

    private void tick() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Location, Long>> it = smoking.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Location, Long> entry = it.next();
            Location at = entry.getKey();
            World world = at.getWorld();
            // Shifting block coordinates by 4 gives chunk coordinates (x 37 is chunk 2); entries
            // in unloaded chunks or missing worlds are dropped rather than loading them.
            if (world == null || !world.isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) {
                it.remove();
                continue;
            }
            Block block = at.getBlock();
            // Counts as burning only while a wrapper is in the input slot and cooking has
            // progress.
            boolean burning = block.getState() instanceof Furnace furnace
                    && furnace.getCookTime() > 0
                    && is(furnace.getInventory().getSmelting(), Material.PAPER, WRAPPER);
            if (burning) {
                // Each entry moves from burning (0) to a deadline 10 s after stopping, then is
                // removed once the deadline passes; a restart resets it to 0.
                entry.setValue(0L);
            } else if (entry.getValue() == 0L) {
                entry.setValue(now + 10_000L); // дымит ещё 10 секунд после остановки
            } else if (now > entry.getValue()) {
                it.remove();
                continue;
            }
            // дым над печью и удушье рядом с ней
            Location c = at.clone().add(0.5, 1, 0.5);
            world.spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, c, 3, 0.9, 0.3, 0.9, 0.01);
            world.spawnParticle(Particle.LARGE_SMOKE, c, 4, 1.4, 0.6, 1.4, 0.01);
            // now/500 alternates parity every half second, so with the 10-tick timer damage lands
            // on roughly every other run.
            if ((now / 500) % 2 == 0) { // урон не на каждом тике
                for (Player p : world.getPlayers()) {
                    if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) continue;
                    // Eyes within 3.5 blocks of the point above the furnace take 1 damage and lose
                    // 40 ticks of air, floored at 0.
                    if (p.getEyeLocation().distanceSquared(c) <= 3.5 * 3.5) {
                        p.damage(1.0);
                        p.setRemainingAir(Math.max(0, p.getRemainingAir() - 40));
                    }
                }
            }
        }
        // Only expired entries whose entity is currently loaded are removed, after their tag is
        // cleared.
        infected.entrySet().removeIf(e -> {
            if (now < e.getValue()) return false;
            Entity entity = Bukkit.getEntity(e.getKey());
            // An entity that is not loaded now (a player offline, a mob in an unloaded chunk)
            // keeps its entry, so the tag comes off once it is back.
            if (entity == null) return false;
            entity.removeScoreboardTag("pumpkin_virus");
            return true;
        });
    }

    // --- /nmrgive ---

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders such as the console skip the admin check.
        if (sender instanceof Player p && !NmvPlugin.isAdmin(p)) {
            sender.sendRichMessage("<red>Только для админов");
            return true;
        }
        if (args.length < 1) {
            sender.sendRichMessage("<yellow>/nmrgive <предмет> [игрок] [кол-во]: <white>"
                    + String.join(", ", NAMES));
            return true;
        }
        ItemStack item = byName(args[0]);
        if (item == null) {
            sender.sendRichMessage("<red>Нет такого предмета: <white>" + args[0]);
            return true;
        }
        // The second argument names the recipient exactly; without it a player sender receives the
        // item and the console gets an error.
        Player to = args.length >= 2 ? Bukkit.getPlayerExact(args[1])
                : sender instanceof Player p ? p : null;
        if (to == null) {
            sender.sendRichMessage("<red>Кому выдать?");
            return true;
        }
        int count = 1;
        if (args.length >= 3) {
            // Counts are clamped to 1 to 64 and non-numeric input keeps 1.
            try { count = Math.max(1, Math.min(64, Integer.parseInt(args[2]))); }
            catch (NumberFormatException ignored) {}
        }
        // The stack size also caps the count, so an item that stacks to one is always given
        // singly.
        item.setAmount(Math.min(count, item.getMaxStackSize()));
        // Items that do not fit in the inventory are dropped at the recipient's location.
        for (ItemStack rest : to.getInventory().addItem(item).values()) {
            to.getWorld().dropItemNaturally(to.getLocation(), rest);
        }
        sender.sendRichMessage("<green>Выдано: <white>" + args[0] + " ×" + item.getAmount()
                + " → " + to.getName());
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the item name is completed, by case-insensitive prefix against NAMES.
        if (args.length == 1) {
            List<String> out = new ArrayList<>();
            for (String n : NAMES) {
                if (n.startsWith(args[0].toLowerCase(Locale.ROOT))) out.add(n);
            }
            return out;
        }
        // Returning null for later arguments leaves completion to Bukkit's default behaviour.
        return null;
    }

    /** Все выдаваемые предметы по именам. */
    Map<String, ItemStack> catalog() {
        // LinkedHashMap keeps NAMES order; a book whose enchantment is missing is still listed,
        // only unknown names are skipped.
        Map<String, ItemStack> out = new LinkedHashMap<>();
        for (String n : NAMES) {
            ItemStack it = byName(n);
            if (it != null) out.put(n, it);
        }
        return out;
    }
}
