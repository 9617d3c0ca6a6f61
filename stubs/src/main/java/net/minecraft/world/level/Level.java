// Stand-in for Minecraft's Level, which is its own chunk source; its chunks stay loaded until unloaded.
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
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(new Identifier("minecraft", "overworld"));
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Set<List<Integer>> unloaded = new HashSet<>();

    public ResourceKey<Level> dimension() { return OVERWORLD; }
    public Level getChunkSource() { return this; }
    public LevelChunk getChunkNow(int x, int z) { return unloaded.contains(List.of(x, z)) ? null : new LevelChunk(this); }
    public void unload(int x, int z) { unloaded.add(List.of(x, z)); }
    public boolean hasChunkAt(BlockPos pos) { return getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null; }
    public BlockState getBlockState(BlockPos pos) { return hasChunkAt(pos) ? states.getOrDefault(pos, Blocks.AIR.defaultBlockState()) : Blocks.AIR.defaultBlockState(); }
    public BlockEntity getBlockEntity(BlockPos pos) { return hasChunkAt(pos) ? blockEntities.get(pos) : null; }

    public void placeBlock(BlockPos pos, BlockState state, LivingEntity placer) {
        if (!getBlockState(pos).is(state.getBlock())) blockEntities.put(pos, state.getBlock().newBlockEntity(pos, state));
        states.put(pos, state);
        if (blockEntities.get(pos) != null) blockEntities.get(pos).setLevel(this);
        // Passes an empty stack; Minecraft passes the item stack that was placed.
        state.getBlock().setPlacedBy(this, pos, state, placer, ItemStack.EMPTY);
    }
}
