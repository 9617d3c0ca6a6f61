// Stand-in for Fabric API's ServerPlayNetworking: each payload goes through its type's codec, as over the network.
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
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<CustomPacketPayload>> RECEIVERS = new HashMap<>();

    public interface PlayPayloadHandler<T> { void receive(T payload, Context context); }

    public record Context(MinecraftServer server, ServerPlayer player) {}

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        RECEIVERS.put(type, (PlayPayloadHandler<CustomPacketPayload>) handler);
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) { return PayloadTypeRegistry.S2C.codecs.containsKey(type); }
    public static void send(ServerPlayer player, CustomPacketPayload payload) { player.connection.sent.add(transmit(PayloadTypeRegistry.S2C, payload)); }

    public static void receive(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = transmit(PayloadTypeRegistry.C2S, payload);
        if (RECEIVERS.containsKey(payload.type())) RECEIVERS.get(payload.type()).receive(received, new Context(player.server, player));
    }

    private static CustomPacketPayload transmit(PayloadTypeRegistry registry, CustomPacketPayload payload) {
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registry.codecs.get(payload.type());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        CustomPacketPayload received = codec.decode(buf);
        if (buf.readableBytes() > 0) throw new IllegalStateException(payload.type() + " left bytes unread");
        return received;
    }

    public static void reset() {
        RECEIVERS.clear();
        PayloadTypeRegistry.C2S.codecs.clear();
        PayloadTypeRegistry.S2C.codecs.clear();
    }
}
