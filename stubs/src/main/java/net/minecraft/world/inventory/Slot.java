// Stand-in for Minecraft's Slot.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;

    public Slot(Container container, int slot) {
        this.container = container;
        this.slot = slot;
    }

    public ItemStack getItem() { return container.getItem(slot); }
    public void setChanged() { container.setChanged(); }
    public boolean mayPlace(ItemStack stack) { return true; }
    public boolean mayPickup(Player player) { return true; }
    public boolean isActive() { return true; }
    /**
     * Ignores the container's own limit; Minecraft takes the lower of that limit and the stack's.
     */
    public int getMaxStackSize(ItemStack stack) { return stack.getMaxStackSize(); }
    public void onTake(Player player, ItemStack stack) {}

    public void setByPlayer(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }
}
