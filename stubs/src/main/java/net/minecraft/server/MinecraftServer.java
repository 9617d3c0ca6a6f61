// Stand-in for Minecraft's server: an overworld, a nether, players and ticks; starting it loads the mod.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.*;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.*;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.*;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final ServerLevel overworld = new ServerLevel(Level.OVERWORLD), nether = new ServerLevel(Level.NETHER);
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public MinecraftServer(Path gameDir) throws ReflectiveOperationException {
        Event.reset();
        ServerPlayNetworking.reset();
        FabricLoader.launch(gameDir).getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
    }

    public ServerLevel overworld() { return overworld; }
    public ServerLevel getLevel(ResourceKey<Level> key) { return key == Level.NETHER ? nether : overworld; }
    public PlayerList getPlayerList() { return playerList; }
    public void execute(Runnable task) { tasks.add(task); }

    public void tickServer() {
        while (!tasks.isEmpty()) tasks.poll().run();
        for (ServerPlayer player : playerList.getPlayers()) {
            player.tickCount++;
            player.containerMenu.broadcastChanges();
        }
        ServerTickEvents.END_SERVER_TICK.invoke(listener -> listener.onEndTick(this));
    }

    public void stopServer() { ServerLifecycleEvents.SERVER_STOPPED.invoke(listener -> listener.onServerStopped(this)); }
}
