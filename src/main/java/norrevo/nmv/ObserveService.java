/*
 * Answers spyglass queries about living entities with JSON messages built by describe, copies the
 * same summaries, plus stars and landmarks, into paper lore, and runs the player and admin
 * description commands, star naming dialogs, a periodic advancement check and an anvil recipe for
 * the compact-scope book. Player descriptions and landmark boxes are kept in memory and rewritten
 * to descriptions.json and landmarks.json in the plugin data folder after every change. Mob
 * overrides live in each entity's persistent data or in MobLore per type. Right-clicking with
 * paper and compact-scope recording share the per-player lastRecord timestamp. enable() must run
 * first so the stored data, listener, commands, recipe and timer exist.
 */
package norrevo.nmv;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Dolphin;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Rabbit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;

/**
 * Сведения о сущностях для подзорной трубы, запись сводок на бумагу,
 * описания игроков, мобов и построек.
 */
final class ObserveService implements Listener, CommandExecutor {

    /** Ключ уровня зачарования «Зачарование рун» = nmv:incognito. */
    static final NamespacedKey INCOGNITO = new NamespacedKey("nmv", "incognito");

    /** Ключ «Компактного масштаба» = nmv:compact_scope. */
    static final NamespacedKey COMPACT = new NamespacedKey("nmv", "compact_scope");

    /** Ключи кастомных имени и описания в PDC сущности. */
    private static final NamespacedKey PDC_NAME = new NamespacedKey("nmv", "name");
    private static final NamespacedKey PDC_DESC = new NamespacedKey("nmv", "desc");

    /** CustomModelData «бумаги с текстом». */
    private static final int TEXT_MODEL = 5010;

    /** Максимум строк лора на одной бумаге. */
    private static final int MAX_LINES = 60;
    /**
     * Single purple lore line written in place of the health summary when an entity's four armor
     * slots all carry level-5 runes.
     */
    private static final String RUNES = "ВСЁ скрыто в рунах чар....";

    /**
     * Pretty-printed so the JSON files stay hand-editable; HTML escaping is off so characters such
     * as < and = stay literal in saved names and descriptions.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Owner plugin, used for the data folder, scheduling, logging, the world store and sending
     * protocol messages to client mods.
     */
    private final NmvPlugin plugin;
    /**
     * Resolved once in the constructor; every load and save of player descriptions uses this path.
     */
    private final Path descFile;
    /**
     * Player UUID to self-written description, mirrored to descFile; read by identify for real
     * players.
     */
    private final Map<UUID, String> descriptions = new HashMap<>();
    /**
     * Viewer UUID to the millisecond time of the last accepted lookEntity request, used for its
     * 200 ms limit.
     */
    private final Map<UUID, Long> lastLook = new HashMap<>();
    /**
     * Shared by onInteractEntity and scopeRecord, so one player gets at most one paper record per
     * second across both paths.
     */
    private final Map<UUID, Long> lastRecord = new HashMap<>();

    ObserveService(NmvPlugin plugin) {
        this.plugin = plugin;
        // The file is neither read nor created here; loadDescriptions reads it during enable().
        this.descFile = plugin.getDataFolder().toPath().resolve("descriptions.json");
        // Assigned here although the field is declared further down; final fields only need a
        // single assignment in the constructor.
        this.lore = new MobLore(plugin.getDataFolder().toPath());
    }

    void enable() {
        // Descriptions are loaded before the listener and commands are registered, so no request
        // sees an empty map while stored data exists.
        loadDescriptions();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Each command is looked up separately; a command missing from the plugin descriptor is
        // skipped instead of causing a NullPointerException.
        PluginCommand cmd = plugin.getCommand("nmvdesc");
        if (cmd != null) cmd.setExecutor(this);
        PluginCommand admin = plugin.getCommand("nmrdesc");
        if (admin != null) admin.setExecutor(this);
        // Landmarks and mob lore are loaded before the recipe and timer, so every later handler
        // sees stored data.
        loadLandmarks();
        lore.load();
        registerRecipe();
        // checkArmor first runs 100 ticks after enabling, then every 40 ticks, which is 5 s and 2
        // s at the normal 20 ticks per second.
        Bukkit.getScheduler().runTaskTimer(plugin, this::checkArmor, 100L, 40L);
    }

    /** Выдаёт достижение nmv:id целиком, если оно ещё не получено. */
    static void grant(Player p, String id) {
        // An advancement id absent from the server simply grants nothing, so callers may pass any
        // id without checking it first.
        Advancement adv = Bukkit.getAdvancement(new NamespacedKey("nmv", id));
        if (adv == null) return;
        AdvancementProgress prog = p.getAdvancementProgress(adv);
        if (prog.isDone()) return;
        // Awarding every remaining criterion completes the advancement in one call whatever its
        // criteria are; a finished advancement returns early above.
        for (String c : prog.getRemainingCriteria()) prog.awardCriteria(c);
    }

    /** secret и rule34: наименьший уровень рун по всем слотам брони не ниже 3 / 5. */
    private void checkArmor() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Starts at 5 so the result is capped there; a set with level 7 runes in every slot
            // still yields 5, while any empty slot drops it to 0.
            int min = 5;
            for (ItemStack piece : p.getInventory().getArmorContents()) {
                // Example: helmet 5, chestplate 4, leggings 3, boots 5 gives min 3, which grants
                // secret but not rule34.
                min = Math.min(min, piece == null || piece.getType().isAir() ? 0 : incognito(piece));
            }
            if (min >= 3) grant(p, "secret");
            if (min >= 5) grant(p, "rule34");
            // farmer и precision — по вещам в инвентаре.
            for (ItemStack it : p.getInventory().getContents()) {
                if (it == null || it.getType().isAir()) continue;
                String m = it.getType().name();
                // Matched by material name suffix, so every hoe or shovel tier counts, provided it
                // carries any level of runes.
                if ((m.endsWith("_HOE") || m.endsWith("_SHOVEL")) && incognito(it) > 0) {
                    grant(p, "farmer");
                }
                // Counts both a tool already enchanted with compact scope and an enchanted book
                // that merely stores it.
                if (compact(it) || (it.getItemMeta() instanceof EnchantmentStorageMeta book
                        && book.getStoredEnchants().keySet().stream()
                        .anyMatch(e -> e.getKey().equals(COMPACT)))) {
                    grant(p, "precision");
                }
            }
        }
    }

    /** Достижения за наблюдение в подзорную трубу. */
    void spy(Player p, String what) {
        // While the spyglass is being used the active item is read; otherwise the main hand is
        // checked, which may hold any item.
        ItemStack hand = p.getActiveItem();
        if (hand == null || hand.getType() != Material.SPYGLASS) hand = p.getInventory().getItemInMainHand();
        int level = compact(hand) ? 3 : characteristic(hand); // компактный масштаб считается уровнем 3
        if (level <= 0) return;
        // Star observation needs any level, but spotting a player needs level 3 or the compact
        // scope, which counts as 3.
        if (what.equals("star")) grant(p, "astronomy");
        else if (what.equals("player") && level >= 3) grant(p, "spy_player");
    }

    // --- бумага с текстом: рецепт (бумага, чернила, перо) ---

    private void registerRecipe() {
        // The result stack is a fixed template, so every crafted sheet starts with no lore.
        ItemStack result = textPaper();
        NamespacedKey key = new NamespacedKey(plugin, "text_paper");
        // Removing the key first lets enable() run again after a reload without colliding with a
        // recipe already registered under this key.
        Bukkit.removeRecipe(key);
        ShapelessRecipe r = new ShapelessRecipe(key, result);
        // Точный выбор: подходит только обычная бумага без меты.
        r.addIngredient(new RecipeChoice.ExactChoice(new ItemStack(Material.PAPER)));
        r.addIngredient(Material.INK_SAC);
        r.addIngredient(Material.FEATHER);
        Bukkit.addRecipe(r);
    }

    /**
     * Builds the blank text paper: plain paper whose display name is shown without italics and
     * whose CustomModelData is TEXT_MODEL, which isTextPaper and model() detect.
     */
    static ItemStack textPaper() {
        ItemStack paper = new ItemStack(Material.PAPER);
        ItemMeta m = paper.getItemMeta();
        m.displayName(Component.text("Бумага с текстом", NamedTextColor.WHITE)
                .decoration(TextDecoration.ITALIC, false));
        m.setCustomModelData(TEXT_MODEL);
        paper.setItemMeta(m);
        return paper;
    }

    /** CustomModelData стека или 0. */
    static int model(ItemStack item) {
        // Stacks without meta cannot have custom model data, so 0 means plain item for every
        // caller.
        if (item == null || !item.hasItemMeta()) return 0;
        ItemMeta meta = item.getItemMeta();
        try {
            // Any RuntimeException while reading the value is treated the same as no custom model
            // data.
            return meta.hasCustomModelData() ? meta.getCustomModelData() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Бумага с текстом — бумага с CustomModelData TEXT_MODEL. */
    static boolean isTextPaper(ItemStack item) {
        // Both the material and the model must match; another item type that reuses TEXT_MODEL is
        // not text paper.
        return item != null && item.getType() == Material.PAPER && model(item) == TEXT_MODEL;
    }

    /** Уровень чар по ключу зачарования или 0. */
    static int level(ItemStack item, NamespacedKey key) {
        // Null and air stacks are reported as level 0, which lets checkArmor and describe pass
        // empty slots directly.
        if (item == null || item.getType().isAir()) return 0;
        // Reads only enchantments applied to the item; levels stored inside enchanted books are
        // read by storedLevel instead.
        for (Map.Entry<Enchantment, Integer> e : item.getEnchantments().entrySet()) {
            if (e.getKey().getKey().equals(key)) return e.getValue();
        }
        return 0;
    }

    /** Уровень «Зачарования рун» или 0. */
    static int incognito(ItemStack item) {
        return level(item, INCOGNITO);
    }

    /**
     * Level of the enchantment keyed by CharacteristicTable.KEY on the item, or 0; spy uses it as
     * the spyglass level.
     */
    static int characteristic(ItemStack item) {
        return level(item, CharacteristicTable.KEY);
    }

    /**
     * True for any level above zero; the compact scope has no graded strength here.
     */
    static boolean compact(ItemStack item) {
        return level(item, COMPACT) > 0;
    }

    // --- снятие данных в трубу ---

    void lookEntity(Player viewer, String uuidText) {
        // The limit is per viewer; a request arriving sooner is dropped without a reply and does
        // not refresh the timestamp.
        long now = System.currentTimeMillis(); // не чаще раза в 200 мс
        Long last = lastLook.get(viewer.getUniqueId());
        if (last != null && now - last < 200) return;
        lastLook.put(viewer.getUniqueId(), now);

        UUID uuid;
        try {
            // A malformed id from the client ends the request silently rather than throwing.
            uuid = UUID.fromString(uuidText);
        } catch (IllegalArgumentException e) {
            return;
        }
        Entity e = Bukkit.getEntity(uuid);
        // Only living entities in the viewer's world within 300 blocks are described;
        // distanceSquared is compared to 90000 to avoid a square root.
        if (!(e instanceof LivingEntity living) || !e.getWorld().equals(viewer.getWorld())
                || e.getLocation().distanceSquared(viewer.getLocation()) > 300 * 300) {
            return; // вне досягаемости — без ответа
        }
        // The uuid is echoed back as the client sent it, so the reply can be matched to the
        // request.
        JsonObject msg = Protocol.message("entity_info");
        msg.addProperty("uuid", uuidText);
        describe(living, msg);
        plugin.send(viewer, msg);
    }

    /** Имя, описание, зашумлённость имени и особый тип сущности. */
    private record Identity(String name, String desc, boolean noisy, String type) {}

    private Identity identify(LivingEntity e) {
        // Entities with NPC metadata are treated as clones, so NPCs are kept apart from real
        // players with the same entity type.
        boolean npc = e.hasMetadata("NPC");
        if (e instanceof Player p && !npc) {
            // The shown name is the plain text of the display name, so formatting is dropped
            // before the client sees it.
            String shownName = PlainTextComponentSerializer.plainText().serialize(p.displayName());
            return new Identity(shownName,
                    descriptions.getOrDefault(p.getUniqueId(), ""), false, "player");
        }
        // A player-type NPC gets a noisy name, which entityLines renders through halfNoise.
        if (npc && e.getType() == EntityType.PLAYER) {
            return new Identity(e.getName(),
                    "Просто иргОК?", true, "clone");
        }
        // Особые мобы по тегам и имени.
        Set<String> tags = e.getScoreboardTags();
        if (tags.contains("jester")) {
            return new Identity("Шутник", "Бродячий шут: торгует диковинами прошлых праздников "
                    + "и шепчет гадости", false, "jester");
        }
        if (tags.contains("snake")) {
            return new Identity("Змея", "Ползает по пескам подальше от воды. Кусается — "
                    + "и укус ядовит", false, "snake");
        }
        if (tags.contains("brown_bear")) {
            return new Identity("Бурый медведь", "Хозяин еловых лесов. Ломает ульи и обожает "
                    + "мёд — не дразни его", false, "brown_bear");
        }
        // Any tag with the wt_ prefix marks the wooden dummy; the rest of the tag is ignored.
        for (String tag : tags) {
            if (tag.startsWith("wt_")) {
                return new Identity("Манекен зла", "Деревянная кукла, оживлённая тотемом. "
                        + "Притворяется блоком, пока на неё смотрят", false, "woodman");
            }
        }
        // The orca tag only counts on dolphins; other entities with it fall through to the generic
        // result.
        if (e instanceof Dolphin && tags.contains("orca")) {
            return new Identity("Касатка", "Морское существо, которое плавает под зов "
                    + "синего дождя удачи", false, "orca");
        }
        // Rabbits may be identified by custom name or by tag; a tikvi match wins over the amethyst
        // checks.
        if (e instanceof Rabbit) {
            String custom = e.customName() == null ? "" : PlainTextComponentSerializer.plainText()
                    .serialize(e.customName());
            if (custom.equals("Тикви") || tags.contains("tikvi")) {
                return new Identity("Тыква злая (Тикви)", "Сущность, вышедшая из проклятого "
                        + "праздника, дающая сгусток", false, "tikvi");
            }
            if (tags.contains("amethyst")) {
                // The am_og tag or the custom name Toast selects the amethyst_og variant; other
                // amethyst rabbits get the plain amethyst entry.
                if (tags.contains("am_og") || custom.equals("Toast")) {
                    return new Identity("Аметистовый кролик", "Напоминает обычного кролика, но фиолетового, хоть он и умеет телепортироваться", false, "amethyst_og");
                }
                return new Identity("Аметистовый кролик", "Кролик, связанный с аметистом: "
                        + "обожает его кушать и умеет телепортироваться", false, "amethyst");
            }
        }

        // Generic result: custom name or null, an empty description and the entity key as the
        // special type; describe later fills the gaps from MobLore.
        String custom = e.customName() == null ? null
                : PlainTextComponentSerializer.plainText().serialize(e.customName());
        return new Identity(custom, "", false, e.getType().getKey().toString());
    }

    private void describe(LivingEntity e, JsonObject out) {
        // Precedence for name and description: per-entity PDC values, then identify's values, and
        // for non-players MobLore per type only where identify left a gap.
        Identity id = identify(e);
        // Имя и описание из PDC (ставятся /nmrdesc mob) важнее всего остального.
        PersistentDataContainer pdc = e.getPersistentDataContainer();
        String pdcName = pdc.get(PDC_NAME, PersistentDataType.STRING);
        String pdcDesc = pdc.get(PDC_DESC, PersistentDataType.STRING);
        // A PDC value set for only one field overrides just that field; the other keeps identify's
        // value and MobLore is not consulted.
        if (pdcName != null || pdcDesc != null) {
            id = new Identity(pdcName != null ? pdcName : id.name(),
                    pdcDesc != null ? pdcDesc : id.desc(), id.noisy(), id.type());
        } else if (!(e instanceof Player)) {
            // Для не-игроков — имя и описание типа из MobLore.
            String typeKey = e.getType().getKey().toString();
            String mobName = lore.name(typeKey);
            String mobDesc = lore.desc(typeKey);
            // MobLore only fills a null name or a blank description, so special mobs keep their
            // built-in text.
            id = new Identity(id.name() != null ? id.name() : mobName,
                    id.desc().isBlank() && mobDesc != null ? mobDesc : id.desc(),
                    id.noisy(), id.type());
        }
        // kind is player only for real players; NPC clones and every other entity are reported as
        // mob.
        out.addProperty("kind", id.type().equals("player") ? "player" : "mob");
        out.addProperty("type", e.getType().getKey().toString());
        out.addProperty("special", id.type());
        // Only six special types get a display type name; amethyst rabbits, clones and plain mobs
        // send no typeName.
        String kindName = switch (id.type()) {
            case "woodman" -> "оживший манекен";
            case "jester" -> "шут";
            case "snake" -> "змея";
            case "brown_bear" -> "бурый медведь";
            case "tikvi" -> "тыквенный слизень";
            case "orca" -> "касатка";
            default -> null;
        };
        if (kindName != null) out.addProperty("typeName", kindName);
        boolean disguise = !(e instanceof Player); // у не-игроков бесконечную невидимость скрываем
        // Checked so the killer rabbit variant can have 8 armor points subtracted below.
        boolean killerRabbit = e instanceof Rabbit r && r.getRabbitType() == Rabbit.Type.THE_KILLER_BUNNY;

        if (id.name() != null) out.addProperty("name", id.name());
        out.addProperty("noisyName", id.noisy());
        out.addProperty("desc", id.desc());

        // Руны: все 4 слота на 5 уровне.
        EntityEquipment eq = e.getEquipment();
        // Slot order here (head, chest, legs, feet) must match the slots array used when writing
        // armorItems.
        List<ItemStack> armor = new ArrayList<>();
        if (eq != null) {
            armor.add(eq.getHelmet());
            armor.add(eq.getChestplate());
            armor.add(eq.getLeggings());
            armor.add(eq.getBoots());
        }
        // With no equipment the list stays empty and runes is false, so such entities always
        // expose their stats.
        boolean runes = !armor.isEmpty();
        // Every one of the four slots must hold a level-5 runes piece; a single empty or weaker
        // slot keeps all stats visible.
        for (ItemStack a : armor) runes &= a != null && !a.getType().isAir() && incognito(a) >= 5;
        out.addProperty("runes", runes);

        // With full runes, health, max health, absorption, armor, effects and armor items are all
        // left out of the message; hands are still sent.
        if (!runes) {
            out.addProperty("health", round(e.getHealth()));
            AttributeInstance max = e.getAttribute(Attribute.MAX_HEALTH);
            // When the entity has no max health attribute, current health is sent as the maximum.
            out.addProperty("max", round(max == null ? e.getHealth() : max.getValue()));
            out.addProperty("absorb", round(e.getAbsorptionAmount()));
            AttributeInstance ar = e.getAttribute(Attribute.ARMOR);
            double armorPts = ar == null ? 0 : ar.getValue();
            // Clamped at zero: a killer rabbit whose armor attribute reads 5 reports 0, not -3.
            if (killerRabbit) armorPts = Math.max(0, armorPts - 8); // кролику-убийце не считаем 8 брони
            out.addProperty("armor", round(armorPts));

            JsonArray effects = new JsonArray();
            for (PotionEffect pe : e.getActivePotionEffects()) {
                // Infinite invisibility on non-players is hidden, while timed invisibility and all
                // player effects are still listed.
                if (disguise && pe.getType().equals(PotionEffectType.INVISIBILITY) && pe.isInfinite()) {
                    continue;
                }
                JsonObject o = new JsonObject();
                o.addProperty("id", pe.getType().getKey().toString());
                o.addProperty("amp", pe.getAmplifier());
                // Duration is converted from ticks to whole seconds, 250 ticks giving 12; infinite
                // effects are sent as -1.
                o.addProperty("sec", pe.isInfinite() ? -1 : pe.getDuration() / 20);
                effects.add(o);
            }
            out.add("effects", effects);

            JsonArray armorOut = new JsonArray();
            String[] slots = {"head", "chest", "legs", "feet"};
            for (int i = 0; i < armor.size(); i++) {
                ItemStack a = armor.get(i);
                // Empty slots are skipped, so armorItems can be shorter than four and each entry
                // names its slot.
                if (a == null || a.getType().isAir()) continue;
                JsonObject o = item(a);
                o.addProperty("slot", slots[i]);
                armorOut.add(o);
            }
            out.add("armorItems", armorOut);
        }

        JsonArray hands = new JsonArray();
        if (eq != null) {
            ItemStack main = eq.getItemInMainHand();
            ItemStack off = eq.getItemInOffHand();
            // Hand stacks are listed regardless of the runes result; item() still hides their
            // details by their own runes level.
            if (!main.getType().isAir()) {
                JsonObject o = item(main);
                o.addProperty("hand", "main");
                hands.add(o);
            }
            if (!off.getType().isAir()) {
                JsonObject o = item(off);
                o.addProperty("hand", "off");
                hands.add(o);
            }
        }
        out.add("hands", hands);
    }

    /**
     * Each runes level on an item hides more: 1 hides durability, 2 also enchantments, 3 also the
     * custom name, 4 also the material id, and 5 everything except inc and the runes flag.
     */
    private static JsonObject item(ItemStack stack) {
        JsonObject o = new JsonObject();
        int inc = incognito(stack);
        o.addProperty("inc", inc);
        if (inc >= 5) { // руны 5 уровня скрывают всё
            o.addProperty("runes", true);
            return o;
        }
        o.addProperty("id", inc >= 4 ? "?" : stack.getType().getKey().toString());
        o.addProperty("count", stack.getAmount());
        ItemMeta meta = stack.getItemMeta();
        if (inc < 3 && meta != null && meta.hasDisplayName()) {
            o.addProperty("name", PlainTextComponentSerializer.plainText()
                    .serialize(meta.displayName()));
        }
        if (inc < 1 && meta instanceof Damageable d && stack.getType().getMaxDurability() > 0) {
            int max = stack.getType().getMaxDurability();
            // Durability is sent as percent remaining, for example max 250 with damage 50 gives
            // round(100 * 200 / 250) = 80.
            o.addProperty("dur", Math.round(100.0f * (max - d.getDamage()) / max));
        }
        if (inc < 2) {
            JsonArray ench = new JsonArray();
            for (Map.Entry<Enchantment, Integer> e : stack.getEnchantments().entrySet()) {
                // Enchantments are sent as key:level strings in the order the item map returns
                // them.
                ench.add(e.getKey().getKey() + ":" + e.getValue());
            }
            o.add("ench", ench);
        }
        return o;
    }

    private static double round(double v) {
        // Rounds to one decimal place, so 19.96 becomes 20.0 and 7.44 becomes 7.4.
        return Math.round(v * 10) / 10.0;
    }

    // --- пкм по сущности бумагой: сводка в лоре бумаги ---

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // The event fires once per hand; only the main-hand call is handled so one click writes
        // once.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!(event.getRightClicked() instanceof LivingEntity target)) return;
        Player p = event.getPlayer();
        ItemStack hand = p.getInventory().getItemInMainHand();
        // Other items keep normal interaction with the entity, since the event is cancelled only
        // after these checks.
        if (hand.getType() != Material.PAPER) return; // не бумага — обычное взаимодействие
        int model = model(hand);
        // Plain paper (model 0) and text paper are accepted; any other custom paper model is left
        // alone.
        if (model != 0 && model != TEXT_MODEL) return; // CMD другого предмета — мимо

        // Cancelled before the rate check, so a click within the cooldown still suppresses the
        // normal interaction while writing nothing.
        event.setCancelled(true);
        long now = System.currentTimeMillis();
        Long last = lastRecord.get(p.getUniqueId());
        if (last != null && now - last < 1000) return; // не чаще раза в секунду

        lastRecord.put(p.getUniqueId(), now);
        List<String> lines = entityLines(target);
        // Drops the 4-character prefix of the first line, a colour code, the star and a space,
        // leaving the name that may still carry noise codes.
        String name = lines.get(0).substring(4); // без значка и цвета
        if (writeOnPaper(p, lines)) {
            grant(p, "fixing");
            p.sendActionBar(Component.text("Записано на бумагу: " + PlainTextComponentSerializer.plainText()
                    .serialize(LegacyComponentSerializer.legacySection().deserialize(name))));
            p.playSound(p.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.7f, 1.3f);
        }
    }

    /** Сводка по сущности строками лора: имя, здоровье/эффекты, описание. */
    List<String> entityLines(LivingEntity target) {
        // Reuses describe so paper records hold the same data and hiding rules as the spyglass
        // view.
        JsonObject info = new JsonObject();
        describe(target, info);
        List<String> lines = new ArrayList<>();
        String name = info.has("name") ? info.get("name").getAsString()
                : pretty(target.getType().getKey().getKey());
        if (info.get("noisyName").getAsBoolean()) name = halfNoise(name);
        // The first line always starts with §e✦ and a space; onInteractEntity relies on that
        // prefix length when showing the name.
        lines.add("§e✦ " + name + (info.get("kind").getAsString().equals("player")
                ? " §8(игрок)" : ""));
        if (info.get("runes").getAsBoolean()) {
            lines.add("§5" + RUNES);
        } else {
            // Health and maximum are formatted by fmt, so 20.0 of 20.0 prints as 20/20 and 7.5
            // stays 7.5.
            StringBuilder s = new StringBuilder("§7здоровье " + fmt(info.get("health").getAsDouble())
                    + "/" + fmt(info.get("max").getAsDouble()));
            double armor = info.get("armor").getAsDouble();
            // Armor and effect count are only appended when non-zero, keeping short summaries for
            // plain mobs.
            if (armor > 0) s.append(", броня ").append(fmt(armor));
            int effects = info.getAsJsonArray("effects").size();
            if (effects > 0) s.append(", эффектов ").append(effects);
            lines.add(s.toString());
        }
        String desc = info.get("desc").getAsString();
        if (!desc.isBlank()) {
            // Descriptions are wrapped at 58 characters per lore line, each line forced to white.
            for (String part : wrap(desc, 58)) lines.add("§f" + part);
        }
        return lines;
    }

    /** Дописать строки в лор бумаги в руке; true — записали. */
    boolean writeOnPaper(Player p, List<String> lines) {
        // Main-hand variant used by onInteractEntity; scopeRecord passes the off hand explicitly.
        return writeOnPaper(p, lines, EquipmentSlot.HAND);
    }

    /** То же для бумаги в заданном слоте. */
    boolean writeOnPaper(Player p, List<String> lines, EquipmentSlot slot) {
        // The caller has already checked that the slot holds paper.
        ItemStack hand = p.getInventory().getItem(slot);
        // A sheet with CustomModelData 0 counts as plain paper, and the written text goes onto a
        // new textPaper(). Callers only pass plain paper or TEXT_MODEL paper, so any non-zero
        // model here is text paper: a single sheet is edited in place, and from a stack one sheet
        // is taken and written on, like a new one.
        boolean fresh = model(hand) == 0 || hand.getAmount() > 1;
        ItemStack paper = model(hand) == 0 ? textPaper() : hand.asQuantity(1);
        ItemMeta m = paper.getItemMeta();
        // Existing lore is copied into a new list, so the meta is only changed through the m.lore
        // call below.
        List<Component> lore = m.lore() == null ? new ArrayList<>() : new ArrayList<>(m.lore());
        // The whole batch is refused rather than cut: a sheet with 55 lines cannot take a 6-line
        // record, and nothing is consumed.
        if (lore.size() + lines.size() > MAX_LINES) {
            p.sendActionBar(Component.text("Бумага заполнена — возьми новую"));
            return false;
        }
        for (String line : lines) {
            // Lines use legacy § codes and are converted to components with italics switched off,
            // because lore would otherwise render italic.
            lore.add(LegacyComponentSerializer.legacySection().deserialize(line)
                    .decoration(TextDecoration.ITALIC, false));
        }
        m.lore(lore);
        paper.setItemMeta(m);
        if (fresh) { // из стека бумаги уходит один лист, бумага с текстом — в инвентарь
            // From a stack of 3, two plain sheets stay in the slot and the written sheet goes to
            // the inventory; with a single sheet the slot receives the written sheet directly.
            hand.setAmount(hand.getAmount() - 1);
            if (hand.getAmount() <= 0) {
                p.getInventory().setItem(slot, paper);
            } else {
                p.getInventory().setItem(slot, hand);
                // Whatever addItem cannot fit is dropped at the player's feet, so the written
                // sheet is never lost.
                for (ItemStack left : p.getInventory().addItem(paper).values()) {
                    p.getWorld().dropItem(p.getLocation(), left);
                }
            }
        } else {
            // A single text sheet is replaced by its one-item copy carrying the longer lore.
            p.getInventory().setItem(slot, paper);
        }
        return true;
    }

    /** Диалог имени звезды; нужна бумага с текстом во второй руке.
     * Переименовать можно раз в игровые сутки. */
    void nameStar(Player p, String entryId, int index) {
        ItemStack off = p.getInventory().getItemInOffHand();
        if (!isTextPaper(off)) {
            p.sendActionBar(Component.text("Чтобы назвать звезду, возьми бумагу с текстом во вторую руку"));
            return;
        }
        // The star is looked up before opening the dialog so vanished stars and refusals are
        // reported at once.
        JsonObject star = star(entryId, index);
        if (star == null) {
            p.sendActionBar(Component.text("Эта звезда уже погасла"));
            return;
        }
        String error = canName(p, star);
        if (error != null) {
            p.sendActionBar(Component.text(error, NamedTextColor.RED));
            return;
        }
        // Начальное имя — первая строка лора бумаги, иначе текущее имя звезды.
        String current = WorldStore.str(star, "name");
        String initial = current;
        ItemMeta meta = off.getItemMeta();
        if (meta != null && meta.lore() != null && !meta.lore().isEmpty()) {
            // The first lore line of the held paper becomes the suggested name, so a recorded line
            // can be reused as a star name.
            initial = PlainTextComponentSerializer.plainText().serialize(meta.lore().get(0)).trim();
        }
        // Cut to 32 characters to match the name input's maxLength.
        if (initial.length() > 32) initial = initial.substring(0, 32);
        // Effectively final copy needed for use inside the dialog builder lambda.
        String init = initial;
        String note = WorldStore.str(star, "note");
        Dialog dialog = Dialog.create(b -> b.empty()
                .base(DialogBase.builder(Component.text("Имя звезды"))
                        .canCloseWithEscape(true)
                        .pause(false)
                        .body(List.of(DialogBody.plainMessage(Component.text(current.isBlank()
                                ? "У этой звезды ещё нет имени. Как её назовёшь?"
                                + " Можно оставить и своё описание."
                                : "Сейчас её зовут «" + current
                                + "». Новое имя и описание:"))))
                        .inputs(List.of(
                                DialogInput.text("name", Component.text("Имя"))
                                        .initial(init).maxLength(32).width(240).build(),
                                DialogInput.text("note", Component.text("Твоё описание (можно пусто)"))
                                        .initial(note).maxLength(120).width(240)
                                        .multiline(TextDialogInput.MultilineOptions
                                                .create(4, 52)).build()))
                        .build())
                .type(DialogType.notice(
                        ActionButton.create(Component.text("Назвать"),
                                Component.text("Имя увидят все в подзорную трубу;"
                                        + " переименовать — раз в игровые сутки"),
                                120, DialogAction.customClick((view, audience) -> {
                                    // Raw field values are passed on unchanged; applyStarName
                                    // cleans and limits them.
                                    String name = view.getText("name");
                                    String newNote = view.getText("note");
                                    // The change is made by a scheduled server task on the main
                                    // thread rather than inside the dialog callback.
                                    Bukkit.getScheduler().runTask(plugin,
                                            () -> applyStarName(p, entryId, index, name, newNote));
                                }, ClickCallback.Options.builder().uses(1)
                                        .lifetime(Duration.ofMinutes(5)).build())))));
        // The callback accepts one use and lives five minutes; after either, pressing the button
        // does nothing.
        p.showDialog(dialog);
    }

    /** Звезда по id записи мира и индексу объекта в ней — или null. */
    private JsonObject star(String entryId, int index) {
        // Only the first world entry with this id is searched; an index outside its object list
        // gives null even if other entries share the id.
        for (JsonObject e : plugin.world().all()) {
            if (!entryId.equals(WorldStore.str(e, "id"))) continue;
            List<JsonObject> objects = WorldStore.objects(e);
            return index >= 0 && index < objects.size() ? objects.get(index) : null;
        }
        return null;
    }

    /** Игровые сутки мира — кулдаун переименования. */
    private static long gameDay(Player p) {
        // Integer division by the 24000-tick day length, so full time 50000 falls on day 2 and
        // 48000 starts day 2.
        return p.getWorld().getFullTime() / 24000L;
    }

    /** Причина отказа переименовывать звезду или null, если можно. */
    private String canName(Player p, JsonObject star) {
        // Only stars whose renamable field is the string true may be named; a missing field reads
        // as not renamable.
        if (!WorldStore.str(star, "renamable").equals("true")) {
            return "Эту звезду назвать нельзя — у неё уже есть своя история";
        }
        String owner = WorldStore.str(star, "studiedByUuid");
        // Once a player has named a star, only that player may rename it; unowned stars are open
        // to anyone.
        if (!owner.isBlank() && !owner.equals(p.getUniqueId().toString())) {
            return "Эту звезду уже изучил(а) " + WorldStore.str(star, "studiedBy")
                    + " — переименовать может только он(а)";
        }
        // The daily limit applies from the first naming on, since namedDay is written together
        // with the owner.
        if (!owner.isBlank() && star.has("namedDay")
                && star.get("namedDay").getAsLong() == gameDay(p)) {
            return "Переименовать звезду можно раз в игровые сутки — приходи завтра";
        }
        return null;
    }

    /** Итог диалога: проверки повторяются, звезда могла измениться после открытия диалога. */
    private void applyStarName(Player p, String entryId, int index, String raw, String rawNote) {
        // Input is cleaned here because the dialog result comes from the client; limits match the
        // dialog, 32 and 120.
        String name = clean(raw, 32);
        String note = clean(rawNote, 120);
        if (name.isEmpty()) {
            p.sendActionBar(Component.text("Имя пустое — звезда осталась как была"));
            return;
        }
        // The star is fetched again because it may have been removed or renamed by another player
        // while the dialog was open.
        JsonObject star = star(entryId, index);
        if (star == null) {
            p.sendActionBar(Component.text("Эта звезда уже погасла"));
            return;
        }
        String error = canName(p, star);
        if (error != null) {
            p.sendActionBar(Component.text(error, NamedTextColor.RED));
            return;
        }
        String by = PlainTextComponentSerializer.plainText().serialize(p.displayName());
        star.addProperty("name", name);
        // An empty note removes the field instead of storing an empty string.
        if (note.isEmpty()) star.remove("note");
        else star.addProperty("note", note);
        star.addProperty("studiedBy", by);
        star.addProperty("studiedByUuid", p.getUniqueId().toString());
        // Storing the current game day makes canName refuse another rename until the world's full
        // time reaches the next multiple of 24000.
        star.addProperty("namedDay", gameDay(p));
        // Marks the world store as modified so the new name is persisted and shared by that store.
        plugin.world().changed();
        plugin.getLogger().info(p.getName() + " назвал звезду " + entryId + "-" + (index + 1)
                + ": " + name);
        p.sendActionBar(Component.text("Звезда теперь зовётся «" + name + "»", NamedTextColor.AQUA));
        p.playSound(p.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.8f, 1.4f);
        grant(p, "mine");
    }

    /** Строка полей диалога: без кодов цвета и управляющих, ограниченная. */
    private static String clean(String raw, int max) {
        // Strips each § with its following character, turns control characters into spaces and
        // collapses whitespace, so §aVega, then a newline, then Star becomes Vega Star.
        String s = raw == null ? "" : raw.replaceAll("§.", "")
                .replaceAll("[\\p{Cntrl}]", " ").trim().replaceAll("\\s+", " ");
        return s.length() > max ? s.substring(0, max) : s;
    }

    // --- своё описание игрока ---

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Both commands are routed to this executor; nmrdesc goes to the admin handler, everything
        // else is the player's own description.
        if (command.getName().equals("nmrdesc")) {
            adminCommand(sender, args);
            return true;
        }
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Только в игре");
            return true;
        }
        // Arguments are joined with single spaces and § codes dropped, so players cannot colour
        // their description.
        String text = String.join(" ", args).replaceAll("§.", "").trim();
        if (text.isEmpty()) {
            String now = descriptions.get(p.getUniqueId());
            p.sendRichMessage("<gray>Твоё описание (его видят в подзорную трубу): <white>"
                    + (now == null ? "<dark_gray>нет" : now.replace("<", "‹"))
                    + "\n<gray>Поменять: <white>/описание <текст></white>, убрать: <white>/описание -");
            return true;
        }
        // A lone - removes the description; any other text replaces it.
        if (text.equals("-")) {
            descriptions.remove(p.getUniqueId());
            p.sendRichMessage("<gray>Описание убрано");
        } else {
            // Players are limited to 120 characters, while the admin command allows 200.
            if (text.length() > 120) text = text.substring(0, 120);
            descriptions.put(p.getUniqueId(), text);
            p.sendRichMessage("<gray>Описание: <white>" + text.replace("<", "‹"));
        }
        // The whole file is rewritten after each change, including a removal.
        saveDescriptions();
        return true;
    }

    private void loadDescriptions() {
        // Cleared first so a missing file yields no descriptions at all.
        descriptions.clear();
        if (!Files.isRegularFile(descFile)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(descFile, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                // A key that is not a UUID or a value that is not a string ends the load with a
                // warning; entries read before it stay in the map.
                descriptions.put(UUID.fromString(e.getKey()), e.getValue().getAsString());
            }
        } catch (Exception e) {
            plugin.getLogger().warning("descriptions.json не прочитан: " + e);
        }
    }

    private void saveDescriptions() {
        JsonObject root = new JsonObject();
        // Every description is written as UUID string to text, replacing the previous file content
        // entirely.
        descriptions.forEach((k, v) -> root.addProperty(k.toString(), v));
        try {
            // Creates the data folder when it does not exist yet, so the first save succeeds.
            Files.createDirectories(descFile.getParent());
            Files.writeString(descFile, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("descriptions.json не записан: " + e);
        }
    }

    // --- пользовательские постройки ---

    private final List<JsonObject> landmarks = new ArrayList<>();
    /**
     * Per-admin first and second corners as {x, y, z}; cleared after a landmark is added and not
     * persisted.
     */
    private final Map<UUID, int[]> pos1 = new HashMap<>();
    private final Map<UUID, int[]> pos2 = new HashMap<>();
    /**
     * Only ever incremented and saved with the list, so ids of removed landmarks are never issued
     * again.
     */
    private int landmarkCounter;

    private final MobLore lore;

    // --- админ-команды: /nmrdesc ---

    /** Админская /nmrdesc: описания игроков, мобов, типов мобов и построек. */
    private void adminCommand(CommandSender sender, String[] args) {
        // Console and other non-player senders pass without the admin check; players must be
        // admins.
        if (sender instanceof Player ap && !NmvPlugin.isAdmin(ap)) {
            sender.sendRichMessage("<red>Только для админов");
            return;
        }
        if (args.length == 0) {
            sender.sendRichMessage(String.join("\n",
                    "<gold>/nmrdesc player <ник> <описание|-></gold> <gray>— описание игрока",
                    "<gold>/nmrdesc mob <описание|-></gold> <gray>— описание моба в прицеле",
                    "<gold>/nmrdesc mob name <имя|-></gold> <gray>— имя моба в прицеле (для трубы)",
                    "<gold>/nmrdesc type <моб> <описание|-></gold> <gray>— всем мобам этого типа (zombie, cow…)",
                    "<gold>/nmrdesc type <моб> name <имя|-></gold> <gray>— имя всем мобам типа; <gold>/nmrdesc type list",
                    "<gold>/nmrdesc build pos1|pos2</gold> <gray>— углы постройки: блок в прицеле",
                    "<gold>/nmrdesc build add <имя> | <описание></gold> <gray>— постройка от pos1 до pos2",
                    "<gold>/nmrdesc build list | remove <id> | info</gold>"));
            return;
        }
        // Subcommands are matched case-insensitively with the root locale, so PLAYER and player
        // are the same.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "player" -> {
                if (args.length < 3) {
                    sender.sendRichMessage("<red>/nmrdesc player <ник> <описание|->");
                    return;
                }
                // Only players known to the server's cache are found; an unknown name is reported
                // instead of looked up remotely.
                OfflinePlayer target = Bukkit.getOfflinePlayerIfCached(args[1]);
                if (target == null) {
                    sender.sendRichMessage("<red>Игрок не найден: " + args[1]);
                    return;
                }
                // Admin text may be up to 200 characters; a single - removes the description.
                String text = join(args, 2, 200);
                if (text.equals("-")) descriptions.remove(target.getUniqueId());
                else descriptions.put(target.getUniqueId(), text);
                saveDescriptions();
                sender.sendRichMessage("<gray>Описание игрока <white>" + args[1] + "</white>: <white>"
                        + (text.equals("-") ? "убрано" : text.replace("<", "‹")));
            }
            case "mob" -> {
                if (!(sender instanceof Player ap)) {
                    sender.sendRichMessage("<red>Только в игре: смотрите на моба");
                    return;
                }
                // Casts up to 64 blocks from the eyes with a 0.4 ray size and ignores the sender,
                // so the admin never targets themself.
                RayTraceResult hit = ap.getWorld().rayTraceEntities(ap.getEyeLocation(),
                        ap.getEyeLocation().getDirection(), 64, 0.4,
                        e -> e instanceof LivingEntity && !e.equals(ap));
                if (hit == null || !(hit.getHitEntity() instanceof LivingEntity mob)) {
                    sender.sendRichMessage("<red>Посмотрите на моба (до 64 блоков)");
                    return;
                }
                // With name as the first argument the text sets the PDC name, capped at 40
                // characters; otherwise it sets the description, capped at 200.
                boolean name = args.length >= 2 && args[1].equalsIgnoreCase("name");
                String text = join(args, name ? 2 : 1, name ? 40 : 200);
                if (text.isEmpty()) {
                    sender.sendRichMessage("<red>Напишите текст или - чтобы убрать");
                    return;
                }
                NamespacedKey key = name ? PDC_NAME : PDC_DESC;
                // Removing a key restores the identify and MobLore values in describe.
                if (text.equals("-")) mob.getPersistentDataContainer().remove(key);
                else mob.getPersistentDataContainer().set(key, PersistentDataType.STRING, text);
                // Only setting a value keeps the mob from despawning; removing the text does not
                // switch despawning back on.
                if (mob instanceof Mob m && !text.equals("-")) {
                    m.setRemoveWhenFarAway(false); // моб с описанием не деспавнится
                }
                sender.sendRichMessage("<gray>" + (name ? "Имя" : "Описание") + " моба <white>"
                        + mob.getType().getKey().getKey() + "</white>: <white>"
                        + (text.equals("-") ? "убрано" : text.replace("<", "‹")));
            }
            case "build" -> buildCommand(sender, args);
            case "type" -> typeCommand(sender, args);
            default -> sender.sendRichMessage("<red>/nmrdesc player|mob|build ...");
        }
    }

    /** Имя или описание для всех мобов типа через MobLore; list показывает только свои правки. */
    private void typeCommand(CommandSender sender, String[] args) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("list")) {
            // Only custom per-type entries are listed; built-in defaults in MobLore are not shown
            // here.
            Map<String, String> list = lore.customList();
            if (list.isEmpty()) {
                sender.sendRichMessage("<gray>Своих описаний типов нет — работают заготовки");
            }
            list.forEach((k, v) -> sender.sendRichMessage(
                    "<gold>" + k + "</gold> <gray>" + v.replace("<", "‹")));
            return;
        }
        if (args.length < 3) {
            sender.sendRichMessage("<red>/nmrdesc type <моб> <описание|-> или /nmrdesc type <моб> name <имя|->");
            return;
        }
        String key = args[1].toLowerCase(Locale.ROOT);
        // Bare names get the minecraft namespace, so zombie becomes minecraft:zombie before the
        // registry lookup.
        if (!key.contains(":")) key = "minecraft:" + key;
        EntityType type = Registry.ENTITY_TYPE.get(NamespacedKey.fromString(key));
        if (type == null) {
            sender.sendRichMessage("<red>Нет такого моба: " + key);
            return;
        }
        // The word name in the third position switches to setting the per-type name, capped at 40
        // characters instead of 200.
        boolean name = args[2].equalsIgnoreCase("name");
        String text = join(args, name ? 3 : 2, name ? 40 : 200);
        if (text.isEmpty()) {
            sender.sendRichMessage("<red>Напишите текст или - чтобы убрать");
            return;
        }
        // MobLore receives - unchanged; the reply below tells whether that restores the normal
        // name, a built-in description or nothing.
        lore.set(key, name, text);
        sender.sendRichMessage("<gray>" + (name ? "Имя" : "Описание") + " для всех <gold>"
                + key + "</gold>: <white>" + (text.equals("-")
                ? (name ? "обычное" : (MobLore.hasDefault(key) ? "заготовка" : "убрано")) : text.replace("<", "‹")));
    }

    private void buildCommand(CommandSender sender, String[] args) {
        String sub = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        switch (sub) {
            case "pos1", "pos2" -> {
                if (!(sender instanceof Player p)) return;
                // Targets the exact block the player looks at within 128 blocks; air gives null
                // and is reported.
                Block b = p.getTargetBlockExact(128);
                if (b == null) {
                    sender.sendRichMessage("<red>Посмотрите на блок (до 128 блоков)");
                    return;
                }
                int[] pos = {b.getX(), b.getY(), b.getZ()};
                (sub.equals("pos1") ? pos1 : pos2).put(p.getUniqueId(), pos);
                sender.sendRichMessage("<gray>" + sub + ": <white>" + pos[0] + " " + pos[1] + " " + pos[2]);
            }
            case "add" -> {
                if (!(sender instanceof Player p)) return;
                int[] a = pos1.get(p.getUniqueId());
                // If pos2 is missing it defaults to pos1, giving a one-block landmark.
                int[] b = pos2.getOrDefault(p.getUniqueId(), a);
                if (a == null) {
                    sender.sendRichMessage("<red>Сначала /nmrdesc build pos1 (и pos2 для большой постройки)");
                    return;
                }
                String text = join(args, 2, 300);
                // Only the first | separates name and description, so Tower | old | ruins gives
                // name Tower and description old | ruins.
                String[] parts = text.split("\\|", 2);
                String name = parts[0].trim();
                String desc = parts.length > 1 ? parts[1].trim() : "";
                if (name.isEmpty()) {
                    sender.sendRichMessage("<red>/nmrdesc build add <имя> | <описание>");
                    return;
                }
                // The landmark is stored in the world of the sender at the time of add, whatever
                // world the corners were picked in.
                String id = addLandmark(p.getWorld().getKey().toString(), a, b, name, desc);
                // Corners are cleared so the next landmark needs fresh selections.
                pos1.remove(p.getUniqueId());
                pos2.remove(p.getUniqueId());
                sender.sendRichMessage("<green>Постройка <white>" + name.replace("<", "‹")
                        + "</white> добавлена: " + id);
            }
            case "list" -> {
                if (landmarks.isEmpty()) sender.sendRichMessage("<gray>Построек с характеристикой нет");
                for (JsonObject l : landmarks) {
                    // from and to are printed as JSON arrays, for example [3,64,-9] → [10,70,-5].
                    sender.sendRichMessage("<gray>" + l.get("id").getAsString() + " <white>"
                            + l.get("name").getAsString().replace("<", "‹") + " <dark_gray>"
                            + l.get("from") + " → " + l.get("to"));
                }
            }
            case "remove" -> {
                String id = args.length > 2 ? args[2] : "";
                // An id that matches nothing is reported in red; the file is rewritten only on
                // success.
                boolean removed = removeLandmark(id);
                sender.sendRichMessage(removed
                        ? "<gray>Постройка снята: " + id
                        : "<red>Нет постройки " + id);
            }
            case "info" -> {
                if (!(sender instanceof Player p)) return;
                Block b = p.getTargetBlockExact(128);
                // Reports the first matching landmark when boxes overlap.
                JsonObject l = b == null ? null : landmarkAt(b);
                sender.sendRichMessage(l == null ? "<gray>Здесь постройки нет"
                        : "<gray>" + l.get("id").getAsString() + " <white>"
                        + l.get("name").getAsString().replace("<", "‹") + " <gray>— "
                        + l.get("desc").getAsString().replace("<", "‹"));
            }
            default -> sender.sendRichMessage("<red>/nmrdesc build pos1|pos2|add|list|remove|info");
        }
    }

    /** Добавить постройку; возвращает id (b1, b2, …), рассылает обновлённый список. */
    String addLandmark(String world, int[] a, int[] b, String name, String desc) {
        JsonObject l = new JsonObject();
        // Pre-increment makes the first id b1; the counter is saved with the list.
        l.addProperty("id", "b" + (++landmarkCounter));
        l.addProperty("world", world);
        JsonArray from = new JsonArray();
        JsonArray to = new JsonArray();
        for (int i = 0; i < 3; i++) {
            // Corners are normalised to min and max per axis, so a=(10,64,-5) and b=(3,70,-9) give
            // from (3,64,-9) and to (10,70,-5).
            from.add(Math.min(a[i], b[i]));
            to.add(Math.max(a[i], b[i]));
        }
        l.add("from", from);
        l.add("to", to);
        // § codes are stripped and the text cut to 64 and 300 characters before storing.
        name = name.replaceAll("§.", "").trim();
        desc = desc.replaceAll("§.", "").trim();
        l.addProperty("name", name.length() > 64 ? name.substring(0, 64) : name);
        l.addProperty("desc", desc.length() > 300 ? desc.substring(0, 300) : desc);
        landmarks.add(l);
        saveLandmarks();
        // Modded players are sent the full updated list, not just the new entry.
        broadcastLandmarks();
        return l.get("id").getAsString();
    }

    boolean removeLandmark(String id) {
        // Removes every landmark with this id; the file is saved and the list broadcast only when
        // something was removed.
        boolean removed = landmarks.removeIf(l -> l.get("id").getAsString().equals(id));
        if (removed) {
            saveLandmarks();
            broadcastLandmarks();
        }
        return removed;
    }

    /** Первая постройка (по порядку добавления), в чьём боксе стоит блок. */
    JsonObject landmarkAt(Block b) {
        // Landmarks from other worlds are skipped by comparing namespaced world keys.
        String world = b.getWorld().getKey().toString();
        for (JsonObject l : landmarks) {
            if (!l.get("world").getAsString().equals(world)) continue;
            JsonArray f = l.getAsJsonArray("from");
            JsonArray t = l.getAsJsonArray("to");
            // Bounds are inclusive on every axis, so blocks on the box faces count as inside.
            if (b.getX() >= f.get(0).getAsInt() && b.getX() <= t.get(0).getAsInt()
                    && b.getY() >= f.get(1).getAsInt() && b.getY() <= t.get(1).getAsInt()
                    && b.getZ() >= f.get(2).getAsInt() && b.getZ() <= t.get(2).getAsInt()) {
                return l;
            }
        }
        return null;
    }

    private JsonObject landmarkById(String id) {
        for (JsonObject l : landmarks) {
            if (l.get("id").getAsString().equals(id)) return l;
        }
        return null;
    }

    /** Сообщение landmarks со всем списком построек. */
    JsonObject landmarksMessage() {
        JsonObject msg = Protocol.message("landmarks");
        JsonArray arr = new JsonArray();
        // The array holds the stored landmark objects themselves, so the message reflects the list
        // as it is when sent.
        landmarks.forEach(arr::add);
        msg.add("list", arr);
        return msg;
    }

    /** Отправить игроку весь список построек. */
    void sendLandmarks(Player p) {
        // Sends the whole list to one player, as opposed to broadcastLandmarks, which reaches all
        // modded players.
        plugin.send(p, landmarksMessage());
    }

    private void broadcastLandmarks() {
        JsonObject msg = landmarksMessage();
        // Only players returned by moddedPlayers are sent the list.
        for (Player p : plugin.moddedPlayers()) plugin.send(p, msg);
    }

    private Path landmarkFile() {
        // Resolved on every call against the current data folder.
        return plugin.getDataFolder().toPath().resolve("landmarks.json");
    }

    private void loadLandmarks() {
        // Cleared first, so a missing file leaves no landmarks and the counter keeps its previous
        // value.
        landmarks.clear();
        if (!Files.isRegularFile(landmarkFile())) return;
        try {
            JsonObject root = JsonParser.parseString(
                    Files.readString(landmarkFile(), StandardCharsets.UTF_8)).getAsJsonObject();
            // A file without a counter starts ids from b1 again.
            landmarkCounter = root.has("counter") ? root.get("counter").getAsInt() : 0;
            // Any malformed part is logged; landmarks added before the failure stay loaded.
            for (JsonElement e : root.getAsJsonArray("list")) landmarks.add(e.getAsJsonObject());
        } catch (Exception e) {
            plugin.getLogger().warning("landmarks.json не прочитан: " + e);
        }
    }

    private void saveLandmarks() {
        JsonObject root = new JsonObject();
        // The counter is saved alongside the list so ids stay unique across restarts.
        root.addProperty("counter", landmarkCounter);
        JsonArray arr = new JsonArray();
        landmarks.forEach(arr::add);
        root.add("list", arr);
        try {
            Files.createDirectories(landmarkFile().getParent());
            Files.writeString(landmarkFile(), GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("landmarks.json не записан: " + e);
        }
    }

    /**
     * Joins args from the given index with single spaces, strips § codes, trims, then cuts to max;
     * with no arguments left the result is empty.
     */
    private static String join(String[] args, int from, int max) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < args.length; i++) {
            if (b.length() > 0) b.append(' ');
            b.append(args[i]);
        }
        String s = b.toString().replaceAll("§.", "").trim();
        return s.length() > max ? s.substring(0, max) : s;
    }

    // --- компактный масштаб: запись объекта на бумагу во второй руке ---

    void scopeRecord(Player p, JsonObject message) {
        ItemStack main = p.getInventory().getItemInMainHand();
        // Only a spyglass with the compact scope in the main hand records; other requests are
        // ignored silently.
        if (main.getType() != Material.SPYGLASS || !compact(main)) return;
        ItemStack off = p.getInventory().getItemInOffHand();
        int model = model(off);
        // The off hand must hold plain paper or text paper, the same rule onInteractEntity uses
        // for the main hand.
        if (off.getType() != Material.PAPER || (model != 0 && model != TEXT_MODEL)) {
            p.sendActionBar(Component.text("Чтобы записать, возьми бумагу во вторую руку"));
            return;
        }
        long now = System.currentTimeMillis();
        Long last = lastRecord.get(p.getUniqueId());
        // Shares lastRecord with right-click recording, so the one-second limit spans both ways of
        // writing.
        if (last != null && now - last < 1000) return;
        lastRecord.put(p.getUniqueId(), now);

        String kind = WorldStore.str(message, "kind");
        List<String> lines = new ArrayList<>();
        String grantId = null;
        switch (kind) {
            case "star" -> {
                JsonObject star = star(WorldStore.str(message, "entry"),
                        message.has("index") ? message.get("index").getAsInt() : -1);
                if (star == null) return;
                String name = WorldStore.str(star, "name");
                lines.add("§e✦ " + (name.isBlank() ? "Безымянная звезда" : name) + " §8(скоп)");
                // Star description and the player's note are both wrapped at 58 characters, in
                // that order.
                for (String key : new String[]{"desc", "note"}) {
                    String text = WorldStore.str(star, key);
                    if (!text.isBlank()) for (String part : wrap(text, 58)) lines.add("§f" + part);
                }
                String by = WorldStore.str(star, "studiedBy");
                if (!by.isBlank()) lines.add("§7Изучена — " + by);
                grantId = "recorded";
            }
            case "entity" -> {
                Entity e;
                try {
                    // A malformed uuid ends the request; a valid one for an entity that no longer
                    // exists gives null and fails the check below.
                    e = Bukkit.getEntity(UUID.fromString(WorldStore.str(message, "uuid")));
                } catch (IllegalArgumentException ex) {
                    return;
                }
                // Same world and 300-block checks as lookEntity, so recording cannot reach further
                // than viewing.
                if (!(e instanceof LivingEntity living) || !e.getWorld().equals(p.getWorld())
                        || e.getLocation().distanceSquared(p.getLocation()) > 300 * 300) return;
                lines.addAll(entityLines(living));
                grantId = "fixing";
            }
            case "build" -> {
                JsonObject l = landmarkById(WorldStore.str(message, "id"));
                if (l == null) return;
                // Landmark records have no advancement, so grantId stays null.
                lines.add("§e⌂ " + l.get("name").getAsString() + " §8(постройка)");
                String desc = l.get("desc").getAsString();
                if (!desc.isBlank()) for (String part : wrap(desc, 58)) lines.add("§f" + part);
            }
            // Unknown kinds write nothing and leave the rate-limit timestamp set.
            default -> { return; }
        }
        // Writes into the off hand; the advancement, message and sound follow only when the lines
        // fit on the paper.
        if (writeOnPaper(p, lines, EquipmentSlot.OFF_HAND)) {
            if (grantId != null) grant(p, grantId);
            p.sendActionBar(Component.text("Записано на бумагу", NamedTextColor.GOLD));
            p.playSound(p.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.7f, 1.3f);
        }
    }

    // --- компактный масштаб: наковальня ---

    /**
     * Книга с CharacteristicTable.KEY уровня 3+ и книга шёлкового касания дают
     * книгу компактного масштаба; цена — 15 уровней.
     */
    @EventHandler
    public void onAnvil(PrepareAnvilEvent event) {
        ItemStack a = event.getInventory().getFirstItem();
        ItemStack b = event.getInventory().getSecondItem();
        // Checked in both orders, so the two books may sit in either anvil slot.
        if (!isScopeRecipe(a, b) && !isScopeRecipe(b, a)) return;
        // Without the compact enchantment registered the anvil shows its normal result.
        Enchantment compact = CharacteristicTable.byKey(COMPACT);
        if (compact == null) return;
        ItemStack result = new ItemStack(Material.ENCHANTED_BOOK);
        EnchantmentStorageMeta meta = (EnchantmentStorageMeta) result.getItemMeta();
        // Level 1 is added with the level restriction ignored, producing a book that checkArmor
        // and compact() recognise.
        meta.addStoredEnchant(compact, 1, true);
        result.setItemMeta(meta);
        event.setResult(result);
        // The displayed cost is set to 15 levels for this recipe regardless of the inputs.
        event.getView().setRepairCost(15);
    }

    private static boolean isScopeRecipe(ItemStack characteristic, ItemStack silk) {
        // Needs the characteristic enchantment at level 3 or more in one book and any silk touch
        // level in the other.
        return storedLevel(characteristic, CharacteristicTable.KEY) >= 3
                && storedLevel(silk, NamespacedKey.minecraft("silk_touch")) >= 1;
    }

    /** Уровень зачарования в книге или 0. */
    private static int storedLevel(ItemStack book, NamespacedKey key) {
        // Only enchanted books are read; other items with the enchantment applied count as 0.
        if (book == null || book.getType() != Material.ENCHANTED_BOOK
                || !(book.getItemMeta() instanceof EnchantmentStorageMeta meta)) {
            return 0;
        }
        for (Map.Entry<Enchantment, Integer> e : meta.getStoredEnchants().entrySet()) {
            if (e.getKey().getKey().equals(key)) return e.getValue();
        }
        return 0;
    }

    // --- каждый второй символ имени зашумлён через §k ---

    static String halfNoise(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (i % 2 == 1) out.append("§k").append(text.charAt(i)).append("§r§e");
            else out.append(text.charAt(i));
        }
        return out.toString();
    }

    private static String pretty(String key) {
        // Underscores become spaces and only the first character is capitalised, so cave_spider
        // becomes Cave spider.
        String s = key.replace('_', ' ');
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static String fmt(double v) {
        // Whole numbers print without a decimal, 20.0 as 20, others with one decimal and a dot,
        // 7.5 as 7.5.
        return v == Math.rint(v) ? Long.toString(Math.round(v)) : String.format(Locale.ROOT, "%.1f", v);
    }

    /** Перенос по словам; слова длиннее width обрезаются. */
    static List<String> wrap(String text, int width) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            // A word starts a new line when adding it with a space would exceed width; with width
            // 5, aa bb cc gives aa bb and cc.
            if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                out.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            // Words longer than width are cut, not split, so the remainder of such a word is
            // dropped.
            line.append(word.length() > width ? word.substring(0, width) : word);
        }
        // Blank input leaves the builder empty, so the result is an empty list.
        if (line.length() > 0) out.add(line.toString());
        return out;
    }
}
