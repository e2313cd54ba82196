/*
 * Listens at MONITOR priority, skipping cancelled events, for blocks broken by hand, fire or
 * explosions, and updates every stored block-effect entry that selects them. For each entry of
 * kind "block" with a select object in the same world, "blocks" mode strips matching positions and
 * queues the entry for removal when its list empties, while "zone" mode appends the block to the
 * zone's except list. JSON is edited in place, removals wait until the walk ends, and one save is
 * scheduled per tick through the pending flag.
 */
package norrevo.nmv;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

/**
 * Ловим сломанные блоки (руками, огнём, взрывами) и убираем их из блочных эффектов:
 * в режиме blocks позиция удаляется, в режиме zone дырка пишется в исключения зоны.
 * Сохранение мира - не чаще раза за тик.
 */
final class BlockEffectBreaks implements Listener{

  /**
   * Once a zone's except list reaches this size, further broken blocks inside it are not recorded.
   */
  private static final int MAX_EXCEPT = 4096;     // дырок в одной зоне больше не помню

  private final NmvPlugin plugin;
  /**
   * True from scheduling a save task until that task runs, so a burst of events in one tick
   * triggers a single changed() call.
   */
  private boolean pending;

  BlockEffectBreaks(NmvPlugin plugin){
    this.plugin = plugin;
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onBreak(BlockBreakEvent event){
    broken(List.of(event.getBlock()));
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onBurn(BlockBurnEvent event){
    broken(List.of(event.getBlock()));
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onExplode(EntityExplodeEvent event){
    broken(event.blockList());
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onBlockExplode(BlockExplodeEvent event){
    broken(event.blockList());
  }

  private void broken(List<Block> blocks){
    if (blocks.isEmpty()) return;
    boolean changed = false;
    List<String> emptied = new ArrayList<>();
    for (var e : plugin.world().all()){
      if (!"block".equals(WorldStore.str(e, "kind")) || !e.has("select")) continue;
      var select = e.getAsJsonObject("select");
      String world = WorldStore.str(select, "world");
      String mode = WorldStore.str(select, "mode");
      for (var b : blocks){
        // World is matched by its namespaced key string, which must equal the stored "world" value
        // exactly.
        if (!b.getWorld().getKey().toString().equals(world)) continue;
        if (mode.equals("blocks") && select.has("positions")){
          var p = select.getAsJsonArray("positions");
          int before = p.size();
          // Walks backward so removing index i does not shift the positions still to be checked;
          // duplicate positions are all removed.
          for (int i = p.size() - 1; i >= 0; i--) if (same(p.get(i), b)){ p.remove(i); changed = true; }
          // Only the block that took the last position queues the entry, once.
          if (before > 0 && p.isEmpty()) emptied.add(WorldStore.str(e, "id"));
        }else if (mode.equals("zone") && inZone(select, b)){
          var except = select.has("except") ? select.getAsJsonArray("except") : new JsonArray();
          if (except.size() >= MAX_EXCEPT) continue;
          var pos = new JsonArray();
          pos.add(b.getX()); pos.add(b.getY()); pos.add(b.getZ());
          except.add(pos);
          // Re-adding is needed when the array was just created, and it replaces the member with
          // the same array otherwise.
          select.add("except", except);
          changed = true;
        }
      }
    }
    for (String id : emptied) plugin.world().remove(id);
    if (changed && !pending){
      pending = true;
      Bukkit.getScheduler().runTask(plugin, () -> { pending = false; plugin.world().changed(); });
    }
  }

  private static boolean same(JsonElement e, Block b){
    // Malformed entries, not arrays or shorter than three, never match.
    if (!e.isJsonArray() || e.getAsJsonArray().size() < 3) return false;
    var a = e.getAsJsonArray();
    return a.get(0).getAsInt() == b.getX() && a.get(1).getAsInt() == b.getY() && a.get(2).getAsInt() == b.getZ();
  }

  private static boolean inZone(JsonObject select, Block b){
    if (!select.has("from") || !select.has("to")) return false;
    var f = select.getAsJsonArray("from");
    var t = select.getAsJsonArray("to");
    for (int i = 0; i < 3; i++){
      int v = i == 0 ? b.getX() : (i == 1 ? b.getY() : b.getZ());
      // Corners may be stored in either order and bounds are inclusive: from x 5, to x 2 gives
      // 2..5, so x 2 and x 5 both count.
      int lo = Math.min(f.get(i).getAsInt(), t.get(i).getAsInt());
      int hi = Math.max(f.get(i).getAsInt(), t.get(i).getAsInt());
      if (v < lo || v > hi) return false;
    }
    return true;
  }
}
