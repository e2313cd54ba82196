// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.event.player.AsyncChatEvent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.WorldBorder;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;
import standin.StandInServer;

/**
 * A connected (or once connected) player. What the server sends the player is printed with its
 * name and kept in {@link #received()} for the host and tests.
 */
public class Player extends HumanEntity implements org.bukkit.OfflinePlayer, ProjectileSource {
    private final String name;
    private boolean op;
    private boolean online;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int food = 20;
    private float saturation = 5;
    private int level;
    private float exp;
    private int fireTicks;
    private int air = 300;
    private boolean sneaking;
    private Entity spectatorTarget;
    private Component displayName;
    private Component listName;
    private PlayerProfile profile;
    private final Set<UUID> hidden = new HashSet<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private ItemStack cursor;
    private final Map<Material, Long> cooldowns = new HashMap<>();
    private final Map<NamespacedKey, AdvancementProgress> progress = new HashMap<>();
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private Dialog dialog;
    private Merchant merchant;

    public Player(String name) {
        super(EntityType.PLAYER);
        this.name = name;
        uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        displayName = Component.text(name);
        listName = Component.text(name);
        profile = new PlayerProfile(uuid, name);
        profile.setProperty(new com.destroystokyo.paper.profile.ProfileProperty("textures", "skin:" + name));
    }

    @Override
    public String getName() { return name; }

    @Override
    public Component name() { return Component.text(name); }

    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public boolean isOnline() { return online; }

    /** Host side: joins or leaves. */
    public void setOnline(boolean online) { this.online = online; }

    /** A permission set by an attachment wins; otherwise operators have it (plugin.yml default: op). */
    @Override
    public boolean hasPermission(String permission) {
        Boolean set = null;
        for (PermissionAttachment a : attachments) {
            Boolean v = a.getPermissions().get(permission);
            if (v != null) set = v;
        }
        return set != null ? set : op;
    }

    /**
     * The plugin is not recorded here, unlike Paper, which ties each attachment to the plugin that
     * made it.
     */
    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment a = new PermissionAttachment(this);
        attachments.add(a);
        return a;
    }

    /** Host side: PermissionAttachment.remove() takes it away. */
    public void removeAttachment(PermissionAttachment a) { attachments.remove(a); }

    // ---- what the player is sent ----

    /** Host side: records and prints one thing the player was sent. */
    public void receive(String kind, String text) {
        synchronized (received) {
            received.add(kind + ": " + text);
        }
        StandInServer.print("[" + name + "] " + kind + ": " + text);
    }

    /** Host side: everything sent so far, oldest first, as "kind: text". */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    @Override
    public void sendMessage(Component message) { receive("chat", StandInServer.plain(message)); }

    @Override
    public void sendActionBar(Component message) { receive("actionbar", StandInServer.plain(message)); }

    @Override
    public void showDialog(DialogLike d) {
        dialog = (Dialog) d;
        receive("dialog", dialog.toString());
    }

    /** Host side: the dialog on screen, if any. */
    public Dialog shownDialog() { return dialog; }

    public void sendPluginMessage(Plugin source, String channel, byte[] data) {
        if (!Bukkit.getServer().getMessenger().isOutgoingChannelRegistered(source, channel))
            throw new IllegalArgumentException("Plugin " + source.getName() + " has not registered " + channel);
        receive("mod", standin.ModLink.read(data));
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        receive("sound", sound.name() + " " + volume + " " + pitch);
    }

    public void playSound(Location at, String sound, float volume, float pitch) {
        receive("sound", sound + " " + volume + " " + pitch);
    }

    public void sendBlockDamage(Location at, float progress, int sourceId) {
        receive("blockdamage", at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ() + " "
                + progress + " by " + sourceId);
    }

    public void setWorldBorder(WorldBorder border) { receive("border", border == null ? "world's own" : border.toString()); }

    /**
     * Empty in this stub. On a server, this resends the whole inventory to the client.
     */
    public void updateInventory() {
    }

    // ---- state ----

    public PlayerInventory getInventory() { return inventory; }

    @Override
    public PlayerInventory getEquipment() { return inventory; }

    public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR) : cursor; }
    public void setItemOnCursor(ItemStack item) { cursor = item == null ? null : item.clone(); }

    /** The item being used: no host line raises one, so an empty stack. */
    public ItemStack getActiveItem() { return new ItemStack(Material.AIR); }

    public boolean hasCooldown(ItemStack item) {
        Long until = cooldowns.get(item.getType());
        return until != null && until > StandInServer.current().currentTick();
    }

    public void setCooldown(Material material, int ticks) {
        cooldowns.put(material, StandInServer.current().currentTick() + ticks);
    }

    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public int getFoodLevel() { return food; }
    public void setFoodLevel(int food) { this.food = food; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float saturation) { this.saturation = saturation; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public float getExp() { return exp; }

    public void setExp(float exp) {
        if (exp < 0 || exp > 1) throw new IllegalArgumentException("Experience progress must be between 0.0 and 1.0");
        this.exp = exp;
    }

    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int ticks) { fireTicks = ticks; }
    public int getRemainingAir() { return air; }
    public void setRemainingAir(int ticks) { air = ticks; }
    /**
     * Ignored in this stub. A server stores the distance and uses it for fall damage.
     */
    public void setFallDistance(float distance) { }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    /** No host line makes a player fly. */
    public boolean isFlying() { return false; }
    public Entity getSpectatorTarget() { return spectatorTarget; }
    public void setSpectatorTarget(Entity target) { spectatorTarget = target; }
    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name == null ? Component.text(this.name) : name; }
    public Component playerListName() { return listName; }
    public void playerListName(Component name) { listName = name == null ? Component.text(this.name) : name; }
    public PlayerProfile getPlayerProfile() { return profile; }
    public void setPlayerProfile(PlayerProfile profile) { this.profile = profile.clone(); }

    /**
     * The plugin argument is ignored. A server tracks hiding per plugin, so one plugin's
     * showPlayer does not undo another's hide. Here one shared set is used, so any showPlayer
     * clears every hide of that player.
     */
    public void hidePlayer(Plugin plugin, Player other) { hidden.add(other.getUniqueId()); }
    public void showPlayer(Plugin plugin, Player other) { hidden.remove(other.getUniqueId()); }
    public boolean canSee(Player other) { return !hidden.contains(other.getUniqueId()); }

    @Override
    public double getEyeHeight() { return sneaking ? 1.27 : 1.62; }

    /** The first solid block along the line of sight, at most that far. */
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        Vector d = eye.getDirection();
        // Steps along the look direction in 0.05-block samples and returns the first block whose
        // material is solid, whereas a server traces block collision shapes, so partial blocks can
        // be hit or missed differently.
        for (double s = 0; s <= maxDistance; s += 0.05) {
            Block b = eye.getWorld().getBlockAt((int) Math.floor(eye.getX() + d.getX() * s),
                    (int) Math.floor(eye.getY() + d.getY() * s), (int) Math.floor(eye.getZ() + d.getZ() * s));
            if (b.getType().isSolid()) return b;
        }
        return null;
    }

    /** A leading slash runs a command; other text goes through the chat event to everyone. */
    public void chat(String message) {
        if (message.startsWith("/")) {
            // The command goes straight to dispatch here; a server fires the command preprocess
            // event first, and a listener can cancel or change the command there.
            Bukkit.dispatchCommand(this, message.substring(1));
            return;
        }
        AsyncChatEvent event = new AsyncChatEvent(false, this, new HashSet<>(Bukkit.getOnlinePlayers()),
                Component.text(message));
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        Component line = Component.text("<" + name + "> ").append(event.message());
        // The line goes to every online player, not to the event's viewers, so a listener that
        // removes viewers changes nothing here, unlike Paper, which sends only to the viewers.
        for (Player p : Bukkit.getOnlinePlayers()) p.sendMessage(line);
    }

    public AdvancementProgress getAdvancementProgress(Advancement advancement) {
        return progress.computeIfAbsent(advancement.getKey(), k -> new AdvancementProgress(this, advancement));
    }

    public org.bukkit.inventory.InventoryView openMerchant(Merchant merchant, boolean force) {
        this.merchant = merchant;
        receive("merchant", merchant.toString());
        // Always null in this stub; Paper returns the view of the merchant screen it opened.
        return null;
    }

    /** Host side: the merchant screen open, if any. */
    public Merchant openedMerchant() { return merchant; }
}
