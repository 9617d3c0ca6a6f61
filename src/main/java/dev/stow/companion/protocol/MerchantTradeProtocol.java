/*
 * Defines the instant trade packets. The client names an offer index in its open merchant menu
 * along with a request id, the menu's id and its state id, all written as four varints. The server
 * replies with the same id and a trade count. register adds Request as client-to-server and Result
 * as server-to-client, and must run first.
 */
package dev.stow.companion.protocol;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class MerchantTradeProtocol {

    public record Request(int id, int menuId, int stateId, int offer) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(Identifier.fromNamespaceAndPath("stow-companion", "merchant_trade_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.ofMember((r, buf) -> {
            for (int value : new int[] { r.id, r.menuId, r.stateId, r.offer })
                buf.writeVarInt(value);
        }, buf -> new Request(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    /**
     * trades counts completed repeats of the offer. For example, 7 emeralds against a 2-emerald
     * offer with 4 uses left give 3.
     */
    public record Result(int id, int trades) implements CustomPacketPayload {
        public static final Type<Result> TYPE = new Type<>(Identifier.fromNamespaceAndPath("stow-companion", "merchant_trade_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Result> CODEC = StreamCodec.ofMember((r, buf) -> {
            buf.writeVarInt(r.id);
            buf.writeVarInt(r.trades);
        }, buf -> new Result(buf.readVarInt(), buf.readVarInt()));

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
