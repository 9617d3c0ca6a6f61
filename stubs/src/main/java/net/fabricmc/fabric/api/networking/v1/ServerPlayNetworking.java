// Stand-in for Fabric API's ServerPlayNetworking; receive is the host's side of what a client sends.
package net.fabricmc.fabric.api.networking.v1;

import java.util.*;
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

    /**
     * Ignores player here. Fabric's canSend also requires that player's client to accept the type.
     */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) { return PayloadTypeRegistry.S2C.codecs.containsKey(type); }
    public static void send(ServerPlayer player, CustomPacketPayload payload) { player.connection.sent.add(PayloadTypeRegistry.S2C.transmit(payload)); }

    public static void receive(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = PayloadTypeRegistry.C2S.transmit(payload);
        if (RECEIVERS.containsKey(payload.type())) RECEIVERS.get(payload.type()).receive(received, new Context(player.server, player));
    }

    public static void reset() {
        RECEIVERS.clear();
        PayloadTypeRegistry.C2S.codecs.clear();
        PayloadTypeRegistry.S2C.codecs.clear();
    }
}
