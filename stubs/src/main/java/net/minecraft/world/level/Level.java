// Stand-in for Minecraft's Level, which is its own chunk source.
package net.minecraft.world.level;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.*;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(Identifier.withDefaultNamespace("overworld")),
            NETHER = new ResourceKey<>(Identifier.withDefaultNamespace("the_nether"));
    private final ResourceKey<Level> dimension;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Set<Long> unloaded = new HashSet<>();

    public Level(ResourceKey<Level> dimension) { this.dimension = dimension; }
    public ResourceKey<Level> dimension() { return dimension; }
    public Level getChunkSource() { return this; }
    public void unload(int x, int z) { unloaded.add((long) x << 32 | z & 0xFFFFFFFFL); }
    public boolean hasChunkAt(BlockPos pos) { return getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null; }
    public BlockState getBlockState(BlockPos pos) { return hasChunkAt(pos) ? chunkAt(pos).getBlockState(pos) : Blocks.AIR.defaultBlockState(); }
    public BlockEntity getBlockEntity(BlockPos pos) { return hasChunkAt(pos) ? chunkAt(pos).getBlockEntity(pos) : null; }
    private LevelChunk chunkAt(BlockPos pos) { return getChunkNow(pos.getX() >> 4, pos.getZ() >> 4); }

    // The chunk, or null once it is unloaded.
    public LevelChunk getChunkNow(int x, int z) {
        long key = (long) x << 32 | z & 0xFFFFFFFFL;
        return unloaded.contains(key) ? null : chunks.computeIfAbsent(key, k -> new LevelChunk(this));
    }

    // Places a block as a player or mob does: the block is set, then told who placed it.
    public void placeBlock(BlockPos pos, BlockState state, LivingEntity placer) {
        chunkAt(pos).setBlockState(pos, state);
        state.getBlock().setPlacedBy(this, pos, state, placer, ItemStack.EMPTY);
    }
}
