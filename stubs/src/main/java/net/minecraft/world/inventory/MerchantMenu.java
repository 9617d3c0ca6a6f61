// Stand-in for Minecraft's MerchantMenu: two payment slots, the result slot 2, then the player's inventory.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

public class MerchantMenu extends AbstractContainerMenu {
    private final List<MerchantOffer> offers;
    private final SimpleContainer trade;
    private int selectionHint;

    public MerchantMenu(int containerId, SimpleContainer inventory, List<MerchantOffer> offers) {
        this(containerId, inventory, offers, new SimpleContainer(3));
    }

    private MerchantMenu(int containerId, SimpleContainer inventory, List<MerchantOffer> offers, SimpleContainer trade) {
        super(containerId, trade, inventory);
        this.offers = offers;
        this.trade = trade;
        // Taking the result pays for it and counts a use of the offer; the payment slots update the result.
        slots.replaceAll(slot -> slot.container != trade ? slot : new Slot(trade, slots.indexOf(slot)) {
            public boolean mayPlace(ItemStack stack) { return slots.indexOf(this) != 2; }
            public void setChanged() { updateSellItem(); }

            public void onTake(Player player, ItemStack stack) {
                if (slots.indexOf(this) == 2) offers.get(selectionHint).take(trade.getItem(0), trade.getItem(1));
                updateSellItem();
            }
        });
    }

    public List<MerchantOffer> getOffers() { return offers; }
    public boolean stillValid(Player player) { return player.containerMenu == this; }

    public void setSelectionHint(int hint) {
        selectionHint = hint;
        updateSellItem();
    }

    // The result slot shows the chosen offer's result while the payment covers it.
    private void updateSellItem() {
        MerchantOffer offer = selectionHint < offers.size() ? offers.get(selectionHint) : null;
        boolean paid = offer != null && !offer.isOutOfStock() && offer.satisfiedBy(trade.getItem(0), trade.getItem(1));
        trade.setItem(2, paid ? offer.getResult().copy() : ItemStack.EMPTY);
    }

    // Shift-clicking the result puts it on a stack of the same item with room, or in an empty slot, and takes the trade.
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
