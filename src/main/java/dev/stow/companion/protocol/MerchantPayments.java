package dev.stow.companion.protocol;

import java.util.function.IntConsumer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * Fills a merchant menu's payment slots through the clicks a player makes by hand. Shared with the
 * client half.
 */
public final class MerchantPayments {
    private static final int INVENTORY = 3;

    private MerchantPayments() {}

    /**
     * Puts the offer's first cost in slot 0 and its second, if any, in slot 1, from the player's
     * inventory slots of the menu. What a payment slot holds that does not match its cost goes back
     * to the inventory first. click takes a PICKUP click on a slot index. Returns whether the payment
     * covers one trade; the cursor is left empty either way.
     */
    public static boolean refill(MerchantMenu menu, int offer, Player player, IntConsumer click) {
        MerchantOffer chosen = menu.getOffers().get(offer);
        ItemStack[] costs = { chosen.getCostA(), chosen.getCostB() };
        boolean covered = true;
        for (int pay = 0; pay < costs.length; pay++) {
            ItemStack cost = costs[pay], held = menu.getSlot(pay).getItem();
            if (!held.isEmpty() && (cost.isEmpty() || !ItemStack.isSameItemSameComponents(held, cost))) {
                click.accept(pay);
                stow(menu, click);
                if (!menu.getCarried().isEmpty()) {
                    click.accept(pay);
                    return false;
                }
            }
            for (int i = INVENTORY; i < menu.slots.size() && menu.getSlot(pay).getItem().getCount() < cost.getCount(); i++) {
                if (!ItemStack.isSameItemSameComponents(menu.getSlot(i).getItem(), cost)) continue;
                click.accept(i);
                click.accept(pay);
                // The slot it came from is empty now, so the rest goes back there.
                if (!menu.getCarried().isEmpty()) click.accept(i);
            }
            covered &= menu.getSlot(pay).getItem().getCount() >= cost.getCount();
        }
        return covered;
    }

    /**
     * Puts the carried stack into the inventory: onto stacks of the same item with room, or into
     * empty slots.
     */
    private static void stow(MerchantMenu menu, IntConsumer click) {
        for (int i = INVENTORY; i < menu.slots.size() && !menu.getCarried().isEmpty(); i++) {
            ItemStack in = menu.getSlot(i).getItem();
            if (in.isEmpty() || ItemStack.isSameItemSameComponents(in, menu.getCarried()) && in.getCount() < in.getMaxStackSize())
                click.accept(i);
        }
    }
}
