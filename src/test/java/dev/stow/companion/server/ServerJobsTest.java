package dev.stow.companion.server;

import static net.minecraft.world.item.Items.BOOK;
import static net.minecraft.world.item.Items.BREAD;
import static net.minecraft.world.item.Items.DIRT;
import static net.minecraft.world.item.Items.EMERALD;
import static net.minecraft.world.item.Items.ENCHANTED_BOOK;
import static net.minecraft.world.item.Items.STONE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.stow.companion.protocol.AreaClaimProtocol;
import dev.stow.companion.protocol.ChestSortProtocol;
import dev.stow.companion.protocol.ChestSortProtocol.Change;
import dev.stow.companion.protocol.MerchantTradeProtocol;
import dev.stow.companion.protocol.StorageOwnerProtocol;
import dev.stow.companion.protocol.StorageOwnerProtocol.Owner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job through the receivers the mod registers on the stand-in server, which loads the mod
 * through fabric.mod.json. Alex stands at the origin.
 */
class ServerJobsTest {
    @TempDir
    Path dir;
    MinecraftServer server;
    Level level;
    ServerPlayer alex;
    final BlockPos pos = new BlockPos(1, 0, 0);

    @BeforeEach
    void start() throws Exception {
        server = new MinecraftServer(dir);
        level = server.overworld;
        alex = new ServerPlayer(server, "Alex");
    }

    void restartWith(String setting) throws Exception {
        Files.writeString(dir.resolve("config/stow-companion.properties"), setting);
        start();
    }

    /** Sends a request as the client would, ticks, and returns what the player was sent. */
    List<Object> send(ServerPlayer player, CustomPacketPayload request, int ticks) {
        ServerPlayNetworking.receive(player, request);
        for (int i = 0; i < ticks; i++)
            server.tickServer();
        List<Object> replies = List.copyOf(player.connection.sent);
        player.connection.sent.clear();
        return replies;
    }

    /** Places a double chest with its LEFT half at the position, and Alex opens it. */
    void openDoubleChest(BlockPos at, ServerPlayer placer) {
        level.placeBlock(at, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.LEFT), placer);
        level.placeBlock(at.offset(1, 0, 0), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.RIGHT), placer);
        alex.openMenu(Blocks.CHEST.getMenuProvider(level.getBlockState(at), level, at));
    }

    Owner owner(Object storage) {
        return ((OwnedStorage) storage).stow$owner();
    }

    static ItemStack stack(Item item, int count) {
        return new ItemStack(item, count);
    }

    @Nested
    class StorageOwners {
        StorageOwnerProtocol.Result ask(int action) {
            return (StorageOwnerProtocol.Result) send(alex, new StorageOwnerProtocol.Request(pos, action), 1).get(0);
        }

        @Test
        void aPlacedDoubleChestIsQueriedClaimedAndShared() {
            openDoubleChest(pos, alex);
            Owner mine = new Owner(alex.getUUID().toString(), "Alex", false), shared = new Owner(mine.id(), "Alex", true);
            assertEquals(new StorageOwnerProtocol.Result("minecraft:overworld", pos, mine, true, 0), ask(0));
            assertEquals(mine, ask(1).owner());
            assertEquals(shared, ask(2).owner());
            assertEquals(shared, owner(level.getBlockEntity(pos.offset(1, 0, 0))));
        }

        @Test
        void editingNeedsTheMenuOpenReachAndOwnershipOrGamemaster() {
            openDoubleChest(pos, new ServerPlayer(server, "Bo"));
            assertEquals(2, ask(1).status());
            alex.granted.add(Permissions.COMMANDS_GAMEMASTER);
            assertEquals("Bo", ask(3).owner().name());
            alex.closeContainer();
            assertEquals(2, ask(1).status());
            alex.setPos(10, 0, 0);
            assertEquals(1, ask(0).status());
        }

        @Test
        void halvesOfTwoOwnersAreMixedAndThe33rdRequestIn20TicksIsDropped() {
            openDoubleChest(pos, alex);
            ((OwnedStorage) level.getBlockEntity(pos)).stow$owner(null);
            assertEquals(new Owner("mixed", "", false), ask(0).owner());
            for (int i = 0; i < 32; i++)
                send(alex, new StorageOwnerProtocol.Request(pos, 0), 0);
            assertEquals(31, send(alex, new StorageOwnerProtocol.Request(pos, 0), 19).size());
            assertEquals(1, send(alex, new StorageOwnerProtocol.Request(pos, 0), 1).size());
        }

        @Test
        void onlyAPlayerPlacingGivesAnOwnerWhichLoadsBackUnlessMalformed() {
            level.placeBlock(pos, Blocks.BARREL.defaultBlockState(), new LivingEntity(level));
            assertNull(owner(level.getBlockEntity(pos)));
            level.placeBlock(pos, Blocks.SHULKER_BOX.defaultBlockState(), alex);
            ValueOutput saved = new ValueOutput();
            level.getBlockEntity(pos).saveWithoutMetadata(saved);
            assertEquals(owner(level.getBlockEntity(pos)), load(saved));
            String id = alex.getUUID().toString();
            for (String[] bad : new String[][] { { "not-a-uuid", "Alex" }, { id, " " }, { id, "x".repeat(49) } }) {
                ValueOutput tag = saved.child("stow_owner");
                tag.putString("id", bad[0]);
                tag.putString("name", bad[1]);
                assertNull(load(saved));
            }
        }

        Owner load(ValueOutput saved) {
            ChestBlockEntity chest = new ChestBlockEntity(pos, Blocks.CHEST.defaultBlockState());
            chest.loadWithComponents(new ValueInput(saved.tag));
            return owner(chest);
        }
    }

    @Nested
    class AreaClaims {
        final BlockPos low = new BlockPos(-16, 0, -16), high = new BlockPos(16, 2, 16);

        List<AreaClaimProtocol.Result> claim(ServerPlayer player, int id, BlockPos first, BlockPos second, boolean cancel) {
            return send(player, new AreaClaimProtocol.Request(id, first, second, cancel), 1).stream().map(AreaClaimProtocol.Result.class::cast).toList();
        }

        int status(ServerPlayer player, int id, BlockPos second, boolean cancel) {
            return claim(player, id, low, second, cancel).get(0).status();
        }

        List<Integer> counts(AreaClaimProtocol.Result r) {
            return List.of(r.status(), r.scanned(), r.total(), r.claimed(), r.skipped(), r.updates().size());
        }

        @Test
        void claimsEveryUnownedContainerInTheBox() {
            openDoubleChest(new BlockPos(-2, 1, 0), null);
            level.placeBlock(new BlockPos(1, 0, 1), Blocks.CHEST.defaultBlockState(), null);
            level.placeBlock(new BlockPos(0, 0, -2), Blocks.BARREL.defaultBlockState(), null);
            level.placeBlock(new BlockPos(0, 0, 2), Blocks.CHEST.defaultBlockState(), new ServerPlayer(server, "Bo"));
            List<AreaClaimProtocol.Result> results = claim(alex, 7, new BlockPos(3, 1, 3), new BlockPos(-3, 0, -3), false);
            assertEquals(List.of(0, 0, 98, 0, 0, 0), counts(results.get(0)));
            assertEquals(List.of(1, 98, 98, 3, 1, 4), counts(results.get(1)));
            for (BlockPos at : results.get(1).updates())
                assertEquals(alex.getUUID().toString(), owner(level.getBlockEntity(at)).id());
        }

        @Test
        void cancelWithTheJobsIdOrMovingAwayEndsIt() {
            assertEquals(0, status(alex, 1, high, false));
            assertEquals(List.of(), claim(alex, 2, low, high, true));
            assertEquals(2, status(alex, 1, high, true));
            ServerPlayer bo = new ServerPlayer(server, "Bo");
            assertEquals(0, status(bo, 1, high, false));
            bo.setPos(0, 0, 9);
            assertEquals(2, status(bo, 9, high, true));
        }

        @Test
        void refusalsAnswerThree() {
            assertEquals(3, status(alex, 1, new BlockPos(65, 0, 0), false));
            assertEquals(3, status(alex, 1, new BlockPos(48, 64, 48), false));
            assertEquals(0, status(alex, 1, high, false));
            assertEquals(3, status(alex, 2, high, false));
            assertEquals(2, status(alex, 1, high, true));
            assertEquals(3, status(alex, 3, high, false));
            for (int i = 0; i < 8; i++)
                status(new ServerPlayer(server, "P" + i), 1, high, false);
            for (int i = 0; i < 20; i++)
                server.tickServer();
            assertEquals(3, status(alex, 4, high, false));
            BlockPos min = new BlockPos(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
            assertEquals(Long.MAX_VALUE, AreaClaimProtocol.volume(new BlockPos(Integer.MAX_VALUE, 0, Integer.MAX_VALUE), min));
        }

        @Test
        void aRightHalfWithoutItsLeftHalfAndUnloadedChunksAreOnlyScanned() {
            openDoubleChest(new BlockPos(-1, 0, 0), null);
            level.placeBlock(new BlockPos(20, 0, 0), Blocks.CHEST.defaultBlockState(), null);
            level.unload(1, 0);
            assertEquals(List.of(1, 32, 32, 0, 0, 0), counts(claim(alex, 1, pos.offset(30, 0, 0), new BlockPos(0, 0, 0), false).get(1)));
        }
    }

    @Nested
    class ChestSorting {
        final Change keep = new Change(0, stack(STONE, 40), stack(STONE, 40));

        /** Opens a double chest holding 40 stone and 5 dirt in one half and 30 stone in the other. */
        Container fill() {
            openDoubleChest(pos, alex);
            Container chest = alex.containerMenu.getSlot(0).container;
            chest.setItem(0, stack(STONE, 40));
            chest.setItem(1, stack(DIRT, 5));
            chest.setItem(27, stack(STONE, 30));
            server.tickServer();
            return chest;
        }

        List<Object> sort(int stateId, int ticks, Change... changes) {
            return send(alex, new ChestSortProtocol.Request(9, alex.containerMenu.containerId, stateId, List.of(changes)), ticks);
        }

        Object status(Change... changes) {
            return sort(alex.containerMenu.getStateId(), 2, changes).get(0);
        }

        @Test
        void sortsADoubleChest() {
            Container chest = fill();
            assertEquals(new ChestSortProtocol.Result(9, 0), status(new Change(0, stack(STONE, 40), stack(STONE, 64)),
                    new Change(1, stack(DIRT, 5), stack(STONE, 6)), new Change(27, stack(STONE, 30), stack(DIRT, 5))));
            assertEquals("[64 stone, 6 stone, 5 dirt]", List.of(chest.getItem(0), chest.getItem(1), chest.getItem(27)).toString());
        }

        @Test
        void forgedStaleOrForeignChangesAreRejectedAndChangeNothing() {
            Container chest = fill();
            Object rejected = new ChestSortProtocol.Result(9, 2);
            assertEquals(rejected, status(new Change(0, stack(STONE, 40), stack(STONE, 64)), new Change(27, stack(STONE, 30), stack(STONE, 30))));
            assertEquals(rejected, status(new Change(0, stack(STONE, 40), stack(STONE, 30)), new Change(27, stack(STONE, 30), ItemStack.EMPTY)));
            assertEquals(rejected, status(new Change(0, stack(STONE, 40), ItemStack.EMPTY), new Change(54, ItemStack.EMPTY, stack(STONE, 40))));
            assertEquals(List.of(rejected), sort(alex.containerMenu.getStateId() - 1, 2, keep));
            assertEquals("[40 stone, 5 dirt, 30 stone]", List.of(chest.getItem(0), chest.getItem(1), chest.getItem(27)).toString());
        }

        @Test
        void barrelsShulkerBoxesAndEnderChestsSortToo() {
            level.placeBlock(pos, Blocks.BARREL.defaultBlockState(), null);
            level.placeBlock(pos.offset(0, 1, 0), Blocks.SHULKER_BOX.defaultBlockState(), null);
            for (MenuProvider storage : List.<MenuProvider>of((MenuProvider) level.getBlockEntity(pos), (MenuProvider) level.getBlockEntity(pos.offset(0, 1, 0)),
                    (id, inventory, player) -> new ChestMenu(id, inventory, alex.getEnderChestInventory()))) {
                alex.openMenu(storage);
                alex.containerMenu.getSlot(0).container.setItem(0, stack(DIRT, 3));
                server.tickServer();
                assertEquals(new ChestSortProtocol.Result(9, 0), status(new Change(0, stack(DIRT, 3), ItemStack.EMPTY), new Change(1, ItemStack.EMPTY, stack(DIRT, 3))));
            }
        }

        @Test
        void otherMenusAnswerOneAndASecondRequestWithinTwoTicksThree() {
            fill();
            sort(alex.containerMenu.getStateId(), 0, keep);
            assertEquals(List.of(new ChestSortProtocol.Result(9, 0), new ChestSortProtocol.Result(9, 3)), sort(alex.containerMenu.getStateId(), 2, keep));
            alex.openMenu((id, inventory, player) -> new ChestMenu(id, inventory, new SimpleContainer(27)));
            assertEquals(new ChestSortProtocol.Result(9, 1), status(keep));
        }

        @Test
        void turnedOffItLeavesRequestsUnansweredAndKeepsTheOtherSetting() throws Exception {
            restartWith("fastChestSorting=False\n");
            fill();
            assertEquals(List.of(), sort(alex.containerMenu.getStateId(), 2, keep));
            assertEquals(List.of("fastChestSorting=False", "instantVillagerTrading=true"),
                    Files.readAllLines(dir.resolve("config/stow-companion.properties")).stream().skip(2).sorted().toList());
        }
    }

    @Nested
    class VillagerTrading {
        final List<MerchantOffer> offers = new ArrayList<>(List.of(new MerchantOffer(stack(EMERALD, 2), ItemStack.EMPTY, stack(BREAD, 1), 4)));

        /** Puts the stacks in the inventory and asks the open merchant for the offer; returns the trades reported. */
        Object trade(int offer, ItemStack... inventory) {
            for (int i = 0; i < inventory.length; i++)
                alex.getInventory().setItem(i, inventory[i]);
            if (!(alex.containerMenu instanceof MerchantMenu))
                alex.openMenu((id, playerInventory, player) -> new MerchantMenu(id, playerInventory, offers));
            var request = new MerchantTradeProtocol.Request(5, alex.containerMenu.containerId, alex.containerMenu.getStateId(), offer);
            List<Object> replies = send(alex, request, 2);
            return replies.isEmpty() ? null : ((MerchantTradeProtocol.Result) replies.get(0)).trades();
        }

        int count(Item item) {
            return alex.containerMenu.slots.stream().filter(slot -> slot.getItem().getItem() == item).mapToInt(slot -> slot.getItem().getCount()).sum();
        }

        @Test
        void repeatsTheOfferUntilTheEmeraldsOrTheStockRunOut() {
            assertEquals(3, trade(0, stack(EMERALD, 4), stack(EMERALD, 3)));
            assertEquals(List.of(3, 3, 1), List.of(count(BREAD), offers.get(0).getUses(), count(EMERALD)));
            assertEquals(ItemStack.EMPTY, alex.containerMenu.getCarried());
            assertEquals(1, trade(0, stack(EMERALD, 20)));
        }

        @Test
        void aMissingOfferOrAStaleStateAnswersZero() {
            assertEquals(0, trade(1, stack(EMERALD, 20)));
            var stale = new MerchantTradeProtocol.Request(5, alex.containerMenu.containerId, alex.containerMenu.getStateId() + 1, 0);
            assertEquals(List.of(new MerchantTradeProtocol.Result(5, 0)), send(alex, stale, 1));
            assertEquals(20, count(EMERALD));
        }

        @Test
        void paymentSlotsHoldingOtherItemsAreEmptiedFirst() {
            trade(0);
            alex.containerMenu.getSlot(0).setByPlayer(stack(DIRT, 5));
            alex.containerMenu.getSlot(1).setByPlayer(stack(BOOK, 1));
            assertEquals(1, trade(0, stack(EMERALD, 2)));
            assertEquals(List.of(5, 1, 1), List.of(count(DIRT), count(BOOK), count(BREAD)));
        }

        @Test
        void anOfferWithTwoCosts() {
            offers.add(new MerchantOffer(stack(EMERALD, 5), stack(BOOK, 1), stack(ENCHANTED_BOOK, 1), 12));
            assertEquals(2, trade(1, stack(EMERALD, 12), stack(BOOK, 3)));
            assertEquals(List.of(2, 2, 1), List.of(count(ENCHANTED_BOOK), count(EMERALD), count(BOOK)));
        }

        @Test
        void turnedOffItLeavesRequestsUnanswered() throws Exception {
            restartWith("instantVillagerTrading=false\n");
            assertNull(trade(0, stack(EMERALD, 20)));
        }
    }
}
