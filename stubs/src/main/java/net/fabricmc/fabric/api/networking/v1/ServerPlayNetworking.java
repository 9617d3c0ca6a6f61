// Stand-in for Fabric API's ServerPlayNetworking: payloads go through their type's codec, as over the network.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import java.util.*;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

@SuppressWarnings("unchecked")
public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }

    public record Context(MinecraftServer server, ServerPlayer player) {}

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        RECEIVERS.put(type, handler);
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) { return PayloadTypeRegistry.S2C.codecs.containsKey(type); }
    public static void send(ServerPlayer player, CustomPacketPayload payload) { player.connection.sent.add(transmit(PayloadTypeRegistry.S2C, payload)); }

    // The host's side: what the player's client sent reaches the receiver registered for its type.
    public static <T extends CustomPacketPayload> void receive(ServerPlayer player, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        T received = transmit(PayloadTypeRegistry.C2S, payload);
        if (handler != null) handler.receive(received, new Context(player.server, player));
    }

    private static <T extends CustomPacketPayload> T transmit(PayloadTypeRegistry registry, T payload) {
        StreamCodec<RegistryFriendlyByteBuf, T> codec = (StreamCodec<RegistryFriendlyByteBuf, T>) registry.codecs.get(payload.type());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        T received = codec.decode(buf);
        if (buf.readableBytes() > 0) throw new IllegalStateException(payload.type() + " left bytes unread");
        return received;
    }

    public static void reset() {
        RECEIVERS.clear();
        PayloadTypeRegistry.C2S.codecs.clear();
        PayloadTypeRegistry.S2C.codecs.clear();
    }
}
