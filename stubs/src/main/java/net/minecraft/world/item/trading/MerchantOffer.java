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
    public boolean satisfiedBy(ItemStack a, ItemStack b) { return covers(a, costA) && covers(b, costB); }

    private static boolean covers(ItemStack paid, ItemStack cost) {
        return paid.getItem() == cost.getItem() && paid.getCount() >= cost.getCount();
    }

    public void take(ItemStack a, ItemStack b) {
        // Takes the base costs without checking; Minecraft checks satisfiedBy first and charges
        // the adjusted first cost.
        a.shrink(costA.getCount());
        b.shrink(costB.getCount());
        uses++;
    }
}
