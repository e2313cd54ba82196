/*
 * Plays cosmetic sounds and particles where an entity dies, when a player killed it holding a
 * main-hand item with one of the plugin's enchantments. onDeath looks up each key of
 * EventItems.SPOOKY in the "nmv" enchantment namespace and passes the first one found on the
 * weapon to play. play makes its sounds at once and schedules particle frames with runTaskLater at
 * tick offsets. The "spooky_fake" key goes to fake, which spawns a copy of the victim tagged
 * "nmv_fake", raises and turns it over later ticks, and removes it after 40 ticks; onDeath skips
 * entities with that tag.
 */
package norrevo.nmv;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Boss;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/** Визуальные эффекты на смерти мобов/игроков, управляемые чарами событийного оружия. */
final class DeathEffects implements Listener {

    /**
     * Owner of every task scheduled by play and fake.
     */
    private final NmvPlugin plugin;

    DeathEffects(NmvPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns null when the registry has no enchantment under that key; onDeath skips such keys.
     */
    private static Enchantment ench(String key) {
        return RegistryAccess.registryAccess().getRegistry(RegistryKey.ENCHANTMENT)
                .get(new NamespacedKey("nmv", key));
    }

    /**
     * MONITOR with ignoreCancelled runs this after other handlers, and only for deaths that were
     * not cancelled. It only reads the event and plays effects.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.getScoreboardTags().contains("nmv_fake")) return; // копия от эффекта — не обрабатываем
        Player killer = entity.getKiller();
        // Deaths without a player killer, such as environmental deaths, produce no effect.
        if (killer == null) return;
        ItemStack weapon = killer.getInventory().getItemInMainHand();
        if (weapon.isEmpty()) return;
        // The order of SPOOKY decides the winner when the weapon carries several of these
        // enchantments, because the loop returns after the first match.
        for (String key : EventItems.SPOOKY) {
            Enchantment e = ench(key);
            if (e != null && weapon.getEnchantmentLevel(e) > 0) {
                play(key, entity);
                return;
            }
        }
    }

    private void play(String key, LivingEntity victim) {
        // The location is captured once and reused by the delayed lambdas after the victim is
        // gone. Each lambda clones it before add() so the shared location never moves.
        Location at = victim.getLocation();
        World w = at.getWorld();
        switch (key) {
            // Волна: кольцо частиц расходится наружу
            case "spooky_wave" -> {
                w.playSound(at, "minecraft:entity.player.attack.sweep", 1.0f, 0.6f);
                w.playSound(at, "minecraft:block.respawn_anchor.deplete", 0.8f, 1.4f);
                // Ten rings, one per tick. The radius is 0.6 + 0.45·step and the point count is
                // (int)(r·14), so spacing stays about 0.45 blocks. Step 0 gives r 0.6 and 8
                // points; step 9 gives r 4.65 and 65 points. The first three rings use
                // SWEEP_ATTACK and the rest use CLOUD.
                for (int i = 0; i < 10; i++) {
                    final int step = i;
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        double r = 0.6 + step * 0.45;
                        int pts = (int) (r * 14);
                        for (int k = 0; k < pts; k++) {
                            double ang = 2 * Math.PI * k / pts;
                            Location p = at.clone().add(Math.cos(ang) * r, 0.15, Math.sin(ang) * r);
                            // дальше по волне — дым, ближе — срезанные «серпы»
                            w.spawnParticle(step < 3 ? Particle.SWEEP_ATTACK : Particle.CLOUD, p, 1, 0, 0, 0, 0);
                        }
                    }, i);
                }
            }
            // Ветер: порыв на месте и несколько случайных порывов рядом
            case "spooky_wind" -> {
                w.playSound(at, "minecraft:entity.wind_charge.wind_burst", 1.0f, 0.9f);
                w.spawnParticle(Particle.GUST_EMITTER_SMALL, at.clone().add(0, 0.6, 0), 1);
                for (int i = 0; i < 3; i++) {
                    // The three extra gusts fire at ticks 4, 8 and 12.
                    final long delay = 4 + i * 4L;
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        // getRandom gives components in [0,1). After subtracting 0.5 and scaling
                        // by 3, each offset lies in [-1.5, 1.5).
                        Vector off = Vector.getRandom().subtract(new Vector(0.5, 0.5, 0.5)).multiply(3.0);
                        // The height is 0.8 + |y|·0.3, which keeps every gust between 0.8 and 1.25
                        // blocks above the victim rather than below ground.
                        Location p = at.clone().add(off.getX(), 0.8 + Math.abs(off.getY()) * 0.3, off.getZ());
                        w.spawnParticle(Particle.GUST, p, 1);
                        w.playSound(p, "minecraft:entity.wind_charge.wind_burst", 0.6f, 1.3f);
                    }, delay);
                }
            }
            // Души: скальковый всплеск + мигание соул-частиц
            case "spooky_souls" -> {
                w.playSound(at, "minecraft:block.sculk_catalyst.bloom", 1.0f, 0.8f);
                w.playSound(at, "minecraft:entity.warden.sonic_charge", 0.6f, 1.6f);
                w.spawnParticle(Particle.SCULK_CHARGE_POP, at.clone().add(0, 0.3, 0), 30, 0.6, 0.2, 0.6, 0.02);
                // Sixteen soul frames, one every 2 ticks, cover ticks 0 to 30.
                for (int i = 0; i < 16; i++) {
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        w.spawnParticle(Particle.SCULK_SOUL, at.clone().add(0, 0.5, 0), 3, 0.4, 0.4, 0.4, 0.04);
                        w.spawnParticle(Particle.SOUL, at.clone().add(0, 0.8, 0), 1, 0.3, 0.5, 0.3, 0.02);
                    }, i * 2L);
                }
            }
            // Сакура: спираль лепестков вверх + искры фейерверка
            case "spooky_sakura" -> {
                w.playSound(at, "minecraft:entity.firework_rocket.twinkle", 1.0f, 1.2f);
                w.playSound(at, "minecraft:entity.player.levelup", 0.5f, 1.8f);
                // Twelve frames, one every 2 ticks, cover ticks 0 to 22.
                for (int i = 0; i < 12; i++) {
                    final int step = i;
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        // The base angle advances 0.8 rad per frame. Three arms sit 120° apart at
                        // radius 1.2 and rise 0.15 per step, from 0.3 up to 1.95 at step 11, which
                        // traces a rising spiral.
                        double base = step * 0.8;
                        for (int k = 0; k < 3; k++) {
                            double ang = base + k * Math.PI * 2 / 3;
                            Location p = at.clone().add(Math.cos(ang) * 1.2, 0.3 + step * 0.15, Math.sin(ang) * 1.2);
                            w.spawnParticle(Particle.CHERRY_LEAVES, p, 4, 0.2, 0.2, 0.2, 0);
                        }
                        // Firework bursts fall on steps 0, 3, 6 and 9, which are ticks 0, 6, 12
                        // and 18.
                        if (step % 3 == 0) {
                            w.spawnParticle(Particle.FIREWORK, at.clone().add(0, 1.5, 0), 6, 0.6, 0.6, 0.6, 0.05);
                        }
                    }, i * 2L);
                }
            }
            // Фальшивая смерть: «прикинулся мертвым» и вдруг вернулся
            case "spooky_fake" -> fake(victim);
            // Any other key is ignored.
            default -> { }
        }
    }

    /** Показывает встающую из-под земли копию жертвы и растворяет её облаком. */
    private void fake(LivingEntity victim) {
        Location at = victim.getLocation();
        World w = at.getWorld();
        Entity copy;
        // A player is copied as a Mannequin carrying the player's profile, so the copy shows the
        // same skin. It is configured inside the spawn callback and starts 0.6 below the death
        // spot.
        if (victim instanceof Player p) {
            copy = w.spawn(at.clone().add(0, -0.6, 0), Mannequin.class, m -> {
                m.setProfile(ResolvableProfile.resolvableProfile(p.getPlayerProfile()));
                m.setImmovable(true);
                m.setInvulnerable(true);
                // Non-persistent, so the copy is not saved if its chunk unloads before the 40-tick
                // removal.
                m.setPersistent(false);
                // This tag makes onDeath ignore the copy.
                m.addScoreboardTag("nmv_fake");
            });
        } else if (victim instanceof Boss || victim.getType() == EntityType.ENDER_DRAGON
                || !victim.getType().isSpawnable()) {
            // боссов, дракона и непризываемых не копируем — только облако дыма
            w.spawnParticle(Particle.LARGE_SMOKE, at.clone().add(0, 0.8, 0), 30, 0.4, 0.6, 0.4, 0.02);
            // No copy exists in this branch, so the sound and the scheduled tasks below are
            // skipped.
            return;
        } else {
            // Other victims are spawned again by entity type, so only the type and the custom name
            // carry over to the copy.
            copy = w.spawnEntity(at.clone().add(0, -0.6, 0), victim.getType());
            copy.addScoreboardTag("nmv_fake");
            copy.setInvulnerable(true);
            copy.setSilent(true);
            copy.setPersistent(false);
            // With AI off the copy stays put, and only the scheduled teleports and rotations move
            // it.
            if (copy instanceof Mob mob) mob.setAI(false);
            if (victim.customName() != null) copy.customName(victim.customName());
        }
        w.playSound(at, "minecraft:entity.zombie_villager.cure", 0.5f, 1.8f);
        // The victim's yaw is the base for both the rise and the head turns, so the copy faces the
        // way the victim did.
        final float yaw = at.getYaw();
        // «ожил»: встаёт из-под земли и покачивает головой
        List<Float> look = List.of(-50f, 40f, -20f, 0f);
        // The rise takes ticks 0 to 7, with a y offset of -0.6 + 0.6·(step+1)/8: step 0 gives
        // -0.525 and step 7 gives 0. Each task checks isValid, so nothing happens once the copy is
        // gone.
        for (int i = 0; i < 8; i++) {
            final int step = i;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!copy.isValid()) return;
                Location loc = at.clone().add(0, -0.6 + 0.6 * (step + 1) / 8.0, 0);
                loc.setYaw(yaw);
                copy.teleport(loc);
            }, i);
        }
        // The head turns to yaw-50, yaw+40, yaw-20 and back to yaw at ticks 10, 16, 22 and 28,
        // with pitch 0.
        for (int i = 0; i < look.size(); i++) {
            final float turn = look.get(i);
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (copy.isValid()) copy.setRotation(yaw + turn, 0f);
            }, 10 + i * 6L);
        }
        // через ~2с — исчезновение дымом
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // At tick 40 the smoke appears at the copy's current position, 0.8 up, and then the
            // copy is removed.
            if (!copy.isValid()) return;
            Location c = copy.getLocation().add(0, 0.8, 0);
            w.spawnParticle(Particle.POOF, c, 25, 0.35, 0.6, 0.35, 0.03);
            w.spawnParticle(Particle.LARGE_SMOKE, c, 12, 0.3, 0.5, 0.3, 0.02);
            w.playSound(c, "minecraft:entity.illusioner.mirror_move", 0.9f, 1.0f);
            copy.remove();
        }, 40L);
    }
}
