// Stand-in for Minecraft's MerchantMenu: two payment slots, the result slot 2, then the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.*;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.*;

public class MerchantMenu extends AbstractContainerMenu {
    private final MerchantOffers offers;
    private int selectionHint;
    private final SimpleContainer trade = new SimpleContainer(3) {
        public void setChanged() { updateSellItem(); }
    };

    public MerchantMenu(int containerId, Inventory inventory, MerchantOffers offers) {
        super(containerId);
        this.offers = offers;
        addSlots(trade, inventory);
        slots.set(2, new Slot(trade, 2) {
            public boolean mayPlace(ItemStack stack) { return false; }

            // Taking the result pays for it and counts a use of the offer.
            public void onTake(Player player, ItemStack stack) {
                offers.get(selectionHint).take(trade.getItem(0), trade.getItem(1));
                updateSellItem();
            }
        });
    }

    public MerchantOffers getOffers() { return offers; }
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
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = getSlot(index).getItem();
        for (int i = 3; i < slots.size() && index == 2 && !result.isEmpty(); i++) {
            ItemStack in = getSlot(i).getItem();
            if (!in.isEmpty() && (!ItemStack.isSameItemSameComponents(in, result) || in.getCount() + result.getCount() > in.getMaxStackSize()))
                continue;
            getSlot(i).setByPlayer(result.copyWithCount(in.getCount() + result.getCount()));
            getSlot(2).onTake(player, result);
            return result;
        }
        return ItemStack.EMPTY;
    }
}
