/*
 * Runs a jester trader built on a Mannequin entity. It spawns the mannequin by command, or in 25%
 * of natural wandering-trader spawns, which it cancels, and tags it "jester" with a stored spawn
 * time; a 4-tick timer removes it after 40 minutes. A right-click opens a Merchant built lazily
 * from a random stock drawn once per jester. Players who hurt the jester land in a grudge set and
 * get a separate Merchant priced in emerald blocks. A second, every-tick timer walks each jester
 * around a home point kept in walks. On a lethal hit, a 60% roll stages a three-second fake death
 * tracked in faking instead of a real one. Trades added by admins live in custom and are saved to
 * jester.json with Base64-serialized items.
 */
package norrevo.nmv;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.CustomModelData;
import io.papermc.paper.datacomponent.item.Equippable;
import io.papermc.paper.datacomponent.item.ItemLore;
import io.papermc.paper.datacomponent.item.ResolvableProfile;
import io.papermc.paper.event.player.PlayerPurchaseEvent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.util.Vector;

/**
 * Шуточник — странствующий торговец-манекен: свой ассортимент (встроенный и добавленный
 * командой /jester trade add), свой скин из ресурспака, своя ходьба, обиды и ненастоящая смерть.
 */
final class Jester implements Listener, CommandExecutor, TabCompleter {

    /** Имя шутника. */
    static final String NAME = "Шуточник";
    /** Имя в шёпоте, над манекеном и в заголовке лавки. */
    static final String PLAYER_NAME = "Jesterplayer";

    /**
     * Pretty printing is used only by save, so jester.json stays readable when opened by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Сколько живёт, прежде чем уйти (40 мин). */
    private static final long STAY_MS = 40L * 60 * 1000;

    private final NmvPlugin plugin;
    private final EventItems items;
    /**
     * Read once by load at construction, and rewritten whole by save after each trade add or
     * remove.
     */
    private final Path file;

    /** Товар: чем платят — изумруды, как у обычного; extra — нужное ещё (книга). */
    private record Trade(ItemStack item, int price, int uses, ItemStack extra) {
        /**
         * Leaves extra null, which recipes reads as "emeralds only, no second ingredient".
         */
        Trade(ItemStack item, int price, int uses) {
            this(item, price, uses, null);
        }
    }

    /** Товары, которые админ добавил сам. */
    private final List<Trade> custom = new ArrayList<>();
    /** Свой Merchant на шутника — создаётся при первом открытии лавки. */
    private final Map<UUID, Merchant> shops = new HashMap<>();
    /**
     * Key under which spawnAt stores the spawn time in milliseconds in the mannequin's persistent
     * data. The value stays with the entity, so the 40-minute stay is measured from the real spawn
     * and not from when the plugin noticed it.
     */
    private final NamespacedKey bornKey;

    Jester(NmvPlugin plugin, EventItems items) {
        this.plugin = plugin;
        this.items = items;
        this.file = plugin.getDataFolder().toPath().resolve("jester.json");
        this.bornKey = new NamespacedKey(plugin, "jester_born");
        // Loads before either timer is scheduled, so custom is filled before any shop can be built
        // from it.
        load();
        // First run after 20 ticks, then every 4 ticks, which is five runs a second; the chance
        // math in tick relies on this period.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 4L);
        // Ходьба — каждый тик (физика плавная), остальное — лениво раз в 4.
        Bukkit.getScheduler().runTaskTimer(plugin, this::walkTick, 21L, 1L);
    }

    // ---- ассортимент ----

    /** Встроенный ассортимент шутника. */
    private List<Trade> builtIn() {
        // Builds a fresh list on each call, so offer can shuffle its copy without touching any
        // other state.
        Map<String, ItemStack> c = items.catalog();
        ItemStack book = new ItemStack(Material.BOOK);
        List<Trade> out = new ArrayList<>();
        // Дёшево и часто
        out.add(new Trade(c.get("candy").asQuantity(2), 6, 4));
        out.add(new Trade(c.get("choco"), 5, 4));
        out.add(new Trade(c.get("virus"), 16, 2));
        out.add(new Trade(c.get("virus_splash"), 22, 1));
        out.add(new Trade(c.get("halluc1"), 10, 2));
        out.add(new Trade(c.get("halluc2"), 18, 2));
        out.add(new Trade(c.get("halluc3_splash"), 30, 1));
        out.add(new Trade(c.get("maracas"), 24, 1));
        // Редкое — за хорошие деньги и книгу в оплату
        out.add(new Trade(c.get("poison_blade2"), 48, 1, book));
        // Adds one trade per key in SPOOKY, each at 36 emeralds plus a book.
        for (String s : EventItems.SPOOKY) {
            out.add(new Trade(c.get(s), 36, 1, book));
        }
        return out;
    }

    /** Набор товаров шутника: книга ядовитого клинка, случайная пугалка за книгу, своё и встроенное — до 8. */
    private List<Trade> offer() {
        // The result has a fixed layout. Index 0 is always the poison-blade book and index 1 is
        // the random spooky book. Then come up to three custom trades, and built-ins fill the rest
        // up to 8.
        ThreadLocalRandom r = ThreadLocalRandom.current();
        List<Trade> pool = new ArrayList<>(builtIn());
        Collections.shuffle(pool, r);
        List<Trade> chosen = new ArrayList<>();
        // Всегда — книга ядовитого клинка за изумруды и книгу
        chosen.add(new Trade(items.book("poison_blade", 1), 24, 1, new ItemStack(Material.BOOK)));
        // + одна пугалка случайно за книгу
        String spooky = EventItems.SPOOKY.get(r.nextInt(EventItems.SPOOKY.size()));
        chosen.add(new Trade(items.book(spooky, 1), 36, 1, new ItemStack(Material.BOOK)));
        // Своё, что админ добавил, — пока в наборе меньше 5
        List<Trade> own = new ArrayList<>(custom);
        Collections.shuffle(own, r);
        for (Trade t : own) {
            // The cap of 5 counts the two fixed books, so at most three custom trades get in. With
            // two custom trades the set has 4 here, and four built-ins are added next.
            if (chosen.size() >= 5) {
                break;
            }
            chosen.add(t);
        }
        // Добить встроенным до 8, не дублируя выбранную пугалку
        for (Trade t : pool) {
            // With fewer built-ins left than free slots, the set simply ends up shorter than 8.
            if (chosen.size() >= 8) {
                break;
            }
            // Compares against index 1, the spooky book picked above, and skips any built-in whose
            // item isSimilar to it.
            if (t.item().isSimilar(chosen.get(1).item())) {
                continue;
            }
            chosen.add(t);
        }
        return chosen;
    }

    /** Трейды Merchantа. Обиженному цена дороже (×1.5) — блоками изумруда, чтоб входило в Merchant. */
    private static List<MerchantRecipe> recipes(List<Trade> trades, boolean offended) {
        List<MerchantRecipe> out = new ArrayList<>();
        for (Trade t : trades) {
            // Clones the item so the recipe result does not share the stack held in the Trade.
            MerchantRecipe recipe = new MerchantRecipe(t.item().clone(), t.uses());
            if (offended) {
                // Price × 1.5 converted to blocks of 9 and rounded up, with a floor of 1. Worked
                // values: price 24 gives 36/9 = 4 blocks, price 48 gives 72/9 = 8 blocks, and
                // price 5 gives 7.5/9 ≈ 0.83, which rounds up to 1.
                int blocks = Math.max(1, (int) Math.ceil(t.price() * 1.5 / 9));
                recipe.addIngredient(new ItemStack(Material.EMERALD_BLOCK, Math.min(64, blocks)));
            } else {
                // One ingredient stack holds at most 64, so the price is capped there; the add
                // command also clamps to 1..64.
                recipe.addIngredient(new ItemStack(Material.EMERALD, Math.min(64, t.price())));
            }
            if (t.extra() != null) {
                recipe.addIngredient(t.extra().clone());
            }
            // Turns off the experience reward that a purchase would otherwise grant.
            recipe.setExperienceReward(false);
            out.add(recipe);
        }
        return out;
    }

    /** Шутовская шляпа: палка с CUSTOM_MODEL_DATA 9141, надевается на голову. */
    static ItemStack hat() {
        ItemStack hat = new ItemStack(Material.STICK);
        // Marks the stick with custom model data 9141 so it can be drawn differently from a plain
        // stick.
        hat.setData(DataComponentTypes.CUSTOM_MODEL_DATA,
                CustomModelData.customModelData().addFloat(9141f).build());
        hat.setData(DataComponentTypes.ITEM_NAME, Component.text("Шутовская шляпа", NamedTextColor.LIGHT_PURPLE));
        hat.setData(DataComponentTypes.EQUIPPABLE, Equippable.equippable(EquipmentSlot.HEAD).build());
        hat.setData(DataComponentTypes.LORE, ItemLore.lore()
                .addLine(Component.text("Слетела с Шуточника. Надевается на голову", NamedTextColor.GRAY)
                        .decoration(TextDecoration.ITALIC, false))
                .build());
        // Max stack size 1 keeps each hat a separate item.
        hat.setData(DataComponentTypes.MAX_STACK_SIZE, 1);
        return hat;
    }

    /**
     * Uses the vanilla incoming private-message translation key, with PLAYER_NAME as the sender,
     * so the client renders the line the way it renders a received /msg.
     */
    static void whisper(Player to, String text) {
        to.sendMessage(Component.translatable("commands.message.display.incoming",
                        Component.text(PLAYER_NAME), Component.text(text))
                .color(NamedTextColor.GRAY).decorate(TextDecoration.ITALIC));
    }

    /** Приветствие при встрече. */
    private static final String[] GREET = {
            "Псс… да-да, ты. Подойди, у меня есть кое-что из прошлых праздников.",
            "Бубенцы звенят — значит, покупатель пришёл!",
            "Не бойся, я кусаюсь только по вторникам.",
            "Ищешь что-то? Я ищу того, кто ищет.",
            "О, живой! А то тут одни змеи и медведи.",
            "Тсс… не говори никому, что я здесь. Особенно тыквам.",
            "Привет-привет! Я как раз проходил мимо. Уже третий раз.",
            "Смотри-ка, кто пришёл. Изумруды с собой?",
            "Добро пожаловать в самую честную лавку. Честное шутовское.",
            "А я тебя ждал. Ну, не тебя. Но ты тоже сойдёшь.",
    };
    /**
     * Occasional idle chatter from tick once 75 seconds have passed since the last whisper.
     */
    private static final String[] IDLE = {
            "Говорят, змеи в пустыне любят маракасы. Врут, конечно.",
            "Знаешь, почему тыква злая? Её никто не позвал на праздник.",
            "Медведь съел мой мёд. Теперь он ленивый, а я — бедный.",
            "Купи «Жуткий всплых» — пусть твои враги уходят красиво.",
            "Я не шучу. Ладно, шучу. Но цены — нет.",
            "Тише… слышишь? Это твои изумруды хотят ко мне.",
            "Конфету? Нет? А фантик потом в печку — порох выйдет.",
            "Маракас — лучший друг путника. Второй маракас — второй лучший.",
            "Видел медведя в мёде? Я видел. До сих пор отмываюсь.",
            "Галлюцинации у меня свежие, не просроченные. Почти.",
            "В прошлый раз меня убили. Ну как убили… я пошутил.",
            "Если долго смотреть на тыкву, тыква начинает смотреть на тебя.",
            "Шляпу не трогать. Это не шляпа, это корона. Шутовская.",
            "Знаешь, что общего у меня и касатки? Мы оба не отсюда.",
            "Слушай, а тебе не кажется, что я хожу кругами? Мне тоже.",
            "Бубенцы не продаются. Всё остальное — пожалуйста.",
    };
    /**
     * onClick whispers one of these on 40% of shop openings by players who are not offended.
     */
    private static final String[] TRADE = {
            "Выбирай, выбирай… только руками не трогай.",
            "Лучшие цены по эту сторону мира. По ту — не знаю.",
            "Книги свежие, с пылу с жару из прошлого Хэллоуина.",
            "Для тебя — скидка. Шучу. Скидок нет.",
            "Бери «Ядовитый клинок» — змеи обзавидуются.",
            "Только не говори, где купил. Это для конспирации.",
            "Зелья не пить залпом. Хотя… ладно, пей.",
    };
    /**
     * onPurchase picks this group when the result is an enchanted book.
     */
    private static final String[] BUY_BOOK = {
            "Читай на ночь — враги будут уходить красиво.",
            "Книга с секретом. Секрет — в цене.",
            "Береги её. Таких больше нигде нет. Даже у меня — уже нет.",
            "Отличный выбор! Ну, у тебя и выбора-то не было.",
    };
    /**
     * Picked for any result type whose name ends in POTION, which covers plain, splash and
     * lingering potions.
     */
    private static final String[] BUY_POTION = {
            "Пей осторожно, это не компот.",
            "Если начнёшь видеть меня дважды — это не зелье, я правда здесь.",
            "Бутылку потом верни. Шучу, оставь себе.",
            "Встряхни перед употреблением. Или не встряхивай — сюрприз!",
    };
    /**
     * Picked when the result is a cookie.
     */
    private static final String[] BUY_SWEET = {
            "Фантик не выбрасывай — в печке из него выйдет порох!",
            "Сладкое полезно. Для настроения. Для зубов — нет.",
            "Ешь, пока тыквы не отобрали.",
    };
    /**
     * Picked when the result is a goat horn.
     */
    private static final String[] BUY_MARACAS = {
            "Тряси громче — пусть весь сервер слышит!",
            "Теперь ты почти музыкант. Почти.",
            "Возьми второй — будет дуэт!",
    };
    /**
     * Used for all other results, and for 30% of purchases whatever the result.
     */
    private static final String[] BUY_ANY = {
            "Приятно иметь с тобой дело!",
            "Заходи ещё. А лучше — не уходи.",
            "Сделка века! Для меня.",
            "Изумруды тёплые… ты их в кармане грел?",
            "Чек не выдаю, гарантию — тоже.",
    };
    /** Реплики после покупки у обиженного шутника. Шёпот после покупок — не чаще раза в 3 сек. */
    private static final String[] BUY_GRUDGE = {
            "Блоки! Вот это я понимаю — извинение.",
            "Видишь, драться было дороже.",
            "Спасибо за щедрость. Ну, за вынужденную щедрость.",
    };
    /**
     * Keyed by player only, so the 3-second limit on purchase whispers is shared across all
     * jesters.
     */
    private final Map<UUID, Long> lastBuyWhisper = new HashMap<>();

    /**
     * MONITOR priority with ignoreCancelled reacts only to purchases that went through, after
     * other handlers have had their say.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPurchase(PlayerPurchaseEvent event) {
        Merchant merchant = event.getMerchant();
        // A Merchant is recognized by object identity among the cached values, so purchases from
        // any other Merchant return at once.
        boolean grudge = grudgeShops.containsValue(merchant);
        if (!grudge && !shops.containsValue(merchant)) {
            return;
        }
        Player p = event.getPlayer();
        long now = System.currentTimeMillis();
        Long last = lastBuyWhisper.get(p.getUniqueId());
        // Within 3000 ms of the last purchase whisper the handler returns early, so the bell sound
        // is skipped too.
        if (last != null && now - last < 3000) {
            return;
        }
        // The timestamp is updated before the whisper is sent, so a burst of quick purchases
        // yields a single line.
        lastBuyWhisper.put(p.getUniqueId(), now);
        ItemStack bought = event.getTrade().getResult();
        String[] lines;
        if (grudge) {
            lines = BUY_GRUDGE;
        } else {
            lines = bought.getType() == Material.ENCHANTED_BOOK ? BUY_BOOK
                    : bought.getType().name().endsWith("POTION") ? BUY_POTION
                    : bought.getType() == Material.COOKIE ? BUY_SWEET
                    : bought.getType() == Material.GOAT_HORN ? BUY_MARACAS : BUY_ANY;
        }
        // 70% of the time the line comes from the themed group chosen above; otherwise it comes
        // from BUY_ANY.
        String text = ThreadLocalRandom.current().nextInt(100) < 70 ? pick(lines) : pick(BUY_ANY);
        // Sent 10 ticks later so the line arrives after the trade, and only if the player is still
        // online by then.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline()) {
                whisper(p, text);
            }
        }, 10L);
        p.playSound(p.getLocation(), "minecraft:block.note_block.bell", 0.5f, 1.6f);
    }

    /** Реплики обидчику, когда он открывает лавку. */
    private static final String[] GRUDGE = {
            "Для тебя, драчун, — цены в блоках. Изумрудных.",
            "Помню-помню твой удар. И мои цены его тоже помнят.",
            "Кто шута обидит — тот вдвое платит. Ну, в полтора.",
            "Извиниться? Поздно. Плати блоками.",
    };
    /**
     * Complaints to the attacker after a non-lethal hit, at most one every 4 seconds per attacker.
     */
    private static final String[] HURT = {
            "Ай! Шутки шутишь?",
            "Эй, я тут вообще-то торгую!",
            "Больно же! Ну ладно, почти не больно.",
            "За это — надбавка к цене!",
            "Эй! Я запомнил твоё лицо. И цены тоже запомнили.",
            "Ну всё, теперь для тебя всё в блоках!",
    };
    /** Предсмертная речь при ненастоящей смерти. */
    private static final String[] FAKE_DEATH = {
            "Ах… я… умираю… передай моим бубенцам…",
            "Свет… я вижу свет… и ценник на нём…",
            "Это конец… для меня… и для скидок…",
            "Бубенцы… умолкают… навсегда…",
            "Запишите… в завещании… всё — тыквам…",
    };
    /**
     * Whispered within 16 blocks when the jester stands up after a fake death.
     */
    private static final String[] REVIVE = {
            "Ха-ха-ха! Поверил? Шуты так просто не умирают!",
            "Сюрприз! Я снова жив, а ты снова должен мне изумруды.",
            "Ты бы видел своё лицо!",
            "Лучшая шутка года — и она моя!",
            "Шут не умирает, шут — уходит на перерыв.",
            "Ну что, похоронил? А я — вот он!",
    };
    /**
     * Whispered to the killer after a real death.
     */
    private static final String[] LAST_WORDS = {
            "Ну и шуточки у тебя… шляпу… береги…",
            "На этот раз… я… не шучу…",
            "Смешно… было… пока не стало…",
    };

    private static String pick(String[] lines) {
        return lines[ThreadLocalRandom.current().nextInt(lines.length)];
    }

    /** Шепнуть всем игрокам в радиусе. */
    private static void whisperNear(Entity jester, double radius, String text) {
        for (Player p : jester.getWorld().getPlayers()) {
            if (p.getLocation().distanceSquared(jester.getLocation()) <= radius * radius) {
                whisper(p, text);
            }
        }
    }

    /** Кому и когда шептал в последний раз. */
    private final Map<UUID, Long> lastWhisper = new HashMap<>();

    /** Поставить шутника в точку. */
    Mannequin spawnAt(Location at) {
        // Скин — из ресурспака, ключ nmv:entity/jester
        Mannequin m = at.getWorld().spawn(at, Mannequin.class, e -> {
            // Skin patch with body key nmv:entity/jester and the slim arm model.
            e.setProfile(ResolvableProfile.resolvableProfile().skinPatch(
                    p -> p.body(Key.key("nmv", "entity/jester")).model(PlayerTextures.SkinModel.SLIM)).build());
            // Шляпа сразу на голову
            e.getEquipment().setHelmet(hat());
            // Имя есть, но над головой не видно
            e.customName(Component.text(PLAYER_NAME));
            e.setCustomNameVisible(false);
            e.setDescription(null);
            e.setImmovable(false);
            // A persistent entity is saved with its chunk rather than dropped when the chunk
            // unloads.
            e.setPersistent(true);
            AttributeInstance maxHealth = e.getAttribute(Attribute.MAX_HEALTH);
            if (maxHealth != null) {
                maxHealth.setBaseValue(20.0);
            }
            e.setHealth(20.0);
            // Every handler and timer here checks this tag, so mannequins without it are never
            // touched.
            e.addScoreboardTag("jester");
            e.getPersistentDataContainer().set(bornKey, PersistentDataType.LONG, System.currentTimeMillis());
        });
        // Home is a clone of the spawn point, so later changes to the caller's Location do not
        // move it.
        walks.put(m.getUniqueId(), new Walk(at.clone()));
        at.getWorld().playSound(at, "minecraft:entity.wandering_trader.reappeared", 1.0f, 0.8f);
        at.getWorld().playSound(at, "minecraft:block.note_block.bell", 1.0f, 1.4f);
        at.getWorld().spawnParticle(Particle.WITCH, at.clone().add(0, 1.0, 0), 30, 0.4, 0.8, 0.4, 0.02);
        return m;
    }

    /** Выставить шутника у игрока — найти полянку и поставить. */
    Mannequin spawnNear(Player player) {
        // findSpot returns null after 20 failed tries; the spawn command reports that as "no room
        // nearby".
        Location at = findSpot(player.getLocation());
        return at == null ? null : spawnAt(at);
    }

    // ---- товар и ценники по игрокам ----

    /** Набор товаров шутника — один на всех; обидчик видит те же товары по своим ценам. */
    private final Map<UUID, List<Trade>> stock = new HashMap<>();
    /** Кто побил: { uuid шутника → {обидчики} }. Обидчики платят блоками. */
    private final Map<UUID, Set<UUID>> offended = new HashMap<>();
    /** Отдельные Merchant для обидчиков, ключ «шутник/игрок». */
    private final Map<String, Merchant> grudgeShops = new HashMap<>();

    private boolean isOffended(Entity jester, Player p) {
        Set<UUID> set = offended.get(jester.getUniqueId());
        return set != null && set.contains(p.getUniqueId());
    }

    /** Merchant для игрока: обидчику — другой (те же товары, но ценники в блоках на цену ×1.5). */
    private Merchant shop(Entity jester, Player p) {
        List<Trade> trades = stock.computeIfAbsent(jester.getUniqueId(), u -> offer());
        if (isOffended(jester, p)) {
            return grudgeShops.computeIfAbsent(jester.getUniqueId() + "/" + p.getUniqueId(), k -> {
                Merchant m = Bukkit.createMerchant(
                        Component.text(PLAYER_NAME + " (для тебя — особые цены)", NamedTextColor.DARK_RED));
                m.setRecipes(recipes(trades, true));
                return m;
            });
        }
        return shops.computeIfAbsent(jester.getUniqueId(), u -> {
            Merchant m = Bukkit.createMerchant(Component.text(PLAYER_NAME, NamedTextColor.DARK_PURPLE));
            m.setRecipes(recipes(trades, false));
            return m;
        });
    }

    /** Шутник ушёл — всё о нём забыть. */
    private void forget(UUID jester) {
        shops.remove(jester);
        stock.remove(jester);
        offended.remove(jester);
        // Matches the jester prefix together with the "/" separator.
        grudgeShops.keySet().removeIf(k -> k.startsWith(jester + "/"));
        walks.remove(jester);
        faking.remove(jester);
    }

    /** Клик правой — открыть лавку. */
    @EventHandler(ignoreCancelled = true)
    public void onClick(PlayerInteractEntityEvent event) {
        Entity e = event.getRightClicked();
        if (!(e instanceof Mannequin) || !e.getScoreboardTags().contains("jester")) {
            return;
        }
        // Cancelled before the other checks, so the vanilla interaction is blocked even for an
        // unconscious jester or an off-hand click.
        event.setCancelled(true);
        if (faking.contains(e.getUniqueId())) {
            return; // «без сознания» — не торгует
        }
        // The off hand's event of the same click opens nothing: the shop opens once.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Player p = event.getPlayer();
        // The true flag forces the trade window open.
        p.openMerchant(shop(e, p), true);
        if (isOffended(e, p)) {
            whisper(p, pick(GRUDGE));
        } else if (ThreadLocalRandom.current().nextInt(100) < 40) {
            whisper(p, pick(TRADE));
        }
        e.getWorld().playSound(e.getLocation(), "minecraft:entity.wandering_trader.trade", 1.0f, 1.2f);
    }

    // ---- «привет» и таймаут ----

    /** Раз в 4 тика: истёкших спроваживает, игрокам рядом шепчет что-нибудь. */
    private void tick() {
        long now = System.currentTimeMillis();
        ThreadLocalRandom r = ThreadLocalRandom.current();
        for (World w : Bukkit.getWorlds()) {
            for (Mannequin m : w.getEntitiesByClass(Mannequin.class)) {
                if (!m.getScoreboardTags().contains("jester")) {
                    continue; // чужие манекены — не наши
                }
                Long born = m.getPersistentDataContainer().get(bornKey, PersistentDataType.LONG);
                if (born != null && now - born > STAY_MS) {
                    // «Мне пора, бубенцы зовут» — и правда ушёл
                    w.spawnParticle(Particle.WITCH, m.getLocation().add(0, 1.0, 0),
                            40, 0.4, 0.8, 0.4, 0.02);
                    w.playSound(m.getLocation(), "minecraft:entity.wandering_trader.disappeared", 1.0f, 0.8f);
                    whisperNear(m, 24, "Мне пора, бубенцы зовут. Не скучай!");
                    // forget runs before remove, so no cached shop, stock, walk or grudge outlives
                    // the entity.
                    forget(m.getUniqueId());
                    m.remove();
                    continue;
                }
                if (faking.contains(m.getUniqueId())) {
                    continue; // «лежит без сознания» — ни крутить, ни шептать
                }
                // Смотрит на ближайшего игрока
                Player near = null;
                // Squared distance, so the 5-block look radius gives 25. The loop keeps the closest
                // player inside that range.
                double best = LOOK_RADIUS * LOOK_RADIUS; // обзор — 5 блоков
                for (Player p : w.getPlayers()) {
                    double d = p.getLocation().distanceSquared(m.getLocation());
                    if (d < best) {
                        best = d;
                        near = p;
                    }
                }
                if (near != null) {
                    Location from = m.getEyeLocation();
                    Location to = near.getEyeLocation();
                    double dx = to.getX() - from.getX(), dz = to.getZ() - from.getZ(), dy = to.getY() - from.getY();
                    // Minecraft yaw is 0 facing +Z and 90 facing −X, so atan2(−dx, dz) gives it. A
                    // player straight along +Z yields yaw 0.
                    float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                    // Negative pitch looks up, hence the sign flip. A target above the jester (dy
                    // > 0) gives a negative pitch.
                    float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
                    m.setRotation(yaw, pitch);
                }
                // Позвякивает: ~раз в 10 сек (4-тиковый такт × 2%)
                if (r.nextInt(100) < 2) {
                    w.playSound(m.getLocation(), "minecraft:block.note_block.bell",
                            0.6f, 1.2f + r.nextFloat() * 0.8f);
                }
                for (Player p : w.getPlayers()) {
                    // 49 is 7 squared, the whisper range, compared with squared distance.
                    if (p.getLocation().distanceSquared(m.getLocation()) > 49.0) {
                        continue; // шёпот — 7 блоков
                    }
                    Long last = lastWhisper.get(p.getUniqueId());
                    // 300,000 ms is five minutes. Any whisper, idle lines included, resets the
                    // timer, so a player who keeps hearing idle lines is not greeted again.
                    if (last == null || now - last > 300_000) {
                        lastWhisper.put(p.getUniqueId(), now);
                        whisper(p, pick(GREET));
                    } else if (now - last > 75_000 && r.nextInt(400) == 0) {
                        // Заболтался: ~раз в 80 сек (4-тиковый такт × 1/400) — реплика
                        lastWhisper.put(p.getUniqueId(), now);
                        whisper(p, pick(IDLE));
                    }
                }
            }
        }
    }

    // ---- побои и ненастоящая смерть ----

    /** Сейчас «лежит без сознания». */
    private final Set<UUID> faking = new HashSet<>();
    /** Когда обидчику последний раз жаловался на удар. */
    private final Map<UUID, Long> lastHurtWhisper = new HashMap<>();
    /**
     * tick uses this as the facing range and walkTick as the "stand still" range.
     */
    private static final double LOOK_RADIUS = 5.0;
    /**
     * Applied to x and z separately, so targets fall in a 14 × 14 square around home, not in a
     * circle.
     */
    private static final double WANDER_RADIUS = 7.0;
    /** Скорость ходьбы, блоков за тик. */
    private static final double SPEED = 0.11;

    /**
     * HIGH priority with ignoreCancelled only sees damage that earlier handlers left standing.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Mannequin m) || !m.getScoreboardTags().contains("jester")) {
            return;
        }
        if (faking.contains(m.getUniqueId())) {
            event.setCancelled(true); // уже «без сознания» — лежачих не бьют
            return;
        }
        // Only entity-caused damage can name an attacker; falls, fire and the like give null and
        // leave no grudge.
        Player attacker = event instanceof EntityDamageByEntityEvent by ? attackerOf(by.getDamager()) : null;
        if (attacker != null) {
            // Побил — обиделся: наценка, пока шутник не уйдёт
            offended.computeIfAbsent(m.getUniqueId(), k -> new HashSet<>()).add(attacker.getUniqueId());
            // Drops the cached grudge Merchant so the next shop call builds a new one from the
            // same stock.
            grudgeShops.remove(m.getUniqueId() + "/" + attacker.getUniqueId()); // собрать заново с карой
        }
        // Удар отбрасывает — ходьба на 0.7 сек замирает
        Walk walk = walks.get(m.getUniqueId());
        if (walk != null) {
            // Pauses walking for 700 ms so walkTick does not overwrite the knockback velocity.
            walk.knockedUntil = System.currentTimeMillis() + 700;
        }
        // Compares final damage with current health. The 40% of lethal hits that are not cancelled
        // fall through to the real death in onDeath. Lethal hits never trigger the hurt whisper.
        if (event.getFinalDamage() >= m.getHealth()) {
            if (ThreadLocalRandom.current().nextInt(100) < 60) {
                // Шутов так просто не убить: 60% — «смерть» ненастоящая
                event.setCancelled(true);
                fakeDeath(m, attacker);
            }
            return; // 40% — умирает по-настоящему
        }
        if (attacker != null) {
            long now = System.currentTimeMillis();
            Long last = lastHurtWhisper.get(attacker.getUniqueId());
            if (last == null || now - last > 4_000) {
                lastHurtWhisper.put(attacker.getUniqueId(), now);
                whisper(attacker, pick(HURT));
            }
        }
    }

    /** Игрок за ударом — сам или стрелок снаряда. */
    private static Player attackerOf(Entity damager) {
        if (damager instanceof Player p) {
            return p;
        }
        return damager instanceof Projectile pr && pr.getShooter() instanceof Player shooter
                ? shooter : null;
    }

    /** Поза манекена; если лежачая не ставится — плашмя (SWIMMING). */
    private static void pose(Mannequin m, Pose pose) {
        try {
            m.setPose(pose, pose != Pose.STANDING);
        } catch (RuntimeException e) {
            if (pose != Pose.STANDING) {
                try {
                    m.setPose(Pose.SWIMMING, true);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * Ненастоящая смерть: предсмертная реплика, лежит, шляпа слетает рядом; через 3 сек
     * встаёт с полным здоровьем и, если убийца в сети, переносится к нему.
     */
    private void fakeDeath(Mannequin m, Player killer) {
        UUID id = m.getUniqueId();
        faking.add(id);
        if (killer != null) {
            Achievements.grant(killer, "fooled");
        }
        World w = m.getWorld();
        Location at = m.getLocation();
        whisperNear(m, 16, pick(FAKE_DEATH));
        // The helmet is cleared and a separate hat is dropped nearby as a decoy.
        m.getEquipment().setHelmet(null);
        m.setVelocity(new Vector(0, 0, 0));
        pose(m, Pose.SLEEPING);
        w.playSound(at, "minecraft:entity.player.death", 1.0f, 1.1f);
        w.spawnParticle(Particle.POOF, at.clone().add(0, 0.5, 0), 12, 0.4, 0.2, 0.4, 0.02);
        // Шляпа слетает рядом
        Item hat = w.dropItem(at.clone().add(0, 1.6, 0), hat());
        // With the maximum pickup delay and no lifetime limit, the decoy stays until the delayed
        // task removes it.
        hat.setPickupDelay(Integer.MAX_VALUE); // не подбирается
        hat.setVelocity(new Vector(0.12, 0.25, 0.08));
        hat.setUnlimitedLifetime(true); // сама не исчезнет
        // Строка о смерти — как настоящая, игрокам в 48 блоках
        TranslatableComponent line = killer != null
                ? Component.translatable("death.attack.player", Component.text(PLAYER_NAME), killer.name())
                : Component.translatable("death.attack.generic", Component.text(PLAYER_NAME));
        for (Player p : w.getPlayers()) {
            if (p.getLocation().distanceSquared(at) <= 48 * 48) {
                p.sendMessage(line);
            }
        }
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The decoy hat is removed first, even when the mannequin is gone.
            hat.remove();
            // If the mannequin was removed or unloaded meanwhile, only the faking flag is cleared.
            if (!m.isValid()) {
                faking.remove(id);
                return;
            }
            pose(m, Pose.STANDING);
            m.getEquipment().setHelmet(hat());
            // Restores health to the current max-health value, which spawnAt set to 20.
            m.setHealth(m.getAttribute(Attribute.MAX_HEALTH) != null
                    ? m.getAttribute(Attribute.MAX_HEALTH).getValue() : 20.0);
            w.spawnParticle(Particle.WITCH, m.getLocation().add(0, 1.0, 0), 30, 0.4, 0.8, 0.4, 0.02);
            w.playSound(m.getLocation(), "minecraft:entity.witch.celebrate", 1.0f, 1.3f);
            whisperNear(m, 16, pick(REVIVE));
            // Встаёт — и переносится на новое место рядом с убийцей
            Location away = killer != null && killer.isOnline() ? findSpot(killer.getLocation()) : null;
            if (away != null) {
                w.spawnParticle(Particle.POOF, m.getLocation().add(0, 1.0, 0), 20, 0.3, 0.6, 0.3, 0.02);
                m.teleport(away);
                walks.put(id, new Walk(away.clone())); // новая точка дома
                w.spawnParticle(Particle.WITCH, away.clone().add(0, 1.0, 0), 30, 0.4, 0.8, 0.4, 0.02);
            }
            // Cleared last, so walking, clicks and damage resume only after the jester is fully
            // restored.
            faking.remove(id);
        }, 60L); // 3 секунды лежит
    }

    // ---- смерть: шляпа, последние слова ----

    @EventHandler
    public void onDeath(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Mannequin m) || !m.getScoreboardTags().contains("jester")) {
            return;
        }
        // Normal drops are replaced by a single hat, plus 5 experience.
        event.getDrops().clear();
        event.getDrops().add(hat());
        event.setDroppedExp(5);
        // getKiller gives a player only, so non-player deaths get no last words.
        Player killer = m.getKiller();
        if (killer != null) {
            whisper(killer, pick(LAST_WORDS));
        }
        m.getWorld().spawnParticle(Particle.WITCH, m.getLocation().add(0, 1.0, 0), 40, 0.4, 0.8, 0.4, 0.02);
        forget(m.getUniqueId());
    }

    /** Дом-точка бродяжки + цель обхода. Ходит по ней с оглядкой на дом. */
    private static final class Walk {
        Location home;
        Location target;
        /**
         * Time in milliseconds before which walkTick keeps the jester standing after it reaches a
         * target.
         */
        long pauseUntil;
        long knockedUntil; // до этого момента не ходит — отлетает от удара
        /**
         * last and stuck are updated only while walking. stuck counts consecutive walking ticks
         * with under 0.01 blocks of horizontal movement.
         */
        Location last; // где был в прошлом такте
        int stuck; // тактов на месте подряд — упёрся в стену

        Walk(Location home) {
            this.home = home;
        }
    }

    /**
     * Not saved. After a restart walkTick recreates the entry with the jester's current position
     * as home.
     */
    private final Map<UUID, Walk> walks = new HashMap<>();

    /**
     * Ходьба, каждый тик: бродит возле своего дома, при игроке рядом стоит,
     * дойдя до цели — пауза 2–6 сек, застряв — выбирает новую цель.
     */
    private void walkTick() {
        long now = System.currentTimeMillis();
        ThreadLocalRandom r = ThreadLocalRandom.current();
        for (World w : Bukkit.getWorlds()) {
            for (Mannequin m : w.getEntitiesByClass(Mannequin.class)) {
                if (!m.getScoreboardTags().contains("jester")
                        || faking.contains(m.getUniqueId())) {
                    continue;
                }
                Walk walk = walks.computeIfAbsent(m.getUniqueId(), k -> new Walk(m.getLocation()));
                if (now < walk.knockedUntil) {
                    continue;
                }
                Location pos = m.getLocation();
                // Игрок рядом — стоит
                boolean playerNear = false;
                for (Player p : w.getPlayers()) {
                    if (p.getLocation().distanceSquared(pos) <= LOOK_RADIUS * LOOK_RADIUS) {
                        playerNear = true;
                        break;
                    }
                }
                if (!playerNear && now >= walk.pauseUntil) {
                    // A new target is chosen when there is none, when it is in another world, when
                    // it is within 0.7 blocks horizontally, or after more than 30 stuck ticks.
                    if (walk.target == null || walk.target.getWorld() != w
                            || horizontal(pos, walk.target) < 0.7 || walk.stuck > 30) {
                        // Any replaced target, not only a reached one, starts a 2–6 s pause. The
                        // very first target is taken with no pause.
                        if (walk.target != null) {
                            // Дошёл — пауза 2–6 с
                            walk.pauseUntil = now + 2_000 + r.nextInt(4_000);
                        }
                        walk.target = wanderTarget(walk.home, pos);
                        walk.stuck = 0;
                        // No velocity is set on the tick that picks a target.
                        continue;
                    }
                    double dx = walk.target.getX() - pos.getX();
                    double dz = walk.target.getZ() - pos.getZ();
                    // Here the horizontal distance is at least 0.7, so len is never zero.
                    double len = Math.sqrt(dx * dx + dz * dz);
                    dx /= len;
                    dz /= len;
                    double vy = m.getVelocity().getY();
                    if (m.isOnGround()) {
                        // Блок перед носом, а над ним два свободных — подпрыгнуть
                        Block ahead = pos.clone().add(dx * 0.7, 0.1, dz * 0.7).getBlock();
                        if (!ahead.isPassable()
                                && ahead.getRelative(0, 1, 0).isPassable()
                                && ahead.getRelative(0, 2, 0).isPassable()) {
                            // A vertical speed of 0.42 lifts the jester one block. It jumps only
                            // when the block ahead is solid and the two above it are free.
                            vy = 0.42;
                        }
                    }
                    // Velocity is set again every tick, giving a steady 0.11 blocks/tick toward
                    // the target.
                    m.setVelocity(new Vector(dx * SPEED, vy, dz * SPEED));
                    // Смотрит по ходу
                    m.setRotation((float) Math.toDegrees(Math.atan2(-dx, dz)), 0);
                    // Compared with where the jester was on the previous walking tick.
                    if (walk.last != null && horizontal(walk.last, pos) < 0.01) {
                        walk.stuck++;
                    } else {
                        walk.stuck = 0;
                    }
                    walk.last = pos;
                } else {
                    m.setVelocity(new Vector(0, m.getVelocity().getY(), 0)); // стоит
                }
            }
        }
    }

    /**
     * Distance in the x–z plane only, ignoring height.
     */
    private static double horizontal(Location a, Location b) {
        double dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Случайная точка не дальше {@link #WANDER_RADIUS} от дома: не в жидкости и не выше/ниже 3 блоков от текущей. */
    private Location wanderTarget(Location home, Location from) {
        World w = home.getWorld();
        ThreadLocalRandom r = ThreadLocalRandom.current();
        for (int i = 0; i < 10; i++) {
            int x = (int) Math.floor(home.getX() + r.nextDouble(-WANDER_RADIUS, WANDER_RADIUS));
            int z = (int) Math.floor(home.getZ() + r.nextDouble(-WANDER_RADIUS, WANDER_RADIUS));
            int top = w.getHighestBlockYAt(x, z);
            Block ground = w.getBlockAt(x, top, z);
            if (ground.isLiquid()
                    || Math.abs(top + 1 - from.getY()) > 3) {
                continue;
            }
            return new Location(w, x + 0.5, top + 1, z + 0.5);
        }
        // Falling back to home makes the jester walk home; once within 0.7 blocks of it, it pauses
        // and tries again.
        return home.clone(); // не нашлось удобной точки — побредёт домой
    }

    /** Место для шутника рядом с игроком: 6–14 блоков, твёрдая поверхность не дальше 8 по высоте, воздух над головой. */
    private Location findSpot(Location around) {
        World w = around.getWorld();
        ThreadLocalRandom r = ThreadLocalRandom.current();
        for (int attempt = 0; attempt < 20; attempt++) {
            double a = r.nextDouble(Math.PI * 2);
            double d = r.nextDouble(6, 14);
            int x = (int) Math.floor(around.getX() + Math.cos(a) * d);
            int z = (int) Math.floor(around.getZ() + Math.sin(a) * d);
            int top = w.getHighestBlockYAt(x, z);
            Block ground = w.getBlockAt(x, top, z);
            if (Math.abs(top - around.getBlockY()) > 8 || ground.isLiquid() || !ground.getType().isSolid()) {
                continue;
            }
            if (!w.getBlockAt(x, top + 1, z).isPassable() || !w.getBlockAt(x, top + 2, z).isPassable()) {
                continue;
            }
            return new Location(w, x + 0.5, top + 1, z + 0.5, (float) Math.toDegrees(a) + 90, 0);
        }
        return null;
    }

    // ---- естественное появление — шанс, а не таймер ----

    /** Естественно появившийся странствующий торговец с шансом 25% заменяется шутником. */
    @EventHandler(ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        // Only NATURAL spawns count; traders from eggs, commands or other causes stay as they are.
        if (!(event.getEntity() instanceof WanderingTrader)
                || event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.NATURAL) {
            return; // только естественное появление
        }
        if (ThreadLocalRandom.current().nextInt(100) < 25) {
            event.setCancelled(true);
            Location at = event.getLocation();
            // The jester is spawned on the next tick through runTask, at the cancelled trader's
            // location.
            Bukkit.getScheduler().runTask(plugin, () -> spawnAt(at));
        }
    }

    // ---- персистентный ассортимент ----

    private void load() {
        custom.clear();
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            JsonArray array = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray();
            for (JsonElement e : array) {
                JsonObject o = e.getAsJsonObject();
                ItemStack item = ItemStack.deserializeBytes(Base64.getDecoder().decode(o.get("item").getAsString()));
                // A missing "uses" field defaults to 1.
                custom.add(new Trade(item, o.get("price").getAsInt(), o.has("uses") ? o.get("uses").getAsInt() : 1));
            }
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().warning("jester.json не прочитать: " + e);
        }
    }

    /**
     * Rewrites the whole file from custom. "name" is a readable label that load never reads back.
     */
    private void save() {
        JsonArray array = new JsonArray();
        for (Trade t : custom) {
            JsonObject o = new JsonObject();
            o.addProperty("name", plain(t.item()));
            o.addProperty("item", Base64.getEncoder().encodeToString(t.item().serializeAsBytes()));
            o.addProperty("price", t.price());
            o.addProperty("uses", t.uses());
            array.add(o);
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(array), StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("jester.json не сохранить: " + e);
        }
    }

    /**
     * Gives the display name plus the count, for example "Name ×3".
     */
    private static String plain(ItemStack item) {
        return PlainTextComponentSerializer.plainText().serialize(item.effectiveName())
                + " ×" + item.getAmount();
    }

    // ---- команда ----

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player p && !NmvPlugin.isAdmin(p)) {
            sender.sendRichMessage("<red>Только для админов");
            return true;
        }
        String action = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        switch (action) {
            case "spawn" -> {
                Player near = args.length > 1 ? Bukkit.getPlayerExact(args[1])
                        : sender instanceof Player p ? p : null;
                if (near == null) {
                    sender.sendRichMessage("<red>/jester spawn <игрок>");
                    return true;
                }
                Mannequin t = spawnNear(near);
                sender.sendRichMessage(t != null ? "<green>Шуточник пришёл к <white>" + near.getName()
                        : "<red>Рядом нет места");
            }
            case "spawnat" -> { // /jester spawnat <x> <y> <z> [мир]
                try {
                    // A fifth argument names the world. Otherwise it is the sender's world, or the
                    // first loaded world for console.
                    World w = args.length > 4 ? Bukkit.getWorld(args[4])
                            : sender instanceof Player p ? p.getWorld() : Bukkit.getWorlds().get(0);
                    // Commas become dots, so "12,5" parses as 12.5. Missing arguments, bad numbers
                    // or an unknown world all raise RuntimeExceptions that end in the usage
                    // message.
                    Location at = new Location(w, Double.parseDouble(args[1].replace(',', '.')),
                            Double.parseDouble(args[2].replace(',', '.')),
                            Double.parseDouble(args[3].replace(',', '.')));
                    spawnAt(at);
                    sender.sendRichMessage("<green>Шуточник пришёл");
                } catch (RuntimeException e) {
                    sender.sendRichMessage("<red>/jester spawnat <x> <y> <z> [мир]");
                }
            }
            case "trade" -> trade(sender, args);
            default -> {
                sender.sendRichMessage("<yellow>/jester spawn [игрок]");
                sender.sendRichMessage("<yellow>/jester trade list | add <изумруды> [раз] | remove <номер>");
            }
        }
        return true;
    }

    private void trade(CommandSender sender, String[] args) {
        // With no subcommand, or an unknown one, it lists trades.
        String sub = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "list";
        switch (sub) {
            case "add" -> {
                if (!(sender instanceof Player p) || args.length < 3) {
                    sender.sendRichMessage("<red>В игре, с предметом в руке: /jester trade add <изумруды> [раз]");
                    return;
                }
                ItemStack hand = p.getInventory().getItemInMainHand();
                if (hand.isEmpty()) {
                    sender.sendRichMessage("<red>Возьми предмет в руку");
                    return;
                }
                try {
                    // The price is kept within 1..64, what one stack of emeralds in the shop
                    // can ask, so the stored, listed and confirmed price is the one charged.
                    int price = Math.max(1, Math.min(64, Integer.parseInt(args[2])));
                    // Example: "/jester trade add 100 3" stores price 64 and 3 uses. A new trade
                    // reaches only jesters whose stock is drawn later; stock already cached by
                    // shop is not redrawn.
                    int uses = args.length > 3 ? Integer.parseInt(args[3]) : 1;
                    // Uses are clamped to at least 1. The item is cloned so later changes to the
                    // hand stack do not affect it.
                    custom.add(new Trade(hand.clone(), price, Math.max(1, uses)));
                    save();
                    sender.sendRichMessage("<green>Товар добавлен: <white>" + plain(hand)
                            + "<green> за " + price + " изумр.");
                } catch (NumberFormatException e) {
                    sender.sendRichMessage("<red>Цена и число — целые");
                }
            }
            case "remove" -> {
                try {
                    // List numbers start at 1. A missing argument, a non-number or an out-of-range
                    // index all give the usage message.
                    int n = Integer.parseInt(args[2]) - 1;
                    Trade t = custom.remove(n);
                    save();
                    sender.sendRichMessage("<green>Убран: <white>" + plain(t.item()));
                } catch (RuntimeException e) {
                    sender.sendRichMessage("<red>/jester trade remove <номер из list>");
                }
            }
            default -> {
                sender.sendRichMessage("<gold>Свои товары Шуточника (" + custom.size() + "):");
                for (int i = 0; i < custom.size(); i++) {
                    Trade t = custom.get(i);
                    sender.sendRichMessage("<gray>" + (i + 1) + ". <white>" + plain(t.item())
                            + " <gray>— " + t.price() + " изумр., " + t.uses() + " раз");
                }
                sender.sendRichMessage("<gray>Плюс встроенные: книги чар, конфеты, зелья, маракас");
            }
        }
    }

    /**
     * Returning null lets Bukkit fall back to its default completion of online player names.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return List.of("spawn", "spawnat", "trade");
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("trade")) {
            return List.of("list", "add", "remove");
        }
        return null;
    }
}
