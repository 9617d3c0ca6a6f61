// Stand-in for Minecraft's Block.
package net.minecraft.world.level.block;

import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BiFunction<BlockPos, BlockState, BlockEntity> blockEntity;

    public Block(BiFunction<BlockPos, BlockState, BlockEntity> blockEntity) { this.blockEntity = blockEntity; }
    /**
     * Makes a new state on each call; Minecraft returns one shared instance, so compare states
     * with equals here.
     */
    public BlockState defaultBlockState() { return new BlockState(this, null); }
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return blockEntity == null ? null : blockEntity.apply(pos, state); }
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}
}
