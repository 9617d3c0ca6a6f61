// Stand-in for Minecraft's server, which is its own player list and never stops.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.*;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.*;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.*;

public class MinecraftServer {
    public final ServerLevel overworld = new ServerLevel();
    public final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public MinecraftServer(Path gameDir) throws Exception {
        Event.reset();
        ServerPlayNetworking.reset();
        // Runs the main entrypoints whenever a server is built; Fabric runs them once per launch,
        // before any server exists.
        FabricLoader.launch(gameDir).getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
    }

    public MinecraftServer getPlayerList() { return this; }
    public ServerPlayer getPlayer(UUID id) { return players.get(id); }
    public void execute(Runnable task) { tasks.add(task); }

    public void tickServer() {
        while (!tasks.isEmpty()) tasks.poll().run();
        for (ServerPlayer player : players.values()) {
            player.tickCount++;
            player.containerMenu.broadcastChanges();
        }
        ServerTickEvents.END_SERVER_TICK.invoke(listener -> listener.onEndTick(this));
    }
}
