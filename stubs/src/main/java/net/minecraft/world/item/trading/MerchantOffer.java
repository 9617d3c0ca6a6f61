// Stand-in for Minecraft's MerchantOffer.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemStack costA, costB, result;
    private final int maxUses;
    private int uses;

    public MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result, int maxUses) {
        this.costA = costA;
        this.costB = costB;
        this.result = result;
        this.maxUses = maxUses;
    }

    public ItemStack getCostA() { return costA; }
    public ItemStack getCostB() { return costB; }
    public ItemStack getResult() { return result; }
    public int getUses() { return uses; }
    public boolean isOutOfStock() { return uses >= maxUses; }

    // Each payment slot holds its cost; with no second cost the second slot is empty.
    public boolean satisfiedBy(ItemStack a, ItemStack b) { return covers(a, costA) && covers(b, costB); }

    private static boolean covers(ItemStack paid, ItemStack cost) {
        return cost.isEmpty() ? paid.isEmpty() : ItemStack.isSameItemSameComponents(paid, cost) && paid.getCount() >= cost.getCount();
    }

    // Takes the costs from the payment and counts a use.
    public void take(ItemStack a, ItemStack b) {
        a.shrink(costA.getCount());
        b.shrink(costB.getCount());
        uses++;
    }
}
