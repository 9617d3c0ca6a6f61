// Stand-in for Minecraft's LevelChunk.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public record LevelChunk(Level level) {
    /**
     * Asks the level, where Minecraft's chunk reads its own block-entity map.
     */
    public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }
}
