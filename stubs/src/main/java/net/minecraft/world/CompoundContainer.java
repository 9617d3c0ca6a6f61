// Stand-in for Minecraft's CompoundContainer.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CompoundContainer implements Container {
    private final Container first, second;

    public CompoundContainer(Container first, Container second) {
        this.first = first;
        this.second = second;
    }

    public boolean contains(Container container) { return container == first || container == second; }
    public int getContainerSize() { return first.getContainerSize() + second.getContainerSize(); }
    public boolean stillValid(Player player) { return first.stillValid(player) && second.stillValid(player); }

    public ItemStack getItem(int slot) {
        int size = first.getContainerSize();
        return slot < size ? first.getItem(slot) : second.getItem(slot - size);
    }

    public void setItem(int slot, ItemStack stack) {
        int size = first.getContainerSize();
        if (slot < size) first.setItem(slot, stack);
        else second.setItem(slot - size, stack);
    }

    public void setChanged() {
        first.setChanged();
        second.setChanged();
    }
}
