/*
 * Tests clots, orange dye with custom model data 8001, placed in the enchanting table's second
 * slot. open() joins Steve at level 100 and opens a table at (0, 64, 3). offers() puts an item and
 * a stack of clots in and returns the three offers as text, each shown as "key level for cost" or
 * null. clots() reads the second slot's amount, or 0 when it is empty. Clicks that place clots are
 * cancelled and the slot is filled a tick later, and extra clots are also taken a tick after an
 * enchant, so the tests tick once before reading the count.
 */
package norrevo.nmv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.EnchantingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** Job 48: clots in the enchanting table's second slot. */
class CharacteristicTableTest extends PluginTest {
    Player p;
    EnchantingInventory table;

    static ItemStack clots(int n) {
        ItemStack s = new ItemStack(Material.ORANGE_DYE, n);
        ItemMeta m = s.getItemMeta();
        m.setCustomModelData(8001);
        s.setItemMeta(m);
        return s;
    }

    void open() {
        p = server.join("Steve", false);
        p.setLevel(100);
        table = (EnchantingInventory) server.actions().openTable(p, server.getWorld("world").getBlockAt(0, 64, 3)).getTopInventory();
    }

    /** Puts the item and the clots in, asks for the offers. */
    String offers(Material item, int clots) {
        table.setItem(new ItemStack(item));
        table.setSecondary(clots(clots));
        return Arrays.toString(server.actions().prepareEnchant(p));
    }

    int clots() {
        return table.getSecondary() == null ? 0 : table.getSecondary().getAmount();
    }

    @Test
    void clotsEnchantBooksAndSpyglasses() {
        open();
        table.setItem(new ItemStack(Material.BOOK));
        p.setItemOnCursor(clots(10));
        // The click is cancelled and the slot is still empty right after it; one tick later all 10
        // clots are in the slot and the cursor is empty.
        assertTrue(server.actions().click(p, 1, ClickType.LEFT).isCancelled());
        assertNull(table.getSecondary());
        server.tick(1);
        assertEquals(10, clots());
        assertTrue(p.getItemOnCursor().isEmpty());
        // A book offers characteristic levels 1 to 3 at costs 6, 14 and 24; a spyglass below gets
        // double, 12, 28 and 48.
        assertEquals("[nmv:characteristic 1 for 6, nmv:characteristic 2 for 14, nmv:characteristic 3 for 24]",
                Arrays.toString(server.actions().prepareEnchant(p)));
        assertTrue(server.actions().enchant(p, 2));
        assertEquals(1, logged("enchanted ENCHANTED_BOOK x1 with {nmv:characteristic=3}").size());
        // No tick is needed here: the book's characteristic takes the button index plus one in
        // clots at once, so 10 - 3 = 7.
        assertEquals(7, clots());

        p.getInventory().setItem(5, clots(40));
        // Raw slot 2 + 27 + 5 is hotbar slot 5, counted after the table's two slots and the 27
        // storage slots. The shift-click moves all 40, giving 7 + 40 = 47.
        server.actions().click(p, 2 + 27 + 5, ClickType.SHIFT_LEFT);
        server.tick(1);
        assertEquals(47, clots());
        assertNull(p.getInventory().getItem(5));
        table.setItem(new ItemStack(Material.BOOK));
        // With 47 clots a book gets only incognito 1 at cost 20; with 70 in the next test,
        // incognito 2 appears as well.
        assertEquals("[nmv:incognito 1 for 20, null, null]", Arrays.toString(server.actions().prepareEnchant(p)));
        server.actions().enchant(p, 0);
        assertEquals(46, clots());
        server.tick(1);
        // incognito 1 takes 32 clots in all: 1 at the enchant and the other 31 on the next tick,
        // so 47 - 32 = 15.
        assertEquals(15, clots());

        assertEquals("[nmv:characteristic 1 for 12, nmv:characteristic 2 for 28, nmv:characteristic 3 for 48]",
                offers(Material.SPYGLASS, 15));
        int level = p.getLevel();
        server.actions().enchant(p, 1);
        assertEquals(1, logged("enchanted SPYGLASS x1 with {nmv:characteristic=2}").size());
        server.tick(1);
        assertEquals(11, clots());
        // The spyglass costs double: button 1 takes 4 clots (15 - 4 = 11) and 4 levels.
        assertEquals(level - 4, p.getLevel());

        p.setItemOnCursor(clots(3));
        // Dragging clots across the clot slot and slot 5 is cancelled as a whole.
        assertTrue(server.actions().drag(p, Set.of(1, 5)).isCancelled());
    }

    @Test
    void clotCountsPerButton() {
        open();
        offers(Material.BOOK, 2);
        // With too few clots the button is refused and the actionbar names the count needed: 3 for
        // a book's third button and 6 for a spyglass's. The 5 clots stay in the slot.
        assertFalse(server.actions().enchant(p, 2));
        assertEquals("Не хватает сгустков хэллоуина: нужно 3", lastSent(p, "actionbar"));
        offers(Material.SPYGLASS, 5);
        assertFalse(server.actions().enchant(p, 2));
        assertEquals("Не хватает сгустков хэллоуина: нужно 6", lastSent(p, "actionbar"));
        assertEquals(5, clots());

        assertEquals("[nmv:incognito 1 for 20, nmv:incognito 2 for 30, null]", offers(Material.BOOK, 70));
        server.actions().enchant(p, 1);
        server.tick(1);
        // incognito 2 takes 64 clots: 70 leave 6, and 64 leave an empty slot.
        assertEquals(6, clots());
        offers(Material.BOOK, 64);
        server.actions().enchant(p, 1);
        server.tick(1);
        assertNull(table.getSecondary());

        p.setGameMode(GameMode.CREATIVE);
        offers(Material.SPYGLASS, 6);
        int level = p.getLevel();
        server.actions().enchant(p, 2);
        server.tick(1);
        // In creative the levels stay, but the clots are still taken: the spyglass's third button
        // uses 6 and leaves 0.
        assertEquals(level, p.getLevel());
        assertEquals(0, clots());

        assertEquals("[null, null, null]", offers(Material.IRON_SWORD, 5));
        assertEquals("Сгусток хэллоуина зачаровывает обычную книгу или подзорную трубу", lastSent(p, "actionbar"));
    }

    @Test
    void clotsStackOnlyOnClots() {
        open();
        table.setSecondary(clots(60));
        p.setItemOnCursor(clots(10));
        server.actions().click(p, 1, ClickType.RIGHT);
        server.tick(1);
        // A right-click adds one clot to the 60. A left-click then fills the slot up to 64 and
        // leaves 6 of the remaining 9 on the cursor.
        assertEquals(61, clots());
        server.actions().click(p, 1, ClickType.LEFT);
        server.tick(1);
        assertEquals(64, clots());
        assertEquals(6, p.getItemOnCursor().getAmount());
        p.getInventory().setItem(3, clots(5));
        server.actions().click(p, 2 + 27 + 3, ClickType.SHIFT_LEFT);
        server.tick(1);
        // With the slot already at 64 a shift-click moves nothing, so all 5 stay in hotbar slot 3.
        assertEquals(5, p.getInventory().getItem(3).getAmount());

        table.setSecondary(new ItemStack(Material.LAPIS_LAZULI, 3));
        server.actions().click(p, 1, ClickType.LEFT);
        server.tick(1);
        // Clots are not swapped with lapis: the lapis stays in the slot and the cursor keeps its 6
        // clots.
        assertEquals(Material.LAPIS_LAZULI, table.getSecondary().getType());
        assertEquals(6, p.getItemOnCursor().getAmount());
        p.setItemOnCursor(new ItemStack(Material.ORANGE_DYE, 2));
        // Orange dye without the clot model is not intercepted, so the drag and the click go
        // through uncancelled.
        assertFalse(server.actions().drag(p, Set.of(1)).isCancelled());
        assertFalse(server.actions().click(p, 1, ClickType.LEFT).isCancelled());
    }

    @Test
    void withoutTheDatapackNoOffers() throws Exception {
        try (var files = Files.walk(dir.resolve("world/datapacks"))) {
            // Reverse order deletes files before their directories, so each directory is empty
            // when its turn comes.
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
        restart();
        open();
        // After a restart without the datapack no offers appear, and the actionbar asks for the
        // datapack to be installed.
        assertEquals("[null, null, null]", offers(Material.BOOK, 5));
        assertEquals("Нет зачарований: поставьте датапак NMV-Characteristic и перезапустите сервер", lastSent(p, "actionbar"));
    }
}
