// The host's part of one short run: starts the stand-in server with the mod loaded through fabric.mod.json, connects
// a player, places containers, sends one request of each kind as the client would, ticks and prints each reply.
import dev.stow.companion.protocol.*;
import java.nio.file.Files;
import java.util.List;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.*;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.*;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Blocks;

public class Example {
    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(Files.createTempDirectory("stow-companion"));
        ServerLevel level = server.overworld;
        ServerPlayer alex = new ServerPlayer(server, "Alex");
        BlockPos chest = new BlockPos(2, 0, 0);
        level.placeBlock(chest, Blocks.CHEST.defaultBlockState(), alex);
        level.placeBlock(new BlockPos(0, 0, 2), Blocks.BARREL.defaultBlockState(), null);
        alex.openMenu(Blocks.CHEST.getMenuProvider(level.getBlockState(chest), level, chest));
        send(server, alex, new StorageOwnerProtocol.Request(chest, 0));

        Container storage = (Container) level.getBlockEntity(chest);
        storage.setItem(0, new ItemStack(Items.STONE, 40));
        storage.setItem(1, new ItemStack(Items.STONE, 30));
        server.tickServer();
        send(server, alex, new ChestSortProtocol.Request(1, alex.containerMenu.containerId, alex.containerMenu.getStateId(), List.of(
                new ChestSortProtocol.Change(0, new ItemStack(Items.STONE, 40), new ItemStack(Items.STONE, 64)),
                new ChestSortProtocol.Change(1, new ItemStack(Items.STONE, 30), new ItemStack(Items.STONE, 6)))));
        alex.closeContainer();
        send(server, alex, new AreaClaimProtocol.Request(2, new BlockPos(-4, -4, -4), new BlockPos(4, 4, 4), false));

        List<MerchantOffer> offers = List.of(new MerchantOffer(new ItemStack(Items.EMERALD, 2), ItemStack.EMPTY, new ItemStack(Items.BREAD, 1), 12));
        alex.getInventory().setItem(0, new ItemStack(Items.EMERALD, 7));
        alex.openMenu((id, inventory, player) -> new MerchantMenu(id, inventory, offers));
        send(server, alex, new MerchantTradeProtocol.Request(3, alex.containerMenu.containerId, alex.containerMenu.getStateId(), 0));
    }

    private static void send(MinecraftServer server, ServerPlayer player, CustomPacketPayload request) {
        System.out.println("> " + request);
        ServerPlayNetworking.receive(player, request);
        for (int tick = 0; tick < 3; tick++) server.tickServer();
        player.connection.sent.forEach(reply -> System.out.println("< " + reply));
        player.connection.sent.clear();
    }
}
