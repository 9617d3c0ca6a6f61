// Stand-in for Minecraft's Level: block states and block entities in chunks; the level is its own chunk source.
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
    private static long key(int x, int z) { return (long) x << 32 | z & 0xFFFFFFFFL; }
    private LevelChunk chunkAt(BlockPos pos) { return getChunkNow(pos.getX() >> 4, pos.getZ() >> 4); }
    public boolean hasChunkAt(BlockPos pos) { return chunkAt(pos) != null; }

    // The chunk, or null while it is unloaded.
    public LevelChunk getChunkNow(int x, int z) {
        return unloaded.contains(key(x, z)) ? null : chunks.computeIfAbsent(key(x, z), k -> new LevelChunk(this));
    }

    // An unloaded chunk is out of reach; loaded again, its block entities are read back from what they saved.
    public void setLoaded(int x, int z, boolean loaded) {
        if (loaded && unloaded.remove(key(x, z))) getChunkNow(x, z).reload();
        if (!loaded) unloaded.add(key(x, z));
    }

    public BlockState getBlockState(BlockPos pos) {
        return hasChunkAt(pos) ? chunkAt(pos).getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return hasChunkAt(pos) ? chunkAt(pos).getBlockEntity(pos) : null; }

    // Places a block as a player or mob does: the block is set, then told who placed it.
    public void placeBlock(BlockPos pos, BlockState state, LivingEntity placer) {
        if (!hasChunkAt(pos)) return;
        chunkAt(pos).setBlockState(pos, state);
        state.getBlock().setPlacedBy(this, pos, state, placer, ItemStack.EMPTY);
    }
}
