// Stand-in for Minecraft's Blocks.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.entity.*;

public final class Blocks {
    public static final Block AIR = new Block(null), BARREL = new Block(BarrelBlockEntity::new), SHULKER_BOX = new Block(ShulkerBoxBlockEntity::new);
    public static final ChestBlock CHEST = new ChestBlock();
}
