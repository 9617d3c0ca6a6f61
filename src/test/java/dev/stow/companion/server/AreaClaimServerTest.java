package dev.stow.companion.server;

import static dev.stow.companion.protocol.AreaClaimProtocol.volume;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.stow.companion.protocol.AreaClaimProtocol.Request;
import dev.stow.companion.protocol.AreaClaimProtocol.Result;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class AreaClaimServerTest extends ServerTest {
    final BlockPos low = new BlockPos(-16, 0, -16), high = new BlockPos(16, 2, 16);

    List<Integer> statuses(ServerPlayer player, Request request, int ticks) {
        return send(player, request, ticks).stream().map(r -> ((Result) r).status()).toList();
    }

    @Test
    void claimsEveryUnownedContainerInTheBox() {
        List<BlockPos> mine = List.of(new BlockPos(1, 0, 1), new BlockPos(-2, 1, 0), new BlockPos(-1, 1, 0), new BlockPos(0, 0, -2));
        level.placeBlock(mine.get(0), Blocks.CHEST.defaultBlockState(), null);
        doubleChest(mine.get(1), null);
        level.placeBlock(mine.get(3), Blocks.BARREL.defaultBlockState(), null);
        level.placeBlock(new BlockPos(0, 0, 2), Blocks.CHEST.defaultBlockState(), new ServerPlayer(server, "Bo"));
        List<Result> results = send(alex, new Request(7, new BlockPos(3, 1, 3), new BlockPos(-3, 0, -3), false), 2)
                .stream().map(Result.class::cast).toList();
        assertEquals(List.of(0, 1), results.stream().map(Result::status).toList());
        Result done = results.get(1);
        assertEquals(List.of(98, 98, 3, 1), List.of(done.scanned(), done.total(), done.claimed(), done.skipped()));
        assertEquals(Set.copyOf(mine), Set.copyOf(done.updates()));
        assertEquals(4, done.updates().size());
        for (BlockPos pos : mine)
            assertEquals(alex.getUUID().toString(), ((OwnedStorage) level.getBlockEntity(pos)).stow$owner().id());
    }

    @Test
    void cancelEndsOnlyTheJobWithItsId() {
        assertEquals(List.of(0), statuses(alex, new Request(1, low, high, false), 1));
        assertEquals(List.of(), statuses(alex, new Request(2, low, high, true), 1));
        assertEquals(List.of(2), statuses(alex, new Request(1, low, high, true), 1));
    }

    @Test
    void refusalsAnswerThree() {
        ServerPlayer bo = new ServerPlayer(server, "Bo");
        assertEquals(List.of(3), statuses(bo, new Request(1, low, new BlockPos(65, 0, 0), false), 1));
        assertEquals(List.of(3), statuses(bo, new Request(1, new BlockPos(-64, -64, -64), new BlockPos(64, 64, 64), false), 1));
        statuses(alex, new Request(1, low, high, false), 1);
        assertEquals(List.of(3), statuses(alex, new Request(2, low, high, false), 1));
        statuses(alex, new Request(1, low, high, true), 1);
        assertEquals(List.of(3), statuses(alex, new Request(3, low, high, false), 1));
        for (int i = 0; i < 8; i++)
            statuses(new ServerPlayer(server, "P" + i), new Request(1, low, high, false), 0);
        assertEquals(List.of(3), statuses(bo, new Request(1, low, high, false), 1));
    }

    @Test
    void movingAwayCancels() {
        statuses(alex, new Request(1, low, high, false), 1);
        alex.setPos(0, 0, 9);
        assertEquals(List.of(2), statuses(alex, new Request(9, low, high, true), 1));
    }

    @Test
    void rightHalfWithoutItsLeftHalfIsNeitherClaimedNorCounted() {
        doubleChest(new BlockPos(-1, 0, 0), null);
        Result done = (Result) send(alex, new Request(1, new BlockPos(0, 0, 0), new BlockPos(0, 0, 0), false), 1).get(1);
        assertEquals(List.of(1, 0, 0), List.of(done.scanned(), done.claimed(), done.skipped()));
    }

    @Test
    void unloadedChunksAreScannedNotSkipped() {
        BlockPos chest = new BlockPos(20, 0, 0);
        level.placeBlock(chest, Blocks.CHEST.defaultBlockState(), null);
        level.setLoaded(1, 0, false);
        Result done = (Result) send(alex, new Request(1, new BlockPos(0, 0, 0), new BlockPos(31, 0, 0), false), 1).get(1);
        assertEquals(List.of(32, 0, 0), List.of(done.scanned(), done.claimed(), done.skipped()));
        level.setLoaded(1, 0, true);
        assertNull(((OwnedStorage) level.getBlockEntity(chest)).stow$owner());
    }

    @Test
    void volumeTakesCornersInAnyOrderWithoutOverflow() {
        assertEquals(volume(low, high), volume(high, low));
        assertEquals(33 * 3 * 33, volume(high, low));
        BlockPos min = new BlockPos(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        assertEquals(Long.MAX_VALUE, volume(min, new BlockPos(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE)));
    }
}
