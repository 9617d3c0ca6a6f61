// Stand-in for Minecraft's BlockState: a block and, for a chest, its type, the one property used here.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.*;

@SuppressWarnings("unchecked")
public record BlockState(Block getBlock, ChestType type) {
    public boolean is(Block block) { return getBlock == block; }
    public <T> T getValue(Property<T> property) { return (T) type; }
    public <T> BlockState setValue(Property<T> property, T value) { return new BlockState(getBlock, (ChestType) value); }
}
