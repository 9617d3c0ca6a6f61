// The host's part only: a stand-in server with the mod, a player, containers, a request of each kind and the replies.
import dev.stow.companion.protocol.*;
import java.nio.file.Files;
import java.util.List;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.*;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Blocks;

/**
 * connection.sent and ServerPlayNetworking.receive below are this stub set's own members;
 * Minecraft's ServerGamePacketListenerImpl keeps no list of sent packets.
 */
public class Example {
    static MinecraftServer server;
    static ServerPlayer alex;

    public static void main(String[] args) throws Exception {
        server = new MinecraftServer(Files.createTempDirectory("stow-companion"));
        alex = new ServerPlayer(server, "Alex");
        BlockPos chest = new BlockPos(2, 0, 0);
        server.overworld.placeBlock(chest, Blocks.CHEST.defaultBlockState(), alex);
        server.overworld.placeBlock(new BlockPos(0, 0, 2), Blocks.BARREL.defaultBlockState(), null);
        alex.openMenu((MenuProvider) server.overworld.getBlockEntity(chest));
        send(new StorageOwnerProtocol.Request(chest, 0));
        alex.containerMenu.getSlot(1).setByPlayer(new ItemStack(Items.STONE, 9));
        server.tickServer();
        send(new ChestSortProtocol.Request(1, alex.containerMenu.containerId, alex.containerMenu.getStateId(), List.of(
                new ChestSortProtocol.Change(0, ItemStack.EMPTY, new ItemStack(Items.STONE, 9)),
                new ChestSortProtocol.Change(1, new ItemStack(Items.STONE, 9), ItemStack.EMPTY))));
        alex.closeContainer();
        send(new AreaClaimProtocol.Request(2, new BlockPos(-4, -4, -4), new BlockPos(4, 4, 4), false));
        alex.getInventory().setItem(0, new ItemStack(Items.EMERALD, 7));
        MerchantOffer bread = new MerchantOffer(new ItemStack(Items.EMERALD, 2), ItemStack.EMPTY, new ItemStack(Items.BREAD, 1), 12);
        alex.openMenu((id, inventory, player) -> new MerchantMenu(id, inventory, List.of(bread)));
        send(new MerchantTradeProtocol.Request(3, alex.containerMenu.containerId, alex.containerMenu.getStateId(), 0));
    }

    static void send(CustomPacketPayload request) {
        System.out.println("> " + request);
        ServerPlayNetworking.receive(alex, request);
        for (int tick = 0; tick < 3; tick++)
            server.tickServer();
        alex.connection.sent.forEach(reply -> System.out.println("< " + reply));
        alex.connection.sent.clear();
    }
}
