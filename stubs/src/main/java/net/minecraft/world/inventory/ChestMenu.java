// Stand-in for Minecraft's ChestMenu.
package net.minecraft.world.inventory;

import net.minecraft.world.*;
import net.minecraft.world.entity.player.Player;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    /**
     * Takes no menu type or row count, unlike Minecraft's ChestMenu.
     */
    public ChestMenu(int containerId, SimpleContainer inventory, Container container) {
        super(containerId, container, inventory);
        this.container = container;
    }

    public boolean stillValid(Player player) { return container.stillValid(player); }
}
