// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.*;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.*;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();
    public final AbstractContainerMenu inventoryMenu = new AbstractContainerMenu(0) {
        { addSlots(new SimpleContainer(0), inventory); }

        public boolean stillValid(Player player) { return true; }
    };
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private int containerCounter;

    public Player(Level level) { super(level); }
    public Inventory getInventory() { return inventory; }
    public PlayerEnderChestContainer getEnderChestInventory() { return enderChest; }
    public void closeContainer() { containerMenu = inventoryMenu; }
    // No spawn protection and no world border here: every loaded block may be used.
    public boolean mayInteract(ServerLevel level, BlockPos pos) { return level.hasChunkAt(pos); }

    public void openMenu(MenuProvider provider) {
        containerCounter = containerCounter % 100 + 1;
        containerMenu = provider.createMenu(containerCounter, inventory, this);
    }
}
