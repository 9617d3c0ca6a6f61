// Stand-in for Minecraft's LevelChunk.
package net.minecraft.world.level.chunk;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level) { this.level = level; }
    public BlockState getBlockState(BlockPos pos) { return states.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    // A block entity stays while its block does, as a chest's does when it joins a double chest.
    public void setBlockState(BlockPos pos, BlockState state) {
        if (getBlockState(pos).is(state.getBlock())) {
            states.put(pos, state);
            return;
        }
        states.put(pos, state);
        BlockEntity blockEntity = state.getBlock().newBlockEntity(pos, state);
        blockEntities.remove(pos);
        if (blockEntity == null) return;
        blockEntity.setLevel(level);
        blockEntities.put(pos, blockEntity);
    }
}
