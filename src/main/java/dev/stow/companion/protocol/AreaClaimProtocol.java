/*
 * Defines the two area claim packets and a box-volume helper. The client sends a Request with a
 * job id, two opposite corners and a cancel flag. The server answers with Result packets carrying
 * that id, the dimension, a status, scan counters, the Owner and a list of block positions. Each
 * CODEC reads fields in exactly the order it writes them, so a new field must be added to both
 * halves. register adds Request as client-to-server and Result as server-to-client, and must run
 * before either is sent or received.
 */
package dev.stow.companion.protocol;

import dev.stow.companion.protocol.StorageOwnerProtocol.Owner;

import java.util.List;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class AreaClaimProtocol {
    /**
     * Counts blocks in the box with both corners included on every axis, so (0,0,0) and (2,1,0)
     * give 3*2*1 = 6. Coordinates are widened to long before subtracting, so a span across the
     * whole int range cannot wrap.
     */
    public static long volume(BlockPos a, BlockPos b) {
        try {
            return Math.multiplyExact(Math.multiplyExact(Math.abs((long) a.getX() - b.getX()) + 1,
                    Math.abs((long) a.getY() - b.getY()) + 1), Math.abs((long) a.getZ() - b.getZ()) + 1);
        } catch (ArithmeticException e) {
            // An overflowing product saturates instead of wrapping negative, so the result never
            // reads smaller than the real box.
            return Long.MAX_VALUE;
        }
    }

    public record Request(int id, BlockPos first, BlockPos second, boolean cancel) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(Identifier.fromNamespaceAndPath("stow-companion", "area_claim_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.ofMember((r, buf) -> {
            buf.writeVarInt(r.id);
            buf.writeBlockPos(r.first);
            buf.writeBlockPos(r.second);
            buf.writeBoolean(r.cancel);
        }, buf -> new Request(buf.readVarInt(), buf.readBlockPos(), buf.readBlockPos(), buf.readBoolean()));

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    public record Result(int id, String dimension, int status, int scanned, int total, int claimed, int skipped, Owner owner,
            List<BlockPos> updates) implements CustomPacketPayload {
        public static final Type<Result> TYPE = new Type<>(Identifier.fromNamespaceAndPath("stow-companion", "area_claim_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Result> CODEC = StreamCodec.ofMember((r, buf) -> {
            buf.writeVarInt(r.id);
            buf.writeUtf(r.dimension);
            for (int value : new int[] { r.status, r.scanned, r.total, r.claimed, r.skipped })
                buf.writeVarInt(value);
            // Owner.read is called at this same point in the reader below, so Owner's field order
            // must match on both sides.
            r.owner.write(buf);
            // The size goes first because the reader uses it as the IntStream range that decides
            // how many positions follow.
            buf.writeVarInt(r.updates.size());
            r.updates.forEach(buf::writeBlockPos);
        }, buf -> new Result(buf.readVarInt(), buf.readUtf(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), Owner.read(buf), IntStream.range(0, buf.readVarInt()).mapToObj(i -> buf.readBlockPos()).toList()));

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
