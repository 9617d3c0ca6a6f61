// Stand-in for Minecraft's ChestBlock: a single chest, or one half of a double chest, which lies along the x axis here.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.*;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.*;

public class ChestBlock extends Block {
    public static final Property<ChestType> TYPE = new Property<>("type");

    public ChestBlock() {
        super(ChestBlockEntity::new);
        defaultState = defaultState.setValue(TYPE, ChestType.SINGLE);
    }

    public static BlockPos getConnectedBlockPos(BlockPos pos, BlockState state) {
        return pos.offset(state.getValue(TYPE) == ChestType.LEFT ? 1 : -1, 0, 0);
    }

    // A double chest opens as one menu over both halves.
    public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(pos);
        if (state.getValue(TYPE) == ChestType.SINGLE || !(level.getBlockEntity(getConnectedBlockPos(pos, state)) instanceof ChestBlockEntity other))
            return chest;
        return (id, inventory, player) -> new ChestMenu(id, inventory, new CompoundContainer(other, chest));
    }
}
