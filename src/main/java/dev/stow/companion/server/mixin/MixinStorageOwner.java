/*
 * Gives every base container block entity an owner slot that implements OwnedStorage and is kept
 * through saving and loading under a "stow_owner" child holding id, name and shared. Loading
 * clears the slot first, so a block entity read without that child ends up unowned.
 */
package dev.stow.companion.server.mixin;

import dev.stow.companion.protocol.StorageOwnerProtocol.Owner;
import dev.stow.companion.server.OwnedStorage;

import java.util.UUID;

import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BaseContainerBlockEntity.class)
public abstract class MixinStorageOwner implements OwnedStorage {
    @Unique
    private Owner stow$owner;

    @Override
    public Owner stow$owner() {
        return stow$owner;
    }

    @Override
    public void stow$owner(Owner owner) {
        // Marking the block entity changed makes the new owner part of its next save.
        stow$owner = owner;
        ((BaseContainerBlockEntity) (Object) this).setChanged();
    }

    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void stow$save(ValueOutput out, CallbackInfo ci) {
        // A null owner writes no child at all, which loading reads back as unowned.
        if (stow$owner != null) {
            ValueOutput tag = out.child("stow_owner");
            tag.putString("id", stow$owner.id());
            tag.putString("name", stow$owner.name());
            tag.putBoolean("shared", stow$owner.shared());
        }
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void stow$load(ValueInput in, CallbackInfo ci) {
        stow$owner = null;
        ValueInput tag = in.childOrEmpty("stow_owner");
        String id = tag.getStringOr("id", "");
        String name = tag.getStringOr("name", "");
        // Only an id that parses as a UUID together with a non-blank name of at most 48 characters
        // is restored, so a blank or overlong name also leaves the owner null.
        try {
            UUID.fromString(id);
            if (!name.isBlank() && name.length() <= 48) {
                stow$owner = new Owner(id, name, tag.getBooleanOr("shared", false));
            }
        } catch (IllegalArgumentException ignored) {
            // a missing or malformed id leaves the storage without an owner
        }
    }
}
