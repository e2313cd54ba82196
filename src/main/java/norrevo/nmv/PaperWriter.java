package norrevo.nmv;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Writes text lines onto the paper in the player's main hand: color
 * codes are stripped, lines are cut to 60 characters and at most 60
 * lines are kept. Paper with any other custom model (a drawing) is
 * left unchanged. */
final class PaperWriter {
  /** Custom model data of a sheet with text. */
  static final int TEXT_MODEL = 5010;
  /** Limits on the number of lines and the characters per line. */
  static final int MAX_LINES = 60, MAX_CHARS = 60;

  private PaperWriter() {}

  static void write(Player p, JsonObject message) {
    if (!message.has("lines") || !message.get("lines").isJsonArray()) return;
    List<String> lines = new ArrayList<>();
    for (JsonElement e : message.getAsJsonArray("lines")) {
      // A non-text entry becomes an empty line, so the later lines keep their positions.
      String line = e.isJsonPrimitive() ? e.getAsString().replaceAll("§.?", "") : "";
      lines.add(line.length() > MAX_CHARS ? line.substring(0, MAX_CHARS) : line);
      // Blank lines count toward the 60, because trailing blanks are trimmed only afterwards.
      if (lines.size() >= MAX_LINES) break;
    }
    // If every line is blank, the list ends up empty, which erases the text on an existing sheet.
    while (!lines.isEmpty() && lines.get(lines.size() - 1).isBlank())
      lines.remove(lines.size() - 1);
    ItemStack hand = p.getInventory().getItemInMainHand();
    // The hand is read only now, when the reply arrives, and may have changed since the text was
    // requested.
    if (hand.getType() != Material.PAPER) {
      p.sendActionBar(Component.text("Бумага пропала из руки — текст не записан"));
      return;
    }
    int model = (int) EventItems.model(hand);
    // Any other custom model is a sheet with a drawing and must not change.
    if (model != 0 && model != TEXT_MODEL) {
      p.sendActionBar(Component.text("На бумаге с рисунком не написать"));
      return;
    }
    // From a stack of text sheets one sheet is split off and written, as from blank paper.
    boolean fresh = model == 0 || hand.getAmount() > 1;
    if (model == 0 && lines.isEmpty()) return; // blank sheet, nothing to write
    // An existing text sheet is edited in place and keeps its name. A blank sheet yields a new
    // single paper.
    ItemStack paper = model == 0 ? new ItemStack(Material.PAPER) : hand.asQuantity(1);
    ItemMeta m = paper.getItemMeta();
    if (model == 0) {
      m.displayName(Component.text("Бумага с текстом", NamedTextColor.WHITE)
          .decoration(TextDecoration.ITALIC, false));
      m.setCustomModelData(TEXT_MODEL);
    }
    List<Component> lore = new ArrayList<>();
    for (String line : lines)
      lore.add(Component.text(line, NamedTextColor.WHITE)
          .decoration(TextDecoration.ITALIC, false));
    m.lore(lore);
    paper.setItemMeta(m);
    if (fresh) {
      // The written sheet is split off from the stack of paper;
      // what does not fit in the inventory is dropped at the player.
      hand.setAmount(hand.getAmount() - 1);
      // With a stack of 1 the amount drops to 0, and the written sheet takes its place in the
      // hand. Otherwise the rest of the stack stays in hand and the sheet goes to the inventory.
      p.getInventory().setItemInMainHand(hand.getAmount() <= 0 ? paper : hand);
      if (hand.getAmount() > 0)
        for (ItemStack left : p.getInventory().addItem(paper).values())
          p.getWorld().dropItem(p.getLocation(), left);
    } else p.getInventory().setItemInMainHand(paper);
    p.sendActionBar(Component.text(lines.isEmpty() ? "Бумага стёрта"
        : "Записано на бумагу: строк " + lines.size()));
  }
}
