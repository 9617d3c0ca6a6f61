/*
 * Defines the storage owner packets. The client sends a block position and an action number. The
 * server answers with the dimension, that position, the Owner, an editable flag and a status.
 * Owner is also embedded in AreaClaimProtocol.Result through read and write, so its two strings
 * and flag have one wire layout for both protocols.
 */
package dev.stow.companion.protocol;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class StorageOwnerProtocol {

    public record Owner(String id, String name, boolean shared) {
        /**
         * Package-private, so only codecs in this package call it. It must read the fields in the
         * order write puts them.
         */
        static Owner read(RegistryFriendlyByteBuf buf) {
            return new Owner(buf.readUtf(), buf.readUtf(), buf.readBoolean());
        }

        void write(RegistryFriendlyByteBuf buf) {
            buf.writeUtf(id);
            buf.writeUtf(name);
            buf.writeBoolean(shared);
        }
    }

    public record Request(BlockPos pos, int action) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(Identifier.fromNamespaceAndPath("stow-companion", "storage_owner_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.ofMember((r, buf) -> {
            buf.writeBlockPos(r.pos);
            buf.writeVarInt(r.action);
        }, buf -> new Request(buf.readBlockPos(), buf.readVarInt()));

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    /**
     * The reader decodes the dimension, position, owner, flag and status in the same order the
     * writer emits them.
     */
    public record Result(String dimension, BlockPos pos, Owner owner, boolean editable, int status) implements CustomPacketPayload {
        public static final Type<Result> TYPE = new Type<>(Identifier.fromNamespaceAndPath("stow-companion", "storage_owner_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Result> CODEC = StreamCodec.ofMember((r, buf) -> {
            buf.writeUtf(r.dimension);
            buf.writeBlockPos(r.pos);
            r.owner.write(buf);
            buf.writeBoolean(r.editable);
            buf.writeVarInt(r.status);
        }, buf -> new Result(buf.readUtf(), buf.readBlockPos(), Owner.read(buf), buf.readBoolean(), buf.readVarInt()));

        @Override
        public Type<Result> type() {
            return TYPE;
        }
    }

    public static void register() {
        PayloadTypeRegistry.playC2S().register(Request.TYPE, Request.CODEC);
        PayloadTypeRegistry.playS2C().register(Result.TYPE, Result.CODEC);
    }
}
