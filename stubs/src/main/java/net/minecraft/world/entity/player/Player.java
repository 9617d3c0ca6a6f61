// Stand-in for Minecraft's Player; its inventory menu is a chest menu over no container.
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.*;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.*;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final SimpleContainer inventory = new SimpleContainer(36);
    public final AbstractContainerMenu inventoryMenu = new ChestMenu(0, inventory, new SimpleContainer(0));
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private int containerCounter;

    public Player(Level level) { super(level); }
    public SimpleContainer getInventory() { return inventory; }
    public void closeContainer() { containerMenu = inventoryMenu; }
    // No spawn protection and no world border here.
    public boolean mayInteract(ServerLevel level, BlockPos pos) { return level.hasChunkAt(pos); }

    public void openMenu(MenuProvider provider) {
        containerCounter = containerCounter % 100 + 1;
        // Swaps menus without closing the old one or checking for null, both of which Minecraft's
        // server player does.
        containerMenu = provider.createMenu(containerCounter, inventory, this);
    }
}
