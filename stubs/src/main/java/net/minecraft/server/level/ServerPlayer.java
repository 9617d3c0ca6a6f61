// Stand-in for Minecraft's ServerPlayer, which joins the server as it is made and is its own permission set.
package net.minecraft.server.level;

import java.util.*;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public final Set<Permissions> granted = EnumSet.noneOf(Permissions.class);
    /**
     * Random for each object; Minecraft takes the UUID from the player's game profile, so it stays
     * the same across joins.
     */
    private final UUID uuid = UUID.randomUUID();
    private final Component name;

    public ServerPlayer(MinecraftServer server, String name) {
        super(server.overworld);
        this.server = server;
        this.name = Component.literal(name);
        server.players.put(uuid, this);
    }

    public UUID getUUID() { return uuid; }
    public Component getName() { return name; }
    public ServerLevel level() { return (ServerLevel) level; }
    public ServerPlayer permissions() { return this; }
    public boolean hasPermission(Permissions permission) { return granted.contains(permission); }
}
