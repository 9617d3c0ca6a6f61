/*
 * Exercises the server features end to end on an in-process MinecraftServer. Each test hands a
 * client payload to ServerPlayNetworking.receive, ticks the server, then checks the decoded
 * replies collected on the player's connection along with block entity, menu and inventory state.
 * start builds a fresh server, overworld and player Alex before every test, and restartWith writes
 * a config file and starts over. The tests cover ownership queries, sharing, permissions and
 * save/load; area claims with counting, cancelling and refusals; chest sort validation, staleness
 * and throttling; and repeated merchant trades with payment refill.
 */
package dev.stow.companion.server;

import static net.minecraft.world.item.Items.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.stow.companion.protocol.*;
import dev.stow.companion.protocol.ChestSortProtocol.Change;
import dev.stow.companion.protocol.StorageOwnerProtocol.Owner;

import java.nio.file.*;
import java.util.*;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.*;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.*;
import net.minecraft.world.item.*;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.storage.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class ServerJobsTest {
    @TempDir
    Path dir;
    MinecraftServer server;
    Level level;
    ServerPlayer alex;
    /**
     * low and high span 33*3*33 = 3267 blocks, a box the claim tests expect to be accepted.
     */
    final BlockPos pos = new BlockPos(1, 0, 0), low = new BlockPos(-16, 0, -16), high = new BlockPos(16, 2, 16);
    /**
     * Leaves slot 0's 40 stone unchanged, so it probes stale, throttle and menu-kind answers
     * without moving items.
     */
    final Change keep = new Change(0, stack(STONE, 40), stack(STONE, 40));
    /**
     * One offer of 2 emeralds for 1 bread with 4 uses. The list is mutable so a test can add a
     * second offer, and JUnit makes a fresh instance per test, so used-up uses never carry over.
     */
    final List<MerchantOffer> offers = new ArrayList<>(List.of(new MerchantOffer(stack(EMERALD, 2), ItemStack.EMPTY, stack(BREAD, 1), 4)));

    @BeforeEach
    void start() throws Exception {
        // Also called by restartWith, so every call replaces server, level and Alex. Objects
        // created before a restart belong to the old server.
        server = new MinecraftServer(dir);
        level = server.overworld;
        alex = new ServerPlayer(server, "Alex");
    }

    void restartWith(String setting) throws Exception {
        // Written before start so the new server begins with it. The file holds only the given
        // line.
        Files.writeString(dir.resolve("config/stow-companion.properties"), setting);
        start();
    }

    /**
     * Delivers request as if from player's client, then runs ticks server ticks. It returns and
     * clears every reply queued for the player so far. A zero-tick call returns nothing, because
     * answers are produced only while the server ticks.
     */
    List<Object> send(ServerPlayer player, CustomPacketPayload request, int ticks) {
        ServerPlayNetworking.receive(player, request);
        for (int i = 0; i < ticks; i++)
            server.tickServer();
        List<Object> replies = List.copyOf(player.connection.sent);
        player.connection.sent.clear();
        return replies;
    }

    /**
     * Places the LEFT half at `at` and the RIGHT half one block east, both by placer, then opens
     * the menu for Alex regardless of placer. The left half comes first in the compound, so slot
     * 27 is the right half's first slot.
     */
    Container openDoubleChest(BlockPos at, ServerPlayer placer) {
        level.placeBlock(at, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.LEFT), placer);
        level.placeBlock(at.offset(1, 0, 0), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.RIGHT), placer);
        Container both = new CompoundContainer((Container) level.getBlockEntity(at), (Container) level.getBlockEntity(at.offset(1, 0, 0)));
        alex.openMenu((id, inventory, player) -> new ChestMenu(id, inventory, both));
        return both;
    }

    /**
     * null means the block entity has no owner.
     */
    Owner owner(Object storage) {
        return ((OwnedStorage) storage).stow$owner();
    }

    static ItemStack stack(Item item, int count) {
        return new ItemStack(item, count);
    }

    /**
     * get(0) throws if the request drew no reply.
     */
    StorageOwnerProtocol.Result ask(int action) {
        return (StorageOwnerProtocol.Result) send(alex, new StorageOwnerProtocol.Request(pos, action), 1).get(0);
    }

    @Test
    void aPlacedDoubleChestIsSharedAsAWhole() {
        openDoubleChest(pos, alex);
        Owner shared = new Owner(alex.getUUID().toString(), "Alex", true);
        // Alex placed both halves, so action 2 answers status 0 with Alex as the shared owner and
        // editable set.
        assertEquals(new StorageOwnerProtocol.Result("minecraft:overworld", pos, shared, true, 0), ask(2));
        // Sharing through the left half also changed the right half, so the double chest keeps one
        // owner.
        assertEquals(shared, owner(level.getBlockEntity(pos.offset(1, 0, 0))));
    }

    @Test
    void editingNeedsOwnershipOrGamemasterTheMenuOpenAndReachAndThe33rdRequestIn20TicksIsDropped() {
        server.tickServer();
        openDoubleChest(pos, new ServerPlayer(server, "Bo"));
        ((OwnedStorage) level.getBlockEntity(pos)).stow$owner(null);
        // The left half now has no owner while the right still has Bo, and the query reports the
        // owner id "mixed".
        assertEquals("mixed", ask(0).owner().id());
        // Alex is neither owner nor gamemaster, so the edit answers 2. After the permission is
        // granted, the same edit answers 0.
        assertEquals(2, ask(1).status());
        alex.granted.add(Permissions.COMMANDS_GAMEMASTER);
        assertEquals(0, ask(1).status());
        alex.closeContainer();
        // With the menu closed, the edit fails with 2 despite the permission.
        assertEquals(2, ask(1).status());
        alex.setPos(10, 0, 0);
        // Standing at x=10 puts Alex out of reach, which answers 1.
        assertEquals(1, ask(0).status());
        // These 27 plus the five asks above make 32 requests. The next send is the 33rd; of the 28
        // requests answered during its ticks, that one gets no reply, leaving 27.
        for (int i = 0; i < 27; i++)
            send(alex, new StorageOwnerProtocol.Request(pos, 0), 0);
        assertEquals(27, send(alex, new StorageOwnerProtocol.Request(pos, 0), 20).size());
        // After Alex's tickCount is reset a request is answered again. It still answers 1 because
        // Alex remains at x=10.
        alex.tickCount = 0;
        assertEquals(1, ask(0).status());
    }

    @Test
    void onlyAPlayerPlacingGivesAnOwnerWhichLoadsBackUnlessMalformed() {
        // A non-player LivingEntity as placer leaves no owner.
        level.placeBlock(pos, Blocks.BARREL.defaultBlockState(), new LivingEntity(level));
        assertNull(owner(level.getBlockEntity(pos)));
        level.placeBlock(pos, Blocks.SHULKER_BOX.defaultBlockState(), alex);
        ValueOutput saved = new ValueOutput();
        ((BaseContainerBlockEntity) level.getBlockEntity(pos)).saveWithoutMetadata(saved);
        assertEquals(owner(level.getBlockEntity(pos)), load(saved));
        String id = alex.getUUID().toString();
        // Each pair overwrites the saved owner's id and name: a malformed UUID, a blank name, and
        // a 49-character name. Each must load as no owner.
        for (String[] bad : new String[][] { { "not-a-uuid", "Alex" }, { id, " " }, { id, "x".repeat(49) } }) {
            ValueOutput tag = saved.child("stow_owner");
            tag.putString("id", bad[0]);
            tag.putString("name", bad[1]);
            assertNull(load(saved));
        }
    }

    Owner load(ValueOutput saved) {
        ChestBlockEntity chest = new ChestBlockEntity(pos, null);
        chest.loadWithComponents(new ValueInput(saved.tag));
        return owner(chest);
    }

    /**
     * Returns every reply after one tick. An accepted claim can answer twice: first status 0, then
     * the finished counts.
     */
    List<Object> claim(ServerPlayer player, int id, BlockPos first, BlockPos second, boolean cancel) {
        return send(player, new AreaClaimProtocol.Request(id, first, second, cancel), 1);
    }

    int status(ServerPlayer player, int id, BlockPos second, boolean cancel) {
        return ((AreaClaimProtocol.Result) claim(player, id, low, second, cancel).get(0)).status();
    }

    @Test
    void claimsEveryUnownedContainerInTheBox() {
        // The unowned double chest spans x -2 and -1 at y 1. The barrel below is unowned too, and
        // Bo owns the chest at (0,0,2).
        openDoubleChest(new BlockPos(-2, 1, 0), null);
        level.placeBlock(new BlockPos(1, 0, 1), Blocks.BARREL.defaultBlockState(), null);
        level.placeBlock(new BlockPos(0, 0, 2), Blocks.CHEST.defaultBlockState(), new ServerPlayer(server, "Bo"));
        List<Object> results = claim(alex, 7, new BlockPos(3, 1, 3), new BlockPos(-3, 0, -3), false);
        var done = (AreaClaimProtocol.Result) results.get(1);
        assertEquals(0, ((AreaClaimProtocol.Result) results.get(0)).status());
        // The box from (3,1,3) to (-3,0,-3) holds 7*2*7 = 98 blocks, all scanned. The barrel and
        // the double chest count as 2 claims, Bo's chest as 1 skip, and the finished status is 1.
        assertEquals(List.of(1, 98, 98, 2, 1), List.of(done.status(), done.scanned(), done.total(), done.claimed(), done.skipped()));
        // Both halves of the double chest are listed, in the order the test expects the server to
        // report them.
        assertEquals(List.of(new BlockPos(1, 0, 1), new BlockPos(-2, 1, 0), new BlockPos(-1, 1, 0)), done.updates());
        for (BlockPos at : done.updates())
            assertEquals(done.owner(), owner(level.getBlockEntity(at)));
    }

    @Test
    void aCancelWithTheJobsIdOrMovingAwayEndsTheJob() {
        assertEquals(0, status(alex, 1, high, false));
        // A cancel whose id matches no job draws no reply at all.
        assertEquals(List.of(), claim(alex, 2, low, high, true));
        // A cancel with job 1's id answers 2.
        assertEquals(2, status(alex, 1, high, true));
        ServerPlayer bo = new ServerPlayer(server, "Bo");
        assertEquals(0, status(bo, 1, high, false));
        bo.setPos(0, 0, 9);
        // Bo moving to z=9 ends the job. The cancel with unrelated id 9 gets no answer of its own,
        // so the reply read is the ended job's status 2.
        assertEquals(2, status(bo, 9, high, true));
    }

    @Test
    void refusalsAnswerThree() {
        // The corner at x=65 is refused even though its box is only 82*1*17 = 1394 blocks, so
        // width alone can refuse. (48,64,48) gives 65*65*65 = 274625 blocks. A second job while
        // job 1 runs, and a new job right after the cancel, are refused with 3 as well.
        assertEquals(List.of(3, 3, 0, 3, 2, 3), List.of(status(alex, 1, new BlockPos(65, 0, 0), false), status(alex, 1, new BlockPos(48, 64, 48), false),
                status(alex, 1, high, false), status(alex, 2, high, false), status(alex, 1, high, true), status(alex, 3, high, false)));
        alex.tickCount = 0;
        // With tickCount reset, Alex's job 3 starts.
        assertEquals(0, status(alex, 3, low, false));
        for (int i = 0; i < 8; i++)
            status(new ServerPlayer(server, "P" + i), 1, high, false);
        for (int i = 0; i < 20; i++)
            server.tickServer();
        // Eight other players have started jobs and 20 ticks have passed, and Alex's next job is
        // still refused with 3.
        assertEquals(3, status(alex, 4, high, false));
    }

    @Test
    void aRightHalfWithoutItsLeftHalfAndUnloadedChunksAreOnlyScanned() {
        openDoubleChest(new BlockPos(-1, 0, 0), null);
        level.placeBlock(new BlockPos(20, 0, 0), Blocks.CHEST.defaultBlockState(), null);
        level.unload(1, 0);
        var done = (AreaClaimProtocol.Result) claim(alex, 1, new BlockPos(31, 0, 0), new BlockPos(0, 0, 0), false).get(1);
        // The box covers x 0 to 31, which is 32 blocks. The right half at x=0 has its left half at
        // x=-1 outside the box, and the chest at x=20 lies in unloaded chunk (1,0). Neither is
        // claimed nor counted as skipped.
        assertEquals(List.of(32, 0, 0), List.of(done.scanned(), done.claimed(), done.skipped()));
    }

    /**
     * Uses request id 9 and adds stale to the menu's state id. Returns the highest status replied
     * within 2 ticks, or -1 when none came.
     */
    int sort(int stale, Change... changes) {
        var request = new ChestSortProtocol.Request(9, alex.containerMenu.containerId, alex.containerMenu.getStateId() + stale, List.of(changes));
        return send(alex, request, 2).stream().mapToInt(r -> ((ChestSortProtocol.Result) r).status()).max().orElse(-1);
    }

    /**
     * Puts 40 stone in slot 0, 5 dirt in slot 1 and 30 stone in slot 27. It then asserts the sort
     * status and returns those three slots as text.
     */
    String sortDoubleChest(int status, Change... changes) {
        Container chest = openDoubleChest(pos, alex);
        chest.setItem(0, stack(STONE, 40));
        chest.setItem(1, stack(DIRT, 5));
        chest.setItem(27, stack(STONE, 30));
        server.tickServer();
        assertEquals(status, sort(0, changes));
        return List.of(chest.getItem(0), chest.getItem(1), chest.getItem(27)).toString();
    }

    @Test
    void sortsADoubleChest() {
        // The totals hold, 70 stone as 64 + 6 and 5 dirt, so the layout is applied with status 0.
        assertEquals("[64 stone, 6 stone, 5 dirt]", sortDoubleChest(0, new Change(0, stack(STONE, 40), stack(STONE, 64)),
                new Change(1, stack(DIRT, 5), stack(STONE, 6)), new Change(27, stack(STONE, 30), stack(DIRT, 5))));
    }

    @Test
    void forgedStaleOrForeignLayoutsAreRejectedThrottledOrUnsupported() {
        // The target would hold 64 + 30 = 94 stone from 70, so the request answers 2 and nothing
        // moves.
        assertEquals("[40 stone, 5 dirt, 30 stone]", sortDoubleChest(2, new Change(0, stack(STONE, 40), stack(STONE, 64)),
                new Change(27, stack(STONE, 30), stack(STONE, 30))));
        // Stone would drop from 70 to 30, which is refused with 2.
        assertEquals(2, sort(0, new Change(0, stack(STONE, 40), stack(STONE, 30)), new Change(27, stack(STONE, 30), ItemStack.EMPTY)));
        // Slot 54 is past the chest's slots 0 to 53, so moving stone there is refused with 2.
        assertEquals(2, sort(0, new Change(0, stack(STONE, 40), ItemStack.EMPTY), new Change(54, ItemStack.EMPTY, stack(STONE, 40))));
        // A state id one ahead of the menu's counts as stale and answers 2.
        assertEquals(2, sort(1, keep));
        send(alex, new ChestSortProtocol.Request(9, alex.containerMenu.containerId, alex.containerMenu.getStateId(), List.of(keep)), 0);
        // The unanswered zero-tick sort above still counts, so this one is throttled with 3.
        assertEquals(3, sort(0, keep));
        alex.tickCount = 0;
        alex.openMenu((id, inventory, player) -> new ChestMenu(id, inventory, new SimpleContainer(27)));
        // A chest menu over a plain 27-slot SimpleContainer answers 1.
        assertEquals(1, sort(0, keep));
    }

    /**
     * Puts the given stacks in Alex's first inventory slots and opens a merchant menu over offers
     * unless one is already open. Returns the highest trade count replied within 2 ticks, or -1
     * when none came.
     */
    int trade(int offer, int stale, ItemStack... inventory) {
        for (int i = 0; i < inventory.length; i++)
            alex.getInventory().setItem(i, inventory[i]);
        if (!(alex.containerMenu instanceof MerchantMenu))
            alex.openMenu((id, playerInventory, player) -> new MerchantMenu(id, playerInventory, offers));
        var request = new MerchantTradeProtocol.Request(5, alex.containerMenu.containerId, alex.containerMenu.getStateId() + stale, offer);
        return send(alex, request, 2).stream().mapToInt(r -> ((MerchantTradeProtocol.Result) r).trades()).max().orElse(-1);
    }

    int count(Item item) {
        // Counts every slot of the open menu, so payment, result and inventory slots all count.
        return alex.containerMenu.slots.stream().filter(slot -> slot.getItem().getItem() == item).mapToInt(slot -> slot.getItem().getCount()).sum();
    }

    @Test
    void tradesRepeatUntilTheEmeraldsOrTheStockRunOut() {
        // 4 + 3 = 7 emeralds at 2 each buy 3 bread. That leaves 1 emerald and uses 3 of the
        // offer's 4 uses.
        assertEquals(3, trade(0, 0, stack(EMERALD, 4), stack(EMERALD, 3)));
        assertEquals(List.of(3, 3, 1), List.of(count(BREAD), offers.get(0).getUses(), count(EMERALD)));
        // Only 1 use remains, so 20 emeralds still buy a single bread.
        assertEquals(1, trade(0, 0, stack(EMERALD, 20)));
        // A missing offer index answers 0, as does a stale state id below.
        assertEquals(0, trade(1, 0));
        assertEquals(0, trade(0, 1));
    }

    @Test
    void otherItemsInThePaymentSlotsGoBackAndTwoCostsArePaid() {
        offers.add(new MerchantOffer(stack(EMERALD, 5), stack(DIRT, 1), stack(STONE, 1), 12));
        // Stale, so it only opens the merchant menu and trades nothing.
        trade(0, 1);
        alex.containerMenu.getSlot(0).setByPlayer(stack(BREAD, 1));
        alex.containerMenu.getSlot(1).setByPlayer(stack(STONE, 5));
        // Offer 1 costs 5 emeralds and 1 dirt, so 12 emeralds cover 2 trades.
        assertEquals(2, trade(1, 0, stack(EMERALD, 12), stack(DIRT, 3)));
        // The 5 stone returned from slot 1 plus 2 bought make 7. The bread went back, and 12 - 10
        // = 2 emeralds and 3 - 2 = 1 dirt remain.
        assertEquals(List.of(7, 1, 2, 1), List.of(count(STONE), count(BREAD), count(EMERALD), count(DIRT)));
        alex.tickCount = 0;
        // The 2 emeralds left pay for one trade of offer 0.
        assertEquals(1, trade(0, 0));
    }

    @Test
    void aFeatureTurnedOffLeavesRequestsUnansweredAndTheOtherSettingIsKept() throws Exception {
        // The capitalized value "False" still turns chest sorting off, so the sort below gets no
        // reply.
        restartWith("fastChestSorting=False\n");
        openDoubleChest(pos, alex);
        assertEquals(-1, sort(0, keep));
        // The file is rewritten with both settings; the missing one is written as true. The first
        // two lines are skipped and the rest sorted before comparing.
        assertEquals(List.of("fastChestSorting=False", "instantVillagerTrading=true"),
                Files.readAllLines(dir.resolve("config/stow-companion.properties")).stream().skip(2).sorted().toList());
        restartWith("instantVillagerTrading=false\n");
        assertEquals(-1, trade(0, 0, stack(EMERALD, 20)));
    }
}
