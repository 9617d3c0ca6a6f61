// Stand-in for Minecraft's MerchantMenu.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.world.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

public class MerchantMenu extends AbstractContainerMenu {
    private final List<MerchantOffer> offers;
    private int selectionHint;

    public MerchantMenu(int containerId, SimpleContainer inventory, List<MerchantOffer> offers) {
        super(containerId, new SimpleContainer(3), inventory);
        this.offers = offers;
        Container trade = slots.get(0).container;
        slots.set(2, new Slot(trade, 2) {
            public ItemStack getItem() {
                MerchantOffer offer = offers.get(selectionHint);
                return !offer.isOutOfStock() && offer.satisfiedBy(trade.getItem(0), trade.getItem(1)) ? offer.getResult().copy() : ItemStack.EMPTY;
            }

            public boolean mayPlace(ItemStack stack) { return false; }
            public void onTake(Player player, ItemStack stack) { offers.get(selectionHint).take(trade.getItem(0), trade.getItem(1)); }
        });
    }

    public List<MerchantOffer> getOffers() { return offers; }
    public void setSelectionHint(int hint) { selectionHint = hint; }
    public boolean stillValid(Player player) { return player.containerMenu == this; }

    /**
     * Moves at most one trade result per call, and only from the result slot; Minecraft's
     * shift-click repeats the trade while the result still fits and also moves other slots.
     */
    public void quickMoveStack(Player player, int index) {
        ItemStack result = getSlot(index).getItem();
        for (int i = 3; i < slots.size() && index == 2 && !result.isEmpty(); i++) {
            ItemStack in = getSlot(i).getItem();
            if (in.isEmpty() || ItemStack.isSameItemSameComponents(in, result) && in.getCount() + result.getCount() <= in.getMaxStackSize()) {
                getSlot(i).setByPlayer(result.copyWithCount(in.getCount() + result.getCount()));
                getSlot(2).onTake(player, result);
                return;
            }
        }
    }
}
