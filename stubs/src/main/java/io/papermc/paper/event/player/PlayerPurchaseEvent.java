// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;

/**
 * The constructor drops rewardExp and increaseTradeUses here, while Paper's event keeps both
 * flags.
 */
public class PlayerPurchaseEvent extends CancellableEvent {
    private final Player player;
    private final Merchant merchant;
    private MerchantRecipe trade;

    public PlayerPurchaseEvent(Player player, Merchant merchant, MerchantRecipe trade, boolean rewardExp,
                               boolean increaseTradeUses) {
        this.player = player;
        this.merchant = merchant;
        this.trade = trade;
    }

    public Player getPlayer() { return player; }
    public Merchant getMerchant() { return merchant; }
    public MerchantRecipe getTrade() { return trade; }
}
