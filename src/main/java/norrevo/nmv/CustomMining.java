/*
 * Lets survival players mine barrier blocks marked by a tagged item display, using a per-player
 * session that a one-tick timer advances. onDamage opens or keeps a session when a marked barrier
 * is hit, and swings refresh it. tick() adds progress, sends crack stages to nearby players and
 * drops sessions that go stale. When progress reaches the display's hardness, the block is broken
 * through a console command. clear() removes the cracks whenever a session ends.
 */
package norrevo.nmv;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Кастомная добыча барьеров, помеченных ItemDisplay с тегом {@code nmvb}.
 *
 * <p>Прочность берётся из тега {@code nmvhard:} дисплея. Пока игрок в режиме выживания
 * смотрит на блок и машет рукой, прогресс копится каждый тик (киркой быстрее) и показывается
 * трещинами. По завершении блок ломается консольной командой {@code nbbreakby}.</p>
 */
final class CustomMining implements Listener {

    /** Прочность, если значение тега {@code nmvhard:} не читается. */
    private static final int DEFAULT_TICKS = 40;
    /** Сколько тиков после последнего удара добыча ещё продолжается. */
    private static final int SWING_GRACE = 6;

    /**
     * At most one session per player, keyed by UUID and replaced when the player hits another
     * block.
     */
    private final NmvPlugin plugin;
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Counts timer runs since construction; compared with lastSwing to detect idle players.
     */
    private long tick;

    /**
     * total is the hardness in work units, and done is the amount accumulated so far. lastStage
     * starts at -1 so the first tick always sends cracks.
     */
    private static final class Session {
        final Block block;
        final int total;
        float done;
        long lastSwing;
        int lastStage = -1;

        Session(Block block, int total, long now) {
            this.block = block;
            this.total = total;
            this.lastSwing = now;
        }
    }

    CustomMining(NmvPlugin plugin) {
        this.plugin = plugin;
        // Starts with a one-tick delay and a one-tick period, so tick() runs once per server tick
        // for as long as the plugin's tasks run.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    /**
     * Searches within 0.9 blocks of the block's centre. A display only counts if it stands inside
     * this very block, has the nmvb tag and has a positive hardness.
     */
    private static ItemDisplay display(Block b) {
        Location c = b.getLocation().add(0.5, 0.5, 0.5);
        for (Entity e : b.getWorld().getNearbyEntities(c, 0.9, 0.9, 0.9)) {
            if (e instanceof ItemDisplay d
                    && d.getScoreboardTags().contains("nmvb")
                    && d.getLocation().getBlock().equals(b)
                    && hard(d) > 0) {
                return d;
            }
        }
        return null;
    }

    /**
     * The text after the 8-character prefix is read as a number and truncated: "nmvhard:2.7" gives
     * 2, "nmvhard:0" gives 1, an unreadable value gives 40 and a missing tag gives 0.
     */
    private static int hard(ItemDisplay d) {
        for (String t : d.getScoreboardTags()) {
            if (t.startsWith("nmvhard:")) {
                try {
                    return Math.max(1, (int) Double.parseDouble(t.substring(8)));
                } catch (NumberFormatException ignored) {
                    return DEFAULT_TICKS;
                }
            }
        }
        return 0;
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(BlockDamageEvent e) {
        Player p = e.getPlayer();
        Block b = e.getBlock();
        // Creative and other modes, and other blocks, keep their usual behaviour.
        if (b.getType() != Material.BARRIER || p.getGameMode() != GameMode.SURVIVAL) {
            return;
        }
        ItemDisplay d = display(b);
        if (d == null) {
            return;
        }
        Session old = sessions.get(p.getUniqueId());
        // A repeated damage event on the same block only refreshes the swing time and keeps the
        // progress.
        if (old != null && old.block.equals(b)) {
            old.lastSwing = tick; // продолжает бить тот же блок
            return;
        }
        clear(p, old); // перекинулся к другому блоку — предыдущий не тащим дальше
        sessions.put(p.getUniqueId(), new Session(b, hard(d), tick));
    }

    @EventHandler
    public void onSwing(PlayerAnimationEvent e) {
        Session s = sessions.get(e.getPlayer().getUniqueId());
        if (s != null) {
            s.lastSwing = tick;
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Removes the session and its cracks so a player who has left is not kept in the map.
        clear(e.getPlayer(), sessions.remove(e.getPlayer().getUniqueId()));
    }

    private void tick() {
        tick++;
        Iterator<Map.Entry<UUID, Session>> it = sessions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Session> en = it.next();
            Player p = Bukkit.getPlayer(en.getKey());
            Session s = en.getValue();
            // The session ends if the player is offline, has left survival, has not swung for more
            // than 6 ticks, the block is no longer a barrier, or the player's exact target within
            // 5 blocks is another block.
            if (p == null || p.getGameMode() != GameMode.SURVIVAL
                    || tick - s.lastSwing > SWING_GRACE
                    || s.block.getType() != Material.BARRIER
                    || !s.block.equals(p.getTargetBlockExact(5))) {
                clear(p, s);
                it.remove();
                continue;
            }
            // Кирка добывает быстрее: 2.5 за тик против 1.
            boolean pickaxe = p.getInventory().getItemInMainHand().getType().name().endsWith("_PICKAXE");
            // With a hardness of 40 this takes 40 ticks bare-handed and 16 ticks with any pickaxe.
            s.done += pickaxe ? 2.5f : 1f;
            float progress = Math.min(1f, s.done / s.total);
            // The stage runs from 0 to 10, for example 10/40 gives stage 2. Cracks and sound are
            // sent only when the stage changes.
            int stage = (int) (progress * 10);
            if (stage != s.lastStage) {
                s.lastStage = stage;
                crack(s.block, progress, p);
                s.block.getWorld().playSound(s.block.getLocation().add(0.5, 0.5, 0.5), Sound.BLOCK_METAL_HIT, .4f, .8f);
            }
            // The session is removed before the command is sent, so the break happens only once.
            if (s.done >= s.total) {
                clear(p, s);
                it.remove();
                Location l = s.block.getLocation();
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                        "nbbreakby " + p.getName() + " " + l.getWorld().getName()
                                + " " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ());
            }
        }
    }

    private void crack(Block b, float progress, Player source) {
        Location l = b.getLocation();
        for (Player viewer : b.getWorld().getPlayers()) {
            // Only players within 64 blocks (a squared distance of 4096) receive the crack update.
            if (viewer.getLocation().distanceSquared(l) <= 64 * 64) {
                viewer.sendBlockDamage(l, progress, source.getEntityId());
            }
        }
    }

    private void clear(Player p, Session s) {
        // Needs the player's entity id as the crack source; with an offline player nothing is
        // sent.
        if (s != null && p != null) {
            crack(s.block, 0f, p); // нулевой прогресс снимает трещины
        }
    }
}
