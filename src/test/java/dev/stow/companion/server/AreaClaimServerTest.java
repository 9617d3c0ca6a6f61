package dev.stow.companion.server;

import static dev.stow.companion.protocol.AreaClaimProtocol.volume;
import static org.junit.jupiter.api.Assertions.assertEquals;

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

    List<Result> claim(ServerPlayer player, int id, BlockPos first, BlockPos second, boolean cancel) {
        return send(player, new Request(id, first, second, cancel), 1).stream().map(Result.class::cast).toList();
    }

    int status(ServerPlayer player, int id, BlockPos second, boolean cancel) {
        return claim(player, id, low, second, cancel).get(0).status();
    }

    @Test
    void claimsEveryUnownedContainerInTheBox() {
        List<BlockPos> mine = List.of(new BlockPos(-2, 1, 0), new BlockPos(-1, 1, 0), new BlockPos(1, 0, 1), new BlockPos(0, 0, -2));
        openDoubleChest(mine.get(0), null);
        level.placeBlock(mine.get(2), Blocks.CHEST.defaultBlockState(), null);
        level.placeBlock(mine.get(3), Blocks.BARREL.defaultBlockState(), null);
        level.placeBlock(new BlockPos(0, 0, 2), Blocks.CHEST.defaultBlockState(), new ServerPlayer(server, "Bo"));
        List<Result> results = claim(alex, 7, new BlockPos(3, 1, 3), new BlockPos(-3, 0, -3), false);
        Result done = results.get(1);
        assertEquals(0, results.get(0).status());
        assertEquals(List.of(1, 98, 98, 3, 1), List.of(done.status(), done.scanned(), done.total(), done.claimed(), done.skipped()));
        assertEquals(Set.copyOf(mine), Set.copyOf(done.updates()));
        assertEquals(4, done.updates().size());
        for (BlockPos pos : mine)
            assertEquals(alex.getUUID().toString(), ((OwnedStorage) level.getBlockEntity(pos)).stow$owner().id());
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
    }

    @Test
    void rightHalfOutsideTheBoxAndUnloadedChunksAreScannedOnly() {
        openDoubleChest(new BlockPos(-1, 0, 0), null);
        level.placeBlock(new BlockPos(20, 0, 0), Blocks.CHEST.defaultBlockState(), null);
        level.unload(1, 0);
        Result done = claim(alex, 1, new BlockPos(0, 0, 0), new BlockPos(31, 0, 0), false).get(1);
        assertEquals(List.of(1, 32, 0, 0), List.of(done.status(), done.scanned(), done.claimed(), done.skipped()));
    }

    @Test
    void volumeTakesCornersInAnyOrderWithoutOverflow() {
        assertEquals(33 * 3 * 33, volume(high, low));
        BlockPos min = new BlockPos(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        assertEquals(Long.MAX_VALUE, volume(min, new BlockPos(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE)));
    }
}
