// Stand-in for Minecraft's ShulkerBoxMenu.
package net.minecraft.world.inventory;

import net.minecraft.world.*;

public class ShulkerBoxMenu extends ChestMenu {
    /**
     * Its slots accept shulker boxes; Minecraft's shulker box menu refuses them.
     */
    public ShulkerBoxMenu(int containerId, SimpleContainer inventory, Container container) { super(containerId, inventory, container); }
}
