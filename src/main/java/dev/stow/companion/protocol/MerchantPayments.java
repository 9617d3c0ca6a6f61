package dev.stow.companion.protocol;

import java.util.function.IntConsumer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

public final class MerchantPayments {
    private static final int INVENTORY = 3;

    private MerchantPayments() {}

    /**
     * Puts the offer's costs in slots 0 and 1 from the inventory, through click (a PICKUP on a slot),
     * after returning what does not match. True when they cover one trade; the cursor ends empty.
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
                if (!menu.getCarried().isEmpty()) click.accept(i);
            }
            covered &= menu.getSlot(pay).getItem().getCount() >= cost.getCount();
        }
        return covered;
    }

    // Puts the carried stack onto inventory stacks of its item with room, or into empty slots.
    private static void stow(MerchantMenu menu, IntConsumer click) {
        for (int i = INVENTORY; i < menu.slots.size() && !menu.getCarried().isEmpty(); i++) {
            ItemStack in = menu.getSlot(i).getItem();
            if (in.isEmpty() || ItemStack.isSameItemSameComponents(in, menu.getCarried()) && in.getCount() < in.getMaxStackSize())
                click.accept(i);
        }
    }
}
