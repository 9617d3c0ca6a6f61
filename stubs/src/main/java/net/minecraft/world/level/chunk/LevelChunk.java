// Stand-in for Minecraft's LevelChunk.
package net.minecraft.world.level.chunk;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.*;

public class LevelChunk {
    private final Level level;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level) { this.level = level; }
    public BlockState getBlockState(BlockPos pos) { return states.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    // A block entity stays while its block does, as a chest's does when it joins a double chest.
    public void setBlockState(BlockPos pos, BlockState state) {
        if (!getBlockState(pos).is(state.getBlock())) blockEntities.remove(pos);
        states.put(pos, state);
        BlockEntity blockEntity = blockEntities.containsKey(pos) ? null : state.getBlock().newBlockEntity(pos, state);
        if (blockEntity == null) return;
        blockEntity.setLevel(level);
        blockEntities.put(pos, blockEntity);
    }

    // Saves each block entity and loads it into a fresh one, as unloading the chunk and loading it again does.
    public void reload() {
        blockEntities.replaceAll((pos, old) -> {
            ValueOutput output = new ValueOutput();
            old.saveWithoutMetadata(output);
            BlockEntity fresh = states.get(pos).getBlock().newBlockEntity(pos, states.get(pos));
            fresh.setLevel(level);
            fresh.loadWithComponents(new ValueInput(output.tag));
            return fresh;
        });
    }
}
