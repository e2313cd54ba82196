// Stand-in server (host) for the Paper API: not part of the API the plugin sees.
package standin;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.FoodProperties;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.ExplosionResult;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Furnace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentOffer;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.LingeringPotionSplashEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.FurnaceStartSmeltEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EnchantingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.potion.PotionEffect;

/** What players do with items, blocks and entities, each firing the events a server fires. */
public final class Actions {
    private final StandInServer server;
    private final Map<Player, InventoryView> tables = new HashMap<>();
    private final Map<Player, EnchantmentOffer[]> offers = new HashMap<>();

    Actions(StandInServer server) { this.server = server; }

    private <E extends Event> E fire(E event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    // ---- inventory ----

    /** Puts a stack into the player's inventory; what does not fit drops at its feet. */
    public void give(Player p, ItemStack item) {
        for (ItemStack left : p.getInventory().addItem(item.clone()).values()) p.getWorld().dropItem(p.getLocation(), left);
    }

    /** Takes that many of a similar item out of the player's inventory. */
    public void take(Player p, ItemStack like, int amount) {
        for (int i = 0; i < p.getInventory().getSize() && amount > 0; i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s == null || !s.isSimilar(like)) continue;
            int n = Math.min(amount, s.getAmount());
            s.setAmount(s.getAmount() - n);
            amount -= n;
            if (s.getAmount() <= 0) p.getInventory().setItem(i, null);
        }
    }

    // ---- crafting, brewing, smelting ----

    /** Crafts on a 3x3 grid (row by row, null for empty): the matching recipe, the prepare event, the result. */
    public ItemStack craft(Player p, ItemStack... grid) {
        CraftingInventory inv = new CraftingInventory();
        inv.setMatrix(grid);
        for (Recipe r : server.recipes()) {
            if (r instanceof ShapedRecipe s ? shaped(s, inv.getMatrix()) : r instanceof ShapelessRecipe l && shapeless(l, inv.getMatrix())) {
                inv.setRecipe(r);
                inv.setResult(r.getResult());
                break;
            }
        }
        fire(new PrepareItemCraftEvent(inv, new InventoryView(inv, p), false));
        return inv.getResult();
    }

    private static boolean shaped(ShapedRecipe r, ItemStack[] grid) {
        String[] shape = r.getShape();
        int h = shape.length, w = 0;
        for (String row : shape) w = Math.max(w, row.length());
        for (int oy = 0; oy + h <= 3; oy++) {
            for (int ox = 0; ox + w <= 3; ox++) {
                boolean ok = true;
                for (int i = 0; i < 9 && ok; i++) {
                    int y = i / 3 - oy, x = i % 3 - ox;
                    char c = y >= 0 && y < h && x >= 0 && x < shape[y].length() ? shape[y].charAt(x) : ' ';
                    RecipeChoice choice = r.getChoiceMap().get(c);
                    ItemStack s = grid[i];
                    ok = choice == null ? s == null : s != null && choice.test(s);
                }
                if (ok) return true;
            }
        }
        return false;
    }

    private static boolean shapeless(ShapelessRecipe r, ItemStack[] grid) {
        List<ItemStack> items = new ArrayList<>();
        for (ItemStack s : grid) if (s != null) items.add(s);
        return items.size() == r.getChoiceList().size() && match(r.getChoiceList(), items, 0, new boolean[items.size()]);
    }

    private static boolean match(List<RecipeChoice> choices, List<ItemStack> items, int at, boolean[] used) {
        if (at == choices.size()) return true;
        for (int i = 0; i < items.size(); i++) {
            if (used[i] || !choices.get(at).test(items.get(i))) continue;
            used[i] = true;
            if (match(choices, items, at + 1, used)) return true;
            used[i] = false;
        }
        return false;
    }

    /** What a brewing stand makes of a bottle and an ingredient, or null. */
    public ItemStack brew(ItemStack bottle, ItemStack ingredient) { return server.getPotionBrewer().brew(bottle, ingredient); }

    /** Puts an item to smelt into a furnace (or blast furnace) at the block; it cooks as ticks pass. */
    public Furnace smelt(Block block, Material furnace, ItemStack source) {
        if (block.getType() != furnace) block.setType(furnace);
        Furnace f = (Furnace) block.getState();
        f.getInventory().setSmelting(source);
        return f;
    }

    void tickFurnaces() {
        for (World w : server.getWorlds()) {
            for (Furnace f : w.furnaces()) {
                ItemStack src = f.getInventory().getSmelting();
                if (src == null) {
                    f.setCookTime((short) 0);
                    continue;
                }
                if (f.getCookTime() == 0) {
                    CookingRecipe<?> recipe = cooking(f.getBlock().getType(), src);
                    if (recipe == null) continue;
                    FurnaceStartSmeltEvent e = fire(new FurnaceStartSmeltEvent(f.getBlock(), src, recipe));
                    f.setCookTimeTotal(e.getTotalCookTime());
                }
                f.setCookTime((short) (f.getCookTime() + 1));
                if (f.getCookTime() < f.getCookTimeTotal()) continue;
                CookingRecipe<?> recipe = cooking(f.getBlock().getType(), src);
                f.setCookTime((short) 0);
                if (recipe == null) continue;
                FurnaceSmeltEvent e = fire(new FurnaceSmeltEvent(f.getBlock(), src, recipe.getResult()));
                if (e.isCancelled()) continue;
                src.setAmount(src.getAmount() - 1);
                if (src.getAmount() <= 0) f.getInventory().setSmelting(null);
                ItemStack out = f.getInventory().getResult();
                if (out == null) f.getInventory().setResult(e.getResult());
                else out.setAmount(out.getAmount() + e.getResult().getAmount());
                StandInServer.print("[" + w.getName() + "] furnace at " + f.getBlock().getLocation() + " made " + e.getResult());
            }
        }
    }

    private CookingRecipe<?> cooking(Material furnace, ItemStack src) {
        for (Recipe r : server.recipes()) {
            if (r instanceof CookingRecipe<?> c && c.getInputChoice().test(src)
                    && (furnace == Material.BLAST_FURNACE ? r instanceof BlastingRecipe : r instanceof FurnaceRecipe)) return c;
        }
        return null;
    }

    /** The player takes what the furnace made. */
    public void extract(Player p, Block block) {
        Furnace f = (Furnace) block.getState();
        ItemStack out = f.getInventory().getResult();
        if (out == null) return;
        fire(new FurnaceExtractEvent(p, block, out.getType(), out.getAmount(), 0));
        f.getInventory().setResult(null);
        give(p, out);
    }

    // ---- enchanting table and anvil ----

    /** Opens an enchanting table for the player; the view's top inventory is the table. */
    public InventoryView openTable(Player p, Block table) {
        table.setType(Material.ENCHANTING_TABLE);
        InventoryView view = new InventoryView(new EnchantingInventory(), p);
        tables.put(p, view);
        return view;
    }

    /** A click on a raw slot of the open table; if no plugin cancels it, cursor and slot swap. */
    public InventoryClickEvent click(Player p, int rawSlot, ClickType click) {
        InventoryView view = tables.get(p);
        InventoryClickEvent e = fire(new InventoryClickEvent(view, InventoryType.SlotType.CONTAINER, rawSlot, click,
                click.isShiftClick() ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.SWAP_WITH_CURSOR));
        if (e.isCancelled() || click.isShiftClick()) return e;
        ItemStack slot = view.getItem(rawSlot);
        ItemStack cursor = p.getItemOnCursor();
        if (rawSlot < view.getTopInventory().getSize()) view.getTopInventory().setItem(rawSlot, cursor);
        else p.getInventory().setItem(view.convertSlot(rawSlot), cursor);
        p.setItemOnCursor(slot);
        return e;
    }

    /** Drags the cursor over raw slots of the open table. */
    public InventoryDragEvent drag(Player p, Set<Integer> rawSlots) {
        Map<Integer, ItemStack> slots = new LinkedHashMap<>();
        for (int s : rawSlots) slots.put(s, p.getItemOnCursor());
        return fire(new InventoryDragEvent(tables.get(p), null, p.getItemOnCursor(), false, slots));
    }

    /**
     * The table's three offers for what lies in it. A server rolls none here on its own; an item that
     * cannot be enchanted starts the event cancelled, and a cancelled event shows no offers.
     */
    public EnchantmentOffer[] prepareEnchant(Player p) {
        InventoryView view = tables.get(p);
        ItemStack item = ((EnchantingInventory) view.getTopInventory()).getItem();
        PrepareItemEnchantEvent e = new PrepareItemEnchantEvent(p, view, null, item, new EnchantmentOffer[3], 0);
        e.setCancelled(item == null || !(item.getType() == Material.BOOK || item.getType().getMaxDurability() > 0));
        fire(e);
        EnchantmentOffer[] shown = e.isCancelled() ? new EnchantmentOffer[3] : e.getOffers();
        offers.put(p, shown);
        return shown;
    }

    /**
     * Presses offer button 0-2: the enchant event; then the item gets the enchantments (a book becomes
     * an enchanted book), and the table takes button + 1 from its second slot and button + 1 levels.
     */
    public boolean enchant(Player p, int button) {
        InventoryView view = tables.get(p);
        EnchantingInventory table = (EnchantingInventory) view.getTopInventory();
        EnchantmentOffer offer = offers.getOrDefault(p, new EnchantmentOffer[3])[button];
        if (offer == null) return false;
        Map<Enchantment, Integer> add = new LinkedHashMap<>();
        add.put(offer.getEnchantment(), offer.getEnchantmentLevel());
        EnchantItemEvent e = fire(new EnchantItemEvent(p, view, null, table.getItem(), offer.getCost(), add,
                offer.getEnchantment(), offer.getEnchantmentLevel(), button));
        if (e.isCancelled()) return false;
        ItemStack item = table.getItem();
        if (item.getType() == Material.BOOK) {
            ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
            EnchantmentStorageMeta meta = (EnchantmentStorageMeta) book.getItemMeta();
            e.getEnchantsToAdd().forEach((k, v) -> meta.addStoredEnchant(k, v, true));
            book.setItemMeta(meta);
            table.setItem(book);
        } else {
            ItemMeta meta = item.getItemMeta();
            e.getEnchantsToAdd().forEach((k, v) -> meta.addEnchant(k, v, true));
            item.setItemMeta(meta);
        }
        ItemStack second = table.getSecondary();
        if (second != null) {
            second.setAmount(second.getAmount() - (button + 1));
            if (second.getAmount() <= 0) table.setSecondary(null);
        }
        if (p.getGameMode() != GameMode.CREATIVE) p.setLevel(Math.max(0, p.getLevel() - (button + 1)));
        StandInServer.print("[" + p.getName() + "] enchanted " + table.getItem() + " with " + e.getEnchantsToAdd());
        return true;
    }

    /** Two items in an anvil: the prepare event says the result and its cost. */
    public PrepareAnvilEvent anvil(Player p, ItemStack first, ItemStack second) {
        AnvilInventory inv = new AnvilInventory();
        inv.setItem(0, first);
        inv.setItem(1, second);
        return fire(new PrepareAnvilEvent(new AnvilView(inv, p), null));
    }

    // ---- using items ----

    /** Eats or drinks the item in the main hand: the consume event, then food and potion effects. */
    public PlayerItemConsumeEvent consume(Player p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        PlayerItemConsumeEvent e = fire(new PlayerItemConsumeEvent(p, hand, EquipmentSlot.HAND));
        if (e.isCancelled()) return e;
        FoodProperties food = hand.getData(DataComponentTypes.FOOD);
        if (food != null) {
            p.setFoodLevel(Math.min(20, p.getFoodLevel() + food.nutrition()));
            p.setSaturation(Math.min(p.getFoodLevel(), p.getSaturation() + food.saturation()));
        }
        if (hand.getItemMeta() instanceof PotionMeta m) m.getCustomEffects().forEach(p::addPotionEffect);
        hand.setAmount(hand.getAmount() - 1);
        if (hand.getAmount() <= 0) p.getInventory().setItemInMainHand(null);
        return e;
    }

    /** Right-clicks the air with the item in hand; a goat horn then cools down for 7 s. */
    public PlayerInteractEvent use(Player p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        PlayerInteractEvent e = fire(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, hand.isEmpty() ? null : hand, null,
                BlockFace.SELF, EquipmentSlot.HAND));
        if (!e.isCancelled() && hand.getType() == Material.GOAT_HORN && !p.hasCooldown(hand)) p.setCooldown(Material.GOAT_HORN, 140);
        return e;
    }

    /** Right-clicks an entity with the main hand. */
    public PlayerInteractEntityEvent interact(Player p, Entity target) {
        return fire(new PlayerInteractEntityEvent(p, target, EquipmentSlot.HAND));
    }

    private ThrownPotion thrown(Player p, ItemStack potion) {
        ThrownPotion t = new ThrownPotion();
        t.setItem(potion);
        t.setShooter(p);
        t.moveTo(p.getEyeLocation());
        return t;
    }

    /** A splash potion breaks; each affected entity by its intensity (0-1) gets the potion's effects. */
    public PotionSplashEvent splash(Player p, ItemStack potion, Map<LivingEntity, Double> affected) {
        PotionSplashEvent e = fire(new PotionSplashEvent(thrown(p, potion), affected));
        if (e.isCancelled() || !(potion.getItemMeta() instanceof PotionMeta m)) return e;
        for (LivingEntity l : e.getAffectedEntities()) {
            for (PotionEffect pe : m.getCustomEffects()) {
                l.addPotionEffect(new PotionEffect(pe.getType(), (int) (pe.getDuration() * e.getIntensity(l)), pe.getAmplifier()));
            }
        }
        return e;
    }

    /** A lingering potion breaks and leaves a cloud (null if a plugin cancelled it). */
    public AreaEffectCloud linger(Player p, ItemStack potion) {
        AreaEffectCloud cloud = new AreaEffectCloud();
        cloud.moveTo(p.getLocation());
        LingeringPotionSplashEvent e = fire(new LingeringPotionSplashEvent(thrown(p, potion), cloud));
        if (e.isCancelled()) return null;
        cloud.place();
        return cloud;
    }

    /** A cloud touches entities. */
    public AreaEffectCloudApplyEvent cloud(AreaEffectCloud cloud, List<LivingEntity> affected) {
        return fire(new AreaEffectCloudApplyEvent(cloud, new ArrayList<>(affected)));
    }

    // ---- blocks ----

    /** Starts hitting a block. */
    public BlockDamageEvent damage(Player p, Block b) {
        return fire(new BlockDamageEvent(p, b, p.getInventory().getItemInMainHand(), false));
    }

    /** Swings the arm. */
    public PlayerAnimationEvent swing(Player p) { return fire(new PlayerAnimationEvent(p, PlayerAnimationType.ARM_SWING)); }

    /** Breaks a block (air after it unless cancelled). */
    public BlockBreakEvent breakBlock(Player p, Block b) {
        BlockBreakEvent e = fire(new BlockBreakEvent(b, p));
        if (!e.isCancelled()) b.setType(Material.AIR);
        return e;
    }

    /** A block burns away. */
    public BlockBurnEvent burn(Block b) {
        BlockBurnEvent e = fire(new BlockBurnEvent(b, null));
        if (!e.isCancelled()) b.setType(Material.AIR);
        return e;
    }

    /** An explosion by an entity (a creeper) or, with none, by a block (a bed); the listed blocks go. */
    public void explode(Entity source, Location at, List<Block> blocks) {
        List<Block> list = new ArrayList<>(blocks);
        boolean cancelled = source != null
                ? fire(new EntityExplodeEvent(source, at, list, 1f, ExplosionResult.DESTROY)).isCancelled()
                : fire(new BlockExplodeEvent(at.getBlock(), at.getBlock().getState(), list, 1f, ExplosionResult.DESTROY)).isCancelled();
        if (!cancelled) for (Block b : list) b.setType(Material.AIR);
    }

    // ---- entities ----

    /** One entity hits another (a projectile's shooter gets the credit); the damage lands unless cancelled. */
    public EntityDamageEvent attack(Entity damager, LivingEntity victim, double damage) {
        EntityDamageByEntityEvent e = fire(new EntityDamageByEntityEvent(damager, victim,
                damager instanceof Projectile ? EntityDamageEvent.DamageCause.PROJECTILE : EntityDamageEvent.DamageCause.ENTITY_ATTACK, damage));
        if (e.isCancelled()) return e;
        Object by = damager instanceof Projectile pr ? pr.getShooter() : damager;
        if (by instanceof Player killer) victim.setKiller(killer);
        server.hurt(victim, e.getFinalDamage());
        return e;
    }

    /** A creature appears by the world's own spawning (it may be cancelled). */
    public Entity spawnNatural(Location at, EntityType type) {
        Entity e = StandInServer.newEntity(type.getEntityClass(), type);
        e.moveTo(at);
        server.addSpawned(e, CreatureSpawnEvent.SpawnReason.NATURAL);
        return e;
    }
}
