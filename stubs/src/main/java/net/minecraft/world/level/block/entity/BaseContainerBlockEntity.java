// Stand-in for Minecraft's BaseContainerBlockEntity: 27 slots and no lock; it saves no items here.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.*;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.*;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    private final SimpleContainer items = new SimpleContainer(27);

    protected BaseContainerBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }
    public boolean canOpen(Player player) { return true; }
    public int getContainerSize() { return 27; }
    public ItemStack getItem(int slot) { return items.getItem(slot); }
    public void setItem(int slot, ItemStack stack) { items.setItem(slot, stack); }

    /**
     * Never calls canOpen, which Minecraft checks before making a menu, and picks the menu itself:
     * ShulkerBoxMenu for a shulker box, ChestMenu for any other container.
     */
    public AbstractContainerMenu createMenu(int id, SimpleContainer inventory, Player player) {
        return this instanceof ShulkerBoxBlockEntity ? new ShulkerBoxMenu(id, inventory, this) : new ChestMenu(id, inventory, this);
    }

    protected void saveAdditional(ValueOutput output) {}
    protected void loadAdditional(ValueInput input) {}
    public final void saveWithoutMetadata(ValueOutput output) { saveAdditional(output); }
    public final void loadWithComponents(ValueInput input) { loadAdditional(input); }

    public boolean stillValid(Player player) {
        BlockPos pos = getBlockPos();
        return level.getBlockEntity(pos) == this && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }
}
