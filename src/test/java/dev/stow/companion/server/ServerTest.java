package dev.stow.companion.server;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.properties.ChestType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server, which loads the mod through fabric.mod.json, and connects Alex.
 */
abstract class ServerTest {
    @TempDir
    Path dir;
    MinecraftServer server;
    Level level;
    ServerPlayer alex;

    @BeforeEach
    void start() throws Exception {
        server = new MinecraftServer(dir);
        level = server.overworld;
        alex = new ServerPlayer(server, "Alex");
    }

    /** Sends a request as the client would, ticks, and returns what the player was sent. */
    List<CustomPacketPayload> send(ServerPlayer player, CustomPacketPayload request, int ticks) {
        ServerPlayNetworking.receive(player, request);
        for (int i = 0; i < ticks; i++)
            server.tickServer();
        List<CustomPacketPayload> replies = List.copyOf(player.connection.sent);
        player.connection.sent.clear();
        return replies;
    }

    /** Places a double chest and opens it: the LEFT half at pos, the RIGHT half one block east. */
    void openDoubleChest(BlockPos pos, ServerPlayer placer) {
        level.placeBlock(pos, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.LEFT), placer);
        level.placeBlock(pos.offset(1, 0, 0), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.RIGHT), placer);
        alex.openMenu(Blocks.CHEST.getMenuProvider(level.getBlockState(pos), level, pos));
    }

    static ItemStack stack(Item item, int count) {
        return new ItemStack(item, count);
    }
}
