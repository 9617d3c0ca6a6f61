// Stand-in for Minecraft's ShulkerBoxMenu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ShulkerBoxMenu extends ChestMenu {
    public ShulkerBoxMenu(int containerId, Inventory inventory, Container container) { super(containerId, inventory, container); }
}
