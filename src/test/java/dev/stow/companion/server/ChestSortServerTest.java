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
    final Change keep = new Change(0, stack(STONE, 40), stack(STONE, 40));

    /** Opens a double chest holding 40 stone and 5 dirt in one half and 30 stone in the other. */
    Container fill() {
        openDoubleChest(new BlockPos(1, 0, 0), alex);
        Container chest = alex.containerMenu.getSlot(0).container;
        chest.setItem(0, stack(STONE, 40));
        chest.setItem(1, stack(DIRT, 5));
        chest.setItem(27, stack(STONE, 30));
        server.tickServer();
        return chest;
    }

    List<Object> sort(int stateId, Change... changes) {
        return List.copyOf(send(alex, new Request(9, alex.containerMenu.containerId, stateId, List.of(changes)), 2));
    }

    int status(Change... changes) {
        return ((Result) sort(alex.containerMenu.getStateId(), changes).get(0)).status();
    }

    @Test
    void sortsADoubleChest() {
        Container chest = fill();
        assertEquals(0, status(new Change(0, stack(STONE, 40), stack(STONE, 64)), new Change(1, stack(DIRT, 5), stack(STONE, 6)),
                new Change(27, stack(STONE, 30), stack(DIRT, 5))));
        assertEquals("[64 stone, 6 stone, 5 dirt]", List.of(chest.getItem(0), chest.getItem(1), chest.getItem(27)).toString());
    }

    @Test
    void forgedStaleOrForeignChangesAreRejectedAndChangeNothing() {
        Container chest = fill();
        assertEquals(2, status(new Change(0, stack(STONE, 40), stack(STONE, 64)), new Change(27, stack(STONE, 30), stack(STONE, 30))));
        assertEquals(2, status(new Change(0, stack(STONE, 40), stack(STONE, 10)), new Change(27, stack(STONE, 30), stack(STONE, 10))));
        assertEquals(2, status(new Change(0, stack(STONE, 40), ItemStack.EMPTY), new Change(54, ItemStack.EMPTY, stack(STONE, 40))));
        assertEquals(2, ((Result) sort(alex.containerMenu.getStateId() - 1, keep).get(0)).status());
        assertEquals("[40 stone, 5 dirt, 30 stone]", List.of(chest.getItem(0), chest.getItem(1), chest.getItem(27)).toString());
    }

    @Test
    void everySupportedStorageSortsAndOthersAnswerOne() {
        BlockPos pos = new BlockPos(1, 0, 0), above = pos.offset(0, 1, 0);
        level.placeBlock(pos, Blocks.BARREL.defaultBlockState(), null);
        level.placeBlock(above, Blocks.SHULKER_BOX.defaultBlockState(), null);
        for (MenuProvider storage : List.of((MenuProvider) level.getBlockEntity(pos), (MenuProvider) level.getBlockEntity(above),
                (id, inventory, player) -> new ChestMenu(id, inventory, alex.getEnderChestInventory()))) {
            alex.openMenu(storage);
            alex.containerMenu.getSlot(0).container.setItem(0, stack(DIRT, 3));
            server.tickServer();
            assertEquals(0, status(new Change(0, stack(DIRT, 3), ItemStack.EMPTY), new Change(1, ItemStack.EMPTY, stack(DIRT, 3))));
        }
        alex.openMenu((id, inventory, player) -> new ChestMenu(id, inventory, new SimpleContainer(27)));
        assertEquals(1, status(keep));
    }

    @Test
    void aSecondRequestWithinTwoTicksIsThrottled() {
        fill();
        Request request = new Request(9, alex.containerMenu.containerId, alex.containerMenu.getStateId(), List.of(keep));
        send(alex, request, 0);
        assertEquals(List.of(new Result(9, 0), new Result(9, 3)), send(alex, request, 1));
    }

    @Test
    void settingOffLeavesRequestsUnansweredAndKeepsTheOtherKey() throws Exception {
        Files.writeString(dir.resolve("config/stow-companion.properties"), "fastChestSorting=False\n");
        server = new MinecraftServer(dir);
        level = server.overworld;
        alex = new ServerPlayer(server, "Alex");
        fill();
        assertEquals(List.of(), sort(alex.containerMenu.getStateId(), keep));
        assertEquals(List.of("fastChestSorting=False", "instantVillagerTrading=true"),
                Files.readAllLines(dir.resolve("config/stow-companion.properties")).stream().skip(2).sorted().toList());
    }
}
