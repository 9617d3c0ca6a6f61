// Stand-in for Minecraft's MenuProvider.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {
    /**
     * Gets the player's inventory as a SimpleContainer here, not as Minecraft's Inventory.
     */
    AbstractContainerMenu createMenu(int containerId, SimpleContainer inventory, Player player);
}
