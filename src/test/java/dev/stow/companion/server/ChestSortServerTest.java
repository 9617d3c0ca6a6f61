package dev.stow.companion.server;

import static net.minecraft.world.item.Items.DIRT;
import static net.minecraft.world.item.Items.STONE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.stow.companion.protocol.ChestSortProtocol.Change;
import dev.stow.companion.protocol.ChestSortProtocol.Request;
import dev.stow.companion.protocol.ChestSortProtocol.Result;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class ChestSortServerTest extends ServerTest {
    final BlockPos pos = new BlockPos(1, 0, 0);

    /** Opens a double chest holding 40 stone, 5 dirt and, in its other half, 30 stone. */
    Container fill() {
        doubleChest(pos, alex);
        openChest(alex, pos);
        Container chest = alex.containerMenu.getSlot(0).container;
        chest.setItem(0, stack(STONE, 40));
        chest.setItem(1, stack(DIRT, 5));
        chest.setItem(27, stack(STONE, 30));
        server.tickServer();
        return chest;
    }

    List<CustomPacketPayload> sort(int stateId, Change... changes) {
        return send(alex, new Request(9, alex.containerMenu.containerId, stateId, List.of(changes)), 2);
    }

    int status(Change... changes) {
        return ((Result) sort(alex.containerMenu.getStateId(), changes).get(0)).status();
    }

    @Test
    void sortsADoubleChest() {
        Container chest = fill();
        assertEquals(List.of(new Result(9, 0)), sort(alex.containerMenu.getStateId(), new Change(0, stack(STONE, 40), stack(STONE, 64)),
                new Change(1, stack(DIRT, 5), stack(STONE, 6)), new Change(27, stack(STONE, 30), stack(DIRT, 5))));
        assertEquals("[64 minecraft:stone, 6 minecraft:stone, 5 minecraft:dirt]",
                List.of(chest.getItem(0), chest.getItem(1), chest.getItem(27)).toString());
    }

    @Test
    void layoutsThatMakeOrLoseItemsOrLeaveTheStorageAreRejected() {
        Container chest = fill();
        assertEquals(2, status(new Change(0, stack(STONE, 40), stack(STONE, 64)), new Change(27, stack(STONE, 30), stack(STONE, 30))));
        assertEquals(2, status(new Change(0, stack(STONE, 40), stack(STONE, 10)), new Change(27, stack(STONE, 30), stack(STONE, 10))));
        server.tickServer();
        assertEquals(2, status(new Change(0, stack(STONE, 40), ItemStack.EMPTY), new Change(54, ItemStack.EMPTY, stack(STONE, 40))));
        int stale = alex.containerMenu.getStateId();
        chest.setItem(2, stack(DIRT, 1));
        server.tickServer();
        assertEquals(2, ((Result) sort(stale, new Change(0, stack(STONE, 40), stack(STONE, 40))).get(0)).status());
        assertEquals("40 minecraft:stone", chest.getItem(0).toString());
    }

    @Test
    void everySupportedStorageSortsAndOthersAnswerOne() {
        level.placeBlock(pos, Blocks.BARREL.defaultBlockState(), null);
        level.placeBlock(pos.offset(0, 1, 0), Blocks.SHULKER_BOX.defaultBlockState(), null);
        for (MenuProvider storage : List.of((MenuProvider) level.getBlockEntity(pos), (MenuProvider) level.getBlockEntity(pos.offset(0, 1, 0)),
                (id, inventory, player) -> new ChestMenu(id, inventory, alex.getEnderChestInventory()))) {
            alex.openMenu(storage);
            alex.containerMenu.getSlot(0).container.setItem(0, stack(DIRT, 3));
            server.tickServer();
            assertEquals(0, status(new Change(0, stack(DIRT, 3), ItemStack.EMPTY), new Change(1, ItemStack.EMPTY, stack(DIRT, 3))));
        }
        alex.openMenu((id, inventory, player) -> new ChestMenu(id, inventory, new SimpleContainer(27)));
        assertEquals(1, status(new Change(0, ItemStack.EMPTY, ItemStack.EMPTY)));
    }

    @Test
    void aSecondRequestWithinTwoTicksIsThrottled() {
        fill();
        Request keep = new Request(9, alex.containerMenu.containerId, alex.containerMenu.getStateId(),
                List.of(new Change(0, stack(STONE, 40), stack(STONE, 40))));
        send(alex, keep, 0);
        assertEquals(List.of(new Result(9, 0), new Result(9, 3)), send(alex, keep, 1));
    }

    @Test
    void settingOffLeavesRequestsUnansweredAndKeepsTheOtherKey() throws Exception {
        Files.writeString(dir.resolve("config/stow-companion.properties"), "fastChestSorting=False\n");
        server = new MinecraftServer(dir);
        level = server.overworld;
        alex = new ServerPlayer(server, "Alex");
        fill();
        assertEquals(List.of(), sort(alex.containerMenu.getStateId(), new Change(0, stack(STONE, 40), stack(STONE, 40))));
        String settings = Files.readString(dir.resolve("config/stow-companion.properties"));
        assertEquals(List.of(true, true), List.of(settings.contains("fastChestSorting=False"), settings.contains("instantVillagerTrading=true")));
    }
}
