// Stand-in for Minecraft's ServerGamePacketListenerImpl; sent keeps what the server sent.
package net.minecraft.server.network;

import java.util.*;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    public final List<CustomPacketPayload> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void disconnect() {
        player.server.players.remove(player.getUUID());
        ServerPlayConnectionEvents.DISCONNECT.invoke(listener -> listener.onPlayDisconnect(this, player.server));
    }
}
