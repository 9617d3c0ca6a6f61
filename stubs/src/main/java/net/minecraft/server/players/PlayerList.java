// Stand-in for Minecraft's PlayerList.
package net.minecraft.server.players;

import java.util.*;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();

    public void placeNewPlayer(ServerPlayer player) { players.put(player.getUUID(), player); }
    public void remove(ServerPlayer player) { players.remove(player.getUUID()); }
    public ServerPlayer getPlayer(UUID id) { return players.get(id); }
    public List<ServerPlayer> getPlayers() { return List.copyOf(players.values()); }
}
