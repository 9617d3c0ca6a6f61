// Stand-in for Minecraft's CompoundContainer.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public record CompoundContainer(Container first, Container second) implements Container {
    public boolean contains(Container container) { return container == first || container == second; }
    /**
     * Fixed at 54 and split at 27; Minecraft uses the two halves' actual sizes.
     */
    public int getContainerSize() { return 54; }
    public ItemStack getItem(int slot) { return (slot < 27 ? first : second).getItem(slot % 27); }
    public void setItem(int slot, ItemStack stack) { (slot < 27 ? first : second).setItem(slot % 27, stack); }
    public void setChanged() {}
    public boolean stillValid(Player player) { return first.stillValid(player) && second.stillValid(player); }
}
