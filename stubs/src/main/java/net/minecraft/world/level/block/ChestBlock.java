// Stand-in for Minecraft's ChestBlock; a double chest lies along the x axis here.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.*;

public class ChestBlock extends Block {
    public static final Property<ChestType> TYPE = new Property<>("type");

    public ChestBlock() { super(ChestBlockEntity::new); }
    public BlockState defaultBlockState() { return super.defaultBlockState().setValue(TYPE, ChestType.SINGLE); }
    /**
     * With no facing consulted, a LEFT chest at (2, 0, 0) pairs with (3, 0, 0), and SINGLE or
     * RIGHT gives (1, 0, 0).
     */
    public static BlockPos getConnectedBlockPos(BlockPos pos, BlockState state) { return pos.offset(state.getValue(TYPE) == ChestType.LEFT ? 1 : -1, 0, 0); }
}
