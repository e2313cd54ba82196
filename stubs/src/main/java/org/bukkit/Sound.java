// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit;

public enum Sound { ITEM_BOOK_PAGE_TURN, BLOCK_AMETHYST_BLOCK_CHIME, BLOCK_METAL_HIT }
