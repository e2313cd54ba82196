/*
 * Replaces the enchanting table's offers whenever orange-dye clots carrying custom model data 8001
 * sit in the table's second slot, and charges clots (and, for a spyglass, extra levels) for the
 * result. The click and drag handlers keep vanilla from rejecting clots and move them into that
 * slot one tick later. onPrepare clears the vanilla offers and rebuilds them from kind().
 * onEnchant recomputes the same kind, checks the clot count for the pressed button, swaps in a
 * single enchantment and trims the remaining cost on the next tick. The only state the handlers
 * share is the table's second slot, which each handler reads again.
 */
package norrevo.nmv;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentOffer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.EnchantingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Зачарователь со сгустками хэллоуина во втором слоте стола.
 *
 * <p>Без сгустка стол работает по-ванильному. Зачарования берутся из датапака NMV-Characteristic;
 * если его нет, игрок получает сообщение.</p>
 *
 * <ul>
 *   <li><b>Книга</b> (меньше 32 сгустков) — Характеристика I / II / III за 1 / 2 / 3 сгустка.</li>
 *   <li><b>Книга</b> (32+ сгустка) — вместо Характеристики Сокрытое:
 *       I за 32 сгустка, II за 64 сгустка.</li>
 *   <li><b>Подзорная труба</b> — Характеристика I / II / III за 2 / 4 / 6 сгустков
 *       и дополнительно 1 / 2 / 3 уровня опыта. В креативе опыт не берётся.</li>
 * </ul>
 */
final class CharacteristicTable implements Listener {

    /**
     * Looked up in the enchantment registry by enchantment(); onPrepare and onEnchant treat its
     * absence as a missing datapack.
     */
    static final NamespacedKey KEY = new NamespacedKey("nmv", "characteristic");
    /** CustomModelData сгустка хэллоуина. */
    private static final int CLOT_MODEL = 8001;

    /** Показываемая цена офферов Характеристики в уровнях опыта; для трубы — вдвое больше. */
    private static final int[] COSTS = {6, 14, 24};
    /** Сгустки для двух уровней Сокрытого (I и II). */
    private static final int[] INCOGNITO_CLOTS = {32, 64};
    /** Показываемая цена уровней Сокрытого. */
    private static final int[] INCOGNITO_COSTS = {20, 30};

    /**
     * Used only as the owner of the tasks scheduled for the next tick.
     */
    private final NmvPlugin plugin;

    CharacteristicTable(NmvPlugin plugin) {
        this.plugin = plugin;
    }

    /** Наше зачарование из датапака или {@code null}, если его нет. */
    static Enchantment enchantment() {
        // A registry that throws and an entry that is not present both end as null, so callers
        // need only a null check.
        try {
            return RegistryAccess.registryAccess().getRegistry(RegistryKey.ENCHANTMENT).get(KEY);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static boolean isClot(ItemStack item) {
        // Only orange dye that carries item meta can be a clot; any other dye, or dye without
        // meta, is rejected before model data is read.
        if (item == null || item.getType() != Material.ORANGE_DYE || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        // Any runtime exception while reading the model data counts as "not a clot" and is not
        // passed on.
        try {
            return meta.hasCustomModelData() && meta.getCustomModelData() == CLOT_MODEL;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ============================================================
    //  ВВОД СГУСТКОВ
    // ============================================================

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        // Clicks in any other kind of view are left to vanilla.
        if (!(event.getView().getTopInventory() instanceof EnchantingInventory table)) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        ItemStack cursor = event.getCursor();
        ItemStack current = event.getCurrentItem();

        // Raw slot 1 is the table's second slot. Vanilla would refuse dye there, so the click is
        // cancelled and the clot is placed one tick later, after the click has been processed.
        if (event.getRawSlot() == 1 && isClot(cursor)) {
            event.setCancelled(true);
            // ПКМ кладёт один сгусток.
            boolean one = event.getClick() == ClickType.RIGHT;
            Bukkit.getScheduler().runTask(plugin, () -> putFromCursor(player, table, one));
        } else if (event.getRawSlot() >= event.getView().getTopInventory().getSize() && event.isShiftClick() && isClot(current)) {
            event.setCancelled(true);
            int slot = event.getSlot();
            Bukkit.getScheduler().runTask(plugin, () -> putFromInventory(player, table, slot));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        // Without this, dragging a clot across slot 1 would reach the slot by a path that onClick
        // never sees.
        if (event.getView().getTopInventory() instanceof EnchantingInventory
                && event.getRawSlots().contains(1) && isClot(event.getOldCursor())) {
            event.setCancelled(true);
        }
    }

    /**
     * Reads the cursor again because a tick has passed. A matching stack already in the slot is
     * filled up to its max; an empty slot takes up to a full stack. For example, with 60 clots in
     * the slot, a max of 64 and 10 on the cursor, a left click moves 4, leaving 64 in the slot and
     * 6 on the cursor.
     */
    private void putFromCursor(Player player, EnchantingInventory table, boolean one) {
        ItemStack cursor = player.getItemOnCursor();
        if (!isClot(cursor)) {
            return;
        }
        ItemStack slot = table.getSecondary();
        int room;
        if (slot != null && !slot.getType().isAir()) {
            if (!isClot(slot) || !slot.isSimilar(cursor)) {
                return; // что-то чужое уже сидит в слоте
            }
            room = slot.getMaxStackSize() - slot.getAmount();
        } else {
            room = cursor.getMaxStackSize();
        }
        int move = Math.min(one ? 1 : cursor.getAmount(), room);
        if (move <= 0) {
            return;
        }
        ItemStack placed = cursor.clone();
        // The new stack is the moved amount plus what was already there, so an existing stack is
        // replaced with a larger copy rather than merged.
        placed.setAmount(move + (slot != null && !slot.getType().isAir() ? slot.getAmount() : 0));
        table.setSecondary(placed);
        cursor.setAmount(cursor.getAmount() - move);
        // An emptied cursor is set to null. updateInventory is needed so the client matches the
        // server after the cancelled click.
        player.setItemOnCursor(cursor.getAmount() <= 0 ? null : cursor);
        player.updateInventory();
    }

    /**
     * Shift-click counterpart of putFromCursor. For example, 64 clots with an empty slot moves all
     * 64; with 40 already there it moves 24 and leaves 40 in the inventory.
     */
    private void putFromInventory(Player player, EnchantingInventory table, int index) {
        ItemStack from = player.getInventory().getItem(index);
        if (!isClot(from)) {
            return;
        }
        ItemStack slot = table.getSecondary();
        int have = slot != null && !slot.getType().isAir() ? slot.getAmount() : 0;
        if (have > 0 && (!isClot(slot) || !slot.isSimilar(from))) {
            return;
        }
        int move = Math.min(from.getAmount(), from.getMaxStackSize() - have);
        if (move <= 0) {
            return;
        }
        ItemStack placed = from.clone();
        placed.setAmount(have + move);
        table.setSecondary(placed);
        from.setAmount(from.getAmount() - move);
        player.getInventory().setItem(index, from.getAmount() <= 0 ? null : from);
        player.updateInventory();
    }

    // ============================================================
    //  ПРЕВЬЮ В ОКНЕ
    //  Ванильные офферы заменяются нашими
    // ============================================================

    private enum Kind { CHARACTERISTIC_BOOK, INCOGNITO_BOOK, SPYGLASS, NONE }

    /** Что зачаровывается с учётом предмета и количества сгустков. */
    private static Kind kind(ItemStack item, ItemStack clots) {
        // A book with 31 clots gives CHARACTERISTIC_BOOK, and one with 32 or more gives
        // INCOGNITO_BOOK. A spyglass ignores the count, and any other item or a non-clot gives
        // NONE.
        if (item == null || !isClot(clots)) {
            return Kind.NONE;
        }
        if (item.getType() == Material.BOOK) {
            return clots.getAmount() >= INCOGNITO_CLOTS[0] ? Kind.INCOGNITO_BOOK : Kind.CHARACTERISTIC_BOOK;
        }
        if (item.getType() == Material.SPYGLASS) {
            return Kind.SPYGLASS;
        }
        return Kind.NONE;
    }

    /**
     * Has no ignoreCancelled, so it also runs for events that are already cancelled. The vanilla
     * offers are wiped before any check, so a failed check leaves the table with no offers at all.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPrepare(PrepareItemEnchantEvent event) {
        if (!(event.getInventory() instanceof EnchantingInventory table) || !isClot(table.getSecondary())) {
            return;
        }
        EnchantmentOffer[] offers = event.getOffers();
        Enchantment characteristic = enchantment();
        Enchantment incognito = byKey(ObserveService.INCOGNITO);

        Kind kind = kind(event.getItem(), table.getSecondary());
        int clots = table.getSecondary().getAmount();
        // Убираем ванильные офферы.
        for (int i = 0; i < offers.length; i++) {
            offers[i] = null;
        }

        // Both enchantments are required, even for kinds that use only one of them.
        if (characteristic == null || incognito == null) {
            event.getEnchanter().sendActionBar(Component.text(
                    "Нет зачарований: поставьте датапак NMV-Characteristic и перезапустите сервер"));
            return;
        }
        switch (kind) {
            case CHARACTERISTIC_BOOK -> {
                for (int i = 0; i < 3; i++) {
                    offers[i] = new EnchantmentOffer(characteristic, i + 1, COSTS[i]);
                }
            }
            case INCOGNITO_BOOK -> {
                // Вместо Характеристики — Сокрытое (I / II).
                offers[0] = new EnchantmentOffer(incognito, 1, INCOGNITO_COSTS[0]);
                // Level II appears only from 64 clots; the third button stays empty for this kind.
                if (clots >= INCOGNITO_CLOTS[1]) {
                    offers[1] = new EnchantmentOffer(incognito, 2, INCOGNITO_COSTS[1]);
                }
            }
            case SPYGLASS -> {
                // Снимаем отмену, чтобы офферы для трубы показались.
                event.setCancelled(false);
                for (int i = 0; i < 3; i++) {
                    // The spyglass shows doubled costs: 12, 28 and 48.
                    offers[i] = new EnchantmentOffer(characteristic, i + 1, COSTS[i] * 2);
                }
            }
            // For NONE the offers stay cleared and only the hint is shown.
            default -> event.getEnchanter().sendActionBar(
                    Component.text("Сгусток хэллоуина зачаровывает обычную книгу или подзорную трубу"));
        }
    }

    // ============================================================
    //  ИТОГ
    // ============================================================

    @EventHandler(priority = EventPriority.HIGH)
    public void onEnchant(EnchantItemEvent event) {
        // Recomputes the kind from the current slot contents instead of trusting the offers shown
        // earlier.
        if (!(event.getInventory() instanceof EnchantingInventory table) || !isClot(table.getSecondary())) {
            return;
        }
        Kind kind = kind(event.getItem(), table.getSecondary());
        int button = event.whichButton();
        Enchantment enchantment;
        int level;
        int need;
        switch (kind) {
            case CHARACTERISTIC_BOOK -> {
                enchantment = enchantment();
                // A book's button b gives level b+1 for b+1 clots; button 2 gives level III for 3
                // clots.
                level = button + 1;
                need = button + 1;
            }
            case INCOGNITO_BOOK -> {
                enchantment = byKey(ObserveService.INCOGNITO);
                level = button + 1;
                // There is no third Incognito level, so MAX_VALUE makes the clot check below
                // always fail for button 2.
                need = button < 2 ? INCOGNITO_CLOTS[button] : Integer.MAX_VALUE;
            }
            case SPYGLASS -> {
                enchantment = enchantment();
                level = button + 1;
                need = 2 * (button + 1);
            }
            default -> {
                // Any other item cannot be enchanted while clots are in the slot.
                event.setCancelled(true);
                return;
            }
        }

        ItemStack clots = table.getSecondary();
        Player player = event.getEnchanter();

        if (enchantment == null || clots.getAmount() < need) {
            // Отменяем, чтобы не списать опыт и сгустки впустую.
            event.setCancelled(true);
            player.sendActionBar(Component.text("Не хватает сгустков хэллоуина: нужно " + need));
            return;
        }

        event.setCancelled(false);
        // Removes whatever vanilla rolled, so exactly one enchantment is applied.
        event.getEnchantsToAdd().clear();
        event.getEnchantsToAdd().put(enchantment, level);

        // Сам стол списывает button + 1 сгустков; остальное снимаем на следующем тике.
        int extra = need - (button + 1);
        if (extra > 0) {
            // keep is fixed now, before the table takes its share. The task only ever lowers the
            // stack to keep and clears the slot at zero; it never adds clots.
            int keep = clots.getAmount() - need;
            Bukkit.getScheduler().runTask(plugin, () -> {
                ItemStack now = table.getSecondary();
                if (isClot(now) && now.getAmount() > keep) {
                    ItemStack fixed = now.clone();
                    fixed.setAmount(keep);
                    table.setSecondary(keep <= 0 ? null : fixed);
                }
            });
        }

        // Takes 1, 2 or 3 levels on the next tick, on top of what the table charges, and never
        // drops the level below zero.
        if (kind == Kind.SPYGLASS && player.getGameMode() != GameMode.CREATIVE) {
            int levels = button + 1;
            Bukkit.getScheduler().runTask(plugin, () ->
                    player.setLevel(Math.max(0, player.getLevel() - levels)));
        }
    }

    /** Зачарование по ключу из реестра или {@code null}, если его нет. */
    static Enchantment byKey(NamespacedKey key) {
        // Same lookup as enchantment(), but for any key.
        try {
            return RegistryAccess.registryAccess().getRegistry(RegistryKey.ENCHANTMENT).get(key);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
