/*
 * Runs at the end of every Block.setPlacedBy that reaches Block's own body, passing the level,
 * position and placer (possibly a non-player or null) to StorageOwnerServer.placed.
 */
package dev.stow.companion.server.mixin;

import dev.stow.companion.server.StorageOwnerServer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A container placed by a player gets that player as its owner.
 */
@Mixin(Block.class)
public abstract class MixinBlockPlaced {
    /**
     * The TAIL injection sits in Block's body, so a block subclass that overrides setPlacedBy
     * without calling super never reaches it.
     */
    @Inject(method = "setPlacedBy", at = @At("TAIL"))
    private void stow$placed(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack, CallbackInfo ci) {
        StorageOwnerServer.placed(level, pos, placer);
    }
}
