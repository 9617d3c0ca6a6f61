// Stand-in for Fabric API's ServerPlayNetworking: receivers by payload type, and payloads sent to players.
package net.fabricmc.fabric.api.networking.v1;

import java.util.*;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }

    public record Context(MinecraftServer server, ServerPlayer player) {}

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        RECEIVERS.put(type, handler);
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return PayloadTypeRegistry.playS2C().codecs.containsKey(type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.sent.add(PayloadTypeRegistry.playS2C().transmit(payload));
    }

    // The host's side: what the player's client sent reaches the receiver registered for its type.
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(ServerPlayer player, T payload) {
        T received = PayloadTypeRegistry.playC2S().transmit(payload);
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        if (handler != null) handler.receive(received, new Context(player.server, player));
    }

    public static void reset() {
        RECEIVERS.clear();
        PayloadTypeRegistry.playC2S().codecs.clear();
        PayloadTypeRegistry.playS2C().codecs.clear();
    }
}
