// Stand-in for Minecraft's ChestMenu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.*;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(int containerId, Inventory inventory, Container container) {
        super(containerId);
        this.container = container;
        addSlots(container, inventory);
    }

    public boolean stillValid(Player player) { return container.stillValid(player); }
}
