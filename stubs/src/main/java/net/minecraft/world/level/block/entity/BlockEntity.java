// Stand-in for Minecraft's BlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockPos pos;
    protected Level level;

    public BlockEntity(BlockPos pos, BlockState state) { this.pos = pos; }
    public BlockPos getBlockPos() { return pos; }
    public void setLevel(Level level) { this.level = level; }
    /**
     * Does nothing; Minecraft marks the chunk for saving.
     */
    public void setChanged() {}
}
